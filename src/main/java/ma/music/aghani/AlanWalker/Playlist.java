/*
 * Holds a screen's track list with a cursor, shuffle and repeat modes and feed-derived metadata.
 * Two helpers work around it. PlaylistBuilder fills a track list from index-aligned resource
 * arrays, optionally expanding podcast RSS feeds over the network, and build copies that list into
 * a new Playlist. PlaylistLoader writes a playlist to a private JSON file and reads it back. Both
 * helpers keep a volatile state so another thread can poll their progress or cancel them, and the
 * builder's cancel also disconnects the feed connection in flight. currentIndex is -1 when no
 * track is current, and the cursor methods keep it either -1 or inside the list as it stands when
 * they run.
 */
package ma.music.aghani.AlanWalker;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its cursor, modes and metadata. Built by {@link PlaylistBuilder}
 * from the screen's four track arrays, and kept in AudioNNNNNN_playlist.json by
 * {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** Track type spellings of the AudioNNNNNN_track_types arrays (see res/values/tracks.xml). */
    static final String TYPE_ASSET = "asset";
    static final String TYPE_FILE = "file";
    static final String TYPE_STREAM = "stream";
    static final String TYPE_FEED = "feed";

    /**
     * Single process-wide monitor; nothing inside Playlist locks on it, so only callers that
     * synchronize on getLock's result are coordinated.
     */
    private static final Object LOCK = new Object();

    /**
     * The identity key: isSamePlaylist compares only this field, so a playlist with a null id is
     * never the same as any other.
     */
    public String id;
    /** asset sub-folder of the bundled tracks */
    public String folder;
    public String title;
    public String author;
    public String description;
    public String category;
    public String artwork;
    public String location;
    public String version;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * Public and replaceable; the cursor methods read its size on every call, but currentIndex is
     * revalidated only by them, not when this list changes.
     */
    public List<AudioItem> tracks;
    /**
     * Starts at -1 (no track) until setCurrentIndex, advance or previous moves it.
     */
    private int currentIndex = -1;

    Playlist(String id, String folder, List<AudioItem> tracks) {
        this.id = id;
        this.folder = folder;
        this.tracks = tracks;
    }

    /** Monitor shared by the code that swaps playlists. */
    public static Object getLock() {
        return LOCK;
    }

    /** True if any entry of the arrays must be expanded by the playlist manager. */
    public static boolean isExpandable(Context context, int typesArr, int filesArr) {
        String[] types = context.getResources().getStringArray(typesArr);
        String[] files = context.getResources().getStringArray(filesArr);
        // Walks both arrays only up to the shorter length. For example, types {asset, feed} with
        // files {a.mp3, ""} gives false, because the feed entry's file is blank.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_FEED.equals(types[i].trim()) && files[i].trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return tracks.size();
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // Entries with a null uri are skipped, so indexOfUri(null) is always -1.
            if (tracks.get(i).uri != null && tracks.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range values, such as size() itself, clear the cursor to -1 rather than clamping
        // it.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check makes an unset cursor match no row, even when asked about -1 itself.
        return index != -1 && index == currentIndex;
    }

    /** Moves the cursor back one track; from the first, to the last when repeating all. */
    public void previous() {
        if (tracks.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else {
            // Reached at the first track and also from an unset cursor, since -1 is not above 0.
            // With 5 tracks and ALL_TRACKS this gives 4; otherwise it gives 0.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? tracks.size() - 1 : 0;
        }
    }

    /** Moves the cursor on one track; from the last, to the first when repeating all. */
    public void advance(AdvanceReason reason) {
        // The reason argument is never consulted.
        if (tracks.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex < tracks.size() - 1) {
            // Also covers -1, which moves to the first track.
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // At the last track with OFF or ONE_TRACK the cursor stays put: with 3 tracks at index
            // 2, ALL_TRACKS gives 0 and OFF leaves 2.
            currentIndex = 0;
        }
    }

    /** Puts the tracks in random order; the current track stays current. */
    public void shuffle() {
        // Captured before shuffling because the list is reordered in place, so tracks must be
        // mutable. With no current track the cursor stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(tracks);
        if (current != null) {
            currentIndex = tracks.indexOf(current);
        }
    }

    /** Same playlist: same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same instance, or the same playlist with the same tracks in the same order. */
    public boolean isIdentical(Playlist other) {
        return other == this || (isSamePlaylist(other) && hasSameOrder(other));
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares lengths first, then pairs with AudioItem.matches, so two empty lists count as
        // the same order.
        if (other == null || other.tracks.size() != tracks.size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).matches(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from the track arrays. The manager's rebuild keeps the id and folder and
     * expands podcast feeds with {@link #addTracks}.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING until addTracks starts, RUNNING during it, then DONE or FAILED; setFromResources
         * never changes it.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED }

        public String id;
        public String folder;
        public String title;
        public String author;
        public String description;
        public String category;
        public String artwork;
        public String location;
        public String version;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile, along with the two fields below, because addTracks runs on a worker thread
         * while other threads poll state or call cancel.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        /**
         * The feed connection in flight, published so cancel on another thread can disconnect it.
         */
        private volatile HttpURLConnection connection;

        /**
         * Leaves id and folder null, so the playlist this builder builds is never isSamePlaylist
         * with any other.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /**
         * Adds the tracks of four index-aligned string-arrays. Feed entries are left to the
         * manager's expansion, as they need the network.
         */
        public PlaylistBuilder setFromResources(Context context, int filesArr, int titlesArr, int descsArr, int typesArr) {
            String[] files = context.getResources().getStringArray(filesArr);
            String[] titles = context.getResources().getStringArray(titlesArr);
            String[] descs = context.getResources().getStringArray(descsArr);
            String[] types = context.getResources().getStringArray(typesArr);
            // titles, descs and types are indexed by the positions in files, so they must be at
            // least as long as files. Feed and unknown types yield null and are skipped. Tracks
            // are appended to whatever the builder already holds.
            for (int i = 0; i < files.length; i++) {
                AudioItem item = newItem(types[i].trim(), files[i].trim(), titles[i], descs[i]);
                if (item != null) {
                    tracks.add(item);
                }
            }
            return this;
        }

        /**
         * Replaces the tracks with those of the arrays, each feed entry expanded into its
         * episodes; the feed's channel data fills the metadata. Runs on the manager's thread;
         * {@link #cancel} stops it. A feed that cannot be read or parsed makes {@link #build}
         * return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            // Set first so isRunning is true while the loop blocks on the network.
            state = State.RUNNING;
            // Filled separately and swapped in only on success, so a failing feed leaves the
            // earlier tracks untouched.
            List<AudioItem> list = new ArrayList<>();
            try {
                // A cancel between entries stops the loop, but the partial list still replaces
                // tracks and state still becomes DONE.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String type = types[i].trim();
                    if (TYPE_FEED.equals(type)) {
                        // Each feed is fetched synchronously, and its episodes are inserted in
                        // feed order at that entry's position.
                        list.addAll(readFeed(files[i].trim()));
                    } else {
                        AudioItem item = newItem(type, files[i].trim(), titles[i], descs[i]);
                        if (item != null) {
                            list.add(item);
                        }
                    }
                }
                tracks = list;
                state = State.DONE;
            } catch (IOException | XmlPullParserException e) {
                // Only these two exception types are caught; any other exception propagates with
                // state still RUNNING.
                e.printStackTrace();
                state = State.FAILED;
            }
            return this;
        }

        /**
         * Expects an already-trimmed type. The three playable spellings map to sources; feed and
         * anything else give null, which callers skip.
         */
        private static AudioItem newItem(String type, String file, String title, String description) {
            if (TYPE_ASSET.equals(type)) {
                return new AudioItem(AudioItem.Source.ASSET, file, title, description);
            } else if (TYPE_FILE.equals(type)) {
                return new AudioItem(AudioItem.Source.FILE, file, title, description);
            } else if (TYPE_STREAM.equals(type)) {
                return new AudioItem(AudioItem.Source.STREAM, file, title, description);
            }
            return null;
        }

        /** Fetches a podcast RSS feed: its items become remote-file tracks. */
        private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            List<AudioItem> items = new ArrayList<>();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Published before any network call so that a cancel from another thread can
            // disconnect it.
            connection = conn;
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                // Checked after publishing the connection, so a cancel that came just before has
                // either set this flag or will find the connection to disconnect.
                if (cancelled) {
                    return items;
                }
                // Any status other than 200 becomes an IOException, which makes the whole build
                // fail.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                InputStream in = conn.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // prefixed names ("itunes:author") are matched as written
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser detect it from the XML declaration.
                    parser.setInput(in, null);
                    parseFeed(parser, items);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel does not reach this finished
                // connection.
                connection = null;
                conn.disconnect();
            }
            return items;
        }

        /**
         * Makes one pass over the pull events. Channel fields keep their first value, except
         * itunes:author, where the last one wins. Item fields are reset at each item start.
         * Metadata goes to the builder only at the end.
         */
        private void parseFeed(XmlPullParser parser, List<AudioItem> items) throws IOException, XmlPullParserException {
            String channelTitle = null, channelAuthor = null, channelDescription = null;
            String channelCategory = null, channelImage = null;
            String itemTitle = null, itemDescription = null, itemUrl = null, itemAuthor = null, itemDate = null;
            boolean inItem = false, inImage = false;
            // The name is read for every event; it is null for text events, which match none of
            // the branches.
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        inItem = true;
                        itemTitle = itemDescription = itemUrl = itemAuthor = itemDate = null;
                    } else if ("image".equals(name) && !inItem) {
                        // Marks a channel-level image block, so that its title and url children
                        // are not taken as the channel title or as an item field.
                        inImage = true;
                    } else if ("enclosure".equals(name) && inItem) {
                        // The enclosure url is what makes an item playable; items without one are
                        // dropped at their end tag.
                        itemUrl = parser.getAttributeValue(null, "url");
                    } else if ("itunes:image".equals(name) && !inItem && channelImage == null) {
                        // The first channel image wins, whether it comes from this attribute or
                        // from an image block's url.
                        channelImage = parser.getAttributeValue(null, "href");
                    } else if ("itunes:category".equals(name) && channelCategory == null) {
                        // inItem is not checked here, so an item's itunes:category can set the
                        // channel category if none came before it.
                        channelCategory = parser.getAttributeValue(null, "text");
                    } else if ("title".equals(name)) {
                        // nextText consumes up to the matching end tag, so the parser.next() at
                        // the bottom moves past it without seeing that end tag.
                        String text = parser.nextText().trim();
                        if (inItem) {
                            itemTitle = text;
                        } else if (!inImage && channelTitle == null) {
                            channelTitle = text;
                        }
                    } else if ("description".equals(name) || "itunes:summary".equals(name)) {
                        // Both tags feed one slot, and the first one met in the item, or in the
                        // channel, wins.
                        String text = parser.nextText().trim();
                        if (inItem) {
                            if (itemDescription == null) {
                                itemDescription = text;
                            }
                        } else if (!inImage && channelDescription == null) {
                            channelDescription = text;
                        }
                    } else if ("itunes:author".equals(name)) {
                        // No null check, so a later itunes:author overwrites an earlier one in the
                        // same scope.
                        String text = parser.nextText().trim();
                        if (inItem) {
                            itemAuthor = text;
                        } else {
                            channelAuthor = text;
                        }
                    } else if ("category".equals(name) && !inItem && channelCategory == null) {
                        channelCategory = parser.nextText().trim();
                    } else if ("url".equals(name) && inImage && channelImage == null) {
                        channelImage = parser.nextText().trim();
                    } else if ("pubDate".equals(name) && inItem) {
                        itemDate = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        inItem = false;
                        // Only items with a non-empty enclosure url become tracks; a missing title
                        // or description becomes "".
                        if (itemUrl != null && itemUrl.length() > 0) {
                            AudioItem item = new AudioItem(AudioItem.Source.FILE, itemUrl,
                                    itemTitle == null ? "" : itemTitle, itemDescription == null ? "" : itemDescription);
                            // The fallback uses the channel author as seen so far, so it applies
                            // only when the channel's itunes:author comes before this item; album
                            // likewise takes the channel title as seen so far.
                            item.artist = itemAuthor != null ? itemAuthor : channelAuthor;
                            item.album = channelTitle;
                            item.year = yearOf(itemDate);
                            items.add(item);
                        }
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                }
                event = parser.next();
            }
            // Only values actually found overwrite builder metadata. When several feeds are read,
            // the later feed's values win.
            if (channelTitle != null) title = channelTitle;
            if (channelAuthor != null) author = channelAuthor;
            if (channelDescription != null) description = channelDescription;
            if (channelCategory != null) category = channelCategory;
            if (channelImage != null) artwork = channelImage;
        }

        /** The year of an RFC 822 date ("Tue, 15 Dec 2026 10:00:00 GMT"), or null. */
        private static String yearOf(String date) {
            if (date != null) {
                // Returns the first whitespace-separated token of exactly four digits; tokens like
                // "15," or "10:00:00" fail the pattern and are skipped.
                for (String part : date.split("\\s+")) {
                    if (part.matches("\\d{4}")) {
                        return part;
                    }
                }
            }
            return null;
        }

        /** The playlist, or null if the expansion failed. */
        public Playlist build() {
            // Only FAILED gives null; a PENDING or RUNNING builder still builds, and while
            // addTracks runs that uses the tracks held before its swap.
            if (state == State.FAILED) {
                return null;
            }
            // Copies tracks into a fresh list so later builder changes do not reach the playlist.
            // The new playlist's cursor starts at -1 and its playerState at Stopped.
            Playlist playlist = new Playlist(id, folder, new ArrayList<>(tracks));
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.location = location;
            playlist.version = version;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Expansion in progress. */
        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** Not started expanding yet. */
        public boolean isPending() {
            return state == State.PENDING;
        }

        /**
         * Sets the flag first so the loops stop, then disconnects any live connection.
         */
        public void cancel() {
            cancelled = true;
            // The volatile field is read once, so a concurrent clear in readFeed cannot turn it
            // null between the check and the call.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads (no-arg constructor) or writes (with a playlist) a saved playlist file in the app's
     * files dir, JSON with id, folder, metadata, modes, tracks and the save time.
     */
    public static class PlaylistLoader {
        /**
         * Nothing here sets CANCELLED; another thread must assign it to state, and once it is set
         * during an operation, finish does not overwrite it.
         */
        public enum LoadState { IDLE, LOADING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * UTF-8 is used both ways so the file does not depend on the platform's default charset.
         */
        private static final Charset UTF8 = Charset.forName("UTF-8");

        /** save time of the file read or written, ms */
        public long timestamp;
        public volatile LoadState state = LoadState.IDLE;
        /**
         * Set by the writing constructor or by a successful read; save needs it to be non-null.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads and parses the file; a missing file throws FileNotFoundException. */
        public void read(Context context, String file) throws FileNotFoundException, IOException {
            state = LoadState.LOADING;
            try {
                InputStream in = context.openFileInput(file);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Checked per 8 KiB chunk, so a cancel from another thread stops the copy
                    // early.
                    while ((n = in.read(buffer)) != -1 && state != LoadState.CANCELLED) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled read returns quietly, leaving playlist and timestamp as they were.
                if (state == LoadState.CANCELLED) {
                    return;
                }
                // Everything is parsed before playlist is assigned, so a malformed file never
                // replaces the previous playlist.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF8));
                Playlist parsed = fromJson(json);
                timestamp = json.getLong("timestamp");
                playlist = parsed;
                finish(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from an enum valueOf that meets an unknown name;
                // both kinds are rethrown as IOException so callers handle one type.
                finish(LoadState.FAILED);
                throw new IOException("unreadable playlist file " + file, e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        /** The playlist read by {@link #read}. */
        public Playlist readPlaylist(Context context) {
            // Returns the last successfully read playlist, or the one given to the constructor, or
            // null; context is not used.
            return playlist;
        }

        /** Writes the playlist with the current time as its save time. */
        public void save(Context context, String file) throws IOException {
            state = LoadState.WRITING;
            try {
                // Taken before serializing, and kept on the loader even if the write then fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(UTF8));
                } finally {
                    out.close();
                }
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * Ends an operation unless another thread marked it CANCELLED in the meantime, so a
         * cancellation stays visible after the I/O finishes.
         */
        private void finish(LoadState end) {
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Neither currentIndex nor playerState is stored. Putting a null string removes the key in
         * Android's org.json, so null fields are simply absent from the file.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("folder", p.folder);
            json.put("title", p.title);
            json.put("author", p.author);
            json.put("description", p.description);
            json.put("category", p.category);
            json.put("artwork", p.artwork);
            json.put("location", p.location);
            json.put("version", p.version);
            // Enums are stored by name, so renaming a constant makes files written earlier fail in
            // fromJson.
            json.put("expandMode", p.expandMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.tracks) {
                JSONObject t = new JSONObject();
                t.put("source", item.source.name());
                t.put("uri", item.uri);
                t.put("title", item.title);
                t.put("artist", item.artist);
                t.put("album", item.album);
                t.put("year", item.year);
                t.put("description", item.description);
                tracks.put(t);
            }
            json.put("tracks", tracks);
            return json;
        }

        /**
         * The source, uri, the three mode keys and the timestamp (read by the caller) are
         * required, and a missing one throws JSONException.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("tracks");
            List<AudioItem> tracks = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject t = array.getJSONObject(i);
                // Absent track titles and descriptions come back as ""; for example, a track saved
                // with a null title returns with an empty one.
                AudioItem item = new AudioItem(AudioItem.Source.valueOf(t.getString("source")),
                        t.getString("uri"), t.optString("title", ""), t.optString("description", ""));
                // Other absent fields return as null, matching the keys that toJson dropped.
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                tracks.add(item);
            }
            Playlist p = new Playlist(json.optString("id", null), json.optString("folder", null), tracks);
            p.title = json.optString("title", null);
            p.author = json.optString("author", null);
            p.description = json.optString("description", null);
            p.category = json.optString("category", null);
            p.artwork = json.optString("artwork", null);
            p.location = json.optString("location", null);
            p.version = json.optString("version", null);
            p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            return p;
        }
    }
}
