package com.tordenor.fifthharmonysong;

/**
 * Fills the owner's track info fields when lookup returns, using empty strings if no info came
 * back, then shows the track info dialog.
 */
final class Audio321529TrackInfoListener implements TrackInfoListener {

	Audio321529TrackInfoListener(Audio321529 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {

		owner.removeDialog(Audio321529.TRACK_INFO_PROGRESS_DIALOG);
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
		owner.showDialog(Audio321529.TRACK_INFO_DIALOG);
	}
	
	final Audio321529 owner;
	final AudioItem item;

}
