/*
 * Receives looked-up track info, closes the progress dialog, clears the owner's pending request
 * and opens the track-info dialog scrolled to the top, taking title and description from the track
 * and artist, album and year from the result.
 */
package com.tordenor.fifthharmonysong;

final class Audio322821TrackInfoListener implements TrackInfoListener {
    final Audio322821 owner;
    final AudioItem track;

    Audio322821TrackInfoListener(Audio322821 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        owner.removeDialog(Audio322821.GETTING_TRACK_INFO);
        owner.infoTask = null;
        owner.pendingTrackInfo = null;
        owner.trackTitle = track.title;
        // A null result still opens the dialog, with artist, album and year left blank.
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
        owner.trackDescription = track.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio322821.TRACK_INFO_ID);
    }
}
