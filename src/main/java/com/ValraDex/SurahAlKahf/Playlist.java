/*
 * Holds an ordered list of tracks with a current index, and moves through it in sequential or
 * shuffled order under a repeat rule. PlaylistBuilder fills the list from resource arrays,
 * fetching and parsing an RSS feed for each podcast track; it can be cancelled from another thread
 * before build() makes the Playlist. FileStore turns a Playlist into JSON, writes it to and reads
 * it from the app's private files with a save time, and rebuilds a Playlist from it. Both helpers
 * track their progress with FileStore.State: PENDING, then RUNNING, then DONE, FAILED or
 * CANCELLED.
 */
package com.ValraDex.SurahAlKahf;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * An ordered list of tracks with a current index, a shuffle order and a repeat rule.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a skip asked for by the listener, TRACK_ENDED the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistSource { AUTOMATIC, MANUAL }

    /**
     * The identity isSameAs compares; build() derives it from the name when none is given.
     */
    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String description;
    public String notes;
    /** The asset folder the playlist's asset tracks are in. */
    public String audioFolder;
    public List<AudioItem> items = new ArrayList<>();
    /** The play order by index while shuffled. */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The screen the playback notification opens. */
    public String activityClassName;
    /** The part of the name before '/', such as "Podcast28959". */
    public String activityName = "";
    /**
     * -1 means no current track; build() and toPlaylist set 0 when there are tracks.
     */
    private int currentIndex = -1;

    /**
     * True when a track type in the arrays is an RSS feed, so the list must be expanded.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (TrackType.fromString(type) == TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An index out of range, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * The first match wins when urls repeat; a null argument matches nothing.
     */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, perhaps another instance or version of it. */
    public boolean isSameAs(Playlist other) {
        // Playlists without an id are never the same, not even a playlist compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same order, at the same current index. */
    public boolean isEqualTo(Playlist other) {
        // Size and current index are compared first, so playlists that differ there skip the
        // per-item checks.
        if (other == null || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A new random order that starts with the current track.
     */
    public void shuffle() {
        // Example: with 4 tracks and current index 2, the result might be [2, 0, 3, 1]: the other
        // indexes are shuffled and the current one is put first. With no valid current index, all
        // indexes are shuffled and none is put first. Either way the order has size() entries,
        // which isShuffled requires.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            if (i != currentIndex) {
                shuffleOrder.add(i);
            }
        }
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentIndex)) {
            shuffleOrder.add(0, currentIndex);
        }
    }

    /** The position of the current track in the play order. */
    private int orderPosition() {
        // When shuffled and currentIndex is -1, indexOf gives -1, so advance moves to position 0,
        // the first track in the order; in list order, -1 + 1 is 0 as well.
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    private boolean isShuffled() {
        // The size check makes an order left over from before the tracks changed fall back to list
        // order, instead of pointing at wrong or missing indexes.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    /**
     * Moves to the next track in the play order. At the end of a track ONE_TRACK stays on it;
     * past the last track ALL_TRACKS wraps to the first and OFF stays, returning false.
     */
    public boolean advance(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // A manual skip always moves on, even under ONE_TRACK; only the natural end of a track
        // repeats it, and only while a valid track is current.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = orderPosition() + 1;
        // Example: with 3 tracks in list order and current index 2, position is 3. OFF and
        // ONE_TRACK then return false and keep index 2, while ALL_TRACKS moves to index 0.
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in the play order; before the first ALL_TRACKS wraps to the
     * last, and otherwise the first track stays current.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        int position = orderPosition() - 1;
        if (position < 0) {
            // Example: at current index 0 under OFF, position -1 becomes 0, so the first track
            // stays current and true is still returned; under ALL_TRACKS it becomes size() - 1.
            position = repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Builds a playlist from the track arrays. A "podcast" track is an RSS feed: it is fetched and
     * each of its items with an enclosure becomes a track. Other tracks become one item each.
     */
    public static class PlaylistBuilder {
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String itemActivityClassName;
        public String title;
        public String subtitle;
        public String description;
        public String notes;
        /**
         * Null lets build() derive the id from the name.
         */
        private String id;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() may run on another thread while addTracks is blocked on a
         * feed.
         */
        private volatile FileStore.State state = FileStore.State.PENDING;
        /**
         * The feed download in progress, kept so cancel() can disconnect it; null between feeds.
         */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources r = context.getResources();
            return addTracks(r.getStringArray(filesRes), r.getStringArray(titlesRes),
                    r.getStringArray(descriptionsRes), r.getStringArray(typesRes));
        }

        /**
         * The four arrays are paired by index; when the titles, descriptions or types array is
         * shorter, a missing title or description becomes "" and a missing type is read from null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call moves PENDING to RUNNING. A builder that has failed, been
            // cancelled or already been built adds nothing, because the loop runs only while the
            // state is RUNNING.
            if (state == FileStore.State.PENDING) {
                state = FileStore.State.RUNNING;
            }
            // A feed that fails sets FAILED, which ends the loop, so the tracks after it are
            // skipped.
            for (int i = 0; i < files.length && state == FileStore.State.RUNNING; i++) {
                TrackType type = TrackType.fromString(i < types.length ? types[i] : null);
                if (type == TrackType.PODCAST) {
                    addFeed(files[i]);
                } else {
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "", type));
                }
            }
            return this;
        }

        private void addFeed(String feedUrl) {
            try {
                // Stored in the field before any read, so a cancel() on another thread can
                // disconnect it and make the pending read fail.
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Each read checks for cancel(), so a slow feed stops at its next piece.
                try (InputStream in = new FilterInputStream(connection.getInputStream()) {
                    @Override
                    public int read(byte[] buffer, int offset, int length) throws IOException {
                        if (state == FileStore.State.CANCELLED) {
                            throw new InterruptedIOException("cancelled");
                        }
                        return super.read(buffer, offset, length);
                    }
                }) {
                    items.addAll(parseFeed(in));
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // Every failure lands here, including a read broken by cancel(); CANCELLED is kept
                // rather than replaced by FAILED, so the two stay distinguishable.
                if (state != FileStore.State.CANCELLED) {
                    state = FileStore.State.FAILED;
                }
            } finally {
                // Cleared so a later cancel() does not disconnect a connection that has already
                // finished.
                connection = null;
            }
        }

        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /**
         * The RSS 2.0 items that have an enclosure, in feed order.
         */
        static List<AudioItem> parseFeed(InputStream in) throws XmlPullParserException, IOException {
            List<AudioItem> episodes = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            AudioItem episode = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // An element in the iTunes namespace is matched as "itunes:" plus its local name;
                // any other element by its name alone.
                String tag = ITUNES_NAMESPACE.equals(parser.getNamespace()) ? "itunes:" + parser.getName() : parser.getName();
                // A new episode starts with no url, empty title and description, and the AUDIO
                // type.
                if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                    episode = new AudioItem(null, "", "", TrackType.AUDIO);
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    // Items without an enclosure url are dropped.
                    if (episode.url != null) {
                        episodes.add(episode);
                    }
                    episode = null;
                } else if (event == XmlPullParser.START_TAG && episode != null) {
                    if ("enclosure".equals(tag)) {
                        episode.url = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag)) {
                        // nextText returns the element's text and leaves the parser on its end
                        // tag.
                        episode.title = parser.nextText().trim();
                    } else if ("description".equals(tag)) {
                        episode.description = parser.nextText().trim();
                    } else if ("pubDate".equals(tag)) {
                        episode.pubDate = parser.nextText().trim();
                    } else if ("itunes:author".equals(tag)) {
                        episode.author = parser.nextText().trim();
                    } else if ("itunes:duration".equals(tag)) {
                        episode.duration = parseDuration(parser.nextText());
                    }
                }
            }
            return episodes;
        }

        /** "h:mm:ss", "m:ss" or plain seconds, as seconds; 0 when unreadable. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    // Example: "1:02:03" gives ((1 × 60) + 2) × 60 + 3 = 3723 seconds, and "45"
                    // gives 45; an empty or non-numeric part gives 0.
                    seconds = seconds * 60 + Integer.parseInt(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /**
         * The playlist, or null when a feed could not be read or the build was cancelled.
         */
        public Playlist build() {
            // A failed or cancelled build returns null, so a partial list is never turned into a
            // playlist.
            if (state == FileStore.State.FAILED || state == FileStore.State.CANCELLED) {
                return null;
            }
            // Once the state is DONE, further addTracks calls add nothing.
            state = FileStore.State.DONE;
            Playlist playlist = new Playlist();
            playlist.setName(name != null ? name : "");
            // nameUUIDFromBytes gives the same UUID for the same bytes, so builds with the same
            // name get the same id and isSameAs treats them as one playlist.
            playlist.id = id != null ? id : UUID.nameUUIDFromBytes(playlist.name.getBytes(StandardCharsets.UTF_8)).toString();
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.notes = notes;
            playlist.activityClassName = itemActivityClassName;
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Runs after currentIndex is set, so the first track leads the shuffled order.
                playlist.shuffle();
            }
            return playlist;
        }

        /** Stops an expansion in progress, closing a feed download. */
        public void cancel() {
            state = FileStore.State.CANCELLED;
            // Read once into a local, because addFeed may set the field to null at any moment.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == FileStore.State.CANCELLED;
        }

        public boolean isRunning() {
            return state == FileStore.State.RUNNING;
        }

        public boolean isPending() {
            return state == FileStore.State.PENDING;
        }
    }

    /** Sets the name and the activity name and asset folder taken from it. */
    private void setName(String name) {
        this.name = name;
        int slash = name.indexOf('/');
        // Example: "Podcast28959/episodes" gives "Podcast28959" as both activityName and
        // audioFolder; a name without '/' is used whole.
        activityName = slash >= 0 ? name.substring(0, slash) : name;
        audioFolder = activityName;
    }

    /**
     * Saves a playlist as JSON in the app's private files and reads it back, with the time it was
     * saved.
     */
    public static class FileStore {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED and stop a load at its next read.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Built from a playlist by the second constructor or read by load(); save and toPlaylist
         * need one of the two to have happened first.
         */
        private JSONObject json;

        public FileStore() {
        }

        public FileStore(Playlist playlist) {
            json = toJson(playlist);
        }

        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Stops at the end of the file or as soon as the state becomes CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && state != State.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            }
            // A cancelled load leaves json untouched and the state CANCELLED.
            if (state == State.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(text);
                // A file without a timestamp throws here and is marked FAILED, like text that is
                // not JSON.
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The save time goes into both the field and the JSON before writing, so load()
                // later reads back the same value.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = State.DONE;
            } catch (JSONException e) {
                // A JSON error is marked FAILED and rethrown as IOException, so callers handle a
                // single failure type.
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist toPlaylist(Context context) {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id");
            playlist.setName(json.optString("name"));
            // A null fallback turns an absent key back into null; toJson leaves such keys out
            // because put with a null value removes the key.
            playlist.title = json.optString("title", null);
            playlist.subtitle = json.optString("subtitle", null);
            playlist.description = json.optString("description", null);
            playlist.notes = json.optString("notes", null);
            playlist.activityClassName = json.optString("activityClassName", null);
            // An unknown mode name makes valueOf throw IllegalArgumentException.
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                // A missing url becomes ""; trackType must be a TrackType name, and a missing one
                // gives "", which makes valueOf throw.
                AudioItem item = new AudioItem(o.optString("url"), o.optString("title", null),
                        o.optString("description", null), TrackType.valueOf(o.optString("trackType")));
                item.artist = o.optString("artist", null);
                item.composer = o.optString("composer", null);
                item.lyricist = o.optString("lyricist", null);
                item.album = o.optString("album", null);
                item.author = o.optString("author", null);
                item.pubDate = o.optString("pubDate", null);
                item.duration = o.optInt("duration");
                playlist.items.add(item);
            }
            // The saved index, or, when the key is absent, -1 for an empty list and 0 otherwise.
            playlist.currentIndex = json.optInt("currentIndex", playlist.items.isEmpty() ? -1 : 0);
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                // The shuffle order is not written to the file, so a new random order is made at
                // each load.
                playlist.shuffle();
            }
            return playlist;
        }

        private static JSONObject toJson(Playlist playlist) {
            JSONObject json = new JSONObject();
            try {
                // Putting a null value removes the key, so null fields are simply absent from the
                // file.
                json.put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("subtitle", playlist.subtitle).put("description", playlist.description)
                        .put("notes", playlist.notes).put("activityClassName", playlist.activityClassName)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("composer", item.composer).put("lyricist", item.lyricist)
                            .put("album", item.album).put("author", item.author).put("pubDate", item.pubDate)
                            .put("duration", item.duration).put("trackType", item.trackType.name()));
                }
                json.put("items", array);
            } catch (JSONException e) {
                // Surfaces as an unchecked exception, so the FileStore(Playlist) constructor
                // declares no checked exception.
                throw new IllegalArgumentException(e);
            }
            return json;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }
}
