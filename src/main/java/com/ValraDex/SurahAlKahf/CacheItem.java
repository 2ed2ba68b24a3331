/*
 * Holds what is known about one cached url: whether its file is complete, the file path, a status
 * with a displayable name, the saved position and the time of the last change.
 */
package com.ValraDex.SurahAlKahf;

import android.content.Context;

/**
 * The cache entry of one url: its download status, file and saved playback position.
 */
public class CacheItem {
    public enum CacheStatus {
        /**
         * 0 is never a valid resource id, so NONE is the one status with no text.
         */
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int textId;

        CacheStatus(int textId) {
            this.textId = textId;
        }

        /** The status as shown to the listener; "" for NONE. */
        public String getDisplayText(Context context) {
            return textId != 0 ? context.getString(textId) : "";
        }
    }

    /** True once the file at filePath holds the whole download. */
    public boolean completed;
    public String filePath = "";
    public CacheStatus status = CacheStatus.NONE;
    /** The saved playback position in milliseconds. */
    public int progress;
    /** When the entry last changed; a merge keeps the newer entry. */
    public long timestamp;

    /**
     * Every call gives a new entry with completed false, an empty path, NONE, position 0 and
     * timestamp 0, so a caller can change it without affecting anyone else.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
