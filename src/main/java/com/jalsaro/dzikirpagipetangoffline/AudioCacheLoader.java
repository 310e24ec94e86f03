package com.jalsaro.dzikirpagipetangoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map from the app file named by FILENAME, and answers with a LOADED
 * broadcast that carries the map in AUDIO_CACHE, or with CANCELLED or ERROR. Each reply carries
 * the same FILENAME.
 */
public class AudioCacheLoader extends IntentService
{
  /**
   * Set when the service is destroyed. A load that has not started reading by then is CANCELLED.
   */
  private volatile boolean cancelled;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;
    String fileName = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.FILENAME");
    AudioCacheMap map = null;
    String result = "ERROR";
    if (this.cancelled) {
      result = "CANCELLED";
    }
    else if ((fileName != null) && (fileName.length() > 0)) {
      try {
        DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
        try {
          map = AudioCacheMap.read(in);
        } finally {
          in.close();
        }
      } catch (FileNotFoundException e) {
        // No file yet is an empty cache. Loading it makes the service save back to this name.
        map = new AudioCacheMap();
      } catch (IOException | IllegalArgumentException e) {
        map = null;
      }
      if (map != null)
        result = "LOADED";
    }
    Intent reply = new Intent();
    reply.setAction("com.example.dzikirpagipetangoffline.AudioCacheLoader.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.example.dzikirpagipetangoffline.extra.FILENAME", fileName);
    if (map != null)
      reply.putExtra("com.example.dzikirpagipetangoffline.extra.AUDIO_CACHE", map);
    sendBroadcast(reply);
  }

  @Override
  public void onDestroy() {
    this.cancelled = true;
    super.onDestroy();
  }
}
