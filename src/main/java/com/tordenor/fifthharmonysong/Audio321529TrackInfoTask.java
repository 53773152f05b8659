package com.tordenor.fifthharmonysong;

/**
 * Shows track info built only from the item's title and description, with all looked-up fields
 * cleared.
 */
final class Audio321529TrackInfoTask implements Runnable {

	Audio321529TrackInfoTask(Audio321529 audio321529, AudioItem audioitem) {
		super();
		owner = audio321529;
		item = audioitem;
	}

	@Override
	public final void run() {
		
		owner.removeDialog(3);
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
		owner.showDialog(2);
	}

	final Audio321529 owner;
	final AudioItem item;

}
