/*
 * Downloads one url to a file per request on the IntentService worker thread and reports each
 * stage as a local broadcast carrying the request's extras. A cancel is recorded on the main
 * thread in onStartCommand, in a set the worker checks before connecting and between reads. Any
 * failure deletes the partial file and sends ERROR with a message.
 */
package com.ValraDex.SurahAlKahf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each with the request's extras. An answer whose content type is
 * one of UNACCEPTABLE_MIME_TYPES, such as an HTML page served in place of audio, is refused. The
 * CANCEL action stops the download of its FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService {
    /**
     * Each extra key is this prefix plus a name, such as FROM_URI, TO_PATH, ACCEPT_HEADER,
     * UNACCEPTABLE_MIME_TYPES, PROGRESS_BYTES, TOTAL_BYTES and ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.ValraDex.SurahAlKahf.extra.";
    /**
     * An answer's action is this prefix plus the result, such as DOWNLOADING or PROGRESS.
     */
    private static final String BROADCAST = "com.ValraDex.SurahAlKahf.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.ValraDex.SurahAlKahf.FileDownloader.action.CANCEL";
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;
    /**
     * Holds the FROM_URI values whose downloads should stop. The main thread writes it and the
     * worker thread reads it, hence a concurrent set.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent takes requests one at a time. Marking the url here lets a running
        // download see the cancel at its next read rather than after it has finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // The cancel was already recorded in onStartCommand, so its queued intent has nothing left
        // to do.
        if (ACTION_CANCEL.equals(intent.getAction()) || fromUri == null) {
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            // A request still queued when its cancel arrived ends here without connecting.
            if (cancelled.remove(fromUri)) {
                broadcast(intent, "CANCELLED");
                return;
            }
            broadcast(intent, "DOWNLOADING");
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new DownloadException(getString(R.string.error_http_status, connection.getResponseCode()));
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The content type is lowercased and matched by prefix, so the refused entries must be
            // lowercase. For example, "text/html" refuses "text/html; charset=utf-8".
            for (int i = 0; type != null && refused != null && i < refused.size(); i++) {
                if (type.toLowerCase().startsWith(refused.get(i))) {
                    throw new DownloadException(getString(R.string.error_unacceptable_content, type));
                }
            }
            // This is -1 when the server sends no length; done then never equals total, and
            // progress is sent only every 64 KiB.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            // Creates the target folder if it is missing, so the FileOutputStream can open the
            // file.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled.remove(fromUri)) {
                        // The stream is closed before the delete so no open handle remains on the
                        // file; the try-with-resources close that follows does nothing further.
                        out.close();
                        file.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: for 200,000 bytes arriving in full 8,192-byte reads, reports go out
                    // at 65,536, 131,072 and 196,608 bytes, and once more at 200,000, when done
                    // equals total.
                    if (done - reported >= PROGRESS_STEP_BYTES || done == total) {
                        reported = done;
                        broadcast(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            // Clears a cancel that arrived after the last read, so it cannot stop a later request
            // for the same url.
            cancelled.remove(fromUri);
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            file.delete();
            // A DownloadException already holds a message meant for the listener; any other
            // IOException is shown through toString, which includes its class name.
            String message = e instanceof DownloadException ? e.getMessage() : e.toString();
            broadcast(new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", message), "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent request, String result) {
        // Copying every request extra lets a listener tell which download an answer is about. A
        // receiver's filter must include CATEGORY_DEFAULT, because every category on the intent
        // has to appear in the filter.
        Intent answer = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** A failure whose message is meant for the listener. */
    private static final class DownloadException extends IOException {
        DownloadException(String message) {
            super(message);
        }
    }
}
