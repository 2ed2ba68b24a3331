/*
 * Fetches the stream server's status page and parses it into ShoutcastMetadata in doInBackground,
 * then passes the result to the listener in onPostExecute. There are three outcomes. Parsed
 * figures come back when the page holds the line, null comes back when it does not, and the shared
 * empty figures come back when the request fails. Callers can therefore tell a server that
 * answered with something else from one that could not be reached.
 */
package com.ValraDex.SurahAlKahf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the /7.html page of a live stream's server and reports its figures: empty ones when the
 * page cannot be had, null when it is not the server's line.
 */
public class ShoutcastMetadataTask extends MetadataTask<String, ShoutcastMetadata> {
    public interface Listener {
        void onMetadataLoaded(ShoutcastMetadata metadata);
    }

    private final Listener listener;

    public ShoutcastMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
            // A connect or read that runs past 15 seconds throws an IOException, so it ends in the
            // empty figures.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Stream servers answer a browser with the page, other clients with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // The size is checked before each write, so the page stops growing once it holds
                // 8192 bytes; it can still end up to 1023 bytes over that. The loop also ends when
                // read returns 0 or -1.
                for (int n; (n = in.read(buffer)) > 0 && page.size() < 8192; ) {
                    page.write(buffer, 0, n);
                }
            }
            // When parse returns null, that null reaches the listener as it is, separate from the
            // empty figures.
            return ShoutcastMetadata.parse(page.toString("UTF-8"));
        } catch (IOException e) {
            // Every network failure gives the shared empty instance, never null.
            return ShoutcastMetadata.empty();
        } finally {
            // The connection is released on every path: after parsing, after returning null and
            // after a failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
