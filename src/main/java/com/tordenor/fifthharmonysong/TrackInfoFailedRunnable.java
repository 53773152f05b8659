/*
 * Runs when track info cannot be fetched: it removes the owner's dialog 3 and shows a long
 * unable-to-get-track-info toast.
 */
package com.tordenor.fifthharmonysong;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio322811 audio;

	TrackInfoFailedRunnable(Audio322811 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
