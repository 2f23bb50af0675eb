/*
 * Holds an ordered track list with a current index, and steps through it in natural or shuffled
 * order under a repeat mode. A playlist is made in two ways: PlaylistExpander gathers fields and
 * tracks, possibly on a worker thread that can cancel it, and build copies them in; or
 * PlaylistLoader reads a JSON file and the loader constructor parses it. toJson is the inverse of
 * that parse and feeds PlaylistLoader.save. next and previous move through play positions and map
 * them to track indexes through shuffleOrder when shuffling.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its play order, repeat mode and current track. The activity builds it
 * with a PlaylistExpander; the playlist manager expands it from the track arrays, and saves and
 * loads it as a JSON file in the app's files dir through a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * What the playlist is expanded on. AUTOMATIC: the activity expands it by itself, on start
     * when no saved file can be loaded, and on refresh.
     */
    public enum ExpandTrigger { AUTOMATIC }

    /**
     * Why next() is called: MANUAL for the user's "next", AUTOMATIC when the current track has
     * finished playing.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * The activity reads id and the manager reads playlistId; they are one value, set together.
     */
    final String id;
    final String playlistId;
    String name;
    ExpandTrigger trigger;
    /** Asset folder of the ASSET tracks, e.g. "Audio493199/playlist_0". */
    String folder;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    /** When the tracks were added: the expander's timestamp, in ms. */
    long created;
    /** The file the playlist was loaded from; null for one built in memory. */
    String source;
    String description;
    String author;
    String version;
    String baseUrl;
    /**
     * Never null after construction: both constructors make a new list, so this list is never the
     * expander's own.
     */
    List<AudioItem> items;
    /** Track indexes in play order, one per item, while the shuffle mode is SHUFFLE. */
    List<Integer> shuffleOrder = new ArrayList<>();
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track. It is also the value right after a load, because the index is not
     * written to JSON.
     */
    private int currentIndex = -1;

    /**
     * Copies the expander's fields. In SHUFFLE mode a fresh order is made at once, so shuffleOrder
     * matches items from the start.
     */
    private Playlist(PlaylistExpander expander) {
        id = expander.id;
        playlistId = expander.id;
        name = expander.name;
        trigger = expander.trigger;
        folder = expander.folder;
        shuffleMode = expander.shuffleMode;
        repeatMode = expander.repeatMode;
        created = expander.timestamp;
        description = expander.description;
        author = expander.author;
        version = expander.version;
        baseUrl = expander.baseUrl;
        // The copy keeps later changes to the expander's list out of this playlist. A null list
        // gives an empty playlist.
        items = expander.items != null ? new ArrayList<>(expander.items) : new ArrayList<AudioItem>();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * Builds the playlist that the loader has read. The context is not needed for it.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // Requires a load that reached FINISHED; after a cancelled load, json was never set.
        JSONObject json = loader.json;
        // optString with a null fallback keeps an absent key null, and toJson leaves a null value
        // out again, so a save and load round trip keeps missing fields missing.
        id = json.optString("id", null);
        playlistId = id;
        name = json.optString("name", null);
        trigger = optEnum(json, "trigger", ExpandTrigger.class);
        folder = json.optString("folder", null);
        shuffleMode = optEnum(json, "shuffleMode", ShuffleMode.class);
        repeatMode = optEnum(json, "repeatMode", RepeatMode.class);
        // A file without created reads as 0.
        created = json.optLong("created");
        source = loader.filename;
        description = json.optString("description", null);
        author = json.optString("author", null);
        version = json.optString("version", null);
        baseUrl = json.optString("baseUrl", null);

        items = new ArrayList<>();
        JSONArray tracks = json.optJSONArray("items");
        // When the file has no items array, tracks is null and the loop does nothing, leaving an
        // empty list.
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            AudioItem item = new AudioItem();
            item.uri = track.optString("uri", null);
            item.title = track.optString("title", null);
            item.description = track.optString("description", null);
            item.album = track.optString("album", null);
            item.artist = track.optString("artist", null);
            item.year = track.optString("year", null);
            item.type = optEnum(track, "type", AudioItem.Type.class);
            items.add(item);
        }
        // The saved order is taken as it is. If its size does not fit items, currentPosition makes
        // a new one before it is used.
        JSONArray order = json.optJSONArray("shuffleOrder");
        for (int i = 0; order != null && i < order.length(); i++) {
            shuffleOrder.add(order.optInt(i));
        }
    }

    private static <E extends Enum<E>> E optEnum(JSONObject json, String key, Class<E> type) {
        String value = json.optString(key, null);
        // A missing key gives null; for example, a file without repeatMode leaves repeatMode null.
        // A present value must match a constant name exactly, or Enum.valueOf throws
        // IllegalArgumentException.
        return value != null ? Enum.valueOf(type, value) : null;
    }

    private static String nameOf(Enum<?> value) {
        // Counterpart of optEnum: a null enum becomes null, so put leaves the key out.
        return value != null ? value.name() : null;
    }

    /**
     * Writes the same keys that the loader constructor reads. currentIndex and playerState are not
     * written, so a loaded playlist starts with neither.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // put drops a key whose value is null.
        json.put("id", id);
        json.put("name", name);
        json.put("trigger", nameOf(trigger));
        json.put("folder", folder);
        json.put("shuffleMode", nameOf(shuffleMode));
        json.put("repeatMode", nameOf(repeatMode));
        json.put("created", created);
        json.put("description", description);
        json.put("author", author);
        json.put("version", version);
        json.put("baseUrl", baseUrl);

        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("album", item.album);
            track.put("artist", item.artist);
            track.put("year", item.year);
            track.put("type", nameOf(item.type));
            tracks.put(track);
        }
        json.put("items", tracks);
        // The order is saved in both modes, so a list switched back to SHUFFLE after loading can
        // reuse it as long as its size still fits.
        json.put("shuffleOrder", new JSONArray(shuffleOrder));
        return json;
    }

    /**
     * Nothing to do: a playlist built on the manager's worker thread reaches the main thread
     * through a local broadcast or a handler post, which already make it seen complete.
     */
    static void sync() {
    }

    /**
     * True: the tracks come from the resource arrays, which the playlist manager expands and
     * saves to the playlist file, and loads from there on the next start.
     */
    static boolean isExpandable(Context context) {
        return true;
    }

    int size() {
        return items.size();
    }

    /**
     * Same list: the same id and folder. Modes, tracks and current index may differ.
     */
    boolean isSameAs(Playlist other) {
        // Because ObjectUtils.equal is used, two playlists that both have null ids and null
        // folders count as the same.
        return other != null && ObjectUtils.equal(playlistId, other.playlistId)
                && ObjectUtils.equal(folder, other.folder);
    }

    void setCurrentIndex(int index) {
        // There is no range check. The getters treat any out-of-range value as no current track:
        // getItem gives null and currentPosition gives -1.
        currentIndex = index;
    }

    /**
     * @return the current track's index, or -1 when there is none.
     */
    int getCurrentIndex() {
        return currentIndex;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * @return the item at the index, or null for an invalid index.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        // Null both for an invalid index and for an item whose uri is null.
        return item != null ? item.uri : null;
    }

    /**
     * Makes a new random play order of all tracks.
     */
    void shuffle() {
        // Fills the list with 0..n-1 and then shuffles it, so every track appears exactly once;
        // three items might give [2, 0, 1].
        List<Integer> order = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // A new list replaces the old one instead of being shuffled in place.
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order (the shuffle order in SHUFFLE mode). With no current
     * track it moves to the first one. At the end, ALL_TRACKS and ONE_TRACK wrap to the first
     * track and OFF stays. When the track finished by itself (AUTOMATIC), ONE_TRACK stays on it.
     *
     * @return true when the current track is the one to play now (also when ONE_TRACK stays);
     *         false when OFF stopped at the end or the list is empty, the index unchanged.
     */
    boolean next(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return false;
        }
        // This comes before the position step: when a track finishes in ONE_TRACK, currentIndex
        // stays and the track repeats, while a MANUAL next still advances.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, -1 + 1 gives position 0, the first track in play order.
        int position = currentPosition() + 1;
        // With 3 tracks and the last one current, position 2 + 1 = 3 ≥ 3. OFF then returns false
        // with the index unchanged; the other modes wrap to position 0.
        if (position >= count) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        // In SHUFFLE mode the position is mapped to a track: with order [2, 0, 1], position 1
        // gives track 0.
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. With no current track it moves to the first
     * one. At the start, ALL_TRACKS and ONE_TRACK wrap to the last track and OFF stays.
     *
     * @return false when OFF stopped at the start or the list is empty, the index unchanged.
     */
    boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        // This call may make a new shuffle order first, as in next.
        int position = currentPosition();
        if (position == -1) {
            position = 0;
        } else if (position > 0) {
            // In SHUFFLE mode this steps back in play order, not in track number.
            position--;
        } else if (repeatMode == RepeatMode.OFF) {
            return false;
        } else {
            // Wraps from the first position to the last; with 3 tracks this gives position 2.
            // ONE_TRACK wraps here too, because previous has no AUTOMATIC case.
            position = count - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * The current track's position in play order, or -1 when there is none. A shuffle order that
     * does not fit the items, e.g. after the mode was set on a loaded list, is made anew first.
     */
    private int currentPosition() {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.size() != items.size()) {
            // Keeps the order in step with items. Otherwise shuffleOrder.get in trackAt could go
            // out of bounds, or some tracks would never be reached.
            shuffle();
        }
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // If the order does not contain currentIndex, indexOf gives -1, which is treated as no
        // current track.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int trackAt(int position) {
        // position must lie in 0..size-1; next and previous check or wrap it before calling.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files dir.
     */
    static class PlaylistLoader {

        enum LoadState { PENDING, RUNNING, FINISHED, CANCELLED, ERROR }

        /** Written by the manager's main thread to cancel, read by its worker thread. */
        volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was last modified, in ms. */
        long lastModified;
        /**
         * Null for a loader made for load(); save() needs it set.
         */
        private final Playlist playlist;
        /**
         * Set by load only when parsing succeeds, and read by the Playlist constructor that takes
         * a loader.
         */
        private JSONObject json;
        private String filename;

        /** For load(). */
        PlaylistLoader() {
            this(null);
        }

        /** For save() of the given playlist. */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the file; build the playlist with new Playlist(loader, context) afterwards, unless
         * the loader was cancelled meanwhile.
         *
         * @throws java.io.FileNotFoundException if the file does not exist
         * @throws IOException if it cannot be read or is no playlist JSON (state ERROR)
         */
        void load(Context context, String filename) throws IOException {
            // The state moves from RUNNING to FINISHED or ERROR. A CANCELLED set by another thread
            // during the read ends the load before parsing.
            state = LoadState.RUNNING;
            this.filename = filename;
            // getFileStreamPath gives the File for the name. For a missing file lastModified
            // returns 0, and openFileInput then throws FileNotFoundException.
            lastModified = context.getFileStreamPath(filename).lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FileInputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Reads the whole file into memory in 8192-byte chunks until read returns -1.
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                // The stream is closed in finally, so a read error does not leave it open.
                in.close();
            }
            // A cancel during the read skips parsing: json stays unset and the state stays
            // CANCELLED, so the caller must check isCancelled before building.
            if (isCancelled()) {
                return;
            }
            try {
                // Decoded as UTF-8, the charset that save writes.
                json = new JSONObject(bytes.toString("UTF-8"));
            } catch (JSONException e) {
                state = LoadState.ERROR;
                // A parse error is wrapped, so callers handle a single IOException type.
                throw new IOException(e);
            }
            state = LoadState.FINISHED;
        }

        /**
         * Serialises the held playlist and writes it with MODE_PRIVATE, which replaces any
         * existing file of that name.
         */
        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            byte[] bytes;
            try {
                // Encoding is done before the file is opened, so a JSON error leaves the old file
                // untouched.
                bytes = playlist.toJson().toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            }
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            state = LoadState.FINISHED;
        }
    }

    /**
     * Collects what a playlist is made of and builds it. The activity sets the fields (or the
     * items) itself; the manager passes the id and name and adds the tracks from the arrays.
     */
    static class PlaylistExpander {

        enum ExpandState { PENDING, RUNNING, STARTED, CANCELLED, FINISHED }

        String id;
        String name;
        String folder;
        ExpandTrigger trigger;
        /**
         * These defaults stay when neither the caller nor a matching loaded playlist supplies
         * modes.
         */
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String description;
        String author;
        String version;
        String baseUrl;
        List<AudioItem> items;
        /** When the tracks were added, in ms. */
        long timestamp;
        /** cancel() comes from the manager's main thread while the worker adds tracks. */
        volatile ExpandState state = ExpandState.PENDING;

        /**
         * The caller sets the fields; nothing is read through the context.
         */
        PlaylistExpander(Context context) {
        }

        /**
         * The manager passes only the id and name of the playlist it expands. That playlist is
         * the one in the manager's slot (the activity put it there before asking for EXPAND), so
         * the folder, trigger and modes the activity set are taken from it.
         */
        PlaylistExpander(String playlistId, String name) {
            this.id = playlistId;
            this.name = name;
            // Only a loaded playlist with the same id supplies its folder, trigger and modes.
            // Otherwise the defaults stay, and folder and trigger stay null.
            Playlist loaded = Audio493199_PlaylistManager.getLoadedPlaylist();
            if (loaded != null && ObjectUtils.equal(loaded.playlistId, playlistId)) {
                folder = loaded.folder;
                trigger = loaded.trigger;
                shuffleMode = loaded.shuffleMode;
                repeatMode = loaded.repeatMode;
            }
        }

        /**
         * Turns the four track arrays into items, as the activity does by hand. Arrays of unequal
         * length leave the items null. Each type must be an AudioItem.Type name.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] types) {
            // The check and the set happen under the same lock as cancel, so a cancel cannot land
            // between them and be overwritten by RUNNING.
            synchronized (this) {
                if (state == ExpandState.CANCELLED) {
                    return this;
                }
                state = ExpandState.RUNNING;
            }
            // Reset first, so null or mismatched arrays leave items null instead of an earlier
            // list.
            items = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<>(files.length);
                // The loop also reads the volatile state, so a cancel from the main thread stops
                // adding tracks partway; the tracks added so far stay in items.
                for (int i = 0; i < files.length && state != ExpandState.CANCELLED; i++) {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for a name that is not an
                    // AudioItem.Type constant, and the whole call fails with it.
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            // Uses the same lock as cancel, so a cancel cannot arrive between this check and
            // FINISHED. A cancelled expansion gets no timestamp.
            synchronized (this) {
                if (state != ExpandState.CANCELLED) {
                    timestamp = System.currentTimeMillis();
                    state = ExpandState.FINISHED;
                }
            }
            return this;
        }

        Playlist build() {
            // Works in any state: a cancelled or never-expanded expander builds a playlist from
            // whatever items it holds, or an empty one.
            return new Playlist(this);
        }

        /**
         * Stops an expansion that has not finished.
         */
        synchronized void cancel() {
            // A finished expansion stays FINISHED, so a late cancel cannot undo a completed
            // result.
            if (state != ExpandState.FINISHED) {
                state = ExpandState.CANCELLED;
            }
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
