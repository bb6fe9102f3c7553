/*
 * The cid goes into the app's private shared preferences and survives restarts; the ad id is held
 * only in a static field for this process.
 */
package cn.domob.android.request;

import android.content.Context;

/** What the SDK keeps of this app between requests: the server's cid and the tracked ad id. */
public class AppInfo {

	public static final String PREFERENCES = "domob_app";
	private static String adId;

	public static void saveCid(Context context, String cid) {
		// commit writes synchronously, blocking the calling thread until stored.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("cid", cid).commit();
	}

	public static String getCid(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("cid", null);
	}

	public static void setAdId(String id) {
		adId = id;
	}
}
