/*
 * Runnable that drops the owner's pending track-info request and opens the track-info dialog with
 * only the track's own title and description, blanking artist, album, year and shoutcast text and
 * resetting the scroll to the top.
 */
package com.tordenor.fifthharmonysong;

final class Audio322821FallbackTask implements Runnable {
    final Audio322821 owner;
    final AudioItem track;

    Audio322821FallbackTask(Audio322821 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio322821.GETTING_TRACK_INFO);
        owner.infoTask = null;
        owner.pendingTrackInfo = null;
        owner.trackTitle = track.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = track.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio322821.TRACK_INFO_ID);
    }
}
