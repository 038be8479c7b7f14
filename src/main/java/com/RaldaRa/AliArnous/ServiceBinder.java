package com.RaldaRa.AliArnous;

import android.app.Service;
import android.os.Binder;

// binder through which a bound client of this process gets the service itself
public class ServiceBinder<S extends Service> extends Binder
{
	private final S service;

	/**
	 * Generic so a client gets the service's own type back without casting the service.
	 */
	public ServiceBinder(final S service)
	{
		this.service = service;
	}

	public S getService()
	{
		return this.service;
	}
}
