/*
 * A client reads the service with serviceRef.get(), which returns null once the service has been
 * garbage collected.
 */
package com.ixlerel.dev14664.app721056;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. Held weakly so a client keeps no destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
