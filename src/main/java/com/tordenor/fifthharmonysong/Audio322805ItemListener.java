/*
 * Receives the result of a metadata fetch for one item: a loaded ShoutcastInfo goes to
 * showTrackInfo together with the item, and only two error codes keep the message in lastBadHtml.
 */
package com.tordenor.fifthharmonysong;

final class Audio322805ItemListener implements MetadataFetchTask.ItemListener {
    final Audio322805 audio;
    final AudioItem item;

    Audio322805ItemListener(Audio322805 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onItemLoaded(ShoutcastInfo info) {
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onErrorMessage(String message, int code) {
        switch(code) {
        // ERROR_BAD_NUMBER and ERROR_NO_STATUS_LINE keep the raw response for later inspection;
        // other codes are ignored.
        case MetadataFetchTask.ERROR_BAD_NUMBER:
        case MetadataFetchTask.ERROR_NO_STATUS_LINE:
            // With no break this falls into the empty default, which does nothing more.
            this.audio.lastBadHtml = message;
        default:
        }
    }
}
