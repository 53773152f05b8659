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
		// Old values are cleared before the fields are refilled, so nothing from an earlier track
		// stays on screen.
		audio.clearTrackInfoState();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
