/*
 * Reads the carrier name and connection type, giving fixed fallbacks rather than null.
 */
package cn.domob.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class DeviceUtil {

	/** The name of the mobile network operator, or "" when there is none. */
	public static String getCarrierName(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing service or a null name both give "".
		String name = tm == null ? null : tm.getNetworkOperatorName();
		return name == null ? "" : name;
	}

	/** "wifi", the mobile network's subtype name (such as "LTE"), or "unknown" when offline. */
	public static String getNetworkType(Context context) {
		// Wrapped because reading the network state without its permission throws
		// SecurityException.
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			// Covers both no active network and one that is not yet connected.
			if (info == null || !info.isConnected()) {
				return "unknown";
			}
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				return "wifi";
			}
			// Any other connected network, e.g. mobile LTE, gives its subtype name.
			return info.getSubtypeName();
		} catch (SecurityException e) {
			return "unknown";
		}
	}
}
