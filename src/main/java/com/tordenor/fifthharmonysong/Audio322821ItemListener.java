package com.tordenor.fifthharmonysong;

final class Audio322821ItemListener implements MetadataFetchTask.ItemListener {
    final Audio322821 owner;
    final AudioItem track;

    Audio322821ItemListener(Audio322821 activity, AudioItem audioItem) {
        owner = activity;
        track = audioItem;
    }

    @Override
    public final void onItemLoaded(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(track, shoutcastInfo);
    }

    @Override
    public final void onErrorMessage(String metadata, int resultCode) {
        switch(resultCode) {
            default:
                break;
            case -3:
            case -1: {
                owner.lastBadHtml = metadata;
            }
                break;
        }
    }
}
