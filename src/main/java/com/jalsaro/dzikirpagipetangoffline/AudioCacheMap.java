package com.jalsaro.dzikirpagipetangoffline;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index held in memory, entries by uri. It is Parcelable so that it travels whole
 * in an intent to AudioCacheSaver and back from AudioCacheLoader. The listener does not travel.
 * The cache sync task reads it on a worker thread, so every access holds the map's lock.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
  /**
   * The sentinel for "no map". AudioCacheService replaces it with a fresh map in onCreate.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  private final Map<String, CacheItem> items = new LinkedHashMap<>();
  private AudioCacheStore.StatusListener listener;

  public AudioCacheMap() {
  }

  /**
   * The entry for the uri, added first when it is not in the map. The caller holds the lock.
   */
  private CacheItem obtain(String name) {
    CacheItem item = this.items.get(name);
    if (item == null) {
      item = CacheItem.empty();
      this.items.put(name, item);
    }
    return item;
  }

  /**
   * Tells the listener when the status of the entry changed.
   */
  private void changeStatus(String name, int progress, boolean setProgress, CacheItem.CacheStatus status) {
    AudioCacheStore.StatusListener l;
    synchronized (this) {
      CacheItem item = obtain(name);
      if (setProgress)
        item.progress = progress;
      if (item.status == status)
        return;
      item.status = status;
      l = this.listener;
    }
    if (l != null)
      l.onStatusChanged(name, status);
  }

  @Override
  public synchronized CacheItem getItem(String name) {
    CacheItem item = this.items.get(name);
    return item != null ? item : CacheItem.empty();
  }

  /**
   * A folder named for the app under the external storage directory.
   */
  @Override
  public String getCacheDirPath() {
    return new File(Environment.getExternalStorageDirectory(), "dzikirpagipetangoffline/cache").getPath();
  }

  @Override
  public synchronized void setListener(AudioCacheStore.StatusListener listener) {
    this.listener = listener;
  }

  @Override
  public synchronized void setProgress(String name, int progress) {
    obtain(name).progress = progress;
  }

  @Override
  public void setItemState(String name, int progress, CacheItem.CacheStatus status) {
    changeStatus(name, progress, true, status);
  }

  @Override
  public void setStatus(String name, CacheItem.CacheStatus status) {
    changeStatus(name, 0, false, status);
  }

  @Override
  public synchronized void setPath(String name, String path) {
    obtain(name).path = path;
  }

  @Override
  public synchronized void setDownloaded(String name, boolean downloaded) {
    obtain(name).cached = downloaded;
  }

  @Override
  public synchronized boolean hasItem(String name) {
    return this.items.containsKey(name);
  }

  @Override
  public synchronized boolean isCached(String name) {
    CacheItem item = this.items.get(name);
    return item != null && item.cached;
  }

  @Override
  public synchronized CacheItem.CacheStatus getStatus(String name) {
    CacheItem item = this.items.get(name);
    return item != null ? item.status : CacheItem.CacheStatus.NONE;
  }

  @Override
  public synchronized String getPath(String name) {
    CacheItem item = this.items.get(name);
    return item != null ? item.path : "";
  }

  @Override
  public String getDisplayName(String url) {
    String segment = url != null ? Uri.parse(url).getLastPathSegment() : null;
    return segment != null ? segment : "";
  }

  /**
   * The display name, with characters unsafe in a file name replaced, after the url's hash, so two
   * urls that end in the same name get different files.
   */
  @Override
  public String createTargetPath(String url) {
    String name = getDisplayName(url).replaceAll("[^A-Za-z0-9._-]", "_");
    return new File(getCacheDirPath(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
  }

  /**
   * Writes the entries for AudioCacheSaver. read gives them back.
   */
  final synchronized void write(DataOutputStream out) throws IOException {
    out.writeInt(this.items.size());
    for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
      CacheItem item = e.getValue();
      out.writeUTF(e.getKey());
      out.writeUTF(item.path != null ? item.path : "");
      out.writeInt(item.progress);
      out.writeBoolean(item.cached);
      out.writeUTF(item.status.name());
    }
  }

  static AudioCacheMap read(DataInputStream in) throws IOException {
    AudioCacheMap map = new AudioCacheMap();
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      CacheItem item = map.obtain(in.readUTF());
      item.path = in.readUTF();
      item.progress = in.readInt();
      item.cached = in.readBoolean();
      item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
    }
    return map;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The map travels in a parcel in the same form as in the saved file.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      write(new DataOutputStream(bytes));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    dest.writeByteArray(bytes.toByteArray());
  }

  public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
    @Override
    public AudioCacheMap createFromParcel(Parcel in) {
      try {
        return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public AudioCacheMap[] newArray(int size) {
      return new AudioCacheMap[size];
    }
  };
}
