/*
 * Checks the Playlist model through its builder and its file store, with the Robolectric
 * application as context for the tests that build from a context or touch files. A shared helper
 * builds a three-track list with a chosen repeat and shuffle mode. Tests then drive advance,
 * previous and setCurrentIndex and read the index back. Other tests give parseFeed an RSS string
 * held in memory, and compare two builders given the same name. They also check that build returns
 * null for an unfetchable feed or a cancelled builder, and round-trip a playlist through FileStore
 * save and load.
 */
package com.ValraDex.SurahAlKahf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The rules playback rests on: advancing by repeat and shuffle mode, feed parsing, ids, the file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * One context is passed to both save and load, so the file written in a test can be read back
     * in that same test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every track is a plain file name with an empty third field and type "audio", so build never
     * has to fetch a feed. The part of the name before the slash comes back as audioFolder after a
     * file round trip.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Audio230117/playlist_0");
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.addTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"audio", "audio", "audio"}).build();
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // With repeat OFF, advancing from the last index (2 of 0..2) returns false and leaves the
        // index at 2 instead of wrapping.
        off.setCurrentIndex(2);
        assertFalse(off.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());

        // ALL_TRACKS wraps both ways: advancing from 2 gives 0, and previous from 0 gives 2 again.
        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        assertTrue(all.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        // ONE_TRACK holds index 1 only when the track ended by itself. A MANUAL advance still
        // moves from 1 to 2.
        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        assertTrue(one.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shuffledPlaylistWalksItsOrderOnce() {
        // The walk records the starting index, then each index reached by TRACK_ENDED until
        // advance returns false. With repeat OFF this stops after three entries.
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        List<Integer> walked = new ArrayList<>();
        walked.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            walked.add(playlist.getCurrentIndex());
        }
        // The visited order must equal shuffleOrder. The set comparison proves each of the three
        // indices appears exactly once, so the shuffle is a permutation with no repeats.
        assertEquals(playlist.shuffleOrder, walked);
        assertEquals(new HashSet<>(List.of(0, 1, 2)), new HashSet<>(walked));
        // previous follows the shuffle order backwards, from the last walked entry to walked entry
        // 1, not to the numerically lower track.
        playlist.previous();
        assertEquals(walked.get(1), Integer.valueOf(playlist.getCurrentIndex()));
    }

    @Test
    public void feedItemsWithoutEnclosureAreLeftOut() throws Exception {
        // The first item has no enclosure and must be dropped. The second item carries every field
        // that parseFeed is expected to read.
        String feed = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Feed</title>"
                + "<item><title>Notes only</title></item>"
                + "<item><title>Ep</title><description>D</description><pubDate>Fri, 04 Dec 2026 09:00:00 +0000</pubDate>"
                + "<itunes:author>Au</itunes:author><itunes:duration>1:02:03</itunes:duration>"
                + "<enclosure url=\"http://127.0.0.1:8765/e.wav\" type=\"audio/wav\"/></item></channel></rss>";
        List<AudioItem> items = Playlist.PlaylistBuilder.parseFeed(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, items.size());
        AudioItem episode = items.get(0);
        assertEquals("http://127.0.0.1:8765/e.wav", episode.url);
        assertEquals("Ep", episode.title);
        assertEquals("D", episode.description);
        assertEquals("Au", episode.author);
        // The duration "1:02:03" is read as hours, minutes and seconds: 1*3600 + 2*60 + 3 = 3723.
        assertEquals(3723, episode.duration);
        // pubDate is kept as text; the only requirement is that DateParser can parse it back.
        assertNotNull(DateParser.parse(episode.pubDate));
    }

    @Test
    public void sameNameGivesSameIdAndFeedFailureGivesNoPlaylist() {
        // Two builders made from a context and given the same name must build playlists that
        // isSameAs treats as one. activityName is the part of the name before the slash.
        Playlist.PlaylistBuilder first = new Playlist.PlaylistBuilder(context);
        first.name = "Podcast28959/podcast_playlist_2";
        Playlist.PlaylistBuilder second = new Playlist.PlaylistBuilder(context);
        second.name = "Podcast28959/podcast_playlist_2";
        Playlist built = first.build();
        assertTrue(built.isSameAs(second.build()));
        assertEquals("Podcast28959", built.activityName);

        // Nothing listens on port 9: the feed cannot be fetched.
        Playlist.PlaylistBuilder unreachable = new Playlist.PlaylistBuilder("id", "name")
                .addTracks(new String[] {"http://127.0.0.1:9/feed.xml"}, new String[] {"F"}, new String[] {""}, new String[] {"podcast"});
        // build returns null, not an empty playlist, when the only podcast entry's feed cannot be
        // fetched.
        assertNull(unreachable.build());
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "name");
        // Cancelling before addTracks still makes the later build return null, so the cancel holds
        // for every call after it on that builder.
        cancelled.cancel();
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.addTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"audio"}).build());
    }

    @Test
    public void fileStoreKeepsThePlaylistAndItsTime() throws Exception {
        Playlist playlist = threeTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        playlist.setCurrentIndex(1);
        // A pubDate is set on the first item so the round trip covers that field as well.
        playlist.items.get(0).pubDate = "Fri, 04 Dec 2026 09:00:00 +0000";
        new Playlist.FileStore(playlist).save(context, "list.json");

        // A fresh FileStore loads what the first store saved under the same file name.
        Playlist.FileStore store = new Playlist.FileStore();
        store.load(context, "list.json");
        assertFalse(store.hasFailed());
        // The stored timestamp must lie within 60000 ms, one minute, of the current clock.
        assertTrue(System.currentTimeMillis() - store.timestamp < 60000);
        Playlist loaded = store.toPlaylist(context);
        // Both isSameAs and isEqualTo must hold. The current index, repeat mode, audioFolder and
        // pubDate are then checked one by one.
        assertTrue(loaded.isSameAs(playlist) && loaded.isEqualTo(playlist));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Audio230117", loaded.audioFolder);
        assertEquals(playlist.items.get(0).pubDate, loaded.items.get(0).pubDate);

        // Loading a name that was never saved must throw FileNotFoundException. The AssertionError
        // is reached only if load returns normally.
        try {
            new Playlist.FileStore().load(context, "missing.json");
            throw new AssertionError("a missing file must be reported");
        } catch (FileNotFoundException expected) {
            // reported as NOT_FOUND by the managers
        }
    }
}
