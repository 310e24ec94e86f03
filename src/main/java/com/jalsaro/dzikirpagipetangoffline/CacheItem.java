package com.jalsaro.dzikirpagipetangoffline;

/**
 * One entry of the audio cache: where its file is, how far a download or playback got, whether the
 * file is on disk, and what is happening to it now.
 */
public class CacheItem
{
  /**
   * What is happening to an entry. It travels by name in STATUS_CHANGE broadcasts and in the
   * saved cache file.
   */
  public enum CacheStatus
  {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
  }

  public String path = "";
  public int progress;
  public boolean cached;
  public CacheStatus status = CacheStatus.NONE;

  /**
   * A fresh entry with no path, not cached and status NONE. Each call gives a new one, so a caller
   * cannot change what the next caller sees.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
