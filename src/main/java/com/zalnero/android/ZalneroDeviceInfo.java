/*
 * Builds a newline-separated text summary of the device: manufacturer, model, product, brand and
 * version fields from Build, then the default Bluetooth adapter's name, then the MAC address from
 * the current Wi-Fi connection info.
 */
package com.zalnero.android;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

public class ZalneroDeviceInfo {

	@SuppressWarnings("deprecation")
	public static String printDeviceInfos() {
		String info = "";

		info += "MANUFACTURER: " + Build.MANUFACTURER + "\n";
		info += "MODEL: " + Build.MODEL + "\n";
		info += "PRODUCT: " + Build.PRODUCT + "\n";
		info += "BRAND: " + Build.BRAND + "\n";
		info += "VERSION: " + Build.VERSION.CODENAME + " " + Build.VERSION.INCREMENTAL + " " + Build.VERSION.RELEASE + " " + Build.VERSION.SDK_INT + "\n";
		// BluetoothAdapter.getDefaultAdapter() returns null if Bluetooth is not available.
		BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
		if(myDevice!=null){
			info += "BTDeviceName: " + myDevice.getName() + "\n";
		}
		// Uses the application context from MainApplication rather than a passed-in Context, so
		// the method can stay static.
		WifiManager wifiManager = (WifiManager) MainApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
		// The MAC entry comes last and gets no trailing newline; it is left out when either the
		// WifiManager or its connection info is null.
		if(wifiManager!=null && wifiManager.getConnectionInfo()!=null) info += "MAC: " + wifiManager.getConnectionInfo().getMacAddress();

		return info;
	}
}
