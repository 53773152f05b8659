/*
 * Runnable that closes the owner's track-info progress dialog and shows a long toast saying track
 * info could not be fetched.
 */
package com.tordenor.fifthharmonysong;

import android.widget.Toast;

final class Audio322821ErrorTask implements Runnable {
    final Audio322821 owner;

    Audio322821ErrorTask(Audio322821 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio322821.GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
