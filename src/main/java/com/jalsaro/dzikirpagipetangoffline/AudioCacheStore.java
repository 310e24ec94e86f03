package com.jalsaro.dzikirpagipetangoffline;

/**
 * The audio cache index: entries by uri with their path, progress, status and cached flag. The
 * setters add an entry for a uri that is not yet in the store.
 */
public interface AudioCacheStore
{
  /**
   * Told of every status change, with the uri of the entry and its new status.
   */
  interface StatusListener
  {
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
  }

  /**
   * The entry for the uri, or an empty one when there is none.
   */
  CacheItem getItem(String name);

  /**
   * The folder downloaded files are written into.
   */
  String getCacheDirPath();

  void setListener(StatusListener listener);

  void setProgress(String name, int progress);

  void setItemState(String name, int progress, CacheItem.CacheStatus status);

  void setStatus(String name, CacheItem.CacheStatus status);

  void setPath(String name, String path);

  void setDownloaded(String name, boolean downloaded);

  boolean hasItem(String name);

  boolean isCached(String name);

  CacheItem.CacheStatus getStatus(String name);

  String getPath(String name);

  /**
   * The last path segment of the url, as shown to the user.
   */
  String getDisplayName(String url);

  /**
   * A file in getCacheDirPath() named from the url, for the downloader to write to.
   */
  String createTargetPath(String url);
}
