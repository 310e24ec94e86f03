/*
 * Keeps a cache of audio items keyed by URI, runs their download and deletion, and saves or loads
 * the whole cache by handing work to other services and listening for their broadcasts. The
 * store-interface methods forward to the held cache object and fall back to empty values once it
 * is null. startDownload either announces a file that is already on disk or marks the item queued
 * and starts FileDownloader; FileDownloaderReceiver turns that service's replies into status
 * changes and rebroadcasts them under AudioCache actions. savingFileName, loadingFileName and
 * pendingFileName order saves and loads, so a load of a file that is being saved waits for the
 * save's reply. onCreate installs the cache listener and the receivers; onDestroy removes them and
 * saves to the last loaded file.
 */
package com.jalsaro.dzikirpagipetangoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service
  implements AudioCacheStore
{
  /**
   * Each receiver is created and registered once in onCreate, then unregistered and set to null in
   * onDestroy, so null means not registered.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Name of the file AudioCacheSaver is writing, or "" when no save is running. saveCache skips a
   * repeat request for this name, and saver replies for any other name are ignored.
   */
  private String savingFileName;
  private boolean saving;
  /**
   * Plays the same role as savingFileName for AudioCacheLoader: repeat loads of this name are
   * skipped, and loader replies for other names are ignored.
   */
  private String loadingFileName;
  private boolean loading;
  /**
   * Outside listener. The cache listener hands each status change to it after broadcasting that
   * change.
   */
  private AudioCacheStore.StatusListener listener;
  /**
   * Set only when a LOADED reply matches. onDestroy saves back to this name, and while it is still
   * "" that save returns at once.
   */
  String loadedFileName = "";
  /**
   * A load that was asked for while a save of the same name was running. The saver receiver starts
   * it once any reply for that save arrives.
   */
  String pendingFileName = "";
  /**
   * onCreate replaces this map only if it is null or AudioCacheMap.EMPTY. A matching LOADED reply
   * swaps in the loaded map.
   */
  AudioCacheStore cache = new AudioCacheMap();
  private final Handler handler;

  public AudioCacheService() {
    // The no-argument Handler binds to the looper of the thread that constructs the service.
    this.handler = new Handler();
  }

  @Override
  public final CacheItem getItem(String name)
  {
    // After onDestroy sets cache to null, each delegating getter here and below falls back to
    // CacheItem.empty(), "", false or NONE, and each delegating setter does nothing.
    return this.cache != null ? this.cache.getItem(name) : CacheItem.empty();
  }

  @Override
  public final String getCacheDirPath() {
    return this.cache != null ? this.cache.getCacheDirPath() : "";
  }

  @Override
  public final void setListener(AudioCacheStore.StatusListener listener) {
    // Replaces any earlier listener; passing null stops the forwarding of status changes.
    this.listener = listener;
  }

  @Override
  public final void setProgress(String name, int progress) {
    if (this.cache != null)
      this.cache.setProgress(name, progress);
  }

  @Override
  public final void setItemState(String name, int progress, CacheItem.CacheStatus status)
  {
    if (this.cache != null)
      this.cache.setItemState(name, progress, status);
  }

  @Override
  public final void setStatus(String name, CacheItem.CacheStatus status)
  {
    if (this.cache != null)
      this.cache.setStatus(name, status);
  }

  @Override
  public final void setPath(String name, String path)
  {
    if (this.cache != null)
      this.cache.setPath(name, path);
  }

  @Override
  public final void setDownloaded(String name, boolean downloaded)
  {
    if (this.cache != null)
      this.cache.setDownloaded(name, downloaded);
  }

  /**
   * Returns true when a download has been started or a usable cached file was announced. Returns
   * false for a null cache, a null or empty URI, or no network.
   */
  public final boolean startDownload(String uri, boolean overwrite, boolean autoPlay)
  {
    if ((this.cache == null) || (uri == null) || (uri.length() <= 0))
      return false;

    // With overwrite false, an entry that is cached and whose file still exists is set to READY
    // and announced through ALREADY_IN_CACHE without downloading. If the file has gone from disk,
    // the code falls through and downloads it again.
    if (!overwrite) {
      if (this.cache.isCached(uri)) {
        String path = this.cache.getPath(uri);
        File f = new File(path);
        if ((f != null) && (f.exists())) {
          this.cache.setStatus(uri, CacheItem.CacheStatus.READY);

          Intent intent = new Intent();
          intent.setAction("com.example.dzikirpagipetangoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.example.dzikirpagipetangoffline.extra.FROM_URI", uri);
          intent.putExtra("com.example.dzikirpagipetangoffline.extra.TO_PATH", path);
          intent.putExtra("com.example.dzikirpagipetangoffline.extra.AUTOPLAY", autoPlay);
          sendBroadcast(intent);
          return true;
        }
      }
    }
    // The network is checked only when no cached copy is reused. An offline request returns false
    // and leaves the item's status as it was.
    if (NetworkChecker.isAvailable()) {
      this.cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
      // Creates the cache directory before the target path is built. The mkdirs result is ignored,
      // and it is false when the directory already exists.
      new File(this.cache.getCacheDirPath()).mkdirs();
      String targetPath = this.cache.createTargetPath(uri);
      // The path is stored first and then read back into the intent, so the cache entry and the
      // downloader share the same path.
      this.cache.setPath(uri, targetPath);

      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra("com.example.dzikirpagipetangoffline.extra.FROM_URI", uri);
      intent.putExtra("com.example.dzikirpagipetangoffline.extra.TO_PATH", this.cache.getPath(uri));
      intent.putExtra("com.example.dzikirpagipetangoffline.extra.ACCEPT_HEADER", "audio/*");
      intent.putExtra("com.example.dzikirpagipetangoffline.extra.AUTOPLAY", autoPlay);
      // The downloader is always told not to overwrite. The overwrite argument only decides
      // whether an existing cached copy is skipped above.
      intent.putExtra("com.example.dzikirpagipetangoffline.extra.OVERWRITE", false);
      ArrayList<String> mimeTypes = new ArrayList<>();
      mimeTypes.add("text/html");
      intent.putStringArrayListExtra("com.example.dzikirpagipetangoffline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
      startService(intent);
      return true;
    }
    return false;
  }

  /**
   * Generic error broadcast with an empty FILE and no message. It is used for failed saves and
   * loads, and for downloader errors that carry no message.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.example.dzikirpagipetangoffline.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.dzikirpagipetangoffline.extra.FILE", "");
    sendBroadcast(intent);
  }

  /**
   * The status is sent as the enum's name() string, so a receiver can turn it back with
   * CacheStatus.valueOf.
   */
  final void broadcastStatusChange(String uri, CacheItem.CacheStatus status) {
    Intent intent = new Intent();
    intent.setAction("com.example.dzikirpagipetangoffline.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.dzikirpagipetangoffline.extra.STATUS", status.name());
    intent.putExtra("com.example.dzikirpagipetangoffline.extra.FILE", uri);
    sendBroadcast(intent);
  }

  @Override
  public final boolean hasItem(String name) {
    return this.cache != null ? this.cache.hasItem(name) : false;
  }

  @Override
  public final boolean isCached(String name)
  {
    return this.cache != null ? this.cache.isCached(name) : false;
  }

  @Override
  public final CacheItem.CacheStatus getStatus(String name) {
    return this.cache != null ? this.cache.getStatus(name) : CacheItem.CacheStatus.NONE;
  }

  @Override
  public final String getPath(String name) {
    return this.cache != null ? this.cache.getPath(name) : "";
  }

  @Override
  public final String getDisplayName(String url) {
    return this.cache != null ? this.cache.getDisplayName(url) : "";
  }

  @Override
  public final String createTargetPath(String url) {
    return this.cache != null ? this.cache.createTargetPath(url) : "";
  }

  /**
   * Reports a cancelled save or load by its file name, not by an item URI.
   */
  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.example.dzikirpagipetangoffline.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.dzikirpagipetangoffline.extra.FILENAME", fileName);
    sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    // Starts with a fresh map if the field is null or holds AudioCacheMap.EMPTY, so the listener
    // and later changes go to a map of this service's own.
    if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY))
      this.cache = new AudioCacheMap();
    // Each status change is first broadcast as STATUS_CHANGE and then passed to the outside
    // listener. The loader receiver puts the same listener on each map it swaps in.
    this.cache.setListener(new AudioCacheStore.StatusListener() {
      @Override
      public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
        AudioCacheService.this.broadcastStatusChange(uri, status);
        if (AudioCacheService.this.listener != null)
          AudioCacheService.this.listener.onStatusChanged(uri, status);
      }
    });
    // The null checks register each receiver once; the receiver field is filled only when
    // registration happens.
    if (this.downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.example.dzikirpagipetangoffline.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.example.dzikirpagipetangoffline.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.example.dzikirpagipetangoffline.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.example.dzikirpagipetangoffline.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.downloaderReceiver = new FileDownloaderReceiver();
      if (this.downloaderReceiver != null)
        registerLocalReceiver(this.downloaderReceiver, intentFilter);
    }
    if (this.saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.example.dzikirpagipetangoffline.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.example.dzikirpagipetangoffline.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.example.dzikirpagipetangoffline.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.saverReceiver = new AudioCacheSaverReceiver();
      if (this.saverReceiver != null) {
        registerLocalReceiver(this.saverReceiver, intentFilter);
        // Save state is reset when the receiver is registered, so no leftover name can block a new
        // saveCache call.
        this.saving = false;
        this.savingFileName = "";
      }
    }
    if (this.loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.example.dzikirpagipetangoffline.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.example.dzikirpagipetangoffline.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.example.dzikirpagipetangoffline.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      if (this.loaderReceiver != null) {
        registerLocalReceiver(this.loaderReceiver, intentFilter);
        this.loading = false;
        this.loadingFileName = "";
      }
    }
  }

  /**
   * From API 33 a runtime registration has to state whether the receiver is exported.
   * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Earlier versions use the
   * two-argument form.
   */
  private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(receiver, intentFilter);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new LocalBinder wrapping this service, so clients call its public methods
    // directly.
    return new LocalBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again after all of them
    // have unbound.
    return true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The action picks the command. SAVE_CACHE and LOAD_CACHE use a default file name when
    // FILENAME is missing or empty. DOWNLOAD and DELETE read FROM_URI, and SET_ITEM is accepted
    // but does nothing.
    String action = intent.getAction();
    String fileName;
    if (action.equals("com.example.dzikirpagipetangoffline.AudioCache.action.SAVE_CACHE")) {
      fileName = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.FILENAME");
      if ((fileName == null) || (fileName.length() == 0))
        fileName = "com.example.dzikirpagipetangoffline_cache.dat";
      saveCache(fileName);
    }
    else if (action.equals("com.example.dzikirpagipetangoffline.AudioCache.action.LOAD_CACHE")) {
      fileName = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.FILENAME");
      if ((fileName == null) || (fileName.length() == 0))
        fileName = "com.example.dzikirpagipetangoffline_cache.dat";
      loadCache(fileName);
    }
    else if (!action.equals("com.example.dzikirpagipetangoffline.AudioCache.action.SET_ITEM")) {
      if (action.equals("com.example.dzikirpagipetangoffline.AudioCache.action.DOWNLOAD")) {
        String from = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.FROM_URI");
        boolean overwrite = intent.getBooleanExtra("com.example.dzikirpagipetangoffline.extra.OVERWRITE", false);
        boolean autoplay = intent.getBooleanExtra("com.example.dzikirpagipetangoffline.extra.AUTOPLAY", false);
        startDownload(from, overwrite, autoplay);
      }
      else if (action.equals("com.example.dzikirpagipetangoffline.AudioCache.action.DELETE")) {
        String uri = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.FROM_URI");
        deleteCachedFile(uri);
      }
    }
    // START_NOT_STICKY: if the process is killed, the system does not restart the service to
    // deliver a null intent.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // The receivers are unregistered first, so no reply can arrive after teardown. Each reset of a
    // saving or loading name also clears the guards that saveCache and loadCache check.
    if (this.downloaderReceiver != null) {
      unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }
    if (this.saverReceiver != null) {
      unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.saving = false;
      this.savingFileName = "";
    }
    if (this.loaderReceiver != null) {
      unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loading = false;
      this.loadingFileName = "";
    }
    // Runs while cache is still set, because saveCache returns on a null cache. Since
    // savingFileName was just cleared, the save is not skipped. Its reply can no longer reach this
    // service.
    saveCache(this.loadedFileName);
    if (this.cache != null)
      this.cache.setListener(null);
    this.cache = null;
  }

  /**
   * Returns false for a null cache, an empty URI or an uncached item, and true otherwise. A true
   * result does not mean the file deletion, which runs in the background, has succeeded.
   */
  public final boolean deleteCachedFile(String uri) {
    if ((this.cache == null) || (uri == null) || (uri.length() <= 0))
      return false;
    if (!this.cache.isCached(uri))
      return false;
    final String path = this.cache.getPath(uri);
    // An entry with no stored path is left untouched and still counts as success.
    if ((path == null) || (path.length() <= 0)) {
      return true;
    }
    // An existing file is deleted on a FileDeleteTask. A missing file only has its entry reset, at
    // once and without a DELETED broadcast.
    File f = new File(path);
    if ((f != null) && (f.exists())) {
      FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
        @Override
        public final void onDeleteFinished(boolean result) {
          // The callback reads the cache field when it runs, so it updates whichever map is
          // current at that time. Success clears the downloaded flag, sets READY and broadcasts
          // DELETED with the URI and path. Failure broadcasts ERROR with a localized message
          // naming the path.
          if (result) {
            AudioCacheService.this.cache.setDownloaded(uri, false);
            AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
            Intent intent = new Intent();
            intent.setAction("com.example.dzikirpagipetangoffline.AudioCache.broadcast.DELETED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.dzikirpagipetangoffline.extra.FROM_URI", uri);
            intent.putExtra("com.example.dzikirpagipetangoffline.extra.TO_PATH", path);
            AudioCacheService.this.sendBroadcast(intent);
          }
          else {
            String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
            Intent intent = new Intent();
            intent.setAction("com.example.dzikirpagipetangoffline.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.dzikirpagipetangoffline.extra.ERROR_MESSAGE", msg);
            intent.putExtra("com.example.dzikirpagipetangoffline.extra.FILE", uri);
            AudioCacheService.this.sendBroadcast(intent);
          } } } );
      task.execute(path);
    }
    else {
      this.cache.setDownloaded(uri, false);
      this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
    }
    return true;
  }

  /**
   * Does nothing for an empty name, a null cache, or a save of the same name that is already
   * running. Example: saveCache("a.dat") called twice before any reply returns early at the second
   * call. If saveCache("b.dat") is called meanwhile, savingFileName becomes "b.dat" and the reply
   * for "a.dat" is then ignored.
   */
  final void saveCache(String fileName)
  {
    if ((fileName == null) || (fileName.length() <= 0) || (this.cache == null)) {
      return;
    }
    if (fileName.equals(this.savingFileName))
      return;
    Intent intent = new Intent(this, AudioCacheSaver.class);
    // The whole map goes into the intent, so the saver writes the state as it is at this call. The
    // cast requires the cache to be an AudioCacheMap.
    intent.putExtra("com.example.dzikirpagipetangoffline.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
    intent.putExtra("com.example.dzikirpagipetangoffline.extra.FILENAME", fileName);
    this.saving = true;
    this.savingFileName = fileName;
    startService(intent);
  }

  /**
   * Skips a repeat of the load that is running. A name that is being saved is parked in
   * pendingFileName instead. Example: saveCache("c.dat") then loadCache("c.dat") sets pending to
   * "c.dat"; when the saver reply arrives, loadCache("c.dat") runs again and now starts the
   * loader.
   */
  final void loadCache(String fileName)
  {
    if ((fileName == null) || (fileName.length() <= 0) || (this.cache == null)) {
      return;
    }
    if (fileName.equals(this.loadingFileName))
      return;
    // A file that is still being saved is loaded after the saver's reply, through pendingFileName.
    if (fileName.equals(this.savingFileName)) {
      this.pendingFileName = fileName;
      return;
    }
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.example.dzikirpagipetangoffline.extra.FILENAME", fileName);
    this.loading = true;
    this.loadingFileName = fileName;
    startService(intent);
    // Clears the parked name once that file's load has really been started.
    if (fileName.equals(this.pendingFileName))
      this.pendingFileName = "";
  }

  /**
   * Ignores replies whose FILENAME is not the current savingFileName. Each of the three outcomes
   * clears the save state and then starts any parked load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    public AudioCacheSaverReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String fileName;
      if ("com.example.dzikirpagipetangoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        fileName = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName)))
        {
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.example.dzikirpagipetangoffline.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.example.dzikirpagipetangoffline.extra.FILENAME", fileName);
          // The saver's reply is rebroadcast as the service's own SAVED action before the state is
          // cleared.
          AudioCacheService.this.sendBroadcast(savedIntent);
          AudioCacheService.this.saving = false;
          AudioCacheService.this.savingFileName = "";
          // The save state is cleared before loadCache runs, so the parked name no longer matches
          // savingFileName and the load can start. The reset that follows covers the case where
          // loadCache returns early because that load is already running.
          if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0)
          {
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
            AudioCacheService.this.pendingFileName = "";
          }
        }
      }
      else if ("com.example.dzikirpagipetangoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        fileName = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName)))
        {
          AudioCacheService.this.broadcastCancelled(fileName);
          AudioCacheService.this.saving = false;
          AudioCacheService.this.savingFileName = "";
          if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0)
          {
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
            AudioCacheService.this.pendingFileName = "";
          }
        }
      }
      else if ("com.example.dzikirpagipetangoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        fileName = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName)))
        {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.saving = false;
          AudioCacheService.this.savingFileName = "";
          if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0)
          {
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
            AudioCacheService.this.pendingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Ignores replies whose FILENAME is not the current loadingFileName. Only LOADED changes the
   * cache; CANCELLED and ERROR keep the current map and just clear the load state.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    public AudioCacheLoaderReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String fileName;
      if ("com.example.dzikirpagipetangoffline.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        fileName = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName)))
        {
          // Remembering the name makes onDestroy save back to the same file.
          AudioCacheService.this.loadedFileName = fileName;
          // The loaded map replaces the current one whole, so item changes made while the load was
          // running are replaced by the file's contents.
          AudioCacheService.this.cache = ((AudioCacheMap)intent.getParcelableExtra("com.example.dzikirpagipetangoffline.extra.AUDIO_CACHE"));
          if (fileName.equals(AudioCacheService.this.pendingFileName))
            AudioCacheService.this.pendingFileName = "";
          // The loaded map comes without this service's listener, so it is put on again here;
          // without it, status changes would not be broadcast or forwarded.
          AudioCacheService.this.cache.setListener(new AudioCacheStore.StatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
              AudioCacheService.this.broadcastStatusChange(uri, status);
              if (AudioCacheService.this.listener != null)
                AudioCacheService.this.listener.onStatusChanged(uri, status);
            }
          });
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.example.dzikirpagipetangoffline.AudioCache.broadcast.LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          loadedIntent.putExtra("com.example.dzikirpagipetangoffline.extra.FILENAME", fileName);
          AudioCacheService.this.sendBroadcast(loadedIntent);
          AudioCacheService.this.loading = false;
          AudioCacheService.this.loadingFileName = "";
        }
      }
      else if ("com.example.dzikirpagipetangoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        fileName = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName)))
        {
          AudioCacheService.this.broadcastCancelled(fileName);
          AudioCacheService.this.loading = false;
          AudioCacheService.this.loadingFileName = "";
        }
      }
      else if ("com.example.dzikirpagipetangoffline.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        fileName = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName)))
        {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.loading = false;
          AudioCacheService.this.loadingFileName = "";
        }
      }
    }
  }

  /**
   * Turns FileDownloader replies into cache status updates and AudioCache broadcasts. It ignores
   * any reply whose URI is empty or not an item in the current cache.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    public FileDownloaderReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String downloaderAction = intent.getAction();
      String uri;
      // DOWNLOADING is tested with a separate if. The actions are different strings, so at most
      // one branch runs for each intent.
      if ("com.example.dzikirpagipetangoffline.FileDownloader.broadcast.DOWNLOADING".equals(downloaderAction)) {
        uri = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (AudioCacheService.this.cache.hasItem(uri)))
        {
          String toPath = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.TO_PATH");
          AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("com.example.dzikirpagipetangoffline.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("com.example.dzikirpagipetangoffline.extra.FROM_URI", uri);
          downloadingIntent.putExtra("com.example.dzikirpagipetangoffline.extra.TO_PATH", toPath);
          AudioCacheService.this.sendBroadcast(downloadingIntent);
        }
      }
      if ("com.example.dzikirpagipetangoffline.FileDownloader.broadcast.DOWNLOADED".equals(downloaderAction)) {
        uri = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (AudioCacheService.this.cache.hasItem(uri)))
        {
          String toPath = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.TO_PATH");
          // Sets the downloaded flag and then the DOWNLOADED status. AUTOPLAY is read from the
          // downloader's reply and passed on, with false as the default.
          AudioCacheService.this.cache.setDownloaded(uri, true);
          AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
          boolean autoPlay = intent.getBooleanExtra("com.example.dzikirpagipetangoffline.extra.AUTOPLAY", false);
          Intent downloadedIntent = new Intent();
          downloadedIntent.setAction("com.example.dzikirpagipetangoffline.AudioCache.broadcast.DOWNLOADED");
          downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadedIntent.putExtra("com.example.dzikirpagipetangoffline.extra.FROM_URI", uri);
          downloadedIntent.putExtra("com.example.dzikirpagipetangoffline.extra.TO_PATH", toPath);
          downloadedIntent.putExtra("com.example.dzikirpagipetangoffline.extra.AUTOPLAY", autoPlay);
          AudioCacheService.this.sendBroadcast(downloadedIntent);
        }
      }
      else if ("com.example.dzikirpagipetangoffline.FileDownloader.broadcast.CANCELLED".equals(downloaderAction)) {
        uri = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.FROM_URI");
        // A cancel only sets the item's status; no AudioCache broadcast is sent from this branch.
        if ((uri != null) && (uri.length() > 0) && (AudioCacheService.this.cache.hasItem(uri)))
          AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
      }
      else if ("com.example.dzikirpagipetangoffline.FileDownloader.broadcast.ERROR".equals(downloaderAction)) {
        uri = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (AudioCacheService.this.cache.hasItem(uri)))
        {
          // The status is set to ERROR either way. A non-empty message is sent on together with
          // the URI; otherwise the generic broadcastError is sent with an empty FILE.
          AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
          String errorMessage = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.ERROR_MESSAGE");
          if ((errorMessage != null) && (errorMessage.length() > 0)) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.example.dzikirpagipetangoffline.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.example.dzikirpagipetangoffline.extra.ERROR_MESSAGE", errorMessage);
            errorIntent.putExtra("com.example.dzikirpagipetangoffline.extra.FILE", uri);
            AudioCacheService.this.sendBroadcast(errorIntent);
          }
          else
            AudioCacheService.this.broadcastError();
        }
      }
    }
  }
}
