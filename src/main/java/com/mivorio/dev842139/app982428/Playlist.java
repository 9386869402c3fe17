/*
 * Keeps tracks in list order plus a current index and, when shuffled, a separate play order.
 * advance and previous walk positions in that order and map them back to list indexes.
 * PlaylistExpander collects tracks from resource arrays, fetching M3U lists on a worker thread,
 * and build copies them into a new Playlist. PlaylistLoader saves a playlist as JSON and reads it
 * back in two steps, load then readPlaylist. Both helpers keep volatile state, so a cancel from
 * the main thread is seen by the worker between reads.
 */
package com.mivorio.dev842139.app982428;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A playlist shared by reference between a screen, its playlist manager and the audio service:
 * the tracks, the current index, the shuffle and repeat modes and the last known playback state.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: the user asked for the next track, or the track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Who made the playlist: the screens build theirs from the resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * One generator serves the shuffle of every playlist.
     */
    private static final Random random = new Random();

    /** Identifier such as "Audio541104/playlist_1"; equal ids mean the same playlist. */
    public final String id;
    /** Display name. */
    public String title;
    /** Owner activity. */
    public String className;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Asset folder of the asset tracks: the part of the id before the first '/'. */
    public final String folder;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * setCurrentIndex keeps this at -1 or a valid index, and advance and previous assign only
     * values taken from the play order.
     */
    private int currentIndex = -1;
    /** Play order while shuffled: order[k] is the index of the k-th track to play. */
    private int[] order;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        // The folder is the id up to its first slash: "Audio541104/playlist_1" gives
        // "Audio541104". With no slash, or a slash at the start, the whole id is used; a null id
        // gives a null folder.
        int slash = id == null ? -1 : id.indexOf('/');
        folder = slash > 0 ? id.substring(0, slash) : id;
    }

    /** Nothing needs preparing before playlists are compared; kept for the screens' calls. */
    public static void prepare() {
    }

    /**
     * A playlist is expandable when its track arrays hold an M3U list, whose entries are only
     * known after fetching it.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        // The loop stops at the shorter array, so a type that has no file is not counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromCode(types[i]) == AudioItem.TrackType.M3U) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** URL of the track at index (the cache key), or null. */
    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching goes through AudioItem.isSameAs rather than reference equality, so an equal
            // track taken from another list is found.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks with a null url never match. When urls repeat, the first match wins.
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the current track, -1 for none. */
    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range index, -1 included, leaves no current track instead of failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem currentItem() {
        return getItem(currentIndex);
    }

    /** True when index is the current track. */
    public boolean isCurrentIndex(int index) {
        // The -1 check keeps "no current track" from matching an index of -1.
        return index != -1 && index == currentIndex;
    }

    /**
     * Moves to the next track in play order. A finished track is played again under ONE_TRACK;
     * at the end of the order the playlist wraps under ALL_TRACKS or after a manual "next", and
     * otherwise goes back to the first track and returns false (playback stops).
     *
     * @return true if playback should go on with the new current track
     */
    public boolean advance(AdvanceReason reason) {
        // An empty list has no current track and nothing to play.
        if (items.isEmpty()) {
            currentIndex = -1;
            return false;
        }
        // ONE_TRACK repeats only a finished track; a manual next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // positionOf(-1) is -1, so with no current track the first track in play order is chosen.
        int position = positionOf(currentIndex) + 1;
        boolean goOn = true;
        // Example with three tracks in list order, current index 2, reason COMPLETED and repeat
        // OFF: position 3 wraps to 0, the current index becomes 0, and false is returned.
        if (position >= items.size()) {
            position = 0;
            goOn = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS;
        }
        currentIndex = indexAt(position);
        return goOn;
    }

    /** Moves to the previous track in play order, wrapping to the last. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // With no current track this gives -2, which wraps to the last track in play order, as
        // does stepping back from the first.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
    }

    /** Gives the tracks a new random play order; it is followed while shuffleMode is SHUFFLE. */
    public void shuffle() {
        // Builds a random permutation in one pass: each i goes to a random slot j no greater than
        // i, and that slot's previous occupant moves to i. With three tracks and j = 0, 1, 0, the
        // order grows [0], [0, 1], [2, 1, 0].
        int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++) {
            int j = random.nextInt(i + 1);
            newOrder[i] = newOrder[j];
            newOrder[j] = i;
        }
        order = newOrder;
    }

    private boolean isShuffled() {
        // order is null until shuffle runs. It is followed only in SHUFFLE mode, and only while
        // its length still equals the track count; after tracks change, play falls back to list
        // order.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
    }

    private int indexAt(int position) {
        return isShuffled() ? order[position] : position;
    }

    /** Position of index in play order; -1 when index is -1. */
    private int positionOf(int index) {
        if (index == -1 || !isShuffled()) {
            return index;
        }
        // Linear search. An index missing from the order gives -1, which advance treats like no
        // current track.
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index) {
                return k;
            }
        }
        return -1;
    }

    /** Same playlist: equal ids. False for null. */
    public boolean isSameAs(Playlist other) {
        // A null id never equals anything, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The other playlist already is this one in all that playback needs: same id, same tracks in
     * the same order and the same current index.
     */
    public boolean matches(Playlist other) {
        // The cheap checks run first; only then are the tracks compared pair by pair. Modes and
        // play order are not compared.
        if (!isSameAs(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /**
     * Builds playlists: the screens set the id, source, modes and class name and either add the
     * tracks of the resource arrays without network ({@link #fromResources}) or build an empty
     * playlist for their manager; the manager expands the arrays on its worker thread with
     * {@link #expand}, fetching M3U lists, while {@link #cancel} may come from the main thread.
     */
    public static class PlaylistExpander {
        /**
         * expand sets RUNNING, FINISHED or FAILED; a builder that is never expanded stays PENDING.
         */
        private enum State { PENDING, RUNNING, FINISHED, FAILED }

        public String id;
        public String title;
        public String className;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Both fields are volatile because expand runs on a worker while cancel and the state
         * queries come from the main thread.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        /**
         * The context is not used; id, title and the other fields are left for the caller to set.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the four arrays, leaving out M3U lists; no network is used. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The files array sets the track count; a missing title, description or type reads as
            // "" through entry.
            for (int i = 0; i < files.length; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromCode(entry(types, i));
                if (type != AudioItem.TrackType.M3U) {
                    items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), type));
                }
            }
            return this;
        }

        /**
         * Turns the four parallel arrays into tracks; each M3U list is fetched and its entries
         * become tracks (live streams where #EXTINF gives a length of -1 or less). Runs on a
         * worker thread and stops early once cancelled. A list that cannot be fetched makes
         * {@link #build} return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            try {
                // Cancelling stops between entries and inside an M3U read, yet the state still
                // becomes FINISHED, so build returns the tracks gathered so far.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromCode(entry(trackTypes, i));
                    if (type == AudioItem.TrackType.M3U) {
                        readM3u(files[i], entry(titles, i), entry(descriptions, i));
                    } else {
                        items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), type));
                    }
                }
                state = State.FINISHED;
            } catch (IOException e) {
                // Any IOException, even from the last list, fails the whole expansion, and build
                // then returns null despite the tracks added before it.
                e.printStackTrace();
                state = State.FAILED;
            }
            return this;
        }

        private void readM3u(String listUrl, String listTitle, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(listUrl).openConnection();
            // Connecting and reading each time out after 15 seconds. A timeout raises an
            // IOException and so fails the expansion.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 fails the expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + listUrl);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF_8));
                String entryTitle = null;
                boolean live = false;
                int count = 0;
                String line;
                // The cancel flag is checked once per line read.
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1,Radio" gives the length "-1", so the entry is live, and the
                        // title "Radio". Without a comma, the whole rest of the line is the length
                        // and no title is kept.
                        String length = comma < 0 ? line.substring(8) : line.substring(8, comma);
                        try {
                            // A length that is not a number makes the entry an ordinary remote
                            // track.
                            live = Double.parseDouble(length.trim()) <= -1;
                        } catch (NumberFormatException e) {
                            live = false;
                        }
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // Any non-empty line not starting with '#' is a track URL; every other
                        // line, comments included, is skipped.
                        count++;
                        // An entry without its own title is named after the list and its place in
                        // it: the third entry of a list titled "Mix" becomes "Mix 3".
                        String title = entryTitle != null && !entryTitle.isEmpty() ? entryTitle : listTitle + " " + count;
                        // Relative entries resolve against the list URL, so "b.mp3" names the file
                        // beside the list. A malformed entry throws MalformedURLException, an
                        // IOException, which fails the expansion.
                        items.add(new AudioItem(title, new URL(new URL(listUrl), line).toString(), description,
                                live ? AudioItem.TrackType.LIVE : AudioItem.TrackType.REMOTE));
                        // The #EXTINF data applies only to the next URL line, so it is reset after
                        // each track.
                        entryTitle = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static String entry(String[] array, int i) {
            // A null or short array gives "" instead of failing.
            return array != null && i < array.length ? array[i] : "";
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** The playlist made of the tracks added so far; null if an M3U list failed. */
        public Playlist build() {
            // Only a FAILED expansion yields null; any other state, PENDING included, gives a
            // playlist of whatever was added.
            if (state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.className = className;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The tracks are copied into the new playlist, which starts with no current track.
            playlist.items.addAll(items);
            // A shuffled playlist gets a new play order at once, so its first advance already
            // follows it.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file in the app's files folder. The file is one JSON object:
     * "timestamp" (ms of the save) and "playlist" (id, title, className, source, modes,
     * currentIndex and the tracks). {@link #load} reads the file and its timestamp;
     * {@link #readPlaylist} then builds the playlist, so a stale copy is never built.
     * A cancel sets {@link #state} to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile because a cancel is written from the main thread while load or save runs on a
         * worker.
         */
        public volatile State state = State.PENDING;
        /** Time of the last save, ms since the epoch; set by {@link #load}. */
        public long timestamp;

        /**
         * Only save reads this; the no-argument constructor leaves it null, for a loader that only
         * reads.
         */
        private final Playlist playlist;
        /**
         * Set only by a completed load and read by readPlaylist, so load must come first.
         */
        private JSONObject content;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private void moveTo(State newState) {
            // CANCELLED is final: no later step replaces it, so a cancel made during a load still
            // shows after load returns.
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the file and its save time.
         *
         * @throws java.io.FileNotFoundException when there is no saved copy
         * @throws IOException when the file cannot be read or parsed
         */
        public void load(Context context, String filename) throws IOException {
            moveTo(State.RUNNING);
            try {
                // getFileStreamPath resolves the name inside the app's private files folder; any
                // failure to open or read marks the loader FAILED before rethrowing.
                InputStream in = new FileInputStream(context.getFileStreamPath(filename));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The cancel flag is checked once per 8192-byte chunk.
                    while (!isCancelled() && (n = in.read(buffer)) > 0) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load returns quietly, leaving content and timestamp as they were.
                if (isCancelled()) {
                    return;
                }
                content = new JSONObject(new String(bytes.toByteArray(), UTF_8));
                // A missing or non-numeric timestamp is a JSONException and fails the load just
                // like malformed JSON.
                timestamp = content.getLong("timestamp");
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        /** Builds the playlist read by {@link #load}. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // title, className and source are optional and come back null when absent, which
                // matches save leaving out null values; id, the modes, the tracks and currentIndex
                // are required.
                JSONObject json = content.getJSONObject("playlist");
                Playlist result = new Playlist(json.getString("id"), json.optString("title", null));
                result.className = json.optString("className", null);
                result.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // The track type is stored as the enum name of the track's source and read
                    // back with valueOf.
                    AudioItem item = new AudioItem(track.optString("title", null), track.getString("url"),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                // The index is set after the tracks are added, so a saved index in range is kept
                // and any other gives -1.
                result.setCurrentIndex(json.getInt("currentIndex"));
                // The play order is not saved, so a shuffled playlist gets a new random order on
                // reading.
                if (result.shuffleMode == ShuffleMode.SHUFFLE) {
                    result.shuffle();
                }
                moveTo(State.FINISHED);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                // valueOf throws IllegalArgumentException for an unknown name, which is reported
                // like malformed JSON.
                moveTo(State.FAILED);
                throw new IOException("Bad playlist data", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            moveTo(State.RUNNING);
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                // putOpt skips null values, so on reading an absent key stands for null.
                json.putOpt("title", playlist.title);
                json.putOpt("className", playlist.className);
                if (playlist.source != null) {
                    json.put("source", playlist.source.name());
                }
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.putOpt("title", item.title);
                    track.put("url", item.url);
                    track.putOpt("description", item.description);
                    track.put("type", item.source.name());
                    track.putOpt("album", item.album);
                    track.putOpt("artist", item.artist);
                    track.putOpt("year", item.year);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                JSONObject file = new JSONObject();
                // The save time, in ms since the epoch, is what load reads back before any
                // playlist is built.
                file.put("timestamp", System.currentTimeMillis());
                file.put("playlist", json);
                // FileOutputStream truncates, so the file is replaced as a whole.
                OutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
                try {
                    out.write(file.toString().getBytes(UTF_8));
                } finally {
                    out.close();
                }
                moveTo(State.FINISHED);
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException("Cannot write playlist", e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }
    }
}
