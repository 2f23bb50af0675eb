/*
 * Wraps a service in a weak reference for local clients, who read it with serviceReference.get(),
 * which returns null once the service has been collected.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients. It holds the service only weakly, so a client that keeps the
 * binder does not keep a destroyed service in memory.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
