/*
 * Wraps a service object in a Binder so that a client bound in the same process can call it
 * directly through getService.
 */
package com.RenbeRa;

import android.os.Binder;

/**
 * Hands a bound client the service instance itself (the service runs in the client's process).
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
