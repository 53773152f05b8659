/*
 * Callback for a MetadataFetchTask: a loaded item goes with the track to owner.showTrackInfo,
 * while error codes ERROR_BAD_NUMBER and ERROR_NO_STATUS_LINE store the message in
 * owner.lastBadHtml; other error codes are ignored.
 */
package com.tordenor.fifthharmonysong;

final class Audio322821ItemListener implements MetadataFetchTask.ItemListener {
    final Audio322821 owner;
    final AudioItem track;

    Audio322821ItemListener(Audio322821 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onItemLoaded(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(track, shoutcastInfo);
    }

    @Override
    public final void onErrorMessage(String message, int code) {
        switch(code) {
            default:
                break;
            case MetadataFetchTask.ERROR_BAD_NUMBER:
            case MetadataFetchTask.ERROR_NO_STATUS_LINE: {
                owner.lastBadHtml = message;
            }
                break;
        }
    }
}
