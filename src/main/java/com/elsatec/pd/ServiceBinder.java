package com.elsatec.pd;

import android.os.Binder;

/**
 * The binder a bound service returns from onBind: it hands the service itself to the client.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    /**
     * Clients in the same process get this service object itself.
     */
    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
