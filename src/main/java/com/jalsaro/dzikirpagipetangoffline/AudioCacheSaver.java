package com.jalsaro.dzikirpagipetangoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map from the AUDIO_CACHE extra to the app file named by FILENAME, and
 * answers with a SAVED, CANCELLED or ERROR broadcast that carries the same FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
  /**
   * Set when the service is destroyed. A save that has not started writing by then is CANCELLED.
   */
  private volatile boolean cancelled;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;
    String fileName = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.FILENAME");
    AudioCacheMap map = intent.getParcelableExtra("com.example.dzikirpagipetangoffline.extra.AUDIO_CACHE");
    String result = "ERROR";
    if (this.cancelled) {
      result = "CANCELLED";
    }
    else if ((fileName != null) && (fileName.length() > 0) && (map != null)) {
      try {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
        try {
          map.write(out);
        } finally {
          out.close();
        }
        result = "SAVED";
      } catch (IOException e) {
        // A half-written file would only fail to load later, so it is removed.
        deleteFile(fileName);
      }
    }
    Intent reply = new Intent();
    reply.setAction("com.example.dzikirpagipetangoffline.AudioCacheSaver.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.example.dzikirpagipetangoffline.extra.FILENAME", fileName);
    sendBroadcast(reply);
  }

  @Override
  public void onDestroy() {
    this.cancelled = true;
    super.onDestroy();
  }
}
