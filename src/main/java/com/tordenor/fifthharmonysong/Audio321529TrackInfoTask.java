/*
 * Closes the track info progress dialog and clears the owner's pending lookup. It then fills the
 * track info fields with the item's title and description, leaving the other fields empty, and
 * shows the track info dialog.
 */
package com.tordenor.fifthharmonysong;

final class Audio321529TrackInfoTask implements Runnable {

	Audio321529TrackInfoTask(Audio321529 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		
		owner.removeDialog(Audio321529.TRACK_INFO_PROGRESS_DIALOG);
		owner.trackInfoTaskRef = null;
		owner.pendingTrackInfoItem = null;
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio321529.TRACK_INFO_DIALOG);
	}

	final Audio321529 owner;
	final AudioItem item;

}
