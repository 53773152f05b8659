package com.tordenor.fifthharmonysong;

/** Listens for loaded track info. */
final class TrackLoadListener implements MetadataFetchTask.ItemListener {
    final Audio321554 owner;
    final AudioItem item;

    /** Set some params.
     * @param complete  The parent Activity.
     * @param item      The AudioItem for which we retrieve the track info.
     */
    TrackLoadListener(Audio321554 complete, AudioItem item) {
        this.owner = complete;
        this.item = item;
    }

    @Override
    public final void onItemLoaded(ShoutcastInfo result) {
        // Forwards the parsed result together with the item captured at construction, so the owner
        // knows which entry the info belongs to.
        owner.showTrackInfo(item, result);
    }

    /** Keep the given message for the error codes -1 and -3. */
    @Override
    public final void onErrorMessage(String message, int code) {
        switch (code) {
            case -1:
            case -3:
                // Only codes -1 and -3 overwrite the stored message; every other code is ignored
                // and leaves the previous value in place.
                owner.lastBadHtml = message;
                break;
            default:
        }
    }
}
