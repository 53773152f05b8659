package com.tordenor.fifthharmonysong;

/** Shows track info once it has been received. */
final class AltTrackInfoCallback implements TrackInfoListener {
    final Audio321562 owner;
    final AudioItem item;

    /** Set some params.
     * @param owner     The parent Activity.
     * @param item      The AudioItem for which we retrieve the track info.
     */
    AltTrackInfoCallback(Audio321562 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {

        // Close the Loading dialog

        owner.removeDialog(3);

        // Reset runs before the fields are filled, so nothing left from a previous item survives
        // into this display.
        owner.resetTrackInfoState();

        owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year blanked instead of
        // skipped.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.loadTrackInfoViews();

        owner.showingTrackInfo = true;

        // Preparation comes after the views are loaded and the flag is set, unlike in the fallback
        // task; keep the two orders in step.
        owner.prepareTrackInfoDisplay();

        // Show the track info dialog
        owner.showDialog(2);
    }
}
