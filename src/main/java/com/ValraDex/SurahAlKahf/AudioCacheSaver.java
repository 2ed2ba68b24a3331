/*
 * On IntentService's worker thread, looks up the map AudioCacheService has registered under the
 * requested name, writes it as JSON to the private file of that name and broadcasts the outcome
 * with the request's extras copied back. Its static helpers for the foreground notification and
 * for writing a map are shared with AudioCacheUpdater.
 */
package com.ValraDex.SurahAlKahf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that private file and answers
 * SAVED or ERROR, echoing FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.ValraDex.SurahAlKahf.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, before any intent is handled, so the notification is up as soon as
        // the service exists.
        startForeground(this);
    }

    /** A service started with startForegroundService must show a notification at once. */
    static void startForeground(android.app.Service service) {
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel)).build());
    }

    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // Without an append flag the existing file is replaced; try-with-resources closes the
        // stream even when write throws.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "SAVED";
        try {
            if (map == null) {
                // An unregistered name ends in the same ERROR answer as a failed write.
                throw new IOException("No cache is registered as " + fileName);
            }
            save(this, fileName, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent answer = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
