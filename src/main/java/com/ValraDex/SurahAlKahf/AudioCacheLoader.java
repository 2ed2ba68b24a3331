/*
 * On IntentService's worker thread, opens the named private file, parses it with
 * AudioCacheMap.read and registers the result with AudioCacheService, then broadcasts the outcome
 * locally.
 */
package com.ValraDex.SurahAlKahf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files into a map, registers it with
 * AudioCacheService under the file's name and answers LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.ValraDex.SurahAlKahf.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ValraDex.SurahAlKahf.extra.FILENAME");
        String result = "LOADED";
        // A missing file is told apart from a read or parse error; in both failure cases no map is
        // registered.
        try (InputStream in = openFileInput(fileName)) {
            AudioCacheService.registerMap(fileName, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // putExtras copies the whole request, so the receiver gets FILENAME back and can match the
        // answer to its request.
        Intent answer = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
