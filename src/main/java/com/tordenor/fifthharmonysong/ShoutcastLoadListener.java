package com.tordenor.fifthharmonysong;

/**
 * Passes metadata results for one item on to the activity.
 */
final class ShoutcastLoadListener implements MetadataFetchTask.ItemListener {
	final Audio322811 audio;
	final AudioItem item;

	ShoutcastLoadListener(Audio322811 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(ShoutcastInfo result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onErrorMessage(String streamURL, int errorCode) {
		// Only error codes -3 and -1 keep the reported text
		switch(errorCode) {
		    case -3:
		    case -1:
		        audio.lastInfoHtml = streamURL;
		        break;
		    default:
		        break;
		}
	}

}
