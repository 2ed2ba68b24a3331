/*
 * Handles only the SET_DOWNLOADED action, on IntentService's worker thread. It takes the map
 * already registered for the target file, or reads that file, or starts an empty map when the file
 * does not exist; then it records the key as downloaded and writes the whole map back through
 * AudioCacheSaver.save. Like the saver, it puts itself in the foreground as soon as it is created.
 */
package com.ValraDex.SurahAlKahf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ValraDex.SurahAlKahf.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a download finished for a cache file other than the current one: marks KEY downloaded
 * at PATH in AUDIO_CACHE_FILENAME and saves that file. Answers SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.ValraDex.SurahAlKahf.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.ValraDex.SurahAlKahf.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action is ignored and gets no answer broadcast.
            return;
        }
        String fileName = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                try (InputStream in = openFileInput(fileName)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: a fresh map is used and the save below
                    // creates the file.
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Path, completed flag and status are set in that order; the status change notifies
            // only a listener already attached to the map, and a map read here from file has none.
            map.setFilePath(key, intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.PATH"));
            map.setCompleted(key, true);
            map.setStatus(key, CacheStatus.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent answer = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
