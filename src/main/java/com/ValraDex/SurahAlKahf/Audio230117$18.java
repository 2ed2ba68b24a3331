package com.ValraDex.SurahAlKahf;

/**
 * Fallback that shows the info dialog with only the title and source.
 */
final class Audio230117$18 implements Runnable {
    final Audio230117 audio;
    final AudioItem item;

    Audio230117$18(Audio230117 audio230117, AudioItem audioItem) {
        this.audio = audio230117;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Unlike the result callback, access$5500 runs here before the fields are filled.
        this.audio.removeDialog(3);
        Audio230117.access$5300(this.audio);
        Audio230117.access$5500(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoHeading = "";
        this.audio.infoSubheading = "";
        this.audio.infoDetails = "";
        this.audio.infoExtra = "";
        this.audio.infoSource = this.item.source;
        Audio230117.access$5100(this.audio);
        this.audio.infoDialogPending = true;
        this.audio.showDialog(2);
    }
}
