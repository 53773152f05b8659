package com.tordenor.fifthharmonysong;

/**
 * Fills the owner's track info fields when lookup returns, using empty strings if no info came
 * back, then shows dialog 2.
 */
final class Audio321529TrackInfoListener implements TrackInfoListener {

	Audio321529TrackInfoListener(Audio321529 audio321529, AudioItem audioitem) {
		super();
		owner = audio321529;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {

		// Dialog 3 is closed before dialog 2 opens.
		owner.removeDialog(3);
		owner.trackInfoTaskRef = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}else{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		// The description always comes from the item, not from the looked-up info.
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
	final Audio321529 owner;
	final AudioItem item;

}
