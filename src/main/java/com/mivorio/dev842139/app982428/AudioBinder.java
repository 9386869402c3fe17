/*
 * Wraps a service in a Binder so a bound client reaches it only through a weak reference.
 */
package com.mivorio.dev842139.app982428;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder of the app's services: hands the bound client a weak reference to the service.
 */
public class AudioBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public AudioBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
