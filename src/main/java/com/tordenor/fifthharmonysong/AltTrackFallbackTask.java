package com.tordenor.fifthharmonysong;

/** Show minimum required track info (title & description) */
final class AltTrackFallbackTask implements Runnable {
    final Audio321562 owner;
    final AudioItem item;

    /** Set some params.
     * @param owner     The parent Activity.
     * @param item      The AudioItem for which we retrieve the track info.
     */
    AltTrackFallbackTask(Audio321562 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /** Show minimum required track info (title & description). */
    @Override
    public final void run() {

        // Close the Loading dialog

        owner.removeDialog(3);

        // The display is prepared before any field is assigned here, the opposite order from the
        // callback.
        owner.resetTrackInfoState();

        owner.prepareTrackInfoDisplay();

        owner.trackInfoTitle = item.title;

        // Only title and description come from the item; the other fields are cleared so the
        // dialog shows just the minimum.
        owner.trackInfoArtist = "";

        owner.trackInfoAlbum = "";

        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.loadTrackInfoViews();

        owner.showingTrackInfo = true;

        // Show the track info dialog
        owner.showDialog(2);
    }
}
