package com.tordenor.fifthharmonysong;

/**
 * Forwards item load results to the owning activity and keeps the raw markup from certain errors.
 */
final class Audio321529ItemListener implements MetadataFetchTask.ItemListener {

	Audio321529ItemListener(Audio321529 audio321529, AudioItem audioitem) {
		super();
		owner = audio321529;
		item = audioitem;
	}

	@Override
	public final void onItemLoaded(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onErrorMessage(String xmlString, int n) {
		
		switch(n) {
		
		// Only codes -3 and -1 store the failed markup on the owner; other codes are ignored.
		case -3:
		case -1:
			this.owner.lastBadHtml = xmlString;
			break;
		default:
			break;
		}
	}
	
	final Audio321529 owner;
	final AudioItem item;

}
