package com.tordenor.fifthharmonysong;

final class Audio322821$18 implements Runnable {
    final Audio322821 owner;
    final AudioItem track;

    Audio322821$18(Audio322821 activity, AudioItem audioItem) {
        owner = activity;
        track = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio322821.clearTrackInfo(owner);
        Audio322821.hideTrackInfoViews(owner);
        owner.trackTitle = track.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = track.description;
        Audio322821.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
