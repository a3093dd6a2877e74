package com.soldavel.hls.widgetcustom;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * WiFi helper of the gateway screen: the phone's WiFi state, the networks it sees, and joining one
 * of them through WifiManager.
 */
public class WifiAdmin
{
	private WifiManager mWifiManager = null;

	public WifiAdmin(Context context)
	{
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/** One of WifiManager.WIFI_STATE_*. */
	public int checkState()
	{
		return mWifiManager.getWifiState();
	}

	public void openWifi()
	{
		if (!mWifiManager.isWifiEnabled())
		{
			mWifiManager.setWifiEnabled(true);
		}
	}

	/**
	 * Asks for a new scan and returns the results known now, as a list of its own that the caller
	 * may clear.
	 */
	public List<ScanResult> getWifiList()
	{
		mWifiManager.startScan();
		List<ScanResult> results = mWifiManager.getScanResults();
		return results == null ? new ArrayList<ScanResult>() : new ArrayList<ScanResult>(results);
	}

	/** The saved configuration of the network named SSID, or null when there is none. */
	public WifiConfiguration IsExists(String SSID)
	{
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs != null)
		{
			for (WifiConfiguration config : configs)
			{
				if (config.SSID != null && config.SSID.equals("\"" + SSID + "\""))
				{
					return config;
				}
			}
		}
		return null;
	}

	/**
	 * A configuration for the network SSID. Type 1 is open (no password), 2 WEP and 3 WPA/WPA2
	 * with the pre-shared key Password.
	 */
	public WifiConfiguration CreateWifiInfo(String SSID, String Password, int Type)
	{
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		config.SSID = "\"" + SSID + "\"";
		if (Type == 1)
		{
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		else if (Type == 2)
		{
			config.wepKeys[0] = "\"" + Password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		else if (Type == 3)
		{
			config.preSharedKey = "\"" + Password + "\"";
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.status = WifiConfiguration.Status.ENABLED;
		}
		return config;
	}

	/** Saves the configuration and joins that network; true when the join was accepted. */
	public boolean addNetwork(WifiConfiguration wcg)
	{
		int wcgID = mWifiManager.addNetwork(wcg);
		// -1: the configuration was refused, so there is nothing to join.
		if (wcgID == -1)
		{
			return false;
		}
		return mWifiManager.enableNetwork(wcgID, true);
	}

	/** Joins the saved network with this id; true when the join was accepted. */
	public boolean enableNetwork(int networkId)
	{
		return mWifiManager.enableNetwork(networkId, true);
	}
}
