package com.tordenor.fifthharmonysong;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 in place of progress
 * dialog 3.
 */
final class Audio322805$17 implements TrackInfoListener {
    final Audio322805 audio;
    final AudioItem item;

    Audio322805$17(Audio322805 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo track) {
        this.audio.removeDialog(3);
        Audio322805.access$5100(this.audio);
        this.audio.trackInfoTitle = this.item.title;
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
        Audio322805.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        Audio322805.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
