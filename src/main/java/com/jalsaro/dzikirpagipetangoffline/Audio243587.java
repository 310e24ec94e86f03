/*
 * Runs an audio player screen: it builds or loads a track list, shows it in a RecyclerView, and
 * forwards play, pause, stop, seek, skip, shuffle and repeat requests to a bound AudioService
 * through action intents. Playlist loading and expansion run in Audio243587_PlaylistManager, whose
 * results return as broadcasts to PlaylistManagerReceiver. AudioServiceReceiver mirrors player
 * state into the seek bar, time labels, buttons and title. Once AudioCacheService has its index
 * loaded, CacheSyncTask reconciles per-track cache state with files and playback. onStart binds
 * both services and registers four receivers, and onStop undoes all of it.
 */
package com.jalsaro.dzikirpagipetangoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Clicks on the player controls, row clicks and row context menus from TrackListAdapter all come
 * back into this one activity through the three listener interfaces.
 */
public class Audio243587
        extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Preferences file for the repeat and shuffle choices only, written by setRepeatMode and
     * setShuffleMode and read by getRepeatMode and getShuffleMode; the list scroll position and
     * player state go to getPreferences, the activity's own preferences file, instead.
     */
    private static final String SHARED_PREFS_NAME = "com.example.dzikirpagipetangoffline.AudioActivity";
    /**
     * File name handed to every LOAD, SAVE and EXPAND request to the playlist manager, so the list
     * saved after expanding is the same file a later LOAD reads back.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio243587_playlist.json";
    /**
     * Name of the cache index this screen uses; cacheConnection compares it with the index the
     * cache service has loaded, and AudioCacheServiceReceiver starts a sync only for LOADED
     * broadcasts carrying this name.
     */
    private static final String CACHE_FILE_NAME = "Audio243587_cache.dat";
    /**
     * Op codes 1 to 3 do three jobs at once: context-menu group ids, the type parked in
     * pendingPermRequest, and the runtime-permission request code. They must stay apart from each
     * other, from SETTINGS_WRITE_PERM_REQUEST_CODE and from the other group ids 4, 6 and 11 to 19
     * that onContextItemSelected handles.
     */
    private static final int OP_ALARM_SOUND = 3;
    private static final int OP_NOTIFICATION_SOUND = 2;
    private static final int OP_RING_TONE = 1;
    /**
     * Keys inside the SHARED_PREFS_NAME file; each holds an enum constant's name(), which the
     * getters turn back with valueOf, so renaming a RepeatMode or ShuffleMode constant makes an
     * old stored value throw.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; LAST_BAD_7_HTML_KEY
     * carries lastBadStreamUri and GETTING_TRACK_INFO_KEY carries pendingTrackInfoItem.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the op codes 1 to 3, which come back through onRequestPermissionsResult instead.
     */
    private static final int SETTINGS_WRITE_PERM_REQUEST_CODE = 50;
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Extras sent to the audio service: the index of the track to play, and the player type, for
     * which this screen sends 0 wherever it sends one.
     */
    private static final String TRACK_INDEX_EXTRA = "com.example.dzikirpagipetangoffline.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = "com.example.dzikirpagipetangoffline.extra.PLAYER_TYPE";
    /**
     * Position of this class in the activity_000_classes array, found once in onCreate; it stays
     * -1 when the class is not listed, and StringUtils.getActivityTitle uses it for the fallback
     * share text.
     */
    int activityIndex = -1;
    /**
     * trackInfoScrollY and the trackInfo strings below hold the contents of track info dialog 2:
     * showTrackInfo fills them, onPrepareDialog copies them into the views, and they travel
     * through the instance-state Bundle so the dialog comes back with the same text and scroll
     * position after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; each finishing path sets it
     * back to null. A non-null value restored in onCreate makes the playlist load with a max age
     * of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; the listener callbacks and showTrackInfo clear it when a fetch ends.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI whose info last came back unreadable; hasNewTrackHtml refuses another remote
     * fetch for that same URI, and the value is saved in the Bundle. It is volatile, and the fetch
     * listener's onBadHtml writes it while posting its dialog work to the handler.
     */
    volatile String lastBadStreamUri;
    /**
     * True while dialog 2 should be on screen: showTrackInfo sets it, the dialog's OK button and
     * cancel clear it, and onSaveInstanceState stores it so onCreate can restore it.
     */
    boolean showingTrackInfo;
    private static boolean sAutoStart = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding marks a bindService call whose
     * callback may not have come yet, so onStart does not bind twice and onStop unbinds in both
     * cases.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set in onServiceConnected and set back to null only in onDestroy; onServiceDisconnected and
     * onStop leave it in place, so most paths null-check it rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * The receivers are created and registered in onStart and unregistered and set to null in
     * onStop; the null checks there keep each one registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set from cacheConnection; when it is null, the download and delete context items fall back
     * to startService intents addressed to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected, and cleared
     * on disconnect and in onStop.
     */
    private boolean cacheBound;
    /**
     * When true, whichever of onServiceConnected and refreshAdapter gets to it first starts track
     * 0 and clears it; onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; it is true whenever the
     * playlist is expandable, and it is saved in the Bundle.
     */
    private boolean needRefreshAction;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Looked up lazily by setTrackTitle. playTrackAt and onStop set it to null, which makes the
     * next setTrackTitle find it again and makes updateSeekBar refresh the title from the service.
     */
    private TextView trackTitleView;
    /**
     * List this screen shows and edits. PlaylistManagerReceiver replaces it with each loaded or
     * expanded list, onCreate builds it from resource arrays when the list is not expandable, and
     * onServiceConnected swaps in the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * pendingPermRequest holds the op type and pendingPermItem the track index. -1 in either field
     * means no ringtone job is parked.
     */
    private int pendingPermRequest = -1;
    private int pendingPermItem = -1;
    /**
     * Found in onCreate and then used without null checks in several handlers, so the layout must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated taps replace the shown text rather than
     * queueing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Control views are cached after the first findViewById; seekBar is looked up again on each
     * updateSeekBar and set to null in onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * themeColor tints the controls and any indicator that is switched on, accentColor tints
     * indicators that are off; both keep this starting value until applyThemeColors replaces them.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu kept the refresh item.
     * progressAnimating records a request to animate made while there was no item yet, so
     * onCreateOptionsMenu can start the animation later; it is also saved in the Bundle.
     */
    private MenuItem refreshMenuItem;
    private boolean progressAnimating;
    /**
     * Gates for the context-menu entries: each controls both whether onCreateContextMenu adds the
     * entry and whether onContextItemSelected acts on it. All start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * True when the list comes through the playlist manager (loaded, expanded and saved) instead
     * of being built from resources in onCreate; onRestart and onStop act on the list only when it
     * is set.
     */
    private boolean playlistExpandable;
    /**
     * When true, the share item is pinned to the toolbar with its icon; when false, it is removed
     * from the menu.
     */
    private boolean shareOnMenu = true;
    private boolean retainingConfig;
    /**
     * Visibility the next blink tick applies to the current time label; each tick applies it and
     * then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Made on the thread that creates the activity, which is the main thread; track-info callbacks
     * post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the Bundle, and the Stopped and text-change handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Primary swatch color applied as the music-controls background in onToolbarSwatchReady.
     */
    private int toolbarColor;
    private AudioCacheStore cacheStore;
    /**
     * Latest sync task, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    // Toggles the current time label on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The label is toggled only once its view has been found; blinkVisible true shows it,
            // and the flip makes the next tick hide it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the bar and time label from the service's position and reposts itself one second
     * later only while the service reports playing, so the loop ends by itself on pause or stop.
     * updateSeekBar starts it.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means none is known, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is a LocalBinder, and its serviceRef gives direct access to the running
            // AudioService object.
            LocalBinder binder = (LocalBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Done at once so the seek bar, times and buttons match a player that was already
            // running before this screen bound.
            updateSeekBar();

            // A player already paused on connect gets the blinking time label right away.
            if (audioService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }

            if (playlist != null) {
                if (audioService != null) {
                    // Three cases: the service has no list, so it gets ours with its error count
                    // reset and autoplay off; it has the same playlist, so this screen adopts the
                    // service's instance and points the adapter at it, letting both share one
                    // current index and shuffle order; it has a different playlist, which is left
                    // as it is so its playback is not disturbed.
                    Playlist audioPlaylist = audioService.getPlaylist();

                    if (audioPlaylist == null || audioPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSamePlaylist(audioPlaylist)) {
                            playlist = audioPlaylist;
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    }

                    // Played after the list handover so index 0 refers to the list the service now
                    // holds.
                    if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Indicators are redrawn from the stored modes rather than from the service.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps pointing at the old object.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LocalBinder binder = (LocalBinder) iBinder;
            // Stored in the field before any branch, because the task that startCacheSync runs
            // reads activity.cacheService.
            AudioCacheService cacheService = (AudioCacheService) binder.serviceRef.get();
            Audio243587.this.cacheService = cacheService;
            cacheBound = true;

            if (CACHE_FILE_NAME.length() > 0) {
                // If the service holds a different index, it is asked to save that one and ours is
                // recorded as pendingFileName; if it holds none, ours is loaded, and the LOADED
                // broadcast for CACHE_FILE_NAME starts the sync.
                if (cacheService.loadedFileName != null && cacheService.loadedFileName.length() != 0) {
                    if (!CACHE_FILE_NAME.equals(cacheService.loadedFileName)) {
                        cacheService.pendingFileName = CACHE_FILE_NAME;
                        cacheService.saveCache(cacheService.loadedFileName);
                    } else {
                        cacheService.pendingFileName = "";
                        // The service already holds this index, so no LOADED will come for it.
                        startCacheSync();
                    }
                } else {
                    cacheService.loadCache(CACHE_FILE_NAME);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The cached store is dropped along with the binding.
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Both arguments are parked in pendingPermRequest and pendingPermItem so the result callbacks
     * can resume the job. The op type (1, 2 or 3) doubles as the permission request code, which
     * lets onRequestPermissionsResult map a grant back to the sound type.
     */
    private void setRingtoneWithPermission(int type, int itemNum) {
        pendingPermRequest = type;
        pendingPermItem = itemNum;
        int checkSelfPermissionResult;
        checkSelfPermissionResult = ContextCompat
                .checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Setting the sound needs storage write access. Without it, the job waits for the
        // rationale dialog or the system prompt, and the answer comes back in
        // onRequestPermissionsResult under request code type.
        if (checkSelfPermissionResult != PackageManager.PERMISSION_GRANTED) {
            boolean ask;
            ask = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // shouldShowRequestPermissionRationale is true when the user denied the permission
            // before without choosing not to be asked again, so an explanation dialog comes first.
            if (ask) {
                String message;
                message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener;
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio243587.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button and any other choice drop the parked job, so
                                // a later grant cannot set a sound for it.
                                pendingPermRequest = -1;
                                pendingPermItem = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener;
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or a tap outside drops the job the same way.
                        pendingPermRequest = -1;
                        pendingPermItem = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation is needed, so the system prompt opens directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Already granted: the op code is mapped to a RingtoneManager type and the job
            // finishes now; for example op 3 for track 4 becomes setRingtoneFromItem(4,
            // TYPE_ALARM).
            switch (type) {
                case OP_RING_TONE:
                    setRingtoneFromItem(itemNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                case OP_NOTIFICATION_SOUND:
                    setRingtoneFromItem(itemNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case OP_ALARM_SOUND:
                    setRingtoneFromItem(itemNum, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared because the job finished synchronously and no callback will resume it.
            pendingPermRequest = -1;
            pendingPermItem = -1;
        }
    }

    /**
     * Parks the job, then asks whether to open the system write-settings page for this package. On
     * OK the page opens with a package: URI, and onActivityResult under
     * SETTINGS_WRITE_PERM_REQUEST_CODE rechecks canWriteSettings and resumes through
     * setRingtoneWithPermission; the negative button and cancel drop the job.
     */
    private void requestWriteSettingsPermission(int type, int itemNum) {
        pendingPermRequest = type;
        pendingPermItem = itemNum;
        DialogInterface.OnClickListener listener;
        listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, SETTINGS_WRITE_PERM_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingPermItem = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener;
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermItem = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Hands the freshly loaded playlist to the audio service, keeping the track it is playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new list exist.
        if (audioService != null && newPlaylist != null) {
            Playlist enginePlaylist = audioService.getPlaylist();

            // When the service has no list yet, the index matching below is skipped and the new
            // list is handed over as it is.
            if (enginePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean samePlaylist;

                // samePlaylist asks whether this screen's current list already is the service's
                // list, either as the same object or with every field equal: source, title, owner,
                // folder, the three modes, source type, items and shuffle order.
                if (current == enginePlaylist) {
                    samePlaylist = true;
                } else if (current != null) {
                    samePlaylist = EqualsUtil.areEqual(enginePlaylist.sourceUri, current.sourceUri)
                            && EqualsUtil.areEqual(enginePlaylist.title, current.title)
                            && EqualsUtil.areEqual(enginePlaylist.ownerClassName, current.ownerClassName)
                            && EqualsUtil.areEqual(enginePlaylist.folder, current.folder)
                            && EqualsUtil.areEqual(enginePlaylist.shuffleMode, current.shuffleMode)
                            && EqualsUtil.areEqual(enginePlaylist.updateMode, current.updateMode)
                            && EqualsUtil.areEqual(enginePlaylist.repeatMode, current.repeatMode)
                            && EqualsUtil.areEqual(enginePlaylist.sourceType, current.sourceType)
                            && EqualsUtil.areEqual(enginePlaylist.items, current.items)
                            && EqualsUtil.areEqual(enginePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    samePlaylist = false;
                }

                // The service is playing some other list object. Its position is carried over only
                // when that list is the same playlist as the new one; otherwise the method returns
                // and the service keeps its own list untouched.
                if (!samePlaylist) {
                    if (!enginePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Starts from the service list's index; if that is -1 or its item is not what
                    // the service is playing, the new list is searched for an equal item, then for
                    // a case-insensitive uri match. For example, a track at index 2 of the old
                    // list whose uri appears at index 5 of the new list gives index 5.
                    int lastPlayedIndex = enginePlaylist.getCurrentIndex();

                    if (lastPlayedIndex == -1 || !AudioItem.isSame(enginePlaylist.getItem(lastPlayedIndex),
                            audioService.getCurrentItem())) {
                        AudioItem lastPlayedItem = audioService.getCurrentItem();
                        lastPlayedIndex = -1;

                        if (lastPlayedItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();

                                for (int i = 0; i < size; i++) {
                                    if (lastPlayedItem.equals(newPlaylist.items.get(i))) {
                                        lastPlayedIndex = i;
                                        break;
                                    }
                                }
                            }

                            if (lastPlayedIndex == -1) {
                                String lastPlayedUri = lastPlayedItem.uri;

                                if (newPlaylist.items != null && lastPlayedUri != null) {
                                    int size = newPlaylist.items.size();

                                    for (int i = 0; i < size; i++) {
                                        if (lastPlayedUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            lastPlayedIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index
                    // alone.
                    if (newPlaylist.isValidIndex(lastPlayedIndex)) {
                        newPlaylist.setCurrentIndex(lastPlayedIndex);
                    }
                }

                // Copies the service state so the new list reports whether it is playing, paused
                // or stopped.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached in every case except the early return above, so the service ends up holding
            // the new list with a fresh error count.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Cancels the pending tick and forces the label visible, so a blink stopped midway never
     * leaves the time hidden.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps a second call from scheduling a second tick; the first tick runs
     * after intervalMillis.
     */
    private void startTimeBlink() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Handles replies from the playlist manager: LOADED and EXPANDED install a new list,
     * NOT_LOADED falls back to expanding, SAVED needs nothing, and ERROR stops the refresh
     * animation when expansion failed.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // wasPlaying is taken before the playlist field is replaced, because it asks whether
            // the service holds this screen's old list or none at all.
            boolean wasPlaying = false;

            if ("com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService != null) {
                    Playlist enginePlaylist = audioService.getPlaylist();

                    if (enginePlaylist == null || enginePlaylist.isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }

                // Modes come from the preferences and are stamped onto the new list, so the stored
                // shuffle and repeat choice beats whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio243587_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Service first, adapter second: syncServicePlaylist may set the new list's
                    // current index and player state, which the adapter then shows.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    shuffleMode = getShuffleMode();
                    updateShuffleIndicator(shuffleMode);
                    repeatMode = getRepeatMode();
                    updateRepeatIndicator(repeatMode);
                    // Saved again so the file holds the list with the modes just applied.
                    savePlaylist();

                    // When the service held the old list or nothing, it gets the new one even if
                    // syncServicePlaylist returned early.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateSeekBar();

                    // Restores the blinking time label when the service is paused on this list.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() ==
                                    AudioService.State.Paused) {
                                startTimeBlink();
                            }
                        }
                    }
                }
            } else if ("com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // There is no saved list to load, so the list is rebuilt from the track resource
                // arrays.
                expandPlaylist();
            } else if ("com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as LOADED, except there is no save here, since the EXPAND request
                // already asked the manager to save after expanding, and the refresh animation
                // stops at the end.
                if (audioService != null) {
                    Playlist enginePlaylist = audioService.getPlaylist();

                    if (enginePlaylist == null || enginePlaylist.isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio243587_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    shuffleMode = getShuffleMode();
                    updateShuffleIndicator(shuffleMode);
                    repeatMode = getRepeatMode();
                    updateRepeatIndicator(repeatMode);

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra is a PlaylistStatus constant name, and valueOf throws
                // IllegalArgumentException on any other text. Only ERROR_EXPANDING needs action,
                // stopping the refresh animation started by expandPlaylist.
                String errorString = intent
                        .getStringExtra("com.example.dzikirpagipetangoffline.PlaylistManager.extra.STATUS");

                if (errorString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts into the seek bar, time labels, buttons, title and list rows.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service is playing a different list, so another
            // list's state never shows here.
            if (isPlayingThisPlaylist()) {
                if ("com.example.dzikirpagipetangoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.STATE");
                    // The STATE extra must name an AudioService.State constant, or valueOf throws.
                    AudioService.State state = AudioService.State
                                                    .valueOf(stateString);

                    switch (state) {
                        // Preparing a track: show its title, show the pause button, stop blinking
                        // and reset the bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopTimeBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        // Stopped: reset bar and time, show the play button and stop blinking. The
                        // title is blanked unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTimeBlink();

                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }

                            break;
                        // Playing: updateSeekBar takes the new duration and restarts the
                        // one-second updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        // Paused: show the play button and start the blinking time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                    }

                    // Redraws every row so the per-track state in the list follows the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.example.dzikirpagipetangoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // SEEK_POSITION defaults to 0 when missing.
                        int seekPosition = intent.getIntExtra(
                                "com.example.dzikirpagipetangoffline.extra.SEEK_POSITION",
                                0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.example.dzikirpagipetangoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingString;
                    nowPlayingString = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.NOW_PLAYING_TEXT");

                    // A missing or empty text shows no_track. A non-empty text arriving while the
                    // player is stopped shows as blank, unless the title already reads no_track.
                    if (nowPlayingString == null || nowPlayingString.length() == 0) {
                        nowPlayingString = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() ==
                                              AudioService.State.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingString = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(nowPlayingString);
                } else if ("com.example.dzikirpagipetangoffline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.example.dzikirpagipetangoffline.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; a broadcast without one changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.example.dzikirpagipetangoffline.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.dzikirpagipetangoffline.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.example.dzikirpagipetangoffline.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Filters by the FILENAME extra, so a LOADED broadcast for any other cache index is ignored.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only LOADED is received here, so the status changes that a sync makes start no
            // further sync.
            if (CACHE_FILE_NAME.equals(intent.getStringExtra(
                    "com.example.dzikirpagipetangoffline.extra.FILENAME"))) {
                startCacheSync();
            }
        }
    }

    /**
     * Makes a new task each time, as an AsyncTask runs only once, and keeps it in cacheSyncTask
     * for onStop to cancel. It must be called on the main thread, as AsyncTask.execute requires.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Reconciles the cache service's per-track entries with the files on storage and with what the
     * player is doing. doInBackground reads the activity's fields from a worker thread and returns
     * true when it changed any entry; onPostExecute then redraws the list on the main thread.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean> {
        Audio243587 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean result = false;

            // No list or no cache service means nothing to reconcile and no redraw.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean hasStorage;
                String sdState = Environment.getExternalStorageState();

                // Read-only storage still counts, because only file existence is checked.
                if (Environment.MEDIA_MOUNTED.equals(sdState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdState)) {
                    hasStorage = true;
                } else {
                    hasStorage = false;
                }

                // Network availability is checked once per run and used for every queued item.
                boolean networkAvailable = NetworkChecker.isAvailable();

                // With the audio service the loop also fixes play status; without it, the loop
                // below only checks for missing files.
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist;
                    boolean trackMatchesCurrent;
                    String url;
                    int num = activity.playlist.size();

                    isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem nowPlaying;

                    // For another playlist a placeholder item stands in, and the
                    // isPlayingThisPlaylist tests below keep any uri match against it from
                    // counting.
                    if (isPlayingThisPlaylist) {
                        nowPlaying = activity.audioService.getCurrentItem();
                    } else {
                        nowPlaying = AudioItem.empty();
                    }

                    // Stops early when the task is cancelled, returning the changes made so far.
                    for (int i = 0; i < num && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            url = item.uri;

                            if (nowPlaying != null && item.uri != null &&
                                    nowPlaying.uri != null) {
                                // Both uris are normalized and compared ignoring case.
                                trackMatchesCurrent = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(nowPlaying.uri));
                            } else {
                                trackMatchesCurrent = false;
                            }

                            // Only entries the cache service already knows are checked.
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem;
                                boolean fileExists;
                                cacheItem = activity.cacheService.getItem(url);

                                // An entry marked cached whose file is gone is marked not
                                // downloaded. When storage is not mounted, fileExists stays false,
                                // so every cached entry is treated as missing.
                                if (cacheItem.cached) {
                                    fileExists = false;

                                    if (hasStorage) {
                                        if (activity.cacheService != null) {
                                            if (url != null && url.length() > 0) {
                                                String filePath = activity.cacheService
                                                        .getPath(url);
                                                File file = new File(filePath);

                                                fileExists = file.exists();
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheStatus status;
                                status = cacheItem.status;

                                // Queued remote files start downloading when the network is up,
                                // skipping live streams and local items. Otherwise a PLAYING or
                                // STREAMING mark left on a track that is not the current one
                                // becomes STOPPED.
                                if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) &&
                                        (!isPlayingThisPlaylist || !trackMatchesCurrent)) {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track of this list gets STREAMING, PLAYING or PAUSED to
                            // match the service, and result turns true each time, so the list
                            // redraws on every sync while this list plays. A stopped player leaves
                            // the mark alone.
                            if (isPlayingThisPlaylist && trackMatchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheStatus.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheStatus.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the audio service only the missing-file check runs.
                    int num = activity.playlist.size();
                    String url;

                    for (int i = 0;
                         i < num && !isCancelled();
                         i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            url = item.uri;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem;
                                cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.cached) {
                                    boolean fileExists = false;

                                    if (hasStorage) {
                                        if (activity.cacheService != null) {
                                            if (url != null && url.length() > 0) {
                                                String filePath = activity.cacheService
                                                        .getPath(url);
                                                File file = new File(filePath);

                                                fileExists = file.exists();
                                            }

                                        }
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean update) {

            // A cancelled task skips the redraw, as does a run that changed nothing.
            if (!isCancelled() && update) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved list file; maxAge, in milliseconds, travels as
     * MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent loadIntent = new Intent(
                "com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager.action.LOAD",
                null, this, Audio243587_PlaylistManager.class);
        loadIntent.putExtra("com.example.dzikirpagipetangoffline.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        loadIntent
                .putExtra("com.example.dzikirpagipetangoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
        startService(loadIntent);
    }

    /**
     * A defaultColor of -1 means no color was given, so themeColor comes from the toolbar theme's
     * primary color when a toolbar theme exists; any other value is used directly.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == -1) {
            int toolbarTheme = ThemeAttributes
                    .getResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                themeColor = ThemeAttributes.getPrimaryColor(
                        ThemeAttributes.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = defaultColor;
        }

        // accentColor starts equal to themeColor and is replaced by the toolbar theme's secondary
        // color, with themeColor as that lookup's fallback.
        accentColor = themeColor;
        int toolbarTheme = ThemeAttributes
                .getResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            accentColor = ThemeAttributes
                    .getSecondaryColor(ThemeAttributes.getThemedContext(this, toolbarTheme),
                            themeColor);
        }
        // Controls and time labels get themeColor while the shuffle and repeat indicators get
        // accentColor; updateShuffleIndicator and updateRepeatIndicator later retint the
        // indicators to match their modes.
        ImageView playImage = findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }

        ImageView prevButton = findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(themeColor);
        }
    }

    /**
     * Checks in order: storage mounted for writing, a playlist, a valid index, an item that is not
     * a live stream, and phone capability when the type is TYPE_RINGTONE. Each failed check ends
     * with a toast; passing all of them starts SetRingtoneService with the item, the playlist
     * folder and the type.
     */
    private void setRingtoneFromItem(int itemNumber, int type) {
        boolean externalStorageAvailable;
        String sdState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so read-only storage is refused.
        externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(sdState);

        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem selectedItem;

                selectedItem = null;

                if (playlist.isValidIndex(itemNumber)) {
                    selectedItem = playlist.getItem(itemNumber);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String message;
                        message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast
                                .makeText(this, message, Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone needs a phone; notification and alarm sounds are still
                        // allowed on devices without one.
                        Toast
                                .makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra(
                                "com.example.dzikirpagipetangoffline.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        ringtoneIntent.putExtra(
                                "com.example.dzikirpagipetangoffline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra(
                                "com.example.dzikirpagipetangoffline.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String message;
            message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use; when the layout lacks it, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the index current in this screen's list, then reads the item through the adapter's
     * list. Playback starts only when that item exists and the service is known; otherwise only
     * the index changed.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter;

        adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item;

        item = null;

        // The adapter's list is the one refreshAdapter and onServiceConnected set, which is this
        // screen's playlist.
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                // The list goes to the service before the play intent, so TRACK_INDEX_EXTRA refers
                // to this list.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this,
                        audioService.getClass());
                intent.putExtra(TRACK_INDEX_EXTRA, index);
                startService(intent);
                // Forces setTrackTitle and updateSeekBar to find the title view again.
                trackTitleView = null;

                // Binds only when not yet bound. The service was also started, so it keeps running
                // after onStop unbinds.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the Bundle.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
     * anything else.
     */
    private String getSoundTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Lowercases the literal and appends the suffix, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registers a playlist skeleton (path, modes, owner class and AUTOMATIC update mode, without
     * calling setTracks) as the manager's current playlist, then sends the four track resource
     * array ids for the manager to use. SAVE_AFTER_EXPANDING asks for the result to be written to
     * PLAYLIST_FILE_NAME. The refresh animation runs until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent(
                "com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio243587_PlaylistManager.class);
        Playlist.PlaylistExpander expander;

        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio243587/playlist_724173_245788_243587";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // Set before the intent is sent, so the skeleton is in place when the manager handles
        // EXPAND.
        Audio243587_PlaylistManager.setCurrentPlaylist(expander.build());
        intent
                .putExtra("com.example.dzikirpagipetangoffline.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio243587_track_files);
        intent
                .putExtra("com.example.dzikirpagipetangoffline.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio243587_track_titles);
        intent
                .putExtra("com.example.dzikirpagipetangoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio243587_track_descriptions);
        intent
                .putExtra("com.example.dzikirpagipetangoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio243587_track_types);
        intent.putExtra(
                "com.example.dzikirpagipetangoffline.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        intent
                .putExtra("com.example.dzikirpagipetangoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Builds the adapter on the first call and only swaps its list after that, so the RecyclerView
     * keeps one adapter.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter;

            adapter = recyclerView.getAdapter();

            if (adapter == null) {
                adapter = new TrackListAdapter(this, this, this, playlist);
                recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter tla = (TrackListAdapter) adapter;

                if (tla != null) {
                    tla.setPlaylist(playlist);
                }
            }

            // Scrolls to the first fully visible row saved by savePreferences, or row 0 when none
            // was saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                boolean samePlaylist;
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts track 0 only when the player is stopped, or paused on another
                // list; a player paused on this list stays paused. The flag is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * The stored preference wins, with OFF as its default; the playlist, then the service, then
     * OFF are used only when no preferences object is available. valueOf throws if the stored text
     * is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;

        repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            String modeName;
            modeName = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            String modeName;
            modeName = prefs
                    .getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, and with a list present also its
     * player state and current index. commit writes synchronously. Does nothing before onCreate
     * has made the layout manager.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisible;
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs;
            prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and its list is the same playlist as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;

        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    isPlaying = true;
                }
            }
        }

        return isPlaying;
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for writing system settings, so the
     * answer is true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission;
        hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * Devices reporting PHONE_TYPE_NONE have no phone; a missing TelephonyManager counts as having
     * one.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService;

        hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }

        return hasPhoneService;
    }

    /**
     * With the refresh item present, its action view is expanded now; otherwise progressAnimating
     * remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressAnimating = false;
        } else {
            progressAnimating = true;
        }
    }

    /**
     * Collapses the action view when there is one and clears the pending request in every case.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressAnimating = false;
    }

    /**
     * Looks the bar up again on each call. It is enabled only while the service plays this list;
     * then it takes the track's duration as its maximum, shows position and total, and starts the
     * one-second updater if playing.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null title view means the title was reset, so it is refilled from the
                    // service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position;
                    position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total;
                    total = audioService.getDuration();

                    // A duration of -1 shows as 0:00.
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    // No track loaded yet: the bar sits at zero but stays enabled.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // setProgress calls made by this class also reach
                                // onProgressChanged with fromUser false; only user drags seek, so
                                // the program's own updates never trigger a seek.
                                if (fromUser) {
                                    if (audioService != null) {
                                        // The time label follows the drag even when the service
                                        // has moved to another list, but the seek happens only on
                                        // this list.
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(progress);
                                        }

                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // The listener is replaced on each call, then the buttons follow the service's
                // playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Registers this screen's list as the manager's current playlist, then asks the manager to
     * save it to PLAYLIST_FILE_NAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager.action.SAVE",
                null, this, Audio243587_PlaylistManager.class);
        intent.putExtra("com.example.dzikirpagipetangoffline.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        Audio243587_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * SHUFFLE only retints the indicator with themeColor; SEQUENTIAL and any other value reset the
     * icon and tint it with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator;
        shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    Drawable d;
                    d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(d);
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Order: this screen's list, the service's list, the indicator, the stored preference, then
     * the toast. Turning shuffle on reshuffles this screen's list first, so its fresh order can be
     * copied to the service.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String desc) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist ap = null;

        if (audioService != null) {
            ap = audioService.getPlaylist();
        }

        if (ap != null) {
            ap.shuffleMode = shuffleMode;

            // The service list takes a copy of this list's order when the sizes agree or the
            // service list is empty; otherwise it shuffles on its own. For example, a 7-entry
            // order copies onto a 7-item service list, but an 8-item service list shuffles itself.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copyOrder;
                copyOrder = false;

                if (playlist != null) {
                    Playlist pl = playlist;

                    if (pl != null && pl.shuffleOrder != null) {
                        boolean canCopy;

                        canCopy = false;

                        if (ap.items == null || ap.items.size() == 0) {
                            canCopy = true;
                        } else {
                            if (pl.shuffleOrder.size() == ap.items.size()) {
                                canCopy = true;
                            }
                        }

                        if (canCopy) {
                            // A new ArrayList, so the two lists never share one mutable order.
                            ap.shuffleOrder = new ArrayList<>(pl.shuffleOrder);
                            copyOrder = true;
                        }
                    }
                }

                if (!copyOrder) {
                    ap.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }

        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon in themeColor,
     * and ALL_TRACKS the plain repeat icon in themeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator;
        repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            Drawable drawable;
            switch (repeatMode) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    int primaryColor;

                    primaryColor = ThemeAttributes
                                           .getColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor);

                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Service first, then this screen's list, the indicator, the stored preference and the toast;
     * a null or empty desc shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String desc) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by which; cancelListener covers
     * back and taps outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder;
        AlertDialog dlg;
        builder = new AlertDialog.Builder(this)
                          .setMessage(message)
                          .setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        dlg = builder.setOnCancelListener(cancelListener).create();
        dlg.show();
    }

    /**
     * The pause button shows only when audio plays and the service is on this list; otherwise the
     * play button shows. Exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isAudioPlaying) {
        boolean playing;

        playing = false;

        if (isAudioPlaying) {
            if (isPlayingThisPlaylist()) {
                playing = true;
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(int itemNumber) {
        // Negative positions are ignored.
        if (itemNumber >= 0) {
            playTrackAt(itemNumber);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id is the action and its item id is the track index, so
     * onContextItemSelected recovers both from the chosen item. Group 6, track info, is added only
     * when the item exists, and the ringtone entry only on devices with a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemNumber) {
        if (playlist != null && playlist.isValidIndex(itemNumber)) {
            AudioItem item = playlist.getItem(itemNumber);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemNumber, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(OP_RING_TONE, itemNumber, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(OP_NOTIFICATION_SOUND, itemNumber, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(OP_ALARM_SOUND, itemNumber, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, itemNumber, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243587_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles only the write-settings page: with access now granted and a parked job, the job
     * resumes in setRingtoneWithPermission, which may still ask for storage access; a refusal
     * drops the job.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        boolean canWrite;

        switch (requestCode) {
            case SETTINGS_WRITE_PERM_REQUEST_CODE:
                canWrite = canWriteSettings();

                if (canWrite) {
                    if (pendingPermRequest != -1 &&
                            pendingPermItem != -1) {
                        setRingtoneWithPermission(pendingPermRequest,
                                pendingPermItem);
                    }
                } else {
                    pendingPermRequest = -1;
                    pendingPermItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this list to the service and starts its current index. Pause and stop just send
     * their actions. Previous and next go to the service when it plays this list; otherwise they
     * only move this list's current position and redraw, without playing. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    int trackIndex = 0;

                    if (playlist != null) {
                        // getCurrentIndex is sent as it is, including -1 when the list has no
                        // current track; without a list the index is 0.
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
                    intent.putExtra(PLAYER_TYPE_EXTRA, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction()
                            , null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction()
                            , null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String desc = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, desc);
                } else {
                    String desc = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, desc);
                }
            } else if (viewId == R.id.indicator_repeat) {
                String desc;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Any repeat mode other than these three gives no change.
                switch (repeatMode) {
                    case OFF:
                        desc = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, desc);
                        break;
                    case ONE_TRACK:
                        desc = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, desc);
                        break;
                    case ALL_TRACKS:
                        desc = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, desc);
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action, as set in
     * onCreateContextMenu; an item id of -1 goes to the superclass. Every listed group marks the
     * item processed even when its own checks stop it, and unknown groups return the superclass's
     * answer.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed;

        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();
            String shareText;

            switch (groupId) {
                case OP_RING_TONE:
                    // Settings write access comes first; only then does setRingtoneWithPermission
                    // deal with storage access.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(OP_RING_TONE, position);
                        } else {
                            requestWriteSettingsPermission(OP_RING_TONE, position);
                        }
                    }
                    break;
                case OP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(OP_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(OP_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case OP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(OP_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(OP_ALARM_SOUND, position);
                        }
                    }
                    break;
                case 4:
                    // Shares the track's label as plain text; an empty label falls back to
                    // listening_to with the activity title.
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem listItem = playlist.getItem(position);

                            if (listItem != null) {
                                shareText = buildTrackLabel(listItem);

                                if (shareText.length() == 0) {
                                    shareText =
                                            getString(R.string.listening_to,
                                                    StringUtils.getActivityTitle(this, activityIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info: the item is parked and progress dialog 3 is shown, and
                // onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(position);

                        if (listItem != null) {
                            pendingTrackInfoItem = listItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a remote, non-live track and differ only in the last
                // startDownload argument and the AUTOPLAY extra, true for 11 and false for 12.
                // When the cache service is not bound, a DOWNLOAD intent starts it instead.
                case 11:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(position);

                        if (listItem != null) {
                            if (listItem.isRemote()) {
                                if (!listItem.type.isLiveStream()) {
                                    String url = listItem.uri;

                                    if (cacheService != null) {
                                        cacheService.startDownload(url, false, true);
                                    } else {
                                        Intent intent =
                                                new Intent("com.example.dzikirpagipetangoffline" +
                                                        ".AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        intent.putExtra(
                                                "com.example.dzikirpagipetangoffline.extra.FROM_URI",
                                                listItem.uri);
                                        intent.putExtra(
                                                "com.example.dzikirpagipetangoffline.extra.AUTOPLAY",
                                                true);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(position);

                        if (listItem != null) {
                            if (listItem.isRemote()) {
                                if (!listItem.type.isLiveStream()) {
                                    String url = listItem.uri;

                                    if (cacheService != null) {
                                        cacheService.startDownload(url, false, false);
                                    } else {
                                        Intent intent =
                                                new Intent("com.example.dzikirpagipetangoffline" +
                                                        ".AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        intent.putExtra(
                                                "com.example.dzikirpagipetangoffline.extra.FROM_URI",
                                                listItem.uri);
                                        intent.putExtra(
                                                "com.example.dzikirpagipetangoffline.extra.AUTOPLAY",
                                                false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancel sends the FileDownloader CANCEL action, and only while the cache status
                // is DOWNLOADING.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem listItem = playlist.getItem(position);

                            if (listItem != null) {
                                AudioCacheService service = cacheService;
                                String url = listItem.uri;

                                if (service.cache != null && url != null && url.length() > 0) {
                                    CacheItem.CacheStatus status = service.cache.getStatus(url);

                                    if (status != CacheItem.CacheStatus.QUEUED &&
                                            status == CacheItem.CacheStatus.DOWNLOADING) {
                                        Intent intent = new Intent(
                                                "com.example.dzikirpagipetangoffline.FileDownloader.action.CANCEL",
                                                null, service.getApplicationContext(), FileDownloader.class);
                                        intent.putExtra(
                                                "com.example.dzikirpagipetangoffline.extra.FROM_URI",
                                                url);
                                        service.startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track.
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 pause or stop, and only when the chosen row is the current
                // track of this list in the service.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlayingThisTrack =
                                    (playlist.isSamePlaylist(
                                            audioService.getPlaylist())) &&
                                            (playlist.isCurrentIndex(position));

                            if (isPlayingThisTrack) {
                                audioService.errorCount = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService
                                                                    .getPauseAction(), null,
                                        this, audioService
                                                              .getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlayingThisTrack =
                                    (playlist.isSamePlaylist(
                                            audioService.getPlaylist())) &&
                                            (playlist.isCurrentIndex(position));

                            if (isPlayingThisTrack) {
                                audioService.errorCount = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService
                                                                    .getStopAction(), null,
                                        this, audioService
                                                              .getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Restart: the current track seeks to 0 and its stored progress resets; any other
                // track only has its stored progress reset. The list redraws when anything
                // changed.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean refresh = false;
                            boolean isPlayingThisTrack =
                                    (playlist.isSamePlaylist(
                                            audioService.getPlaylist())) &&
                                            (playlist.isCurrentIndex(position));

                            if (isPlayingThisTrack) {
                                audioService.errorCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                }

                                refresh = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                refresh = true;
                            }

                            if (refresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(position);

                        if (listItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(listItem.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.example.dzikirpagipetangoffline" +
                                                ".AudioCache.action.DELETE", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.example.dzikirpagipetangoffline.extra.FROM_URI",
                                        listItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /**
     * Order matters: the controls are inflated and wired before the list, saved state is read
     * before the playlist source is chosen, and colors come last, once every control exists.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setToolbarTitle(R.string.Audio243587_activity_title);
        ViewStub musicControls;
        musicControls = findViewById(R.id.music_controls);

        // The music controls are inflated from a ViewStub; if inflation gives nothing, the stub is
        // hidden.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated layout's own ids in place.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();

            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b;
        b = findViewById(R.id.prev);

        if (b != null) {
            b.setOnClickListener(this);
        }

        b = findViewById(R.id.next);

        if (b != null) {
            b.setOnClickListener(this);
        }

        b = findViewById(R.id.indicator_shuffle);

        if (b != null) {
            b.setOnClickListener(this);
        }

        b = findViewById(R.id.indicator_repeat);

        if (b != null) {
            b.setOnClickListener(this);
        }
        // setHasFixedSize tells the RecyclerView that its own size does not depend on the
        // adapter's contents.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Each array entry is joined to the package name and compared with this class's full name;
        // the first match gives activityIndex, and no match leaves -1.
        if (activityIndex == -1) {
            int temp = -1;
            String[] activityArray;

            activityArray = getResources()
                                    .getStringArray(R.array.activity_000_classes);
            String activityName;
            String fqcn;
            fqcn = getClass().getName();
            String pkg;
            pkg = getPackageName() + ".";

            for (int i = 0; i < activityArray.length; i++) {
                activityName = pkg + activityArray[i];

                if (fqcn.equals(activityName)) {
                    temp = i;
                    break;
                }
            }

            activityIndex = temp;
        }

        boolean showTrackInfo = false;

        // Restores what onSaveInstanceState wrote; a restored status text is shown at once.
        if (icicle != null) {
            showingTrackInfo = icicle
                                       .getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadStreamUri = icicle
                                  .getString(LAST_BAD_7_HTML_KEY);
            pendingTrackInfoItem = icicle
                                     .getParcelable(GETTING_TRACK_INFO_KEY);
            // A pending fetch or an open dialog both mean the track info dialog should come back.
            showTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle
                                      .getString("TrackInfoArtist");
            trackInfoYear = icicle
                                    .getString("TrackInfoYear");
            trackInfoShoutcast = icicle
                                         .getString("TrackInfoShoutcast");
            trackInfoDescription = icicle
                                           .getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString(STATUS_TEXT_KEY);

            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressAnimating = icicle
                                        .getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = icicle
                                        .getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = icicle
                                         .getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        autoPlayPending = false;

        // If the manager is not already busy, an expandable list is loaded from file, accepting a
        // saved copy up to 86400000 ms (24 hours) old, or with max age 0 when track info is to be
        // restored. Otherwise the list is built here from the four resource arrays and shown at
        // once.
        if (!Audio243587_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                maxAge = 86400000L;

                if (showingTrackInfo || showTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                Playlist.PlaylistExpander expander;

                expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio243587/playlist_724173_245788_243587";
                expander.state =
                        Playlist.PlaylistExpander.ExpanderState.LOCAL;
                Resources r = getResources();
                String[] fileNames;
                fileNames =
                        r.getStringArray(R.array.Audio243587_track_files);
                String[] names;
                names = r.getStringArray(R.array.Audio243587_track_titles);
                String[] descriptions;
                descriptions = r.getStringArray(
                        R.array.Audio243587_track_descriptions);
                String[] types;
                types = r.getStringArray(
                        R.array.Audio243587_track_types);
                expander.setTracks(fileNames, names, descriptions, types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the list. On a fresh start the
            // flags are worked out here, and the refresh animation runs if the manager is
            // expanding.
            if (icicle == null) {
                needRefreshAction = Playlist.isExpandable(this);
                playlistExpandable = needRefreshAction;
            }

            if (Audio243587_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout;
        adLayout = findViewById(R.id.contentAdLayout);
        // AdLoader.loadBanner fills contentAdLayout.
        AdLoader.loadBanner(this, adLayout);

        Display display;
        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and is built once, with its content filled in onPrepareDialog.
     * Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running fetch and
     * removes the dialog.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info,
                        null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // OK and cancel both mark the dialog closed, so it is not restored
                                // after a rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog gtiDialog = new ProgressDialog(this);
                gtiDialog
                        .setMessage(getString(
                                R.string.getting_track_info));
                gtiDialog.setIndeterminate(true);
                gtiDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Acts only while a fetch is running.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = gtiDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned or removed according to shareOnMenu; refresh is kept only when
     * needRefreshAction is set, and a deferred animation request starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnMenu) {
            MenuItem menuItem;
            menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding already happened
     * in onStop.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Refresh saves the scroll position first and then expands the list again from resources. The
     * shuffle items leave handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share text: with a track loaded, listening_to with the now-playing text plus the URI
            // for streams; without one, the label of this list's current item; if still empty,
            // listening_to with the activity title.
            case R.id.share: {
                String trackLabel;
                String displayString = "";
                boolean isPlaying = false;

                if (audioService != null) {
                    isPlaying = audioService.isTrackLoaded();
                }

                if (isPlaying) {
                    trackLabel = audioService.getNowPlayingText();

                    if (trackLabel != null && trackLabel.length() > 0 &&
                            !trackLabel.equals(getString(R.string.no_track))) {
                        displayString = getString(R.string.listening_to, trackLabel);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (audioItem.isStream()) {
                            if (displayString.length() > 0) {
                                displayString = displayString + " ";
                            }

                            displayString += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        trackLabel = buildTrackLabel(playlist.getCurrentItem());
                        displayString = trackLabel;
                    }
                }

                if (displayString.length() == 0) {
                    displayString = getString(R.string.listening_to,
                            StringUtils.getActivityTitle(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, displayString);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items act only with a list present.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Always shows no_current_track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingConfig = false;
    }

    /**
     * Dialog 2 fills the title, falling back to track_has_no_title, and shows each optional
     * section (artist, album, year, shoutcast, description) with its heading and rule only when
     * its text is non-empty. Dialog 3 starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    textView = trackInfoView
                                                  .findViewById(R.id.title_text);

                    if (textView != null) {
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(
                                    getString(R.string.track_has_no_title));
                        }
                    }
                    View headingView;
                    View bottomLineView;

                    headingView = trackInfoView
                                          .findViewById(R.id.artist_heading);
                    bottomLineView = trackInfoView
                                             .findViewById(R.id.artist_line);
                    textView = trackInfoView
                                                  .findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() >
                                                           0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (bottomLineView != null) {
                            bottomLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (bottomLineView != null) {
                            bottomLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView
                                          .findViewById(R.id.album_heading);
                    bottomLineView = trackInfoView
                                             .findViewById(R.id.album_line);
                    textView = trackInfoView
                                                  .findViewById(R.id.album_text);


                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (bottomLineView != null) {
                            bottomLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (bottomLineView != null) {
                            bottomLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView
                                          .findViewById(R.id.year_heading);
                    bottomLineView = trackInfoView
                                             .findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);


                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (bottomLineView != null) {
                            bottomLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (bottomLineView != null) {
                            bottomLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView
                                          .findViewById(R.id.shoutcast_heading);
                    bottomLineView = trackInfoView
                                             .findViewById(R.id.shoutcast_line);
                    textView = trackInfoView
                                                  .findViewById(R.id.shoutcast_text);


                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (bottomLineView != null) {
                            bottomLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (bottomLineView != null) {
                            bottomLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView
                                          .findViewById(R.id.description_heading);
                    bottomLineView = trackInfoView
                                             .findViewById(R.id.description_line);
                    textView = trackInfoView
                                                  .findViewById(R.id.description_text);


                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (bottomLineView != null) {
                            bottomLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView
                                                                         .findViewById(R.id.scrollview);

                            // The scroll is posted so it runs after the dialog is laid out, when
                            // the description's height is known.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (bottomLineView != null) {
                            bottomLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live streams are fetched remotely unless the URI equals the last one that gave
            // unreadable info, in which case empty info is shown at once. Other items use an asset
            // task or a local-file task.
            AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewTrackHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfo(AudioItem item,
                                                            TrackInfo trackInfo) {
                                        showTrackInfo(item,
                                                trackInfo);
                                    }

                                    @Override
                                    public void onBadHtml(AudioItem item,
                                                          String streamUri) {
                                        lastBadStreamUri = streamUri;
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;
                                        // Dialog removal is posted to the handler instead of being
                                        // done directly from the listener.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(AudioItem item) {
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                };

                        RemoteTrackInfoTask task =
                                new RemoteTrackInfoTask(item, listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(AudioItem item,
                                                        TrackInfo trackInfo) {
                                    showTrackInfo(item,
                                            trackInfo);
                                }

                                @Override
                                public void onBadHtml(AudioItem item,
                                                      String streamUri) {
                                    lastBadStreamUri = streamUri;
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }

                                @Override
                                public void onError(AudioItem item) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            };

                    // An asset path is resolved under the playlist folder: folder sounds and uri
                    // a.mp3 give sounds/a.mp3, while a null or empty folder leaves a.mp3.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task =
                                new AssetTrackInfoTask(item, listener);
                        trackInfoTask = task;

                        try {
                            String assetPath;
                            assetPath = item.uri;
                            String folderPath;
                            folderPath = playlist.folder;
                            String assetFilePath;

                            assetFilePath = assetPath;

                            if (folderPath != null && !"".equals(folderPath)) {
                                assetFilePath = folderPath + "/" + assetPath;
                            }

                            AssetFileDescriptor afd;
                            afd = this.getAssets()
                                          .openFd(assetFilePath);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTrackInfoTask task =
                                new LocalTrackInfoTask(item, listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // No item to fetch, so the progress dialog is closed again.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored modes; any shuffle mode other than SEQUENTIAL
     * checks on, and any repeat mode outside ONE_TRACK and ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem;
        SubMenu shuffleSubmenu;

        shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        Playlist.ShuffleMode mode;

        if (shuffleMenuItem != null) {
            shuffleSubmenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubmenu != null) {
                mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuItem = shuffleSubmenu
                                              .findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleMenuItem = shuffleSubmenu
                                              .findItem(R.id.shuffle_mode_on);
                }

                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem;
        SubMenu repeatSubmenu;
        repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            repeatSubmenu = repeatMenuItem.getSubMenu();

            if (repeatSubmenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode;
                repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem;
                menuItem = repeatSubmenu.findItem(itemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the op type given to requestPermissions. A grant sets the parked item's
     * sound and a denial does nothing. The parked job is cleared in every case, including codes
     * handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case OP_RING_TONE:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case OP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case OP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermRequest = -1;
        pendingPermItem = -1;
    }

    /**
     * Only expandable lists are refreshed: a stored status of EXPANDED repeats the expansion,
     * SAVED reloads the file accepting a copy up to 24 hours old, and any other status leaves the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status;
            status = Audio243587_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog state, the refresh flags and the title text for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AudioItem item = pendingTrackInfoItem;

        if (item != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, item);
        }

        outState.putString(LAST_BAD_7_HTML_KEY, lastBadStreamUri);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll position is read only while the dialog shows; otherwise the key is not
        // written and onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView
                                          .findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the audio service with the START action, creating it if needed, binds the cache
     * service, and registers the four receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent;
                intent = new Intent("com.example.dzikirpagipetangoffline.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra(PLAYER_TYPE_EXTRA, 0);
                this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // cacheBound takes bindService's result, so a failed bind is tried again at the next
        // onStart.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The four receivers are registered here and unregistered in onStop, so broadcasts reach
        // the screen only while it is started.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                    "com.example.dzikirpagipetangoffline.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.example.dzikirpagipetangoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.example.dzikirpagipetangoffline.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.example.dzikirpagipetangoffline.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.example.dzikirpagipetangoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter(
                    "com.example.dzikirpagipetangoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.example.dzikirpagipetangoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter(
                    "com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager" +
                            ".broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager" +
                            ".broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager" +
                            ".broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager" +
                            ".broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager" +
                            ".broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter(
                    "com.example.dzikirpagipetangoffline.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // With no service known, this only finds the bar and disables it.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is still loading or expanding it, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops the cached title and
     * seek bar views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio243587_PlaylistManager
                         .isLoadingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind whose callback has not come yet is unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Both views are looked up again after a restart, and the refresh animation stops with the
        // screen.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A primary of -1 leaves the controls' background as it is; accent goes to applyThemeColors,
     * where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary,
                                        int accent) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout llMusicControls;
            llMusicControls = findViewById(R.id.music_controls);

            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds title (album, artist, year), skipping empty parts and dropping the brackets when all
     * are empty, appends the URI for streams, and uses the URI alone when there is no title. The
     * result is wrapped in listening_to. For example, title T with album A only gives T (A).
     */
    private String buildTrackLabel(AudioItem listItem) {
        StringBuilder entryBuilder;
        entryBuilder = new StringBuilder();

        if (listItem != null) {
            String trackName;
            trackName = listItem.title;

            if (trackName != null && trackName.length() > 0) {
                String album = listItem.album;
                String artist = listItem.artist;
                String year;
                year = listItem.year;
                boolean hasAlbum;
                hasAlbum = false;

                if (album != null) {
                    if (album.length() > 0) {
                        hasAlbum = true;
                    }
                }
                boolean hasArtist;
                hasArtist = false;

                if (artist != null) {
                    if (artist.length() > 0) {
                        hasArtist = true;
                    }
                }

                boolean hasYear;
                hasYear = false;

                if (year != null) {
                    if (year.length() > 0) {
                        hasYear = true;
                    }
                }

                entryBuilder.append(trackName);

                if (hasAlbum || hasArtist || hasYear) {
                    entryBuilder.append(" (");

                    if (hasAlbum) {
                        entryBuilder.append(album);

                        if (hasArtist) {
                            entryBuilder.append(", ");
                            entryBuilder.append(artist);
                        }

                        if (hasYear) {
                            entryBuilder.append(", ");
                            entryBuilder.append(year);
                        }
                    } else if (hasArtist) {
                        entryBuilder.append(artist);

                        if (hasYear) {
                            entryBuilder.append(", ");
                            entryBuilder.append(year);
                        }
                    } else if (hasYear) {
                        entryBuilder.append(year);
                    }

                    entryBuilder.append(")");
                }

                if (listItem.isStream()) {
                    if (entryBuilder.length() > 0) {
                        entryBuilder.append(" ");
                    }

                    entryBuilder.append(listItem.uri);
                }
            } else {
                String trackUrl = listItem.uri;

                if (trackUrl != null && trackUrl.length() > 0) {
                    entryBuilder.append(listItem.uri);
                }
            }
        }

        return getString(R.string.listening_to, entryBuilder.toString());
    }

    /**
     * Returns true unless the URL is null or equals lastBadStreamUri.
     */
    private boolean hasNewTrackHtml(String url) {
        boolean success;
        success = false;
        // The volatile field is read once, so the comparison uses a single value.
        String badUrl = lastBadStreamUri;

        if (url != null) {
            if (!url.equals(badUrl)) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Clears the fetch state at once, then on the handler closes progress dialog 3, fills the
     * dialog fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // TrackInfo.empty() is matched by identity and treated like no info: the title
                    // stays the item's own and the status block is empty.
                    if (info != null && info != TrackInfo.empty()) {
                        String infoTitle;
                        infoTitle = info.getTitle();
                        String lineSeparator;
                        lineSeparator = System.getProperty("line.separator");

                        // A non-empty info title follows the item title after a blank line.
                        if (infoTitle.length() > 0) {
                            trackInfoTitle =
                                    item.title + lineSeparator +
                                            lineSeparator + info.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb;
                        sb = new StringBuilder();
                        boolean online;
                        // online is an int flag, and any nonzero value means online.
                        online = (info.online != 0);

                        if (online) {
                            sb.append(getString(R.string.metadata_status_online));
                        } else {
                            sb.append(getString(R.string.metadata_status_offline));
                        }
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        // Listener counts mean something only for a live stream; a file gives just its title.
                        trackInfoShoutcast = item.isStream() ? sb.toString() : "";
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, the description comes from the item, and
                    // the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }
}
