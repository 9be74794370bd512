/*
 * Keeps tracks in insertion order plus a separate play order of their positions; the cursor is -1
 * or a position in items, and in SHUFFLE mode next and previous walk the play order to find the
 * neighbour. PlaylistExpander gathers tracks from resource arrays, replacing each podcast entry
 * with the enclosures of its feed, and build copies its settings and tracks into a new Playlist.
 * PlaylistStore writes a Playlist to a private file as JSON through a temporary file and reads it
 * back. Both helpers keep a volatile state so another thread can cancel them or poll their
 * progress.
 */
package com.ixlerel.dev14664.app721056;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor, the repeat and shuffle modes, and the details of the
 * screen that owns it. Built by a PlaylistExpander, stored by a PlaylistStore.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How the player moves on when a track ends. */
    public enum AdvanceMode { AUTOMATIC, MANUAL }

    /** Why the cursor moves: a user's request or the end of a track. */
    public enum ChangeReason { MANUAL, AUTOMATIC }

    /**
     * Shared by all playlists and created lazily under the class lock by ensureInitialized, which
     * shuffle calls first.
     */
    private static Random random;

    public String id;
    public String title;
    public String folder;
    public String description;
    public String author;
    public String publisher;
    public String imageUrl;
    public String ownerClassName;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;

    /**
     * Kept the same length as order: add appends to both, and fromJson fills both in one loop.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** The play order: positions of items, shuffled in SHUFFLE mode. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * A position in items, not in order; -1 means no current track.
     */
    private int currentIndex = -1;

    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when a track type of the arrays needs the network to be expanded (a podcast feed).
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Stops at the shorter array, so a type with no matching file entry is ignored; the file
        // values themselves are never read.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    void add(AudioItem item) {
        items.add(item);
        // Appends the new item's own position, so unshuffled order reads 0, 1, 2…; after a shuffle
        // the earlier order is kept and the new track goes last.
        order.add(order.size());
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

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the cursor instead of failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        // -1 is excluded so an unset cursor never counts as current.
        return index != -1 && index == currentIndex;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so a track listed twice is only found at its first place.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Identity is by id alone; two playlists with a null id are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same play order.
     */
    public boolean isEqualTo(Object object) {
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        // Size is checked before the per-item loop, which keeps the other.items.get(i) lookups in
        // range.
        if (!isSamePlaylist(other) || other.size() != size() || !hasSameOrder(other)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areEqual(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && order.equals(other.order);
    }

    /**
     * Draws a new play order. The current track stays first so playback goes on from it.
     */
    public void shuffle() {
        ensureInitialized();
        // Items 0..3 with cursor 2 might shuffle to [3,0,2,1]; moving 2 to the front gives
        // [2,3,0,1].
        Collections.shuffle(order, random);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Gives the item position step places from the cursor. SEQUENTIAL just adds step to
     * currentIndex; SHUFFLE finds the cursor in order and returns the entry step places on, or -1
     * past either end. Callers check the result with isValidIndex.
     */
    private int orderStep(int step) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex + step;
        }
        int position = order.indexOf(currentIndex) + step;
        return position >= 0 && position < order.size() ? order.get(position) : -1;
    }

    /**
     * Moves back one track, from the first to the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int index = orderStep(-1);
        if (!isValidIndex(index)) {
            // Wrapping back lands on the last track of the current mode: the last entry of order
            // in SHUFFLE, otherwise the last item. An unset cursor also lands there.
            index = shuffleMode == ShuffleMode.SHUFFLE ? order.get(order.size() - 1) : items.size() - 1;
        }
        currentIndex = index;
    }

    /**
     * Moves on one track. At the end of a track ONE_TRACK keeps the cursor. Past the last track a
     * manual move or ALL_TRACKS wraps to the first, and an automatic one returns false.
     */
    public boolean next(ChangeReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only at the end of a track; a manual next still moves on.
        if (reason == ChangeReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With no cursor, playback starts at the first track of the play order.
        int index = currentIndex == -1 ? (shuffleMode == ShuffleMode.SHUFFLE ? order.get(0) : 0) : orderStep(1);
        if (!isValidIndex(index)) {
            // An automatic move past the end stops unless ALL_TRACKS is on, and the cursor stays
            // on the last track.
            if (reason == ChangeReason.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = shuffleMode == ShuffleMode.SHUFFLE ? order.get(0) : 0;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Builds a playlist from the four parallel track arrays. A podcast feed track is fetched and
     * replaced by the feed's episodes. Can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until the first addTracks, RUNNING while adding, DONE after build, CANCELLED
         * once cancel is called; nothing here overwrites CANCELLED.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String name;
        public String title;
        public String description;
        public String author;
        public String publisher;
        public String imageUrl;
        public String ownerClassName;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * volatile so a cancel from another thread is seen by the loops in addTracks and parseFeed
         * at their next step.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        /**
         * Resource order here is files, titles, descriptions, types, unlike isExpandable, which
         * takes types first.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * files drives the loop; a shorter titles, descriptions or types array yields null for the
         * missing entries, and a null type still goes through AudioItem.Type.fromName.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Cancellation is checked before each entry, so a cancel stops further tracks and
            // feeds but keeps those already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromName(i < types.length ? types[i] : null);
                String trackTitle = i < titles.length ? titles[i] : null;
                String trackDescription = i < descriptions.length ? descriptions[i] : null;
                // A podcast entry adds its episodes in place of itself, so they take the feed's
                // position in the list.
                if (type == AudioItem.Type.PODCAST) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // An unreachable or unreadable feed adds no episodes; the others stay.
                        e.printStackTrace();
                    }
                } else {
                    tracks.add(new AudioItem(files[i], trackTitle, trackDescription, type));
                }
            }
            return this;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() / 100 != 2) {
                    // Calling getResponseCode again for the message returns the cached code, not a
                    // new request.
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, prefixed names such as itunes:author arrive as
                // written, so the string comparisons in parseFeed match them.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                parseFeed(parser);
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Walks the feed once. Channel-level tags fill the expander's description, author,
         * publisher and imageUrl only where those are still empty, so values set before expansion
         * win. Each item becomes a REMOTE track at its closing tag if it carried an enclosure url.
         */
        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            String itemTitle = null;
            String itemDescription = null;
            String enclosure = null;
            boolean inItem = false;
            boolean inImage = false;
            // getName is null for text events, so the tag checks fire only on start and end tags.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(tag)) {
                        inItem = true;
                        // Per-item values are reset at each item start so one episode never
                        // inherits another's title or enclosure.
                        itemTitle = itemDescription = enclosure = null;
                    } else if ("image".equals(tag)) {
                        inImage = true;
                    } else if ("enclosure".equals(tag) && inItem) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if ("itunes:image".equals(tag) && !inItem && isEmpty(imageUrl)) {
                        imageUrl = parser.getAttributeValue(null, "href");
                    } else if ("title".equals(tag) && inItem) {
                        // nextText leaves the parser on the element's end tag, so that end tag
                        // never reaches the END_TAG branch, which needs only item and image ends.
                        itemTitle = parser.nextText();
                    } else if ("description".equals(tag)) {
                        // A description outside any item is the channel's and is used only if none
                        // is set yet.
                        String text = parser.nextText();
                        if (inItem) {
                            itemDescription = text;
                        } else if (isEmpty(description)) {
                            description = text;
                        }
                    } else if ("itunes:author".equals(tag) && !inItem && isEmpty(author)) {
                        author = parser.nextText();
                    } else if ("itunes:name".equals(tag) && !inItem && isEmpty(publisher)) {
                        publisher = parser.nextText();
                    } else if ("url".equals(tag) && inImage && isEmpty(imageUrl)) {
                        imageUrl = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(tag)) {
                        inItem = false;
                        // An item without an enclosure url is dropped, since it has nothing to
                        // play.
                        if (!isEmpty(enclosure)) {
                            tracks.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.Type.REMOTE));
                        }
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                }
            }
        }

        /**
         * Works in any state; a cancelled expander still builds a playlist from the tracks
         * gathered so far. For the folder, the name "Screen/main" gives "Screen", while a name
         * with no slash or one starting with "/" gives null.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.title = title;
            // The asset folder is the owning screen's, the first part of the playlist name.
            playlist.folder = name != null && name.indexOf('/') > 0 ? name.substring(0, name.indexOf('/')) : null;
            playlist.description = description;
            playlist.author = author;
            playlist.publisher = publisher;
            playlist.imageUrl = imageUrl;
            playlist.ownerClassName = ownerClassName;
            playlist.advanceMode = advanceMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Goes through add, so the new playlist's order starts as 0..n-1 whatever shuffleMode
            // says; reordering is left to shuffle.
            for (AudioItem track : tracks) {
                playlist.add(track);
            }
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Writes a playlist to a private app file as JSON and reads it back.
     */
    public static class PlaylistStore {
        /**
         * PENDING, then LOADING or SAVING, then DONE or FAILED. load and save overwrite state on
         * entry, so only a CANCELLED set through the public field while they run takes effect.
         */
        public enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** The modification time of the file read, in ms. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the whole file into a buffer sized by its length and parses it as UTF-8 JSON; a
         * missing file or bad JSON sets FAILED and throws.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            File file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                state = State.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            timestamp = file.lastModified();
            byte[] data;
            try (InputStream in = new FileInputStream(file)) {
                data = new byte[(int) file.length()];
                int read = 0;
                // read may return fewer bytes than asked, so this loops until the buffer is full
                // or the stream ends.
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            }
            // A cancel during the read returns quietly, leaving state CANCELLED and any earlier
            // playlist in place.
            if (isCancelled()) {
                return;
            }
            try {
                playlist = fromJson(new JSONObject(new String(data, StandardCharsets.UTF_8)));
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        /**
         * Serialises first, then writes filename.tmp and renames it over the target, so the real
         * file is replaced only by a completely written one.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            byte[] data;
            try {
                data = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Playlist cannot be written", e);
            }
            File target = context.getFileStreamPath(filename);
            File temp = new File(target.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(data);
            }
            // A cancel after the write deletes the temp file and returns without error; only a
            // failed rename is reported.
            if (isCancelled() || !temp.renameTo(target)) {
                temp.delete();
                if (!isCancelled()) {
                    state = State.FAILED;
                    throw new IOException("Cannot write " + target);
                }
                return;
            }
            state = State.DONE;
        }

        /**
         * Returns null until a load has parsed a file or the constructor received a playlist.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.LOADING || state == State.SAVING;
        }

        /**
         * Enums are stored by name() and read back with valueOf, so renaming an enum constant
         * makes existing files unreadable.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("publisher", playlist.publisher);
            json.put("imageUrl", playlist.imageUrl);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("advanceMode", playlist.advanceMode.name());
            // Stored as an item position; fromJson passes it through setCurrentIndex, so a value
            // out of range comes back as -1.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.items.size(); i++) {
                AudioItem item = playlist.items.get(i);
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("uri", item.uri);
                jsonItem.put("title", item.title);
                jsonItem.put("description", item.description);
                jsonItem.put("album", item.album);
                jsonItem.put("year", item.year);
                jsonItem.put("composer", item.composer);
                jsonItem.put("artist", item.artist);
                jsonItem.put("type", item.type.name());
                items.put(jsonItem);
                // Written beside each item, so the two arrays in the file have the same length.
                order.put(playlist.order.get(i));
            }
            json.put("items", items);
            json.put("order", order);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // toJson's put with a null value leaves the key out, and optString with a null
            // fallback turns the missing key back into null.
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.publisher = json.optString("publisher", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            // getString throws JSONException when a mode is missing, which load turns into FAILED;
            // an unknown name makes valueOf throw IllegalArgumentException.
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
            JSONArray items = json.getJSONArray("items");
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < items.length(); i++) {
                JSONObject jsonItem = items.getJSONObject(i);
                AudioItem item = new AudioItem(jsonItem.optString("uri", null), jsonItem.optString("title", null),
                        jsonItem.optString("description", null), AudioItem.Type.valueOf(jsonItem.getString("type")));
                item.album = jsonItem.optString("album", null);
                item.year = jsonItem.optString("year", null);
                item.composer = jsonItem.optString("composer", null);
                item.artist = jsonItem.optString("artist", null);
                playlist.items.add(item);
                // order needs at least as many entries as items, or getInt throws; its values are
                // used as stored and not checked against the item count.
                playlist.order.add(order.getInt(i));
            }
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }

    /**
     * Treats null and an empty string alike, so a feed fills a field that was never set or was
     * left empty.
     */
    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
