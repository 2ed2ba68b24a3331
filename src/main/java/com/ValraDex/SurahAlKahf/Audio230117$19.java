package com.ValraDex.SurahAlKahf;

import android.widget.Toast;

final class Audio230117$19 implements Runnable {
    final Audio230117 audio;

    Audio230117$19(Audio230117 audio230117) {
        this.audio = audio230117;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
