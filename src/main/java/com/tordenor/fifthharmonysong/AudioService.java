package com.tordenor.fifthharmonysong;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist in the background.
 */
public class AudioService extends Service {

    /** The names are broadcast as the STATE extra and read back with valueOf. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
