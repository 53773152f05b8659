package com.tordenor.fifthharmonysong;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio321529ErrorTask implements Runnable {

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// A duration value of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	Audio321529ErrorTask(Audio321529 audio321529) {
		super();
		this.owner = audio321529;
	}
	
	final Audio321529 owner;

}
