package com.tordenor.fifthharmonysong;

import android.widget.Toast;

/**
 * Closes progress dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio322805ErrorTask implements Runnable {
    final Audio322805 audio;

    Audio322805ErrorTask(Audio322805 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Unlike the fallback task, this leaves trackInfoTask and gettingTrackItem set.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
