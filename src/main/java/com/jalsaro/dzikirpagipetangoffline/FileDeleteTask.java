package com.jalsaro.dzikirpagipetangoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and hands the result to the callback on the main
 * thread. The result is true when none of the files is left.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
  public interface DeleteCallback
  {
    void onDeleteFinished(boolean result);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean result = true;
    for (String path : paths) {
      File file = new File(path);
      if (!file.delete() && file.exists())
        result = false;
    }
    return result;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    if (this.callback != null)
      this.callback.onDeleteFinished(result);
  }
}
