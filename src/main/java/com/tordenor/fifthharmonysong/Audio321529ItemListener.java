package com.tordenor.fifthharmonysong;

/**
 * Forwards item load results to the owning activity and keeps the raw markup from certain errors.
 */
final class Audio321529ItemListener implements MetadataFetchTask.ItemListener {

	Audio321529ItemListener(Audio321529 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onErrorMessage(String message, int code) {
		
		switch(code) {
		
		// Only these two codes store the failed markup on the owner; other codes are ignored.
		case MetadataFetchTask.ERROR_BAD_NUMBER:
		case MetadataFetchTask.ERROR_NO_STATUS_LINE:
			this.owner.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
	
	final Audio321529 owner;
	final AudioItem item;

}
