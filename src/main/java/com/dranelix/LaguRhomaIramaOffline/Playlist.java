package com.dranelix.LaguRhomaIramaOffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with the current track, the shuffle order and the repeat mode. Asset
 * tracks live in the assets folder named by the part of the id before '/', for example
 * "Audio500395" for "Audio500395/playlist_0".
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum UpdateMode {
        AUTOMATIC,
        MANUAL
    }

    /**
     * Why the playlist moves on: a user's request, or the end of the current track.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_COMPLETED
    }

    private static Random random;

    public String id;
    public String name;
    public String title;
    public String folder;
    public String ownerClassName;
    public Builder.Source source = Builder.Source.RESOURCES;
    public int mode;
    public String settings;
    /**
     * Playback position within the current track, in milliseconds.
     */
    public int currentPosition;
    /**
     * -1 while there is no current track.
     */
    public int currentIndex = -1;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Track indexes in shuffled play order; made when shuffling starts.
     */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;

    private Playlist() {
    }

    /**
     * The playlist a persister has loaded. A file without a title gets the app's label.
     */
    public Playlist(Persister persister, Context context) {
        Playlist loaded = persister.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title != null ? loaded.title : ActivityTitles.appLabel(context);
        folder = loaded.folder;
        ownerClassName = loaded.ownerClassName;
        source = loaded.source;
        mode = loaded.mode;
        settings = loaded.settings;
        currentPosition = loaded.currentPosition;
        currentIndex = loaded.currentIndex;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        updateMode = loaded.updateMode;
        playerState = loaded.playerState;
    }

    /**
     * Makes the shared random source used for shuffling.
     */
    static synchronized void checkInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether the app's track list is expanded by the playlist manager (and kept as a saved file)
     * rather than built straight from the track arrays.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    static String folderOf(String id) {
        if (id == null) {
            return "";
        }
        int slash = id.indexOf('/');
        return slash >= 0 ? id.substring(0, slash) : id;
    }

    /**
     * Path of an asset track: the file under the playlist folder, or the file alone without one.
     */
    static String assetPath(String folder, String fileName) {
        return (folder != null && folder.length() > 0) ? folder + "/" + fileName : fileName;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list is ignored, except -1, which clears the current track.
     */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * Two playlists are the same list when they have the same id, whatever their contents.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new shuffle order. The current track, if any, comes first so that it is not played
     * again later in the same round.
     */
    public void shuffle() {
        checkInitialized();
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < size(); index++) {
            order.add(index);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < size(); index++) {
            order.add(index);
        }
        return order;
    }

    /**
     * Moves to the next track in play order and returns its index. A finished track is repeated
     * under ONE_TRACK. Past the last track the list wraps under ALL_TRACKS; otherwise -1 is
     * returned and the current track stays. With no current track the first in order is next.
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index. At the first track the
     * list wraps to the last under ALL_TRACKS and otherwise stays on the first.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS && order.indexOf(currentIndex) == 0) ? order.size() - 1 : 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Collects a playlist's settings and tracks. The folder follows from the id.
     */
    public static class Builder {

        public enum Source {
            RESOURCES,
            FILE
        }

        public String id;
        public String title;
        public Source source = Source.RESOURCES;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public int mode;
        public String settings;
        public int currentPosition;
        public int currentIndex = -1;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The title starts as the app's label.
         */
        public Builder(Context context) {
            if (context != null) {
                title = ActivityTitles.appLabel(context);
            }
        }

        boolean isCancelled() {
            return false;
        }

        private static String at(String[] values, int index) {
            return (values != null && index < values.length) ? values[index] : "";
        }

        /**
         * Adds one track for each file name, with the title, description and type at the same
         * position of the other arrays.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int index = 0; index < files.length && !isCancelled(); index++) {
                items.add(new AudioItem(files[index], at(titles, index), at(descriptions, index), AudioItem.Type.fromName(at(types, index))));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folderOf(id);
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.mode = mode;
            playlist.settings = settings;
            playlist.currentPosition = currentPosition;
            playlist.items = new ArrayList<>(items);
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }
    }

    /**
     * Builds the full playlist from the track arrays on a worker thread; cancel() stops it between
     * tracks, and build() then gives null.
     */
    public static class Expander extends Builder {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        public volatile State state = State.PENDING;

        public Expander(String id, String title) {
            super(null);
            this.id = id;
            this.title = title;
        }

        @Override
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            super.addTracks(files, titles, descriptions, types);
            return this;
        }

        @Override
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = super.build();
            if (isCancelled()) {
                return null;
            }
            state = State.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        @Override
        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files, with the time it was
     * saved. Setting state to CANCELLED from another thread stops a load between tracks.
     */
    public static class Persister {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED,
            FAILED
        }

        public volatile State state = State.PENDING;
        /**
         * When the loaded or saved file was written, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public Persister() {
        }

        public Persister(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; an unreadable or malformed one throws
         * IOException and leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                JSONObject json = new JSONObject(StorageUtils.readText(in));
                long savedAt = json.getLong("timestamp");
                Playlist loaded = fromJson(json);
                if (loaded != null && !isCancelled()) {
                    timestamp = savedAt;
                    playlist = loaded;
                    state = State.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Malformed playlist file " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                long savedAt = System.currentTimeMillis();
                out.write(toJson(playlist).put("timestamp", savedAt).toString().getBytes(StandardCharsets.UTF_8));
                timestamp = savedAt;
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unable to write playlist " + filename, e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("type", item.type.typeName()));
            }
            JSONObject json = new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("title", playlist.title)
                    .put("folder", playlist.folder)
                    .put("ownerClassName", playlist.ownerClassName)
                    .put("source", playlist.source.name())
                    .put("mode", playlist.mode)
                    .put("settings", playlist.settings)
                    .put("currentPosition", playlist.currentPosition)
                    .put("currentIndex", playlist.currentIndex)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("updateMode", playlist.updateMode.name())
                    .put("playerState", playlist.playerState.name())
                    .put("items", items);
            if (playlist.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }
            return json;
        }

        /**
         * Null when the load is cancelled part way.
         */
        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist loaded = new Playlist();
            loaded.id = json.getString("id");
            loaded.name = json.optString("name", null);
            loaded.title = json.optString("title", null);
            loaded.folder = json.optString("folder", folderOf(loaded.id));
            loaded.ownerClassName = json.optString("ownerClassName", null);
            loaded.source = Builder.Source.valueOf(json.optString("source", Builder.Source.FILE.name()));
            loaded.mode = json.optInt("mode");
            loaded.settings = json.optString("settings", null);
            loaded.currentPosition = json.optInt("currentPosition");
            loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            loaded.updateMode = UpdateMode.valueOf(json.optString("updateMode", UpdateMode.AUTOMATIC.name()));
            loaded.playerState = AudioService.State.valueOf(json.optString("playerState", AudioService.State.Stopped.name()));
            JSONArray items = json.getJSONArray("items");
            for (int index = 0; index < items.length(); index++) {
                if (isCancelled()) {
                    return null;
                }
                JSONObject entry = items.getJSONObject(index);
                AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", ""),
                        entry.optString("description", ""), AudioItem.Type.fromName(entry.optString("type", null)));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                loaded.items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                loaded.shuffleOrder = new ArrayList<>();
                for (int index = 0; index < order.length(); index++) {
                    loaded.shuffleOrder.add(order.getInt(index));
                }
            }
            loaded.setCurrentIndex(json.optInt("currentIndex", -1));
            return loaded;
        }
    }
}
