package com.tordenor.fifthharmonysong;

/** Show minimum required track info (title & description) */
final class TrackFallbackTask implements Runnable {
    final Audio321554 owner;
    final AudioItem item;

    /** Set some params.
     * @param owner     The parent Activity.
     * @param item      The AudioItem for which we retrieve the track info.
     */
    TrackFallbackTask(Audio321554 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /** Show minimum required track info (title & description). */
    @Override
    public final void run() {

        // Close the Loading dialog

        owner.removeDialog(3);

        // Here the display is prepared before any field is assigned, which is the opposite order
        // from the callback.
        owner.resetTrackInfoState();

        owner.prepareTrackInfoDisplay();

        owner.trackTitle = item.title;

        // Only title and description come from the item; all other fields are cleared so the
        // dialog shows the minimum set.
        owner.trackArtist = "";

        owner.trackAlbum = "";

        owner.trackYear = "";

        owner.trackShoutcast = "";

        owner.trackDescription = item.description;

        owner.loadTrackInfoViews();

        owner.showingTrackInfo = true;

        // Show the track info dialog
        owner.showDialog(2);
    }
}
