/*
 * Ends a track-info request without fetched metadata: removes dialog 3, clears the pending task
 * and item, fills the title and description from the item with the other fields empty, resets the
 * scroll position and shows dialog 2.
 */
package com.tordenor.fifthharmonysong;

final class Audio322805FallbackTask implements Runnable {
    final Audio322805 audio;
    final AudioItem item;

    Audio322805FallbackTask(Audio322805 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.gettingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
