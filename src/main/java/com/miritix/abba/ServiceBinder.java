/*
 * Holds the service only weakly, so clients must check serviceReference.get() for null once the
 * service is collected.
 */
package com.miritix.abba;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind; clients read the service back through it. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
