/*
 * Ends a track-info request with the received TrackInfo: removes dialog 3, clears the pending task
 * and item, fills the track-info fields and shows dialog 2. Title and description always come from
 * the item, and the Shoutcast field is always emptied.
 */
package com.tordenor.fifthharmonysong;

final class Audio322805TrackInfoListener implements TrackInfoListener {
    final Audio322805 audio;
    final AudioItem item;

    Audio322805TrackInfoListener(Audio322805 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo track) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.gettingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null track gives empty artist, album and year rather than nulls.
        if(track != null) {
            this.audio.trackInfoArtist = track.artist;
            this.audio.trackInfoAlbum = track.album;
            this.audio.trackInfoYear = track.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
