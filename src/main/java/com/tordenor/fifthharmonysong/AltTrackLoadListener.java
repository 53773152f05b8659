package com.tordenor.fifthharmonysong;

/** Listens for loaded track info. */
final class AltTrackLoadListener implements MetadataFetchTask.ItemListener {
    final Audio321562 owner;
    final AudioItem item;

    /** Set some params.
     * @param owner     The parent Activity.
     * @param item      The AudioItem for which we retrieve the track info.
     */
    AltTrackLoadListener(Audio321562 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onItemLoaded(ShoutcastInfo info) {
        // Forwards the parsed result together with the item captured at construction, so the owner
        // knows which entry it belongs to.
        owner.showTrackInfo(item, info);
    }

    /** Keep the given message for the error codes ERROR_NO_STATUS_LINE and ERROR_BAD_NUMBER. */
    @Override
    public final void onErrorMessage(String message, int code) {
        switch (code) {
            case MetadataFetchTask.ERROR_NO_STATUS_LINE:
            case MetadataFetchTask.ERROR_BAD_NUMBER:
                // Only these two codes overwrite the stored message; every other code is ignored
                // and keeps the previous value.
                owner.lastBadHtml = message;
                break;
            default:
        }
    }
}
