package com.tordenor.fifthharmonysong;

import android.widget.Toast;

/**
 * Closes the track info progress dialog and reports that track info could not be fetched.
 */
final class Audio321529ErrorTask implements Runnable {

	@Override
	public final void run() {
		this.owner.removeDialog(Audio321529.TRACK_INFO_PROGRESS_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio321529ErrorTask(Audio321529 owner) {
		this.owner = owner;
	}
	
	final Audio321529 owner;

}
