/*
 * Handles a finished track-info lookup by clearing Audio322836's pending task and item, filling
 * its track-info fields and opening the info dialog, as TrackInfoFallbackTask does but taking
 * artist, album and year from the result.
 */
package com.tordenor.fifthharmonysong;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio322836 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio322836 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo result) {
		owner.removeDialog(Audio322836.DIALOG_GETTING_TRACKINFO);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null result gives blank artist, album and year, so the dialog still opens with the
		// item's title and description.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio322836.DIALOG_TRACKINFO_INFO);
	}
}
