/*
 * A thin wrapper over android.util.Log; each instance only adds its name before the message.
 */
package cn.domob.android.util;

import android.util.Log;

/**
 * The SDK's log: every line goes under one tag, prefixed by the name of the class that logs.
 */
public class Logger {

	private static final String TAG = "DomobSDK";
	private final String name;

	public Logger(String name) {
		this.name = name;
	}

	public static String getTag() {
		return TAG;
	}

	public void debug(String msg) {
		Log.d(TAG, name + ": " + msg);
	}

	public void info(String msg) {
		Log.i(TAG, name + ": " + msg);
	}

	public void error(String msg) {
		Log.e(TAG, name + ": " + msg);
	}

	public void error(Throwable e) {
		// Passing the throwable makes Log append its stack trace.
		Log.e(TAG, name + ": " + e, e);
	}

	public void logException(Throwable e) {
		// Warning level, unlike error(Throwable), though also with the stack trace.
		Log.w(TAG, name + ": " + e, e);
	}

	public void printStackTrace(Throwable e) {
		// The stack trace is folded into the message text.
		Log.e(TAG, name + ": " + Log.getStackTraceString(e));
	}
}
