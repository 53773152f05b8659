package com.tordenor.fifthharmonysong;

/** Shows track info once it has been received. */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio321554 owner;
    final AudioItem item;

    /** Set some params.
     * @param owner     The parent Activity.
     * @param item      The AudioItem for which we retrieve the track info.
     */
    TrackInfoCallback(Audio321554 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {

        // Close the Loading dialog

        owner.removeDialog(3);

        // Reset runs before the fields are filled, so nothing left over from a previous item
        // survives into this display.
        owner.resetTrackInfoState();

        owner.trackTitle = item.title;

        // A null result still opens the dialog, with artist, album and year blanked instead of
        // skipped.
        if (trackInfo != null) {
                owner.trackArtist = trackInfo.artist;
                owner.trackAlbum = trackInfo.album;
                owner.trackYear = trackInfo.year;
            } else {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackYear = "";
            }

        owner.trackShoutcast = "";

        owner.trackDescription = item.description;

        owner.loadTrackInfoViews();

        owner.showingTrackInfo = true;

        // Unlike the fallback task, preparation happens after the views are loaded and the flag is
        // set; keep this order in step with that task if either changes.
        owner.prepareTrackInfoDisplay();

        // Show the track info dialog
        owner.showDialog(2);
    }
}
