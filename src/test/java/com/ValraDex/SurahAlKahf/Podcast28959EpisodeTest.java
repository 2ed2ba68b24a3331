/*
 * Drives the episode screen end to end. Each test opens the podcast list, waits for its three
 * rows, taps the second row, and builds Podcast28959_Episode from the intent that tap started. The
 * player and cache services come from host. After each click or menu choice, host.pump is called
 * before any state is read. Assertions compare text views and the seek bar with AudioService
 * states and AudioCacheService statuses. The cases cover streaming, pause, rewind, stop, a saved
 * position, and download mode switched on through the player_type preference. Setup reports
 * external storage as mounted and starts the server, and tearDown stops it.
 */
package com.ValraDex.SurahAlKahf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * The episode screen, opened from the podcast list, with the player and the download cache bound.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast28959EpisodeTest {
    /**
     * The tapped row is index 1, so this second episode is the URL every test expects the player
     * and the cache to key on.
     */
    private static final String EPISODE = Host.SERVER + "episode2.wav";
    private final Host host = new Host();
    private ActivityController<Podcast28959> listScreen;
    private Podcast28959 list;
    private Podcast28959_Episode episode;

    @Before
    public void setUp() throws Exception {
        // External storage is reported as mounted before any screen starts, because the download
        // tests write files under the cache directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.startServer();
    }

    @After
    public void tearDown() {
        host.stopServer();
    }

    /** Opens the podcast list and taps the second episode. */
    private void openSecondEpisode() {
        // setup runs create, start and resume. The rows only need to number three before layout,
        // so the test waits for that count.
        listScreen = Robolectric.buildActivity(Podcast28959.class).setup();
        list = listScreen.get();
        RecyclerView rows = list.findViewById(R.id.recycler);
        host.await("episodes", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);
        // Robolectric does not lay views out by itself. Measuring at 480 wide and laying out to
        // 480 by 800 creates the child rows, so getChildAt(1) exists.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(1).performClick();
        // The episode screen is built from the exact intent the click started, so whatever the
        // list put into it reaches the activity.
        Intent started = shadowOf(list).getNextStartedActivity();
        episode = Robolectric.buildActivity(Podcast28959_Episode.class, started).setup().get();
        host.pump();
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void tapPlay() {
        episode.findViewById(R.id.play).performClick();
        host.pump();
    }

    /**
     * Picks the entry with this string resource from the menu that host opens on the play button.
     */
    private void choose(int entry) {
        host.choose(episode.findViewById(R.id.play), entry);
    }

    @Test
    public void showsTheTappedEpisode() {
        openSecondEpisode();
        // The texts come from the second feed item. track_text counts from one, so index 1 reads
        // "2 of 3".
        assertEquals("The two gardens", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("Verses 32 to 44.", text(R.id.description_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
        assertFalse(text(R.id.date_text).isEmpty());
        assertEquals("0:01", text(R.id.time_total));
    }

    @Test
    public void streamsThenPausesRewindsAndStops() {
        openSecondEpisode();
        // No player_type preference is set here, so play streams the URL without downloading it
        // first.
        tapPlay();
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertTrue(player().isStreaming());
        assertEquals(EPISODE, player().getCurrentItem().url);
        assertEquals("Streaming", text(R.id.status_text));

        episode.findViewById(R.id.pause).performClick();
        host.pump();
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertEquals("Paused", text(R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        // After seeking to 500, rewind must bring the position under 100 and reset the cache's
        // stored progress for the URL to 0.
        player().seekTo(500);
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.rewind));
        host.pump();
        assertTrue(player().getCurrentPosition() < 100);
        assertEquals(0, cache().getProgress(EPISODE));

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        // After stop, the status text on this screen is empty, whereas the list row shows
        // "Stopped".
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void itsMenuStreamsPausesRewindsAndStops() {
        openSecondEpisode();
        choose(R.string.audio_context_menu_stream);
        assertTrue(player().isPlaying() && player().isStreaming());
        choose(R.string.audio_context_menu_pause);
        assertTrue(player().isPaused());
        ((SeekBar) episode.findViewById(R.id.seekbar)).setProgress(300);
        player().seekTo(300);
        choose(R.string.audio_context_menu_rewind);
        assertTrue(player().getCurrentPosition() < 100);
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        choose(R.string.audio_context_menu_stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void thePlayingEpisodeStaysCurrentWhenTheListComesBack() throws Exception {
        openSecondEpisode();
        // The list is paused and stopped while the episode screen stays on top, as it would be
        // during navigation.
        listScreen.pause().stop();
        host.pump();
        tapPlay();
        // The listener is registered before the back press, so the PLAYLIST_LOADED broadcast sent
        // when the list restarts is not missed.
        List<Intent> loaded = host.listen("com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.broadcast.PLAYLIST_LOADED");
        episode.onBackPressed();
        listScreen.restart().start().resume();
        // The test waits for both the broadcast and the SAVED status, and then the player must
        // still hold the second episode.
        host.await("reloaded list", () -> !loaded.isEmpty() && Podcast28959_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        assertEquals(EPISODE, player().getCurrentItem().url);
        // A stop chosen from the list's menu marks only row 1, the playing one, as "Stopped"; the
        // other rows stay empty.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        RecyclerView rows = list.findViewById(R.id.recycler);
        rows.layout(0, 0, 480, 800);
        for (int row = 0; row < 3; row++) {
            assertEquals(row == 1 ? "Stopped" : "", ((TextView) rows.getChildAt(row).findViewById(R.id.status_text)).getText().toString());
        }
        // The saved playlist file must record index 1 as current.
        Playlist.FileStore saved = new Playlist.FileStore();
        saved.load(host.app, "Podcast28959_playlist.json");
        assertEquals(1, saved.toPlaylist(host.app).getCurrentIndex());
    }

    @Test
    public void theSeekBarStartsFromTheSavedPosition() {
        openSecondEpisode();
        // Progress 700 is stored for the URL. A new episode screen opened straight with
        // TRACK_INDEX 1 must start its seek bar at 700, and playback must start between 700 and
        // 799.
        cache().setProgress(EPISODE, 700);
        episode = Robolectric.buildActivity(Podcast28959_Episode.class,
                new Intent(host.app, Podcast28959_Episode.class).putExtra("TRACK_INDEX", 1)).setup().get();
        host.pump();
        assertEquals(700, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        tapPlay();
        host.pump();
        assertTrue(player().getCurrentPosition() >= 700 && player().getCurrentPosition() < 800);
    }

    @Test
    public void downloadsFirstThenPlaysTheDownloadedFileAndDeletesIt() {
        // commit writes synchronously, so the DOWNLOAD setting is in place before the screen is
        // opened.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("player_type", "DOWNLOAD").commit();
        openSecondEpisode();
        tapPlay();
        // In DOWNLOAD mode the first tap fetches the file instead of playing it.
        host.await("download", () -> cache().isDownloaded(EPISODE));
        assertEquals("Downloaded", text(R.id.status_text));
        File file = new File(cache().getFilePath(EPISODE));
        // The file must sit under the cache directory and have been fetched in a single request to
        // the server.
        assertTrue(file.getPath().startsWith(cache().getDirectory()));
        assertEquals(8044, file.length());
        assertEquals(Integer.valueOf(1), host.requests.get("/episode2.wav"));

        // The second tap plays the downloaded file, so isStreaming is false.
        tapPlay();
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertFalse(player().isStreaming());
        assertEquals("Playing", text(R.id.status_text));

        // Playback is stopped before the file is deleted.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        choose(R.string.audio_context_menu_delete);
        host.await("deleted", () -> !file.exists());
        assertEquals("Deleted", text(R.id.status_text));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(cache().isDownloaded(EPISODE));
    }

    @Test
    public void aDownloadCanBeCancelled() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("player_type", "DOWNLOAD").commit();
        // The piece delay slows the server enough for the status to stay DOWNLOADING while the
        // cancel is chosen.
        host.pieceDelayMillis = 300;
        openSecondEpisode();
        tapPlay();
        host.await("downloading", () -> cache().getStatus(EPISODE) == CacheItem.CacheStatus.DOWNLOADING);
        choose(R.string.audio_context_menu_cancel_download);
        host.await("cancelled", () -> cache().getStatus(EPISODE) == CacheItem.CacheStatus.CANCELLED);
        assertEquals("Cancelled", text(R.id.status_text));
        assertFalse(cache().isDownloaded(EPISODE));
        // A cancelled download must leave no partial file at the cache path.
        assertFalse(new File(cache().getFilePath(EPISODE)).exists());
    }
}
