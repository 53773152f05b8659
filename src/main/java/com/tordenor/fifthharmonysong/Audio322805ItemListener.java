package com.tordenor.fifthharmonysong;

/**
 * Listener for one track's info lookup; shows the loaded info for the item it was created with.
 */
final class Audio322805ItemListener implements MetadataFetchTask.ItemListener {
    final Audio322805 audio;
    final AudioItem item;

    Audio322805ItemListener(Audio322805 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onItemLoaded(ShoutcastInfo result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onErrorMessage(String html, int result) {
        switch(result) {
        // Codes -3 and -1 keep the raw response for later inspection; other codes are ignored.
        case -3:
        case -1:
            this.audio.lastBadHtml = html;
        default:
        }
    }
}
