package com.tordenor.fifthharmonysong;

import android.widget.Toast;

/** Show an error toast for track info fail. */
final class AltTrackInfoErrorTask implements Runnable {
    final Audio321562 owner;

    /** Set the context.
     * @param owner     The parent  Audio321562 activity.
     */
    AltTrackInfoErrorTask(Audio321562 owner) {
        this.owner = owner;
    }

    /** Remove the Loading dialog, and show after so an error toast. */
    @Override
    public final void run() {

        // Close the Loading dialog

        owner.removeDialog(3);

        // Dialog 3 is removed first so the toast does not appear behind the Loading dialog.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
