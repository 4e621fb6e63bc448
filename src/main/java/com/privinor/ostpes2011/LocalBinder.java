/*
 * Lets a client in the same process get the service object directly by casting the binder and
 * calling getService.
 */
package com.privinor.ostpes2011;

import android.os.Binder;

/**
 * The Binder that a local service returns from onBind: it hands a bound client the service.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
