package com.mivorio.dev137436.app246770;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services; clients take the service from serviceReference.
 */
public class ServiceBinder<S> extends Binder {

	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		serviceReference = new WeakReference<S>(service);
	}
}
