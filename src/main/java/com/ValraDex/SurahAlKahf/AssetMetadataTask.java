/*
 * Feeds an asset's file descriptor, start offset and length to the retriever so the shared tag
 * reading in MetadataTask.TagReader works on tracks stored as assets.
 */
package com.ValraDex.SurahAlKahf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
public class AssetMetadataTask extends MetadataTask.TagReader<AssetFileDescriptor> {
    public AssetMetadataTask(MetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws IOException {
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            // The asset is closed in finally, whether or not setDataSource succeeds.
            asset.close();
        }
    }
}
