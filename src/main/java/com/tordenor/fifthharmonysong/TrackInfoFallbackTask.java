/*
 * Abandons a track-info lookup: it closes the progress dialog, clears Audio322836's pending task
 * and item, fills the dialog fields from the item's title and description with blank artist,
 * album, year and shoutcast text, resets scroll and shows the info dialog.
 */
package com.tordenor.fifthharmonysong;

final class TrackInfoFallbackTask implements Runnable {
	final Audio322836 owner;
	final AudioItem item;

	TrackInfoFallbackTask(Audio322836 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio322836.DIALOG_GETTING_TRACKINFO);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio322836.DIALOG_TRACKINFO_INFO);
	}
}
