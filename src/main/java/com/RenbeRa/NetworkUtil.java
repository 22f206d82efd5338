/*
 * Reports whether the device has a usable network by walking the interfaces NetworkInterface lists
 * and stopping at the first that is up and not loopback; a SocketException counts as none.
 */
package com.RenbeRa;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtil
{
	private NetworkUtil()
	{
	}

	/** True when some network interface other than the loopback one is up. */
	static boolean isNetworkAvailable()
	{
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces can return null when the device has no interfaces, which is
			// treated as no network.
			while((interfaces != null) && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if(networkInterface.isUp() && !networkInterface.isLoopback()) return true;
			}
		} catch(SocketException e) {
			// No interface could be read
		}
		return false;
	}
}
