/*
 * Holds an ordered list of tracks with a current index, a play order and a repeat mode, and moves
 * through them in that order. next() and previous() both go through step(), which turns the
 * current index into a play position, moves one place, wraps only when all tracks repeat, and maps
 * the result back to an index. When shuffled, the items keep their positions and only shuffleOrder
 * changes. Three nested helpers make playlists: PlaylistBuilder from a screen's resource arrays,
 * PlaylistExpander by replacing playlist-file tracks with the entries read from their URLs, and
 * PlaylistLoader from a JSON file, which it can also write. AudioService writes playerState on
 * each change of its state.
 */
package com.tordenor.fifthharmonysong;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current position, a play order and a repeat mode. A playlist
 * is identified by its id, "Folder/name", whose first part is the asset folder of its tracks.
 */
public class Playlist {

    /**
     * SHUFFLE only changes the order kept in shuffleOrder; item indices stay the same.
     */
    public enum Order { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK only affects automatic moves in next(); ALL_TRACKS makes step() wrap at either
     * end; OFF stops at the ends.
     */
    public enum Repeat { OFF, ONE_TRACK, ALL_TRACKS }

    /** Who moves the current position: the user, or the end of a track. */
    public enum ChangeSource { MANUAL, AUTOMATIC }

    /** Playlist-file tracks are expanded into their entries whenever the playlist is expanded. */
    public enum ExpandMode { AUTOMATIC }

    /**
     * Compared by hasSameSource and written to the JSON file; the constructor derives audioFolder
     * from it.
     */
    public String playlistId;
    public String playlistTitle;
    /**
     * Null when the id has no folder part; AudioService puts it before an asset track's URI.
     */
    public String audioFolder;
    public Order order = Order.SEQUENTIAL;
    public Repeat repeatMode = Repeat.OFF;
    public ExpandMode expandMode;
    public String activityClassName;
    /**
     * Mirrors the service's state; AudioService.setState writes it on each change.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    // Descriptive fields that the managers carry over when a playlist is expanded.
    public String title, creator, annotation, info, author, description, genre, language, version,
            format, extras, mediaType, sortOrder, flags, options, category, updatedAt, createdAt,
            position;

    /**
     * Taken as given by the constructor; the builders and the loader each pass a list of their
     * own.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex does no range check, so callers test with
     * isValidIndex.
     */
    private int currentIndex = -1;
    // Play order of the item indices while shuffled
    private int[] shuffleOrder;

    Playlist(String playlistId, String playlistTitle, List<AudioItem> items) {
        this.playlistId = playlistId;
        this.playlistTitle = playlistTitle;
        this.items = items;
        // A '/' at index 0, or none, leaves audioFolder null; "Folder/name" gives "Folder", and
        // "a/b/c" gives "a".
        if (playlistId != null && playlistId.indexOf('/') > 0) {
            audioFolder = playlistId.substring(0, playlistId.indexOf('/'));
        }
    }

    /** A playlist is expandable when one of its tracks is a playlist file. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // The arrays are read in pairs up to the shorter one, so a type with no file entry is
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A PLAYLIST type with an empty file name does not count.
            if (TrackType.parse(types[i]) == TrackType.PLAYLIST && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** The screens call this before comparing playlists; there are no defaults to set up. */
    public static void initDefaults() {
    }

    public int size() {
        return items.size();
    }

    public boolean hasSameSource(Playlist other) {
        // Compares ids only, not items or order; two null ids match.
        return other != null && TextUtils.equals(playlistId, other.playlistId);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** True when both lists hold the same items and would play them in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // AudioItem does not override equals, so the items must be the same objects; Arrays.equals
        // treats two null shuffle orders as equal.
        return other != null && order == other.order && items.equals(other.items)
                && Arrays.equals(shuffleOrder, other.shuffleOrder);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check: -1 or an index past the end makes getCurrentItem return null.
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getItem(int index) {
        // Returns null rather than throwing for an index out of range.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        // Compares references, not URIs; indexOfUri finds the same track in another copy.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins; a null uri matches an item whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Draws a new play order; the list itself keeps its order. */
    public void shuffle() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indices.add(i);
        }
        // The result is a permutation of 0..size-1, e.g. {2, 0, 1} for three items; an empty list
        // gives an empty order.
        Collections.shuffle(indices);
        shuffleOrder = new int[indices.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = indices.get(i);
        }
    }

