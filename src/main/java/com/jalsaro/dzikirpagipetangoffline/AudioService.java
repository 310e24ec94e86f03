package com.jalsaro.dzikirpagipetangoffline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player. It plays the tracks of one playlist through MediaPlayer, answers the play, pause,
 * stop, previous and next intents, and reports its state, track and position as broadcasts.
 * The playlist's current index is the track it plays, and the playlist's playerState follows
 * its state.
 */
public class AudioService
        extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener {
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.example.dzikirpagipetangoffline";
    private static final String TRACK_INDEX_EXTRA = PREFIX + ".extra.TRACK_INDEX";
    /**
     * Tracks that failed in a row. While the service plays on by itself (autoPlay), a track that
     * cannot be played is skipped until every track of the list has failed once.
     */
    public int errorCount;
    private State state = State.Stopped;
    private Playlist playlist;
    /**
     * The track last handed to the player. It stays after a stop, so a reloaded list can find it.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Set when the service moved on at a track's end, cleared by the screen when the user picks.
     */
    private boolean autoPlay;

    public String getPlayAction() {
        return PREFIX + ".audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + ".audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + ".audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + ".audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + ".audio.action.NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra(TRACK_INDEX_EXTRA, -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playTrack(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            // Past the last track without ALL_TRACKS next gives -1 and the track playing goes on.
            if (playlist != null) {
                playTrack(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        setState(State.Stopped);
        super.onDestroy();
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return state != State.Stopped && currentItem != null && currentItem.isRemote();
    }

    /**
     * True once the player is prepared, while it plays or is paused.
     */
    public boolean isTrackLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    public int getPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /**
     * POSITION_CHANGED follows when the player has finished the seek.
     */
    public void seekTo(int position) {
        if (isTrackLoaded()) {
            player.seekTo(position);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, or its uri when it has none. Empty when no track was loaded.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }

        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }

        return currentItem.uri != null ? currentItem.uri : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * An index of -1 means the list's current track, or the first in play order when there is
     * none. The track already loaded is resumed when paused and left alone otherwise.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();

            if (index == -1) {
                index = playlist.next(Playlist.AdvanceMode.MANUAL);
            }
        }

        if (state != State.Stopped && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
        } else {
            playTrack(index);
        }
    }

    /**
     * Loads the track at index and starts it: an asset from the playlist's folder, a file path,
     * or an http(s) uri, which is prepared asynchronously.
     */
    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;

        if (item == null) {
            return;
        }

        playlist.setCurrentIndex(index);
        currentItem = item;

        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnSeekCompleteListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }

        setState(State.Preparing);
        sendBroadcast(broadcast("TRACK_CHANGED"));
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + ".extra.NOW_PLAYING_TEXT", getNowPlayingText()));

        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);

                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }

            if (item.isRemote()) {
                player.prepareAsync();
            } else {
                player.prepare();
                begin();
            }
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void begin() {
        player.start();
        errorCount = 0;
        setState(State.Playing);
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        release();
        setState(State.Stopped);
        stopSelf();
    }

    /**
     * Stops with an ERROR broadcast after the Stopped one, so the message is what the screen
     * shows last.
     */
    private void fail() {
        errorCount++;
        release();
        setState(State.Stopped);
        sendBroadcast(broadcast("ERROR").putExtra(PREFIX + ".extra.ERROR_MESSAGE",
                getString(R.string.audio_error_playing, getNowPlayingText())));

        if (autoPlay && playlist != null && errorCount < playlist.size()) {
            playTrack(playlist.next(Playlist.AdvanceMode.MANUAL));
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State state) {
        this.state = state;

        if (playlist != null) {
            playlist.playerState = state;
        }

        sendBroadcast(broadcast("STATE_CHANGED").putExtra(PREFIX + ".extra.STATE", state.name()));
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A local track is started right after prepare(), so only a stream still waits here.
        if (state == State.Preparing) {
            begin();
        }
    }

    /**
     * At a track's end the playlist decides what follows: the same track (ONE_TRACK), the next
     * in play order, the first again (ALL_TRACKS), or nothing, which stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        autoPlay = true;
        int index = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;

        if (index != -1) {
            playTrack(index);
        } else {
            stop();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        sendBroadcast(broadcast("POSITION_CHANGED")
                .putExtra(PREFIX + ".extra.SEEK_POSITION", getPosition()));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }
}
