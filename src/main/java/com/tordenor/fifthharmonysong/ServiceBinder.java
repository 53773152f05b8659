package com.tordenor.fifthharmonysong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service in the same process. The reference is weak, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so check the result before use.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