    /**
     * Moves to the next track in play order. At the end it wraps only when all tracks repeat; a
     * track that repeats by itself stays current when it ends. Returns false when nothing follows.
     */
    public boolean next(ChangeSource source) {
        // Only the end of a track keeps a ONE_TRACK track current; a manual next still advances.
        if (source == ChangeSource.AUTOMATIC && repeatMode == Repeat.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /** Moves to the previous track in play order; wraps like next(). */
    public boolean previous() {
        // Unlike next(), repeat ONE_TRACK makes no difference here.
        return step(-1);
    }

    private boolean step(int direction) {
        // An empty list never moves and leaves currentIndex as it was.
        if (items.isEmpty()) {
            return false;
        }
        // The order is drawn again when it is missing or its length no longer matches the items,
        // e.g. after order is set to SHUFFLE on a playlist that was built sequential.
        if (order == Order.SHUFFLE && (shuffleOrder == null || shuffleOrder.length != items.size())) {
            shuffle();
        }
        // With no valid current index, next starts at play position 0 and previous at the last.
        // Example: four items, sequential, current index 3, moving forward gives position 4.
        int position = isValidIndex(currentIndex) ? playPosition(currentIndex) + direction
                : (direction > 0 ? 0 : items.size() - 1);
        // Out of range ends the move unless all tracks repeat; then it wraps: with four items, 4
        // becomes (4+4)%4 = 0, and -1 becomes (-1+4)%4 = 3.
        if (position < 0 || position >= items.size()) {
            if (repeatMode != Repeat.ALL_TRACKS) {
                return false;
            }
            position = (position + items.size()) % items.size();
        }
        // Maps the play position back to an item index: with shuffleOrder {2, 0, 1}, position 1
        // makes index 0 current.
        currentIndex = order == Order.SHUFFLE ? shuffleOrder[position] : position;
        return true;
    }

    /**
     * Inverse of shuffleOrder: finds where an item index sits in play order, or -1, from which a
     * forward step lands on position 0.
     */
    private int playPosition(int index) {
        if (order != Order.SHUFFLE) {
            return index;
        }
        for (int i = 0; i < shuffleOrder.length; i++) {
            if (shuffleOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * files sets the count; a shorter titles or descriptions array gives null for the missing
     * entries, and TrackType.parse gets null for a missing type.
     */
    private static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(i < titles.length ? titles[i] : null,
                    i < descriptions.length ? descriptions[i] : null, files[i],
                    TrackType.parse(i < types.length ? types[i] : null)));
        }
        return items;
    }

    /**
     * Builds a screen's playlist from its four resource arrays, or an empty one for a manager to
     * expand.
     */
    public static class PlaylistBuilder {
        public String playlistId;
        public ExpandMode expandMode;
        public Order order = Order.SEQUENTIAL;
        public Repeat repeatMode = Repeat.OFF;
        public String activityClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /**
         * Each call appends its tracks after those already added.
         */
        public PlaylistBuilder fromResources(Context context, int filesArrayRes, int titlesArrayRes,
                int descriptionsArrayRes, int typesArrayRes) {
            Resources resources = context.getResources();
            items.addAll(toItems(resources.getStringArray(filesArrayRes), resources.getStringArray(titlesArrayRes),
                    resources.getStringArray(descriptionsArrayRes), resources.getStringArray(typesArrayRes)));
            return this;
        }

        public Playlist build() {
            // The playlist gets its own copy of the items, so adding more tracks to the builder
            // afterwards does not change it; its title stays null.
            Playlist playlist = new Playlist(playlistId, null, new ArrayList<>(items));
            playlist.expandMode = expandMode;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            // The shuffle order is drawn once here; step() keeps it until its length stops
            // matching the items.
            if (order == Order.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Expands a playlist from the four track arrays on a manager's worker thread: each playlist
     * file (an M3U list at a URL) is read and replaced by its entries.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until addTracks starts; FAILED makes build() return null instead of a partial
         * list.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED }

        /**
         * Copied onto the built playlist by build().
         */
        public String title, creator, annotation, info, author, description, genre, language, version,
                format, extras, mediaType, sortOrder, flags, options, category, updatedAt, createdAt,
                position;
        private final String playlistId;
        private final String playlistTitle;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that the state and the cancel flag set on one thread are seen by a thread
         * running addTracks.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(String playlistId, String playlistTitle) {
            this.playlistId = playlistId;
            this.playlistTitle = playlistTitle;
        }

        /**
         * Reads playlist files over the network, so it belongs on a worker thread. Items follow
         * the order of files, and each playlist track is replaced in place by its entries.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            for (AudioItem item : toItems(files, titles, descriptions, types)) {
                // A cancel stops before the next track but still ends as DONE, so build() returns
                // the tracks read so far.
                if (cancelled) {
                    break;
                }
                if (item.trackType != TrackType.PLAYLIST) {
                    items.add(item);
                    continue;
                }
                try {
                    items.addAll(readPlaylistFile(item));
                } catch (IOException e) {
                    e.printStackTrace();
                    state = State.FAILED;
                    return this;
                }
            }
            state = State.DONE;
            return this;
        }

        /** Entries are the M3U lines that are not comments; "#EXTINF:length,title" names the next. */
        private static List<AudioItem> readPlaylistFile(AudioItem playlistFile) throws IOException {
            List<AudioItem> entries = new ArrayList<>();
            // Entries are resolved against this URL, so a line "a.mp3" in a list under /dir/
            // becomes /dir/a.mp3 on the same host.
            URL base = new URL(playlistFile.uri);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8"))) {
                // Set by an #EXTINF line and cleared by the next entry, so it names one track
                // only.
                String title = null;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    // Needs a comma after some text: "#EXTINF:123,Song" gives the title "Song".
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // An entry with no #EXTINF line takes the playlist track's title; every
                        // entry becomes a FILE track with the playlist track's description.
                        entries.add(new AudioItem(title != null ? title : playlistFile.title,
                                playlistFile.description, new URL(base, line).toString(), TrackType.FILE));
                        title = null;
                    }
                }
            }
            return entries;
        }

        /** The expanded playlist, or null when a playlist file could not be read. */
        public Playlist build() {
            if (state == State.FAILED) {
                return null;
            }
            // Order and repeat keep their defaults, and audioFolder comes from the id as in the
            // constructor.
            Playlist playlist = new Playlist(playlistId, playlistTitle, new ArrayList<>(items));
            playlist.title = title; playlist.creator = creator; playlist.annotation = annotation;
            playlist.info = info; playlist.author = author; playlist.description = description;
            playlist.genre = genre; playlist.language = language; playlist.version = version;
            playlist.format = format; playlist.extras = extras; playlist.mediaType = mediaType;
            playlist.sortOrder = sortOrder; playlist.flags = flags; playlist.options = options;
            playlist.category = category; playlist.updatedAt = updatedAt;
            playlist.createdAt = createdAt; playlist.position = position;
            return playlist;
        }

        public void cancelExpansion() {
            cancelled = true;
        }

        public boolean isCancellationRequested() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a playlist to a JSON file in app storage, and loads one back with the time it was
     * saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, FAILED, SAVING, SAVED, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED to stop load() between reads.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        public long savedTimeMillis;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a file that is not a saved playlist leaves the loader failed. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Stops at the end of the file, on a read of zero bytes, or once state becomes
                // CANCELLED.
                for (int count = in.read(buffer); count > 0 && state != LoaderState.CANCELLED; count = in.read(buffer)) {
                    bytes.write(buffer, 0, count);
                }
            }
            // A cancelled load keeps state CANCELLED and leaves json unchanged.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            // Only valid JSON with a numeric savedTime reaches LOADED; anything else becomes
            // FAILED, while I/O errors from opening or reading the file propagate.
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                savedTimeMillis = json.getLong("savedTime");
                state = LoaderState.LOADED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Needs a load() that reached LOADED, which sets json. The new playlist is kept as this
         * loader's playlist, so a later save() writes it.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                List<AudioItem> items = new ArrayList<>();
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // title, description, artist, album and year may be missing; a missing uri or
                    // type ends the conversion with an IOException.
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                            track.getString("uri"), TrackType.parse(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                playlist = new Playlist(json.getString("id"), json.optString("title", null), items);
                // valueOf throws IllegalArgumentException on an unknown name, which is rethrown as
                // an IOException like the JSON errors.
                playlist.order = Order.valueOf(json.getString("order"));
                playlist.repeatMode = Repeat.valueOf(json.getString("repeat"));
                // No shuffle order is restored, so a SHUFFLE playlist gets a new one drawn on its
                // first step.
                playlist.currentIndex = json.getInt("index");
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist with the current time as its saved time. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value removes the key, so null fields are left
                    // out of the file and come back as null through optString.
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.trackType.name()).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                // The same value goes into the file and into savedTimeMillis.
                savedTimeMillis = System.currentTimeMillis();
                String text = new JSONObject().put("id", playlist.playlistId).put("title", playlist.playlistTitle)
                        .put("order", playlist.order.name()).put("repeat", playlist.repeatMode.name())
                        .put("index", playlist.currentIndex).put("savedTime", savedTimeMillis)
                        .put("tracks", tracks).toString();
                // MODE_PRIVATE replaces any earlier file of this name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(text.getBytes("UTF-8"));
                }
                state = LoaderState.SAVED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancellationRequested() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
