/*
 * Posted to close the track-info progress dialog on the owning Audio322836 and show a long toast
 * saying track info could not be obtained.
 */
package com.tordenor.fifthharmonysong;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
	final Audio322836 owner;

	TrackInfoFailureToast(Audio322836 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio322836.DIALOG_GETTING_TRACKINFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
