package com.mivorio.dev230101.app214381;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound client the service itself.
 * The reference is weak, so a client holding the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
