package com.garlevex.fulltudj.viralmo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder of a service. It holds the service only weakly, so reference.get() may return
 * null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> reference;

    ServiceBinder(final T service) {
        reference = new WeakReference<T>(service);
    }
}
