/*
 * Starts Audio230117_PlaylistManager with action intents through the app, lets Host pump them, and
 * waits for the local broadcasts that listen records. Each test then checks the last broadcast
 * action, readStatus and the current playlist. Tests that need the feed start the HTTP server;
 * missingFileAndUnreachableFeedAreReported leaves it off, so its expansion cannot reach the feed.
 */
package com.ValraDex.SurahAlKahf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Audio230117_PlaylistManager's jobs, run with the intents the screens send, for a list that holds
 * a feed.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts share this prefix; lastAction strips it.
     */
    private static final String PREFIX = "com.ValraDex.SurahAlKahf.Audio230117.PlaylistManager.";
    private static final String EXTRA = "com.ValraDex.SurahAlKahf.PlaylistManager.extra.";
    private final Host host = new Host();
    /**
     * Registered after host is built, so it is on the broadcast manager the constructor reset.
     */
    private final List<Intent> heard = host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

    @After
    public void tearDown() {
        host.stopServer();
    }

    private void send(String action, Intent intent) {
        // startService only queues the intent, so the count taken next still precedes any
        // broadcast; nothing is delivered until await pumps.
        host.app.startService(intent.setAction(PREFIX + "action." + action).setClass(host.app, Audio230117_PlaylistManager.class));
        int before = heard.size();
        host.await(action, () -> heard.size() > before);
    }

    private String lastAction() {
        // For example, a broadcast ending in broadcast.ERROR yields broadcast.ERROR.
        return heard.get(heard.size() - 1).getAction().substring(PREFIX.length());
    }

    private void expand() {
        // Sets a named, empty playlist as current; EXPAND fills it from the Podcast28959 arrays.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(host.app);
        template.name = "Audio230117/playlist_0";
        Audio230117_PlaylistManager.setCurrentPlaylist(template.build());
        // send returns at the first broadcast; because SAVE_AFTER_EXPANDING is set, a SAVED
        // broadcast follows later.
        send("EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast28959_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast28959_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast28959_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast28959_track_types)
                .putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void expandsTheFeedSavesAndLoadsIt() throws Exception {
        host.startServer();
        expand();
        // Waits separately for the save, because expand returned after the EXPANDED broadcast.
        host.await("save", () -> lastAction().equals("broadcast.PLAYLIST_SAVED"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", heard.get(0).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio230117_PlaylistManager.readStatus(host.app));
        assertEquals(3, Audio230117_PlaylistManager.getCurrentPlaylist().size());

        // Clears the playlist in memory so that LOAD must read the file.
        Audio230117_PlaylistManager.setCurrentPlaylist(null);
        // The file was just written, so a 60000 ms maximum age gives FRESH.
        send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals("broadcast.PLAYLIST_LOADED", lastAction());
        assertEquals(PlaylistStatus.FRESH, Audio230117_PlaylistManager.readStatus(host.app));
        assertEquals("The two gardens", Audio230117_PlaylistManager.getCurrentPlaylist().getItem(1).title);

        // Waits 5 ms so the file is older than the 1 ms maximum age, which gives STALE, reported
        // as the enum name in the STATUS extra.
        Host.sleep(5);
        send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastAction());
        assertEquals(PlaylistStatus.STALE.name(), heard.get(heard.size() - 1).getStringExtra(EXTRA + "STATUS"));

        send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "copy.json"));
        assertEquals("broadcast.PLAYLIST_SAVED", lastAction());
    }

    @Test
    public void aPlayForAPlaylistThePlayerLacksWaitsForItsExpansion() throws Exception {
        host.startServer();
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(host.app);
        template.name = "Audio230117/playlist_0";
        // Only the id of a playlist built from the template is sent, so the player has no tracks
        // for it yet.
        String id = template.build().id;
        host.app.startService(new Intent("com.ValraDex.SurahAlKahf.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.ValraDex.SurahAlKahf.extra.PLAYLIST_ID", id)
                .putExtra("com.ValraDex.SurahAlKahf.extra.TRACK_INDEX", 2));
        host.pump();
        AudioService player = host.service(AudioService.class);
        // With no matching playlist the player stays Stopped; after expand, the waiting play
        // starts index 2, the third track.
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        expand();
        host.await("playing", () -> player.isPlaying());
        assertEquals(Host.SERVER + "episode3.wav", player.getCurrentItem().url);
    }

    @Test
    public void aPlayFromAnotherScreenLoadsThePlaylistFileFirst() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.name = "Podcast28959/podcast_playlist_2";
        Playlist playlist = builder.addTracks(new String[] {"http://127.0.0.1:8765/episode1.wav", "http://127.0.0.1:8765/episode2.wav"},
                new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"audio", "audio"}).build();
        // Saved to the file that Podcast28959 uses, so the play intent makes the service load it
        // before playing track 1.
        new Playlist.FileStore(playlist).save(host.app, "Podcast28959_playlist.json");
        Podcast28959.createPlayPendingIntent(host.app, playlist, 1, "Two", RequestCodes.next()).send();
        AudioService player = host.service(AudioService.class);
        host.await("playing", () -> player.isPlaying());
        assertEquals("Two", player.getNowPlayingText());
        assertTrue(player.getPlaylist().isSameAs(playlist));
    }

    @Test
    public void cancelStopsAnExpansionInProgress() throws Exception {
        host.startServer();
        // At 2000 ms per 512-byte piece, the feed takes seconds to arrive.
        host.pieceDelayMillis = 2000;
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(host.app);
        template.name = "Audio230117/playlist_0";
        Audio230117_PlaylistManager.setCurrentPlaylist(template.build());
        // Started without send, since no broadcast comes until the expansion ends.
        host.app.startService(new Intent(PREFIX + "action.EXPAND", null, host.app, Audio230117_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast28959_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast28959_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast28959_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast28959_track_types));
        host.await("feed requested", () -> host.requests.containsKey("/podcast.xml"));
        // Waits until the download is past its first piece, so the cancel lands mid-transfer.
        Host.sleep(300);
        long start = System.currentTimeMillis();
        send("CANCEL", new Intent());
        // Under 4000 ms is shorter than two more pieces, so the expansion must stop during the
        // download rather than finish it.
        assertTrue(System.currentTimeMillis() - start < 4000);
        assertEquals("broadcast.ERROR", lastAction());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio230117_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void missingFileAndUnreachableFeedAreReported() {
        // No file has been saved under this name, so loading gives NOT_FOUND.
        send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastAction());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio230117_PlaylistManager.readStatus(host.app));

        // No server is running, so the feed request fails; that gives ERROR_EXPANDING, no loading
        // in progress and an empty playlist.
        expand();
        assertEquals("broadcast.ERROR", lastAction());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio230117_PlaylistManager.readStatus(host.app));
        assertFalse(Audio230117_PlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(Audio230117_PlaylistManager.getCurrentPlaylist().size() == 0);
    }
}
