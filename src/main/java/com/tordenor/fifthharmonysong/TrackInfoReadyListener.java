/*
 * Handles received track info. It clears the owner's pending fetch, fills the track-info fields
 * from the item and the result, resets the scroll position and shows dialog 2.
 */
package com.tordenor.fifthharmonysong;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio322811 audio;
	final AudioItem item;

	TrackInfoReadyListener(Audio322811 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, not null.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
