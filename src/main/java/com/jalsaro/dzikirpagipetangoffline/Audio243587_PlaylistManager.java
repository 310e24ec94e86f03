/*
 * Runs as an IntentService that handles LOAD, EXPAND, SAVE and CANCEL intents, taking the first
 * three one at a time on its worker thread. LOAD reads a PlaylistFile and, if it is not too old,
 * puts it in the static currentPlaylist. EXPAND builds a new playlist from currentPlaylist plus
 * four string-array resources and can go straight on to save it. SAVE writes currentPlaylist to a
 * private file. Progress is kept as a PlaylistStatus in a field and in shared preferences, results
 * go out as broadcasts, and CANCEL is handled in onStartCommand on the main thread.
 */
package com.jalsaro.dzikirpagipetangoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.jalsaro.dzikirpagipetangoffline.Playlist.PlaylistExpander;
import com.jalsaro.dzikirpagipetangoffline.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Menangani pemuatan, ekspansi dan penyimpanan playlist
 */
public class Audio243587_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared with the static accessors and outlives a single service instance.
     * LOAD and EXPAND replace it on success, while EXPAND and SAVE read it, so an EXPAND or SAVE
     * sent before any successful LOAD or setCurrentPlaylist finds null.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch this expander
     * while onHandleIntent may be using it on the worker thread.
     */
    private volatile PlaylistExpander expander;
    /**
     * Once set by CANCEL it stays true for the life of this service instance, so LOAD and EXPAND
     * intents still queued behind it end as cancelled; SAVE does not look at it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * File object of the most recent load or save, replaced at the start of each; a CANCEL or
     * onDestroy may mark it CANCELLED from the main thread.
     */
    private volatile PlaylistFile playlistFile;

    /**
     * The name given to the superclass is used for the worker thread that runs onHandleIntent.
     */
    public Audio243587_PlaylistManager() {
        super("Audio243587_PlaylistManager");
    }

    /**
     * Get method untuk playlist yang sedang running
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Memuat playlist dari file.
     *
     * @param filename   the file name to read from
     * @param expiryInMs kalau file lebih lama mencapai umur ini (dalam milidetik),
     *                   maka tidak dimuat
     */
    private Playlist loadPlaylist(String filename, long expiryInMs) {
        Playlist playlist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so the time the read takes is not added to
                // the file's measured age.
                final long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // A FAILED read is reported as ERROR_LOADING and null is returned. A cancelled read
                // sets no status here; the caller reports it as CANCELLED_LOADING.
                if (!playlistFile.isCancelled() &&
                        PlaylistFile.FileState.FAILED != playlistFile.state) {
                    // Example: with expiryInMs = 86400000 and a file stamped 90000000 ms before
                    // now, fileAge exceeds the limit, the status becomes STALE and no playlist is
                    // built. A negative age (a timestamp later than now) is also STALE. An
                    // expiryInMs of zero or less skips the age check.
                    final long fileAge = now - playlistFile.timestamp;
                    if (expiryInMs > 0 &&
                            (fileAge < 0 || fileAge > expiryInMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (PlaylistFile.FileState.FAILED == playlistFile.state) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Baca status dari shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored yet. The stored value is an enum name
        // written by setStatus, and Enum.valueOf throws IllegalArgumentException for a name that
        // matches no constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusId = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusId);
        }
        return status;
    }

    /**
     * Set playlist yang sedang berjalan
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code install the playlist that a later EXPAND or SAVE intent will use.
        currentPlaylist = playlist;
    }

    /**
     * Menyimpan playlist ke file.
     *
     * @param playlist playlist yang akan disimpan
     * @param filename file yang akan disimpan
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            try {
                if (playlistFile != null) {
                    // A CANCEL intent can overwrite this RUNNING state, but onDestroy leaves it
                    // alone while status is SAVING.
                    playlistFile.state = PlaylistFile.FileState.RUNNING;
                    DataOutputStream out = null;
                    try {
                        out = new DataOutputStream(
                                new BufferedOutputStream(
                                        openFileOutput(filename, MODE_PRIVATE)));
                        playlistFile.write(out);
                        playlistFile.state = PlaylistFile.FileState.FINISHED;
                    } catch (IOException e) {
                        playlistFile.state = PlaylistFile.FileState.FAILED;
                        throw e;
                    } finally {
                        if (out != null) {
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }
                    // Reached only after write, flush and close succeed; the PLAYLIST_SAVED
                    // broadcast carries the filename so receivers can match it to their request.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(
                        "com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.dzikirpagipetangoffline.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                }
                // Returning here keeps the success path from falling through to the error handling
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // playlist = null, filename = null atau "", atau gagal menulis file
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here, in which case the error broadcast has no FILENAME extra.
        broadcastError(filename, null);
    }

    /**
     * Ubah status service dan simpan status ke shared preferences
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, so a broadcastError that follows sends this status name.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Kirim broadcast sebagai hasil dari loading, ekspansi atau penyimpanan
     * yang error.
     *
     * @param filename   the file name
     * @param playlistId the playlist ID
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(
            "com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the field, so callers set the failure status before calling
        // this. The filename and playlist id extras are added only when non-null.
        intent.putExtra(
            "com.example.dzikirpagipetangoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(
                "com.example.dzikirpagipetangoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(
                "com.example.dzikirpagipetangoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Apakah sedang melakukan ekspansi playlist sekarang?
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads from shared preferences rather than the field, so any component with a context can
        // check it, and it reflects the last status written even when no service instance is
        // running.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Apakah saat ini sedang memuat atau melakukan ekspansi playlist?
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Apakah sedang menyimpan atau melakukan ekspansi playlist saat ini?
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // SAVING is set both by a SAVE intent and by an EXPAND that goes on to save, so this
        // returns true during either.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load still PENDING or RUNNING is marked CANCELLED when the service is destroyed, but
        // not while status is SAVING, so a save in progress keeps its own state changes.
        if (status != PlaylistStatus.SAVING &&
            playlistFile != null &&
            (PlaylistFile.FileState.PENDING == playlistFile.state ||
             PlaylistFile.FileState.RUNNING == playlistFile.state)) {
            playlistFile.state = PlaylistFile.FileState.CANCELLED;
        }
        // Only an expander that has not finished is cancelled.
        if (expander != null &&
            (PlaylistExpander.ExpanderState.PENDING == expander.state ||
             PlaylistExpander.ExpanderState.RUNNING == expander.state)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first and ends with one of three broadcasts: ERROR,
            // PLAYLIST_NOT_LOADED or PLAYLIST_LOADED.
            if ("com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                    "com.example.dzikirpagipetangoffline.PlaylistManager.extra.FILENAME");
                // The maximum age defaults to 86400000 ms when the intent has no MAX_AGE_MILLISECS
                // extra; a sender can pass zero or less to accept a file of any age.
                long expiryInMs = intent.getLongExtra(
                    "com.example.dzikirpagipetangoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist =
                        loadPlaylist(filename, expiryInMs);
                    // Cancellation is checked before the null result, so a load stopped by CANCEL
                    // goes out as CANCELLED_LOADING through the ERROR broadcast rather than as not
                    // loaded. The expander test also catches an expansion that was cancelled
                    // earlier in this instance.
                    if (cancelled ||
                            (playlistFile != null &&
                                    playlistFile.isCancelled()) ||
                            (expander != null &&
                                    expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                            "com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                "com.example.dzikirpagipetangoffline.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra(
                                "com.example.dzikirpagipetangoffline.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                "com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on a successful load; a stale,
                            // missing or failed file leaves the previous one in place.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(
                                "com.example.dzikirpagipetangoffline.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND starts from the static playlist, so it depends on an earlier successful
                // LOAD or setCurrentPlaylist in this process.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is captured before expansion so that error broadcasts name the source
                    // playlist even when no expanded playlist exists.
                    final String playlistId = playlist.id;
                    final int filesRid = intent.getIntExtra(
                        "com.example.dzikirpagipetangoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesRid = intent.getIntExtra(
                        "com.example.dzikirpagipetangoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsRid = intent.getIntExtra(
                        "com.example.dzikirpagipetangoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesRid = intent.getIntExtra(
                        "com.example.dzikirpagipetangoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filenameToSave = intent.getStringExtra(
                        "com.example.dzikirpagipetangoffline.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not the
                    // empty string. A missing filename passes this test as null, and savePlaylist
                    // then rejects it with ERROR_SAVING.
                    final boolean doSave = (!"".equals(filenameToSave) &&
                        intent.getBooleanExtra(
                            "com.example.dzikirpagipetangoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    // A CANCEL received before this intent started stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlist.id,
                                playlist.title);
                            if (expander != null) {
                                final String[] fileNames =
                                    resources.getStringArray(filesRid);
                                final String[] titles =
                                    resources.getStringArray(titlesRid);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsRid);
                                final String[] trackTypes =
                                    resources.getStringArray(trackTypesRid);
                                expander.description = playlist.description;
                                expander.creator = playlist.creator;
                                expander.category = playlist.category;
                                expander.language = playlist.language;
                                // expand and toPlaylist run on the worker thread, and a CANCEL on
                                // the main thread can call expander.cancel during them, which is
                                // why the cancelled state is checked right after.
                                expandedPlaylist = expander
                                        .expand(fileNames, titles, descriptions, trackTypes)
                                        .toPlaylist();
                            }
                        }
                    }
                    // Cancellation takes priority over the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if toPlaylist returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                "com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast is sent,
                            // so a receiver handling PLAYLIST_EXPANDED can already read it through
                            // getCurrentPlaylist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(
                                "com.example.dzikirpagipetangoffline.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The optional save runs after the EXPANDED broadcast and moves the status
                        // on to SAVING and then to SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, filenameToSave);
                        }
                    }
                }
            } else if ("com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(
                    "com.example.dzikirpagipetangoffline.PlaylistManager.extra.FILENAME"));
            } else if ("com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel sudah ditangani di onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Override untuk memungkinkan cancel
        if (intent != null &&
                "com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager.action.CANCEL"
                        .equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued, so this flag and
            // the state changes below take effect while an earlier intent may still be running on
            // the worker thread.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state =
                        PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf requests that the service stop, which leads to onDestroy and its own
            // cancellation checks.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
