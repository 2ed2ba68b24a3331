/*
 * Overrides setSource so that TagReader's MediaMetadataRetriever reads the tags from a remote URL.
 */
package com.ValraDex.SurahAlKahf;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track.
 */
public class UrlMetadataTask extends MetadataTask.TagReader<String> {
    public UrlMetadataTask(MetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        // The empty map sends no extra request headers. This overload takes a network URL rather
        // than a local path.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
