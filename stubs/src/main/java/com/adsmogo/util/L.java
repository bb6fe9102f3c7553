// Stand-in for the mediation host program that loads the adapters; not part of the SDK.
package com.adsmogo.util;

import android.util.Log;

/** The host's log. */
public class L {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d_developer(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
