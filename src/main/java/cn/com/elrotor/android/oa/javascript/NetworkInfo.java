/*
 * Exposes network, Wi-Fi, location and screen facts to JavaScript in a WebView, always as strings.
 * The constructor looks up the system services once and takes snapshots of the Wi-Fi connection
 * info, the network info, the default display and the last known locations. getConnectionType and
 * getLocation query again on every call. getBSSID and getSSID read the connection info captured in
 * the constructor, so they show the Wi-Fi state at construction time. getMacAddress reads the
 * hardware value once and stores it in shared preferences, and every later call returns the stored
 * copy.
 */
package cn.com.elrotor.android.oa.javascript;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkInfo {

	private Context mContext;

	private WifiManager mWifiMgr;

	private WifiInfo mWifiInfo;

	private ConnectivityManager mConnMgr;

	private android.net.NetworkInfo mWifi;

	private android.net.NetworkInfo mMobile;

	private Display mDisplay;

	private LocationManager mLocationManager;

	private Location mLocation_Gps;

	private Location mLocation_Network;

	private boolean mWifiState;

	public NetworkInfo(Context context) {
		mContext = context;

		// Wi-Fi is switched on briefly to read the connection info, then restored
		mWifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		boolean isWifiEnable = mWifiMgr.isWifiEnabled();
		if (!isWifiEnable) {
			mWifiMgr.setWifiEnabled(true);
		}
		// getBSSID and getSSID read this snapshot and never refresh it.
		mWifiInfo = mWifiMgr.getConnectionInfo();
		if (!isWifiEnable) {
			mWifiMgr.setWifiEnabled(false);
		}

		mConnMgr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifi = mConnMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		mMobile = mConnMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		mDisplay = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		mLocationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		mLocation_Gps = mLocationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		mLocation_Network = mLocationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	@JavascriptInterface
	public String getConnectionType() {
		String conType;
		// Both network infos are fetched again here so the answer reflects the current state and
		// not the constructor's snapshot.
		mWifi = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		mMobile = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Wi-Fi wins when both networks are connected. A null mobile info, as on a device with no
		// mobile network type, falls through to "NONE".
		if (mWifi.isConnected()) {
			conType = "WIFI";
		} else if (mMobile != null && mMobile.isConnected()) {
			conType = "3G";
		} else {
			conType = "NONE";
		}

		return conType;
	}

	@JavascriptInterface
	public String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {

		}
		// An empty string is returned both when no address matches and when the interface list
		// cannot be read.
		return "";
	}

	@JavascriptInterface
	public String getLocation() {

		double lat = 0;
		double lon = 0;
		String loc = "";
		mLocation_Gps = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		mLocation_Network = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// A GPS fix is used only when the GPS provider is enabled and a last fix exists. Otherwise
		// the network fix is used, and if that is also null the coordinates stay 0, giving
		// "Lat:0.000000;long:0.000000".
		if (mLocationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& mLocation_Gps != null) {
			lat = mLocation_Gps.getLatitude();
			lon = mLocation_Gps.getLongitude();
			loc = String.format("Lat:%f;long:%f", lat, lon);

		} else {

			if (mLocation_Network != null) {
				lat = mLocation_Network.getLatitude();
				lon = mLocation_Network.getLongitude();
			}
			loc = String.format("Lat:%f;long:%f", lat, lon);

		}
		return loc;
	}

	@JavascriptInterface
	public String getDisplay() {
		int width = mDisplay.getWidth();
		int height = mDisplay.getHeight();

		// For example, a 1080 by 1920 display gives "1080x1920".
		String display = String.format("%dx%d", width, height);

		return display;
	}
	
	@JavascriptInterface
	public String getBSSID(){
		return mWifiInfo.getBSSID();
	}
	
	@JavascriptInterface
	public String getMacAddress(){
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(
				"yq_client_preferences", Context.MODE_PRIVATE);
		// An empty stored value means nothing is cached yet. Wi-Fi is switched on only long enough
		// to read the address, and then its earlier state is restored.
		if (sharedPrefs.getString("DEVICE_MAC_ADDRESS_QY", "").equals("")) {
			WifiManager wifiManager_temp = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);

			boolean isWifiEnable_temp = wifiManager_temp.isWifiEnabled();
			if (!isWifiEnable_temp) {
				wifiManager_temp.setWifiEnabled(true);
			}
			WifiInfo wifiInfo_temp = wifiManager_temp.getConnectionInfo();

			if (!isWifiEnable_temp) {
				wifiManager_temp.setWifiEnabled(false);
			}

			String mac_address = wifiInfo_temp.getMacAddress();
			
			
			SharedPreferences.Editor prefsPrivateEditor = sharedPrefs.edit();
			prefsPrivateEditor.putString("DEVICE_MAC_ADDRESS_QY", mac_address);
			// commit writes synchronously, so the read below sees the value just stored.
			prefsPrivateEditor.commit();
		}
		
		return sharedPrefs.getString("DEVICE_MAC_ADDRESS_QY", "");
	}
	
	@JavascriptInterface
	public String getSSID(){
		return mWifiInfo.getSSID();
	}
}
