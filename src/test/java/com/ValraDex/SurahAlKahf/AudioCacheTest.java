/*
 * Tests AudioCacheService, AudioCacheSaver, FileDownloader and AudioCacheMap together against
 * host's local server. One list collects the cache's broadcasts for the whole test. EPISODE names
 * a file on that server. audio_cache.dat and Podcast28959_cache.dat are cache files in app-private
 * storage. Every test starts with storage mounted and the server running, and tearDown stops the
 * server.
 */
package com.ValraDex.SurahAlKahf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.ValraDex.SurahAlKahf.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The download cache: its file across a restart, merging, downloads for another cache file,
 * refused answers, and the map's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String EPISODE = Host.SERVER + "episode1.wav";
    /**
     * Prefix of the cache service's broadcast actions, completed by LOADED, DOWNLOADED, ERROR or
     * ALREADY_IN_CACHE.
     */
    private static final String CACHE = "com.ValraDex.SurahAlKahf.AudioCache.broadcast.";
    private static final String FILE_SAVED = "com.ValraDex.SurahAlKahf.AudioCacheSaver.broadcast.SAVED";
    private final Host host = new Host();
    /**
     * Registered as a field, before any test body runs, so the broadcasts from the first service
     * call are caught. Tests clear the list before a step they wait on, so that an earlier
     * broadcast does not end the wait.
     */
    private final List<Intent> heard = host.listen(CACHE + "LOADED", CACHE + "DOWNLOADED", CACHE + "ERROR",
            CACHE + "ALREADY_IN_CACHE", FILE_SAVED);

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.startServer();
    }

    @After
    public void tearDown() {
        host.stopServer();
    }

    private boolean heard(String action) {
        // True when any broadcast heard so far has that action, however long ago it arrived.
        for (Intent intent : heard) {
            if (intent.getAction().equals(action)) {
                return true;
            }
        }
        return false;
    }

    /** The cache's error broadcast about that url. */
    private Intent errorFor(String url) {
        for (Intent intent : heard) {
            // The FILE extra is matched with url.equals, so a broadcast without that extra never
            // matches.
            if (intent.getAction().equals(CACHE + "ERROR") && url.equals(intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FILE"))) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void theCacheSurvivesARestartAndTakesInThePodcastFile() throws IOException {
        AudioCacheService first = host.service(AudioCacheService.class);
        first.setCurrent("audio_cache.dat");
        host.pump();
        first.setStatus(EPISODE, CacheStatus.DOWNLOADED);
        first.setCompleted(EPISODE, true);
        first.setProgress(EPISODE, 4200);
        // Destroying the service must save its map, and the wait is for the saver's SAVED
        // broadcast.
        first.onDestroy();
        host.await("saved", () -> heard(FILE_SAVED));

        // Capacity 10 and no listener for removed entries.
        AudioCacheMap podcastCache = new AudioCacheMap(10, null);
        podcastCache.setProgress(Host.SERVER + "episode3.wav", 300);
        // Written straight to the podcast's cache file by the saver, so the file exists without a
        // download.
        AudioCacheSaver.save(host.app, "Podcast28959_cache.dat", podcastCache);

        // A new process: no maps in memory.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Cleared so that the wait below sees only the LOADED broadcast from this load.
        heard.clear();
        AudioCacheService second = Robolectric.setupService(AudioCacheService.class);
        second.setCurrent("audio_cache.dat");
        host.await("loaded", () -> heard(CACHE + "LOADED"));
        assertTrue(second.isDownloaded(EPISODE));
        assertEquals(4200, second.getProgress(EPISODE));

        heard.clear();
        // Merging brings in the podcast's entry while keeping EPISODE's progress of 4200. The
        // merged file is then deleted.
        second.mergeFile("Podcast28959_cache.dat");
        host.await("merged", () -> heard(CACHE + "LOADED"));
        assertEquals(300, second.getProgress(Host.SERVER + "episode3.wav"));
        assertEquals(4200, second.getProgress(EPISODE));
        // The deletion happens after the LOADED broadcast, so the test waits for it.
        host.await("merged file deleted", () -> !host.app.getFileStreamPath("Podcast28959_cache.dat").exists());
    }

    @Test
    public void entriesFromBeforeTheFirstFileStayAndAChangeDuringASaveIsSavedNext() throws IOException {
        AudioCacheService service = host.service(AudioCacheService.class);
        // A status set before any file is chosen must still be there after setCurrent.
        service.setStatus(EPISODE, CacheStatus.QUEUED);
        service.setCurrent("audio_cache.dat");
        assertEquals(CacheStatus.QUEUED, service.getStatus(EPISODE));
        host.pump();

        // The test runs the saver's intent itself, so the file is written before the change below.
        // The short sleep separates that change in time from the save.
        AudioCacheService.requestSave(host.app, service);
        Robolectric.setupService(AudioCacheSaver.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
        Host.sleep(5);
        // The file is written; the saver's answer has not yet reached the cache service.
        service.setStatus(EPISODE, CacheStatus.STOPPED);
        host.pump();
        heard.clear();
        // The second save must write STOPPED, so a change made while the first save's answer was
        // outstanding is not lost.
        AudioCacheService.requestSave(host.app, service);
        host.await("saved again", () -> heard(FILE_SAVED));
        try (InputStream in = host.app.openFileInput("audio_cache.dat")) {
            assertEquals(CacheStatus.STOPPED, AudioCacheMap.read(in).getStatus(EPISODE));
        }
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
        host.service(AudioCacheService.class).setCurrent("audio_cache.dat");
        File target = new File(host.app.getExternalFilesDir(null), "episode1.wav");
        // The download names Podcast28959_cache.dat while the service's current file is
        // audio_cache.dat.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra("com.ValraDex.SurahAlKahf.extra.FROM_URI", EPISODE)
                .putExtra("com.ValraDex.SurahAlKahf.extra.TO_PATH", target.getPath())
                .putExtra("com.ValraDex.SurahAlKahf.extra.AUDIO_CACHE_FILENAME", "Podcast28959_cache.dat"));
        host.await("recorded", () -> heard(CACHE + "DOWNLOADED"));
        AudioCacheMap recorded;
        try (InputStream in = host.app.openFileInput("Podcast28959_cache.dat")) {
            recorded = AudioCacheMap.read(in);
        }
        // The entry lands in the named file, with the target path and the whole 8044 bytes.
        assertTrue(recorded.isDownloaded(EPISODE));
        assertEquals(target.getPath(), recorded.getFilePath(EPISODE));
        assertEquals(8044, target.length());
    }

    @Test
    public void anHtmlPageIsRefusedWithItsMessageAndACachedFileStartsNoDownload() {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setCurrent("audio_cache.dat");
        // The server answers the episode with an HTML page instead of audio.
        host.pages.put("/episode1.wav", "<html><body>Sign in first</body></html>");
        // Returns true here, where no copy is cached and a download starts.
        assertTrue(service.downloadIfNeeded(EPISODE, false));
        host.await("error", () -> errorFor(EPISODE) != null);
        Intent error = errorFor(EPISODE);
        assertEquals("The server sent text/html instead of audio", error.getStringExtra("com.ValraDex.SurahAlKahf.extra.ERROR_MESSAGE"));
        // On refusal the status becomes ERROR, the target file is gone and the service leaves the
        // foreground.
        assertEquals(CacheStatus.ERROR, service.getStatus(EPISODE));
        assertFalse(new File(service.getFilePath(EPISODE)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With the page removed, the server sends the real file.
        host.pages.clear();
        service.downloadIfNeeded(EPISODE, false);
        host.await("downloaded", () -> service.isDownloaded(EPISODE));
        assertTrue(shadowOf(service).isForegroundStopped());
        heard.clear();
        // A third request for a downloaded file starts nothing and answers ALREADY_IN_CACHE.
        service.downloadIfNeeded(EPISODE, false);
        host.pump();
        assertTrue(heard(CACHE + "ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pastItsCapacityTheOldestEntryAndItsFileGo() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records each removed key and whether deleting its file
        // succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + (success ? " deleted" : " kept")));
        File oldest = new File(host.app.getFilesDir(), "a.wav");
        new FileOutputStream(oldest).close();
        map.setFilePath("a", oldest.getPath());
        map.setCompleted("a", true);
        map.setProgress("b", 1);
        // The third key pushes out "a", the oldest entry. Its file is deleted and the listener
        // reports that the deletion succeeded.
        map.setProgress("c", 2);
        assertFalse(map.hasEntry("a"));
        assertFalse(oldest.exists());
        assertEquals(List.of("a deleted"), deleted);
        assertTrue(map.hasEntry("b") && map.hasEntry("c"));
    }

    @Test
    public void aMergeKeepsTheNewerEntry() throws Exception {
        AudioCacheMap older = new AudioCacheMap(10, null);
        older.setProgress("shared", 100);
        older.setProgress("onlyOlder", 5);
        // The sleep gives newer's entry a later time than older's.
        Thread.sleep(5);
        AudioCacheMap newer = new AudioCacheMap(10, null);
        newer.setProgress("shared", 900);
        newer.mergeFrom(older);
        assertEquals(900, newer.getProgress("shared"));
        assertEquals(5, newer.getProgress("onlyOlder"));
        // Merging the other way still keeps 900, so the entry's age decides, not which map merges
        // into which.
        older.mergeFrom(newer);
        assertEquals(900, older.getProgress("shared"));
    }
}
