package com.tordenor.fifthharmonysong;

final class Audio322821FallbackTask implements Runnable {
    final Audio322821 owner;
    final AudioItem track;

    Audio322821FallbackTask(Audio322821 activity, AudioItem audioItem) {
        owner = activity;
        track = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }
}
