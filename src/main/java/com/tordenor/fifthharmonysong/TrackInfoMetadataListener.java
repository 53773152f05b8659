/*
 * Routes metadata fetch results for one AudioItem back to Audio322836: a loaded ShoutcastInfo goes
 * to showTrackInfo, while an error only keeps its message as lastBadHtml for the bad-number and
 * no-status-line codes.
 */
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
	public final void onItemLoaded(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onErrorMessage(final String message, final int code) {
		switch (code) {
		// Remember the fetched page for these result codes.
		case MetadataFetchTask.ERROR_BAD_NUMBER:
		case MetadataFetchTask.ERROR_NO_STATUS_LINE:
			owner.lastBadHtml = message;
			break;
		// Other error codes are dropped without any change to the owner.
		default:
			break;
		}
		
	}
}
