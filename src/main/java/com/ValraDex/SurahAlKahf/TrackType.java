/*
 * Maps the type names used in resource arrays to constants, ignoring case, with AUDIO for anything
 * unknown.
 */
package com.ValraDex.SurahAlKahf;

/**
 * A track's type, as named in the *_track_types resource arrays.
 */
public enum TrackType {
    AUDIO("audio"),
    LIVE_STREAM("live_stream"),
    /** An RSS feed that expands into its episodes. */
    PODCAST("podcast");

    private final String resourceName;

    TrackType(String resourceName) {
        this.resourceName = resourceName;
    }

    /**
     * The type a resource string names; AUDIO for any other string.
     */
    public static TrackType fromString(String name) {
        for (TrackType type : values()) {
            // Case is ignored, so "LIVE_STREAM" matches too. equalsIgnoreCase is false for null,
            // so a null name also ends as AUDIO.
            if (type.resourceName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return AUDIO;
    }

    public boolean isLiveStream() {
        // True only for LIVE_STREAM; podcasts count as not live.
        return this == LIVE_STREAM;
    }
}
