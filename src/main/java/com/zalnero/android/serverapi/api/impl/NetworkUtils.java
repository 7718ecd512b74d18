package com.zalnero.android.serverapi.api.impl;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zalnero.android.MainApplication;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class NetworkUtils {
	/**
	 * Returns the first local IP address of the device that is neither a loopback
	 * address nor the address of the Wi-Fi connection
	 */
	public String GetLocalIpAddress() {
		try {
			WifiManager myWifiManager = (WifiManager) MainApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();

			NetworkInterface.getNetworkInterfaces();
			int wifiipAddress = myWifiInfo.getIpAddress();
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Skips loopback addresses and the address of the Wi-Fi connection
					byte[] addr = inetAddress.getAddress();
					int ipAddress = addr[3] & 0xFF;
					ipAddress = ipAddress << 8 | addr[2] & 0xFF;
					ipAddress = ipAddress << 8 | addr[1] & 0xFF;
					ipAddress = ipAddress << 8 | addr[0] & 0xFF;
					if (!inetAddress.isLoopbackAddress()
							&& wifiipAddress != ipAddress) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException e) {
			// Errors come back as text rather than null, so callers must check for these strings.
			return "ERROR Obtaining IP";
		}
		return "No IP Available";

	}

	/**
	 * Resolves the hostname and returns its first four address bytes packed into an int,
	 * first byte lowest, or -1 if the host can't be resolved
	 */
	public static int lookupHost(String hostname) {
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			return -1;
		}

		byte[] addr = inetAddress.getAddress();
		int ipAddress = addr[3] & 0xFF;
		ipAddress = ipAddress << 8 | addr[2] & 0xFF;
		ipAddress = ipAddress << 8 | addr[1] & 0xFF;
		ipAddress = ipAddress << 8 | addr[0] & 0xFF;

		return ipAddress;
	}

	/**
	 * Extracts the host address name from the url
	 * i.e. http://host
	 * i.e. http://host/path 
	 * i.e. http://host/path:150
	 * i.e. http://host?query::
	 * returns host
	 * @param url
	 */
	public static String extractAddressFromUrl(String url) {
		int pos = url.indexOf("://");
		// Uses pos > 0, so a leading "://" is kept. An empty url returns empty.
		if(pos > 0) {
			url = url.substring(pos+3);
		}
		pos = url.indexOf(':');
		if(pos >= 0) {
			url = url.substring(0, pos);
		}
		pos = url.indexOf('/');
		if(pos >= 0) {
			url = url.substring(0, pos);
		}
		pos = url.indexOf('?');
		if(pos >= 0) {
			url = url.substring(0, pos);
		}
		
		return url;
	}
	

}
