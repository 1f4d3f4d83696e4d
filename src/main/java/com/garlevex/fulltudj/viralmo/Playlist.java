package com.garlevex.fulltudj.viralmo;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks (the display order) with a current track, a play order that is
 * shuffled in SHUFFLE mode, and a repeat mode. Indexes are display indexes; -1 means none.
 */
final class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL for a next from the user, COMPLETED when a track has ended. */
    enum AdvanceReason { MANUAL, COMPLETED }

    /** How the track resources are expanded: by the playlist manager, on its own. */
    enum ExpandMode { AUTOMATIC }

    /** The track type of an M3U or PLS playlist entry that the manager expands. */
    private static final String TYPE_PLAYLIST = "playlist";

    /** "AudioNNNNNN/playlist_..."; the part before '/' is the folder. */
    final String id;
    String title;
    String description;
    String imageUrl;
    String author;
    String link;
    /** The asset folder of ASSET items: an item's file is folder + "/" + url. */
    String folder;
    /** Class name of the activity that shows this playlist. */
    String owner;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /** The player state the rows show for the current track. */
    AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    private int current = -1;
    /** The shuffled play order (display indexes), made on first use in SHUFFLE mode. */
    private int[] order;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        folder = id == null ? null : id.split("/", 2)[0];
    }

    /** True if a track type is "playlist", so the manager must expand the resources; the type alone decides. */
    static boolean needsExpansion(Context context, int typesRes, int filesRes) {
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (TYPE_PLAYLIST.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** Debug checks are off in this build. */
    static boolean isDebug() {
        return false;
    }

    /** One item for a track entry of type asset, live or remote. */
    private static AudioItem item(String file, String title, String description, String type) {
        final AudioItem.Source source = "asset".equals(type) ? AudioItem.Source.ASSET
                : "live".equals(type) ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE;
        return new AudioItem(file, source, title, description, null, null, null);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int currentIndex() {
        return current;
    }

    /** Makes the track current; an invalid index is ignored. */
    void setCurrent(int index) {
        if (isValidIndex(index)) {
            current = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(current);
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == current;
    }

    /** The url of the track, which is also its cache key; null for an invalid index. */
    String getUriAt(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    /** The display indexes in play order. */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null) {
                shuffle();
            }
            return order;
        }
        final int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private static int positionOf(int[] play, int index) {
        for (int i = 0; i < play.length; i++) {
            if (play[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** Moves back in play order; before the first track it wraps only with ALL_TRACKS. */
    void previous() {
        final int[] play = playOrder();
        int position = positionOf(play, current) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || play.length == 0) {
                return;
            }
            position = play.length - 1;
        }
        current = play[position];
    }

    /**
     * Moves on in play order and returns the new current index. ONE_TRACK keeps the track when it
     * COMPLETED; after the last track ALL_TRACKS wraps, otherwise -1 is returned and the current
     * index stays.
     */
    int advance(AdvanceReason reason) {
        if (current != -1 && reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return current;
        }
        final int[] play = playOrder();
        int position = positionOf(play, current) + 1;
        if (position >= play.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS || play.length == 0) {
                return -1;
            }
            position = 0;
        }
        current = play[position];
        return current;
    }

    /** Makes a new random play order; the display order is unchanged. */
    void shuffle() {
        final int[] shuffled = new int[items.size()];
        final Random random = new Random();
        for (int i = 0; i < shuffled.length; i++) {
            final int j = random.nextInt(i + 1);
            shuffled[i] = shuffled[j];
            shuffled[j] = i;
        }
        order = shuffled;
    }

    boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(playOrder(), other.playOrder());
    }

    /** The same instance. */
    boolean sameAs(Object other) {
        return this == other;
    }

    /** The same logical playlist: equal ids. */
    boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a screen's playlist from its track resources (none needing expansion), or an empty
     * one that the manager expands.
     */
    static final class PlaylistExpander {
        String key;
        ExpandMode expandMode;
        String owner;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        /** The resources are read through the context given to withResources. */
        PlaylistExpander(Context context) {
        }

        /** Adds one item per entry of the four parallel string arrays. */
        PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descriptions = resources.getStringArray(descriptionsRes);
            final String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(item(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        Playlist build() {
            final Playlist playlist = new Playlist(key, new ArrayList<>(items));
            playlist.owner = owner;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Expands track entries on the manager's worker thread: each "playlist" entry is fetched over
     * HTTP and replaced by its M3U or PLS entries. cancel() may come from the main thread.
     */
    static final class Expander {
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d+)=(.*)");

        private final String id;
        private final String title;
        String description;
        String imageUrl;
        String author;
        String link;
        String owner;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile FileStore.State state = FileStore.State.PENDING;

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        boolean isPending() {
            return state == FileStore.State.PENDING;
        }

        boolean isRunning() {
            return state == FileStore.State.RUNNING;
        }

        boolean isCancelled() {
            return state == FileStore.State.CANCELLED;
        }

        synchronized void cancel() {
            state = FileStore.State.CANCELLED;
        }

        /** A cancel wins: the state no longer changes after it. */
        private synchronized void setState(FileStore.State newState) {
            if (state != FileStore.State.CANCELLED) {
                state = newState;
            }
        }

        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(FileStore.State.RUNNING);
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (TYPE_PLAYLIST.equals(types[i])) {
                        items.addAll(fetch(files[i], titles[i], descriptions[i]));
                    } else {
                        items.add(item(files[i], titles[i], descriptions[i], types[i]));
                    }
                }
                setState(FileStore.State.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                setState(FileStore.State.FAILED);
            }
            return this;
        }

        /** The expanded playlist, or null when an entry failed or the expansion was cancelled. */
        Playlist build() {
            if (state != FileStore.State.DONE) {
                return null;
            }
            final Playlist playlist = new Playlist(id, items);
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.owner = owner;
            return playlist;
        }

        /**
         * Reads the PLS (first line "[playlist]") or M3U at url. An entry without a title of its
         * own takes the playlist entry's title; all take its description.
         */
        private static List<AudioItem> fetch(String url, String title, String description) throws IOException {
            final URL base = new URL(url);
            final List<String> lines = new ArrayList<>();
            final HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    if (line.trim().length() > 0) {
                        lines.add(line.trim());
                    }
                }
            } finally {
                connection.disconnect();
            }
            final List<AudioItem> entries = !lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))
                    ? parsePls(base, lines, title, description) : parseM3u(base, lines, title, description);
            if (entries.isEmpty()) {
                throw new IOException("No entries in " + url);
            }
            return entries;
        }

        /** Each non-comment line is an entry; a preceding "#EXTINF:length,title" gives its title, and length -1 a live stream. */
        private static List<AudioItem> parseM3u(URL base, List<String> lines, String title, String description) throws IOException {
            final List<AudioItem> entries = new ArrayList<>();
            String entryTitle = null;
            boolean live = false;
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    final String length = comma < 0 ? line.substring(8) : line.substring(8, comma);
                    live = "-1".equals(length.trim().split("\\s+")[0]);
                    entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.startsWith("#")) {
                    entries.add(entry(base, line, entryTitle, live, title, description));
                    entryTitle = null;
                    live = false;
                }
            }
            return entries;
        }

        /** FileN, TitleN and LengthN lines, in order of N; LengthN -1 is a live stream. */
        private static List<AudioItem> parsePls(URL base, List<String> lines, String title, String description) throws IOException {
            final SortedMap<Integer, String[]> byNumber = new TreeMap<>();
            for (String line : lines) {
                final Matcher matcher = PLS_LINE.matcher(line);
                if (matcher.matches()) {
                    final Integer number = Integer.valueOf(matcher.group(2));
                    String[] fields = byNumber.get(number);
                    if (fields == null) {
                        fields = new String[3];
                        byNumber.put(number, fields);
                    }
                    final String key = matcher.group(1).toLowerCase(Locale.US);
                    fields["file".equals(key) ? 0 : "title".equals(key) ? 1 : 2] = matcher.group(3).trim();
                }
            }
            final List<AudioItem> entries = new ArrayList<>();
            for (String[] fields : byNumber.values()) {
                if (fields[0] != null) {
                    entries.add(entry(base, fields[0], fields[1], "-1".equals(fields[2]), title, description));
                }
            }
            return entries;
        }

        /** A REMOTE or LIVE item whose url is resolved against the playlist's url. */
        private static AudioItem entry(URL base, String file, String entryTitle, boolean live, String title,
                String description) throws MalformedURLException {
            return new AudioItem(new URL(base, file).toString(), live ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE,
                    entryTitle == null || entryTitle.length() == 0 ? title : entryTitle, description, null, null, null);
        }
    }

    /**
     * Loads (open, then read) or saves (write) a playlist as JSON in the app's private files. The
     * state may be set to CANCELLED from the main thread.
     */
    static final class FileStore {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        /** When the file was written, in epoch milliseconds. */
        long timestamp;
        private Playlist playlist;
        private JSONObject json;

        FileStore() {
        }

        FileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private void setState(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        /** Reads the file and its timestamp; FileNotFoundException when there is none. */
        void open(Context context, String name) throws IOException {
            setState(State.RUNNING);
            final StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(name), "UTF-8")) {
                final char[] buffer = new char[4096];
                for (int count; (count = reader.read(buffer)) > 0; ) {
                    text.append(buffer, 0, count);
                }
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException("Bad playlist file " + name, e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        /** Builds the playlist from what open read. */
        Playlist read(Context context) throws IOException {
            try {
                final JSONArray tracks = json.getJSONArray("tracks");
                final List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.getString("url"), AudioItem.Source.valueOf(track.getString("source")),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("artist", null), track.optString("album", null), track.optString("year", null)));
                }
                final Playlist loaded = new Playlist(json.getString("id"), items);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.author = json.optString("author", null);
                loaded.link = json.optString("link", null);
                loaded.folder = json.optString("folder", loaded.folder);
                loaded.owner = json.optString("owner", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                setState(State.DONE);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                setState(State.FAILED);
                throw new IOException("Bad playlist", e);
            }
        }

        /** Writes the playlist with the current time as its timestamp; null values are left out. */
        void write(Context context, String name) throws IOException {
            setState(State.RUNNING);
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("source", item.source.name())
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                final JSONObject file = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl).put("author", playlist.author).put("link", playlist.link)
                        .put("folder", playlist.folder).put("owner", playlist.owner)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("tracks", tracks);
                out.write(file.toString().getBytes("UTF-8"));
                setState(State.DONE);
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException("Unable to write playlist " + name, e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }
    }
}
