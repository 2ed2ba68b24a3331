package com.ValraDex.SurahAlKahf;

/**
 * Passes the loaded metadata for this item back to the activity.
 */
final class Audio230117$16 implements MetadataLoader.Listener {
    final Audio230117 audio;
    final AudioItem item;

    Audio230117$16(Audio230117 audio230117, AudioItem audioItem) {
        this.audio = audio230117;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        Audio230117.access$3300(this.audio, this.item, metadata);
    }

    @Override
    public final void onError(String errorDetail, int errorCode) {
        // Only codes -3 and -1 keep errorDetail for later display. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.audio.lastErrorMessage = errorDetail;
            default:
        }
    }
}
