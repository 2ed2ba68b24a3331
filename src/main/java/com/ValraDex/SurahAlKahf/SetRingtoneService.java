/*
 * Handles one request at a time on an IntentService worker thread. It opens the track's sound
 * through openSound, then inserts a MediaStore audio entry flagged for the requested sound type,
 * in the matching public folder. It streams the sound into that entry, then makes the entry's uri
 * the system default for the type. Any IO or runtime failure is turned into an ERROR broadcast.
 * Every answer carries all of the request's extras.
 */
package com.ValraDex.SurahAlKahf;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its sound into the
 * matching public folder through MediaStore and sets the copy as the default of RINGTONE_TYPE.
 * Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.ValraDex.SurahAlKahf.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // When the extra is absent, the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        // The try-with-resources closes the source stream on both success and failure.
        try (InputStream sound = openSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"))) {
            // Alarm and notification types each get their own folder. Any other type goes to the
            // ringtones folder.
            String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the part of the url after the last '/'. A url with no slash is used
            // whole.
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // When the extension gives no audio type, audio/mpeg is assumed, so the entry is still
            // stored as audio.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null && mimeType.startsWith("audio/") ? mimeType : "audio/mpeg");
            // Exactly one of the three flags is true for the standard types, so the sound shows
            // only in that system picker.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream copy;
            // From Android Q on, the file is placed by RELATIVE_PATH through the content resolver.
            // If insert returns null, copy stays null and the IOException below reports the name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                // Before Q, the file is written directly, and its absolute path goes into the DATA
                // column.
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                copy = new FileOutputStream(file);
            }
            if (copy == null) {
                throw new IOException(name);
            }
            try (OutputStream out = copy) {
                byte[] buffer = new byte[8192];
                // The copy runs until read returns -1 at the end of the stream.
                for (int n; (n = sound.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Runs only after the copy has closed, so the default never points at a half-written
            // file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            answer = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // Catching RuntimeException also turns problems such as a missing AUDIO_ITEM extra
            // into an ERROR broadcast instead of a crash.
            answer = new Intent(PREFIX + "ERROR").putExtra("com.ValraDex.SurahAlKahf.extra.ERROR_MESSAGE", e.toString());
        }
        // The request's extras are copied into the answer, so a receiver can tell which track and
        // type it refers to.
        answer.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** The sound of an asset, a downloaded copy in the cache, a remote url or a local file. */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        AudioCacheMap cache = AudioCacheService.getMap(AudioService.CACHE_FILE);
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else if (cache != null && cache.isDownloaded(item.url)) {
            return new FileInputStream(cache.getFilePath(item.url));
        } else if (item.isRemote()) {
            return new URL(item.url).openStream();
        }
        return getContentResolver().openInputStream(Uri.parse(item.url.startsWith("/") ? "file://" + item.url : item.url));
    }
}
