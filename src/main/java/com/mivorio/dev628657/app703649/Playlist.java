package com.mivorio.dev628657.app703649;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, shuffle and repeat modes, and the state of the player
 * that plays it. Its id names the list: a rebuilt or reloaded copy has the same id.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How a playlist built by a screen is expanded. */
    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves on: a user's request, or the end of a track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    /** The asset folder of the tracks: the part of the name before its first '/'. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    public String title, author, imageUrl, summary, category, copyright, description, next, album,
            artwork, genre;
    public boolean startPlaying;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** The play order while shuffled: item indices. */
    private int[] order;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        int slash = name != null ? name.indexOf('/') : -1;
        folder = slash > 0 ? name.substring(0, slash) : "";
    }

    /**
     * Expandable lists hold a playlist entry, which only the playlist manager can expand.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for( int i = 0; i < types.length && i < files.length; i++ ) {
            if( TrackType.parse(types[i]) == TrackType.PLAYLIST && files[i].length() > 0 ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checked before the screens compare a playlist with the service's; lists keep no shared
     * state, so there is nothing to put right.
     */
    public static void verifyState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index the list cannot hold is ignored.
     */
    public void setCurrentIndex(int index) {
        if( isValidIndex(index) ) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for( int i = 0; i < items.size(); i++ ) {
            if( items.get(i).uri.equals(uri) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same list by id: a reloaded or expanded copy counts.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isEqualTo(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        return other == this || (other != null && Arrays.equals(order, other.order));
    }

    /**
     * Makes a new random play order; the items keep their indices.
     */
    public void shuffle() {
        List<Integer> indices = new ArrayList<>();
        for( int i = 0; i < items.size(); i++ ) {
            indices.add(i);
        }
        Collections.shuffle(indices);
        order = new int[indices.size()];
        for( int i = 0; i < order.length; i++ ) {
            order[i] = indices.get(i);
        }
    }

    /** The play order in use: the shuffled one while shuffling, else the items' own. */
    private int[] playOrder() {
        if( shuffleMode == ShuffleMode.SHUFFLE ) {
            if( order == null || order.length != items.size() ) {
                shuffle();
            }
            return order;
        }
        int[] sequence = new int[items.size()];
        for( int i = 0; i < sequence.length; i++ ) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it; past
     * the last track, ALL_TRACKS starts again and OFF stops.
     *
     * @return false when there is no track to move to
     */
    public boolean advance(AdvanceReason reason) {
        if( reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK ) {
            return isValidIndex(currentIndex);
        }
        return step(1);
    }

    /**
     * Moves to the previous track in play order; before the first, ALL_TRACKS goes to the last.
     */
    public boolean previous() {
        return step(-1);
    }

    private boolean step(int direction) {
        int[] sequence = playOrder();
        if( sequence.length == 0 ) {
            return false;
        }
        int position = -1;
        for( int i = 0; i < sequence.length; i++ ) {
            if( sequence[i] == currentIndex ) {
                position = i;
            }
        }
        if( position == -1 ) {
            currentIndex = sequence[0];
            return true;
        }
        position += direction;
        if( position < 0 || position >= sequence.length ) {
            if( repeatMode != RepeatMode.ALL_TRACKS ) {
                return false;
            }
            position = (position + sequence.length) % sequence.length;
        }
        currentIndex = sequence[position];
        return true;
    }

    /**
     * Builds a playlist from the four parallel track arrays. A screen sets its key and modes; the
     * playlist manager gives the id and name of the list it expands, and its metadata. Entries of
     * type playlist are fetched and replaced by their tracks when the playlist is built.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        public String className;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title, author, imageUrl, summary, category, copyright, description, next, album,
                artwork, genre;
        public boolean startPlaying;

        private String[] files = {}, titles = {}, descriptions = {}, types = {};
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                          int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /**
         * @return the playlist, or null when an entry could not be expanded or the expander was
         * cancelled
         */
        public Playlist build() {
            if( state == State.PENDING ) {
                state = State.RUNNING;
            }
            Playlist playlist = new Playlist(id != null ? id : className + "/" + name, name);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.summary = summary;
            playlist.category = category;
            playlist.copyright = copyright;
            playlist.description = description;
            playlist.next = next;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.startPlaying = startPlaying;
            try {
                for( int i = 0; i < files.length && !isCancelled(); i++ ) {
                    TrackType type = TrackType.parse(types[i]);
                    if( type == TrackType.PLAYLIST ) {
                        readM3u(files[i], descriptions[i], playlist.items);
                    }
                    else {
                        playlist.items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                    }
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                playlist = null;
            }
            if( isCancelled() ) {
                return null;
            }
            state = State.DONE;
            return playlist;
        }

        /**
         * Adds the entries of an M3U playlist on the web; "#EXTINF:length,Artist - Title" names
         * the entry after it.
         */
        private void readM3u(String url, String description, List<AudioItem> items) throws IOException {
            HttpURLConnection connection = HttpTransfer.openConnection(url, null, null, 15000, 30000);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String info = null;
                String line;
                while( (line = reader.readLine()) != null && !isCancelled() ) {
                    line = line.trim();
                    if( line.startsWith("#EXTINF:") ) {
                        info = line.substring(line.indexOf(',') + 1).trim();
                    }
                    else if( line.length() > 0 && !line.startsWith("#") ) {
                        String artist = null;
                        String trackTitle = info != null ? info : line.substring(line.lastIndexOf('/') + 1);
                        int dash = trackTitle.indexOf(" - ");
                        if( dash > 0 ) {
                            artist = trackTitle.substring(0, dash);
                            trackTitle = trackTitle.substring(dash + 3);
                        }
                        AudioItem item = new AudioItem(trackTitle, new URL(new URL(url), line).toString(), description,
                                TrackType.FILE);
                        item.artist = artist;
                        items.add(item);
                        info = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Loads a playlist from a JSON file in the app's private files, or saves one there.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the file; content that is not a saved playlist leaves the loader failed.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            if( isCancelled() ) {
                return;
            }
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while( (count = in.read(buffer)) > 0 ) {
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                JSONObject read = new JSONObject(bytes.toString("UTF-8"));
                timestamp = read.getLong("timestamp");
                json = read;
                if( !isCancelled() ) {
                    state = LoadState.DONE;
                }
            } catch (JSONException e) {
                if( !isCancelled() ) {
                    state = LoadState.FAILED;
                }
            }
        }

        /**
         * The playlist that load read.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist read = new Playlist(json.getString("id"), json.optString("name", null));
                read.folder = json.optString("folder", read.folder);
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.title = json.optString("title", null);
                read.author = json.optString("author", null);
                read.imageUrl = json.optString("imageUrl", null);
                read.summary = json.optString("summary", null);
                read.category = json.optString("category", null);
                read.copyright = json.optString("copyright", null);
                read.description = json.optString("description", null);
                read.next = json.optString("next", null);
                read.album = json.optString("album", null);
                read.artwork = json.optString("artwork", null);
                read.genre = json.optString("genre", null);
                read.startPlaying = json.optBoolean("startPlaying");
                JSONArray items = json.getJSONArray("items");
                for( int i = 0; i < items.length(); i++ ) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("title"), entry.getString("uri"),
                            entry.optString("description", null), TrackType.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    read.items.add(item);
                }
                read.setCurrentIndex(json.optInt("currentIndex", -1));
                return read;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                out.put("title", playlist.title);
                out.put("author", playlist.author);
                out.put("imageUrl", playlist.imageUrl);
                out.put("summary", playlist.summary);
                out.put("category", playlist.category);
                out.put("copyright", playlist.copyright);
                out.put("description", playlist.description);
                out.put("next", playlist.next);
                out.put("album", playlist.album);
                out.put("artwork", playlist.artwork);
                out.put("genre", playlist.genre);
                out.put("startPlaying", playlist.startPlaying);
                JSONArray items = new JSONArray();
                for( AudioItem item : playlist.items ) {
                    items.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("items", items);
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }
    }
}
