/*
 * An AsyncTask base for reading track tags off the main thread. TagReader does the reading: a
 * subclass supplies only setSource. doInBackground pulls the title, album, artist and year from a
 * MediaMetadataRetriever and always releases it, and onPostExecute passes the four values, in that
 * order, to the Listener on the main thread.
 */
package com.ValraDex.SurahAlKahf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background read of a track's details. The tag readers report through Listener.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    public interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /**
     * A tag reader: doInBackground sets the retriever's source; onPostExecute tells the listener
     * the title, album, artist and year it found, or nulls when the track could not be read.
     */
    abstract static class TagReader<Params> extends MetadataTask<Params, String[]> {
        private final Listener listener;

        TagReader(Listener listener) {
            this.listener = listener;
        }

        abstract void setSource(MediaMetadataRetriever retriever, Params source) throws IOException;

        @Override
        @SafeVarargs
        protected final String[] doInBackground(Params... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setSource(retriever, sources[0]);
                return new String[] {
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
            } catch (IOException | RuntimeException e) {
                return new String[4];
            } finally {
                try {
                    // Runs on success and on failure, so the retriever is released either way.
                    retriever.release();
                } catch (IOException e) {
                    // nothing left to free
                }
            }
        }

        @Override
        protected void onPostExecute(String[] tags) {
            // Positions 0 to 3 are title, album, artist and year, in the order doInBackground
            // builds them.
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
