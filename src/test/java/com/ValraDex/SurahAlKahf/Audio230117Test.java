package com.ValraDex.SurahAlKahf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;

/**
 * The audio playlist screen, run through its real controls with AudioService bound.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio230117Test {
    /**
     * The tints the shuffle button must carry when on and when off, compared as SRC_IN colour
     * filters.
     */
    private static final int ACTIVE = 0xFF1B5E20;
    private static final int INACTIVE = 0xFF8A8A8A;
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh Host and no state is
     * carried between tests.
     */
    private final Host host = new Host();
    private ActivityController<Audio230117> controller;
    private Audio230117 activity;
    private RecyclerView list;

    @After
    public void tearDown() {
        host.stopServer();
    }

    private void open() {
        // setup() runs the activity through its start-up lifecycle until it is resumed and
        // visible.
        controller = Robolectric.buildActivity(Audio230117.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recycler);
        host.pump();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private View row(int position) {
        // The list is measured 480 wide, with a height spec of 0 (UNSPECIFIED), and laid out at
        // 480x800 so that its rows exist as children. A child index equals an adapter position
        // only while the list is at its top.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    /**
     * Picks the context-menu entry with that string resource for the row at position.
     */
    private void choose(int position, int entry) {
        host.choose(row(position), entry);
    }

    @Test
    public void listsItsTracksAndATapPlaysOne() {
        open();
        // One row is a live stream and two are plain tracks.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Live recitation", ((TextView) row(2).findViewById(R.id.title_text)).getText().toString());
        row(1).performClick();
        host.pump();
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(1, service().currentIndex);
        assertEquals("Surah Al Kahf, part 2", text(R.id.track_title));
        // The track lasts one second, so the total reads "0:01" and the seek bar's maximum is
        // 1000. The seek bar counts in milliseconds, which the seek to 600 in the next test
        // confirms.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The foreground notification's content intent must reopen this activity at the playing
        // track, passing index 1 as TRACK_INDEX.
        Intent open = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio230117.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void controlsPauseBlinkSkipSeekAndStop() {
        open();
        row(0).performClick();
        host.pump();
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // While paused, the current time is hidden at 600 ms and shown again at 1100 ms. The two
        // checks fall on either side of one blink step.
        host.advance(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        host.advance(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // Moving to the next track from index 0 goes to 1 and resumes playing, even from pause.
        click(R.id.next);
        assertEquals(1, service().currentIndex);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        click(R.id.prev);
        assertEquals(0, service().currentIndex);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true, as a drag would call it. 600
        // ms is under one second, so the time still reads "0:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        host.pump();
        assertEquals(600, service().getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));

        // Stopping from the options menu resets the time, the seek bar and the play button
        // together.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchAndSurviveARestart() {
        open();
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        // PorterDuffColorFilter compares by colour and mode, so the tint is checked by value.
        assertEquals(new PorterDuffColorFilter(INACTIVE, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(new PorterDuffColorFilter(ACTIVE, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // One click from the first repeat state gives repeat-one, and the button's drawable is
        // checked by the resource it was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        // Both settings must outlast the activity's destruction and come back when it is rebuilt.
        controller.pause().stop().destroy();
        open();
        shuffle = activity.findViewById(R.id.indicator_shuffle);
        assertEquals(new PorterDuffColorFilter(ACTIVE, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        open();
        row(2).performClick();
        // With the repeat mode as it first stands, the end of the last track stops playback.
        host.advance(Duration.ofMillis(1100));
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());

        // One click gives repeat-one, as the shuffle test shows, so the last track starts over at
        // index 2.
        click(R.id.indicator_repeat);
        row(2).performClick();
        host.advance(Duration.ofMillis(1100));
        assertEquals(2, service().currentIndex);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());

        // A second click gives a mode in which the end of the last track wraps round to index 0.
        click(R.id.indicator_repeat);
        host.advance(Duration.ofMillis(1000));
        assertEquals(0, service().currentIndex);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
    }

    @Test
    public void aPlayerErrorShowsItsMessage() {
        // The failure is registered before the activity opens, so the player throws when given the
        // stream's data source. The title then shows the error with the track's name.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/stream"), new IOException("refused"));
        open();
        row(2).performClick();
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("Unable to play Live recitation", text(R.id.track_title));
    }

    private TextView trackInfo(int id) {
        // Track info appears in an AlertDialog, and its fields are looked up on the latest dialog
        // Robolectric recorded.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog.findViewById(id);
    }

    @Test
    public void trackInfoOfAnAsset() {
        open();
        choose(0, R.string.audio_context_menu_track_info);
        // The info loads in the background, so the test waits for the activity's showingTrackInfo
        // flag to turn true.
        host.await("asset info", () -> activity.showingTrackInfo);
        assertEquals("Surah Al Kahf, part 1", trackInfo(R.id.title_text).getText().toString());
        assertEquals("Verses 1 to 55.", trackInfo(R.id.description_text).getText().toString());
    }

    @Test
    public void trackInfoOfTheLiveStream() throws Exception {
        host.startServer();
        open();
        choose(2, R.string.audio_context_menu_track_info);
        host.await("stream info", () -> activity.showingTrackInfo);
        // With the server up, the title carries the track name, a blank line and the song from the
        // status line. The stream text must match the figures host serves: 12 current, 9 unique,
        // 40 peak, 100 maximum and 128 kbps.
        assertEquals("Live recitation" + System.lineSeparator() + System.lineSeparator() + "Surah Al Kahf live",
                trackInfo(R.id.title_text).getText().toString());
        String stream = trackInfo(R.id.shoutcast_text).getText().toString();
        assertTrue(stream, stream.startsWith("Stream is online") && stream.contains("Listeners: 12 (9 unique)")
                && stream.contains("Peak listeners: 40") && stream.contains("Maximum listeners: 100") && stream.endsWith("Bitrate: 128 kbps"));
    }

    @Test
    public void aStreamServerThatWasDownIsAskedAgain() throws Exception {
        open();
        choose(2, R.string.audio_context_menu_track_info);
        host.await("stream info", () -> activity.showingTrackInfo);
        // With the server down the fetch fails, so the task gives the empty figures and the title
        // has no song line.
        assertEquals("Live recitation", trackInfo(R.id.title_text).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // The flag is reset so that the next wait is for the new dialog.
        activity.showingTrackInfo = false;
        // A device prepares the dialog at each showDialog; Robolectric only when it creates it.
        activity.removeDialog(2);
        host.startServer();
        choose(2, R.string.audio_context_menu_track_info);
        host.await("stream info", () -> activity.showingTrackInfo);
        // Asking again after the server comes up fetches the page anew, so a failed fetch is not
        // kept as the answer.
        assertTrue(trackInfo(R.id.shoutcast_text).getText().toString().startsWith("Stream is online"));
    }

    @Test
    public void aStreamPageThatIsNotTheServerLineIsNotAskedAgain() throws Exception {
        host.startServer();
        // The page is HTML without the status line, so parse gives null.
        host.pages.put("/7.html", "<html><body>Not a stream server</body></html>");
        open();
        for (int ask = 0; ask < 2; ask++) {
            activity.showingTrackInfo = false;
            choose(2, R.string.audio_context_menu_track_info);
            host.await("stream info", () -> activity.showingTrackInfo);
            assertEquals("Live recitation", trackInfo(R.id.title_text).getText().toString());
            // Null figures hide the stream text altogether.
            assertEquals(View.GONE, trackInfo(R.id.shoutcast_text).getVisibility());
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Two asks made only one request, so a null answer is kept. An empty answer after a
        // failure is asked again.
        assertEquals(Integer.valueOf(1), host.requests.get("/7.html"));
    }

    @Test
    public void setsANotificationSoundRefusesTheLiveStreamAndAsksForStorage() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // answers collects broadcasts with either action name. The first one to arrive must be the
        // success action.
        List<Intent> answers = host.listen("com.ValraDex.SurahAlKahf.SetRingtoneService.RINGTONE_SET", "com.ValraDex.SurahAlKahf.SetRingtoneService.ERROR");
        open();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        choose(0, R.string.audio_context_menu_notification_sound);
        host.await("ringtone", () -> !answers.isEmpty());
        assertEquals("com.ValraDex.SurahAlKahf.SetRingtoneService.RINGTONE_SET", answers.get(0).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = activity.getContentResolver().openInputStream(sound)) {
            // The notification sound must open through the content resolver and hold all 8044
            // bytes.
            assertEquals(8044, in.readAllBytes().length);
        }

        choose(2, R.string.audio_context_menu_alarm_sound);
        // Only a toast answers the live-stream row.
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // Once the permission is denied, the alarm-sound choice for row 1 asks for
        // WRITE_EXTERNAL_STORAGE instead.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void sharesFromTheMenuAndFromARow() {
        open();
        // With nothing played yet, the menu shares track 0 by its title alone.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Surah Al Kahf, part 1", shared.getStringExtra(Intent.EXTRA_TEXT));

        choose(2, R.string.audio_context_menu_share);
        shared = shadowOf(activity).getNextStartedActivity();
        // A row share of the live stream puts the stream's URL after its title.
        assertEquals("Listening to Live recitation http://127.0.0.1:8765/stream", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(shared.getStringExtra(Intent.EXTRA_TEXT).isEmpty());
    }
}
