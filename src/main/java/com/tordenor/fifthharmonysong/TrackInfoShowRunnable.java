package com.tordenor.fifthharmonysong;

/**
 * Opens the info dialog with only the title and description, without waiting for any metadata.
 */
final class TrackInfoShowRunnable implements Runnable {
	final Audio322811 audio;
	final AudioItem item;

	TrackInfoShowRunnable(Audio322811 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// The fetch is forgotten before the fields are refilled, so a saved state does not bring the
		// progress dialog back.
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
