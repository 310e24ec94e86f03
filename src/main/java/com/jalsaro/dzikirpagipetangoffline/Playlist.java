package com.jalsaro.dzikirpagipetangoffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its play order (sequential or shuffled), repeat mode and current track.
 * The id of a playlist is the asset folder its tracks live in.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum UpdateMode {AUTOMATIC}

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track came to its end.
     */
    public enum AdvanceMode {MANUAL, AUTOMATIC}

    private static Random random;

    public String id;
    public String title;
    public String description;
    public String creator;
    public String category;
    public String language;
    public String sourceUri;
    public String ownerClassName;
    public String folder;
    public String sourceType;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    public Playlist() {
    }

    /**
     * The playlist that the file was read into.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist source = file.playlist;
        id = source.id;
        title = source.title;
        description = source.description;
        creator = source.creator;
        category = source.category;
        language = source.language;
        sourceUri = source.sourceUri;
        ownerClassName = source.ownerClassName;
        folder = source.folder;
        sourceType = source.sourceType;
        shuffleMode = source.shuffleMode;
        repeatMode = source.repeatMode;
        updateMode = source.updateMode;
        items = new ArrayList<>(source.items);
        shuffleOrder = new ArrayList<>(source.shuffleOrder);
        currentIndex = source.currentIndex;
    }

    /**
     * Sets up the random source for shuffle() once.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * A playlist is worth refreshing from its source when the shipped track list names a remote
     * track or a live stream, whose content can change. A list of bundled (asset or local) tracks
     * is built once from the resource arrays.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio243587_track_types)) {
            AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(type.trim());
            if (trackType == AudioItem.TrackType.REMOTE || trackType.isLiveStream()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrentIndex(int i) {
        return currentIndex != -1 && currentIndex == i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && EqualsUtil.areEqual(id, other.id);
    }

    /**
     * Makes a new random play order for shuffle mode.
     */
    public void shuffle() {
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * The play order: the shuffle order in shuffle mode (made anew when it no longer fits the
     * tracks), else null for the tracks' own order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private int trackAt(int position) {
        List<Integer> order = playOrder();
        return order == null ? position : order.get(position);
    }

    private int currentPosition() {
        List<Integer> order = playOrder();
        return order == null ? currentIndex : order.indexOf(currentIndex);
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 (index unchanged) after
     * the last track unless the repeat mode wraps. A track that ended repeats under ONE_TRACK.
     */
    public int next(AdvanceMode mode) {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        if (currentIndex == -1) {
            currentIndex = trackAt(0);
        } else if (mode != AdvanceMode.AUTOMATIC || repeatMode != RepeatMode.ONE_TRACK) {
            int position = currentPosition() + 1;
            if (position >= n) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return -1;
                }
                position = 0;
            }
            currentIndex = trackAt(position);
        }
        return currentIndex;
    }

    /**
     * Moves back one track in play order; before the first it wraps to the last under ALL_TRACKS
     * and otherwise stays on the first.
     */
    public int previous() {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        int position = currentIndex == -1 ? 0 : currentPosition() - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? n - 1 : 0;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /**
     * Builds a playlist from the four resource arrays: for each position a track with that file
     * (a name inside the folder for asset tracks, else a full uri), title, description and type.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {PENDING, RUNNING, LOCAL, FINISHED, CANCELLED}

        public String path;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String description;
        public String creator;
        public String category;
        public String language;
        private String id;
        private String title;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * An expander for a list owned by the given screen (its class is the owner class).
         */
        public PlaylistExpander(Context context) {
            className = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length; i++) {
                addTrack(files, titles, descriptions, types, i);
            }
        }

        private void addTrack(String[] files, String[] titles, String[] descriptions, String[] types,
                              int i) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i],
                    AudioItem.TrackType.valueOf(types[i].trim())));
        }

        /**
         * Adds the tracks one by one and stops early when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            items.clear();
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                addTrack(files, titles, descriptions, types, i);
            }
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            return this;
        }

        /**
         * The list of a local build: its id is the folder path unless one was given.
         */
        public Playlist build() {
            Playlist playlist = toPlaylist();
            if (id == null) {
                playlist.id = path;
            }
            playlist.folder = path;
            return playlist;
        }

        /**
         * The expanded list; its folder is its id.
         */
        public Playlist toPlaylist() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = id;
            playlist.description = description;
            playlist.creator = creator;
            playlist.category = category;
            playlist.language = language;
            playlist.ownerClassName = className;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(items);
            playlist.shuffle();
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * A playlist as stored in the app's files, with the time it was written.
     */
    public static class PlaylistFile {

        public enum FileState {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        private static final int MAGIC = 0x504c5346;
        private static final int VERSION = 1;

        public volatile FileState state = FileState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeLong(timestamp);
            Playlist p = playlist;
            for (String s : new String[]{p.id, p.title, p.description, p.creator, p.category,
                    p.language, p.sourceUri, p.ownerClassName, p.folder, p.sourceType}) {
                writeString(out, s);
            }
            out.writeUTF(p.shuffleMode.name());
            out.writeUTF(p.repeatMode.name());
            out.writeUTF(p.updateMode.name());
            out.writeInt(p.currentIndex);
            out.writeInt(p.items.size());
            for (AudioItem item : p.items) {
                for (String s : new String[]{item.uri, item.title, item.description, item.album,
                        item.artist, item.year}) {
                    writeString(out, s);
                }
                out.writeUTF(item.type.name());
            }
            out.writeInt(p.shuffleOrder.size());
            for (Integer i : p.shuffleOrder) {
                out.writeInt(i);
            }
        }

        /**
         * Reads the named file of the app. A missing file throws FileNotFoundException; a file
         * that cannot be read leaves the state FAILED; a cancel stops the read (state CANCELLED).
         */
        public void read(Context context, String filename) throws IOException {
            DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)));
            try {
                if (isCancelled()) {
                    return;
                }
                state = FileState.RUNNING;
                Playlist p = new Playlist();
                if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                    state = FileState.FAILED;
                    return;
                }
                long time = in.readLong();
                p.id = readString(in);
                p.title = readString(in);
                p.description = readString(in);
                p.creator = readString(in);
                p.category = readString(in);
                p.language = readString(in);
                p.sourceUri = readString(in);
                p.ownerClassName = readString(in);
                p.folder = readString(in);
                p.sourceType = readString(in);
                p.shuffleMode = ShuffleMode.valueOf(in.readUTF());
                p.repeatMode = RepeatMode.valueOf(in.readUTF());
                p.updateMode = UpdateMode.valueOf(in.readUTF());
                int current = in.readInt();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        return;
                    }
                    AudioItem item = new AudioItem(readString(in), readString(in),
                            readString(in), AudioItem.TrackType.ASSET);
                    item.album = readString(in);
                    item.artist = readString(in);
                    item.year = readString(in);
                    item.type = AudioItem.TrackType.valueOf(in.readUTF());
                    p.items.add(item);
                }
                int orderCount = in.readInt();
                for (int i = 0; i < orderCount; i++) {
                    p.shuffleOrder.add(in.readInt());
                }
                p.setCurrentIndex(current);
                if (!isCancelled()) {
                    playlist = p;
                    timestamp = time;
                    state = FileState.FINISHED;
                }
            } catch (IOException | IllegalArgumentException e) {
                if (!isCancelled()) {
                    state = FileState.FAILED;
                }
            } finally {
                in.close();
            }
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }
}
