/*
 * Lets bound activities in the same process reach the service object directly.
 */
package com.ValraDex.SurahAlKahf;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a local service to the activities bound to it.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * A weak reference, so the binder never keeps the service alive. get() returns null once the
     * service has been collected.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
