/*
 * Handles the results of a metadata fetch for one audio item. A loaded result is passed to the
 * owner's showTrackInfo together with that item, and two specific error codes store the error
 * message in the owner's lastInfoHtml.
 */
package com.tordenor.fifthharmonysong;

final class ShoutcastLoadListener implements MetadataFetchTask.ItemListener {
	final Audio322811 audio;
	final AudioItem item;

	ShoutcastLoadListener(Audio322811 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onErrorMessage(String message, int code) {
		// Only the errors whose message is the page keep the reported text
		switch(code) {
		    case MetadataFetchTask.ERROR_BAD_NUMBER:
		    case MetadataFetchTask.ERROR_NO_STATUS_LINE:
		        audio.lastInfoHtml = message;
		        break;
		    default:
		        break;
		}
	}

}
