package com.tordenor.fifthharmonysong;

final class TrackInfoMetadataListener implements
		MetadataFetchTask.ItemListener {
	final Audio322836 owner;
	final AudioItem item;

	TrackInfoMetadataListener(Audio322836 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onErrorMessage(final String htmlPage, final int result) {
		// Other result codes are ignored.
		switch (result) {
		// Remember the fetched page for these result codes.
		case -3:
		case -1:
			owner.lastBadHtml = htmlPage;
			break;
		default:
			break;
		}
		
	}
}
