package com.RaldaRa.AliArnous;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	// whether a network interface other than loopback is up
	public static boolean isAvailable()
	{
		try
		{
			// May return null when the device has no interfaces.
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				// Any interface that is up counts, whether or not it reaches the internet.
				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException e)
		{
			// no interface could be read
		}
		return false;
	}
}
