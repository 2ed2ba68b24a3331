/*
 * Covers the podcast list screen, whose rows come from a feed that the playlist manager expands,
 * saves to Podcast28959_playlist.json and later loads. One listener, registered when the test
 * object is built, collects the manager's PLAYLIST_LOADED, PLAYLIST_EXPANDED and ERROR broadcasts
 * in heard. Tests clear it before each step they check. open builds the activity and waits for
 * three rows, and tests lay out the RecyclerView before reading its child rows. The cases cover
 * the first expansion and a reload from the file with the server down, then downloads checked
 * after return, deleting a download and a non-audio response. They also cover the row and options
 * menus, and refresh with and without the server.
 */
package com.ValraDex.SurahAlKahf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/**
 * The podcast list: its feed expanded through the playlist manager, saved and loaded again.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast28959Test {
    /**
     * All the manager's broadcast actions share this prefix; the tests append the suffix they wait
     * for.
     */
    private static final String PREFIX = "com.ValraDex.SurahAlKahf.Podcast28959.PlaylistManager.broadcast.";
    private final Host host = new Host();
    /**
     * As a field initialiser this registers before any test body runs, so broadcasts sent during
     * the first open are captured.
     */
    private final List<Intent> heard = host.listen(PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_EXPANDED", PREFIX + "ERROR");

    @After
    public void tearDown() {
        host.stopServer();
    }

    private ActivityController<Podcast28959> open() {
        ActivityController<Podcast28959> controller = Robolectric.buildActivity(Podcast28959.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        host.await("episodes", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        return controller;
    }

    /**
     * refreshMenuItem is private and read by reflection. The spinner counts as shown while its
     * action view is expanded.
     */
    private static boolean spinning(Podcast28959 activity) {
        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
        return refresh.isActionViewExpanded();
    }

    @Test
    public void expandsTheFeedOnceThenLoadsTheSavedList() throws Exception {
        host.startServer();
        ActivityController<Podcast28959> first = open();
        RecyclerView list = first.get().findViewById(R.id.recycler);
        // measure with spec 0 leaves the size unspecified; the layout call that follows creates
        // the child rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Musa and al-Khidr", ((TextView) list.getChildAt(2).findViewById(R.id.title_text)).getText().toString());
        // On a fresh start no saved list exists yet, so the first broadcast must be
        // PLAYLIST_EXPANDED.
        assertEquals(PREFIX + "PLAYLIST_EXPANDED", heard.get(0).getAction());
        host.await("saved list", () -> Podcast28959_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        assertTrue(new File(host.app.getFilesDir(), "Podcast28959_playlist.json").exists());
        first.pause().stop().destroy();

        // With the server stopped and heard cleared, the second open still reaches three rows.
        // They must therefore come from the saved file, which PLAYLIST_LOADED confirms.
        host.stopServer();
        heard.clear();
        open();
        assertEquals(PREFIX + "PLAYLIST_LOADED", heard.get(0).getAction());
    }

    @Test
    public void deletesADownloadedEpisodeAndShowsADownloadError() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.startServer();
        ActivityController<Podcast28959> first = open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String episode = Host.SERVER + "episode1.wav";
        // The download is started through the cache service directly, without going through the
        // list's menu.
        cache.downloadIfNeeded(episode, false);
        host.await("download", () -> cache.isDownloaded(episode));
        File file = new File(cache.getFilePath(episode));
        assertTrue(file.exists());
        // Back on screen, the list checks its downloads against the files on disk.
        Podcast28959 activity = first.pause().stop().restart().start().resume().get();
        host.pump();
        // cacheSyncTask is private. Waiting for it to finish ensures the row status reflects the
        // check against the files on disk.
        host.await("cache check", () -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(activity, "cacheSyncTask"))
                .getStatus() == AsyncTask.Status.FINISHED);
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Downloaded", ((TextView) list.getChildAt(0).findViewById(R.id.status_text)).getText().toString());
        host.choose(list.getChildAt(0), R.string.audio_context_menu_delete);
        host.await("deleted", () -> !file.exists());
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());

        // The server now answers for episode2 with an HTML page, which must surface as a toast
        // naming the received content type.
        host.pages.put("/episode2.wav", "<html><body>Sign in first</body></html>");
        cache.downloadIfNeeded(Host.SERVER + "episode2.wav", false);
        host.await("error", () -> "The server sent text/html instead of audio".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rowMenuStreamsPausesRewindsStopsAndTheMenuGoesToTheTrackAndPreferences() throws Exception {
        host.startServer();
        Podcast28959 activity = open().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 480, 800);
        AudioService player = host.service(AudioService.class);
        // Streaming row 1 makes episode2 the player's current item.
        host.choose(list.getChildAt(1), R.string.audio_context_menu_stream);
        assertTrue(player.isPlaying());
        assertEquals(Host.SERVER + "episode2.wav", player.getCurrentItem().url);
        host.choose(list.getChildAt(1), R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());
        // After seeking to 400, rewind must bring the position below 100.
        player.seekTo(400);
        host.choose(list.getChildAt(1), R.string.audio_context_menu_rewind);
        assertTrue(player.getCurrentPosition() < 100);
        host.choose(list.getChildAt(1), R.string.audio_context_menu_stop);
        assertTrue(player.isStopped());

        // goto_current_track must open the episode screen with TRACK_INDEX 1, the row streamed
        // last, even though playback is now stopped.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast28959_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        Intent preferences = shadowOf(activity).getNextStartedActivity();
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, preferences).setup().get();
        ((android.preference.ListPreference) screen.findPreference("player_type")).setValue("DOWNLOAD");
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayerType(host.app));
    }

    @Test
    public void aTrackLeftForAnotherNoLongerShowsAsPlaying() throws Exception {
        host.startServer();
        RecyclerView list = open().get().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 480, 800);
        // Streaming row 1 after row 0 sets row 0's cache status to STOPPED. Streaming row 0 again
        // makes episode1 the current item once more.
        host.choose(list.getChildAt(0), R.string.audio_context_menu_stream);
        host.choose(list.getChildAt(1), R.string.audio_context_menu_stream);
        assertEquals(CacheItem.CacheStatus.STOPPED, host.service(AudioCacheService.class).getStatus(Host.SERVER + "episode1.wav"));
        host.choose(list.getChildAt(0), R.string.audio_context_menu_stream);
        assertEquals(Host.SERVER + "episode1.wav", host.service(AudioService.class).getCurrentItem().url);
    }

    @Test
    public void refreshExpandsAgainAndAnUnreachableFeedStopsTheSpinner() throws Exception {
        host.startServer();
        Podcast28959 activity = open().get();
        heard.clear();
        // Refresh shows the spinner at once and hides it once the PLAYLIST_EXPANDED broadcast
        // arrives.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(spinning(activity));
        host.await("expanded", () -> !heard.isEmpty());
        assertEquals(PREFIX + "PLAYLIST_EXPANDED", heard.get(0).getAction());
        assertFalse(spinning(activity));

        host.stopServer();
        heard.clear();
        // With the server down, refresh must end in an ERROR broadcast and an ERROR_EXPANDING
        // status, and the spinner must not be left running.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.await("error", () -> !heard.isEmpty());
        assertEquals(PREFIX + "ERROR", heard.get(0).getAction());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast28959_PlaylistManager.readStatus(host.app));
        assertFalse(spinning(activity));
    }
}
