package com.tordenor.fifthharmonysong;

/**
 * Fallback when no track info is available: shows dialog 2 with only the item's own title and
 * description.
 */
final class Audio322805$18 implements Runnable {
    final Audio322805 audio;
    final AudioItem item;

    Audio322805$18(Audio322805 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio322805.access$5100(this.audio);
        Audio322805.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio322805.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
