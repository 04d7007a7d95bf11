/*
 * Turns Wi-Fi broadcasts into the icon's level. An RSSI change maps the new strength onto five
 * levels. Any other broadcast whose Wi-Fi state is not enabled drops the level to 0.
 */
package com.zenvevan.ffcamlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.ImageView;

/**
 * Shows the Wi-Fi signal as the level (0 to 4) of the live screen's wifi_status icon.
 */
public class WifiStateReceiver extends BroadcastReceiver {

	private ImageView wifi;

	public WifiStateReceiver(Context context, ImageView wifi) {
		this.wifi = wifi;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())){
			// A missing RSSI extra defaults to -200, which falls in the lowest level.
			wifi.setImageLevel(WifiManager.calculateSignalLevel(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -200), 5));
		}else if(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) != WifiManager.WIFI_STATE_ENABLED){
			wifi.setImageLevel(0);
		}
	}
}
