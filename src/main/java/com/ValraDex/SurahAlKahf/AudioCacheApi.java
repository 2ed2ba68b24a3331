/*
 * Read-only view of per-url cache state, plus the listener type that AudioCacheMap calls when an
 * entry's status changes.
 */
package com.ValraDex.SurahAlKahf;

import com.ValraDex.SurahAlKahf.CacheItem.CacheStatus;

/**
 * What the lists read of the download cache: each url's status and saved playback position.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheStatus status);
    }

    int getProgress(String fromUri);

    CacheStatus getStatus(String fromUri);
}
