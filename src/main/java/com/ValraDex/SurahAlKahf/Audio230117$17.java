package com.ValraDex.SurahAlKahf;

final class Audio230117$17 implements TrackInfoCallback {
    final Audio230117 audio;
    final AudioItem item;

    Audio230117$17(Audio230117 audio230117, AudioItem audioItem) {
        this.audio = audio230117;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo result) {
        // Closes dialog 3 first. All info fields are filled before showDialog(2) so the dialog
        // reads the current item.
        this.audio.removeDialog(3);
        Audio230117.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null result clears the fields to empty strings, so no text from an earlier item
        // remains.
        if (result != null) {
            this.audio.infoHeading = result.heading;
            this.audio.infoSubheading = result.subheading;
            this.audio.infoDetails = result.details;
        } else {
            this.audio.infoHeading = "";
            this.audio.infoSubheading = "";
            this.audio.infoDetails = "";
        }
        this.audio.infoExtra = "";
        this.audio.infoSource = this.item.source;
        Audio230117.access$5100(this.audio);
        this.audio.infoDialogPending = true;
        Audio230117.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
