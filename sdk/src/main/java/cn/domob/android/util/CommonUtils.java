/*
 * Small package-manager and intent helpers.
 */
package cn.domob.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class CommonUtils {

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			// Flags 0: only existence is checked; NameNotFoundException means the package is
			// absent.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** A VIEW intent for the uri, started as a new task when the context is no activity. */
	public static Intent createViewIntent(Context context, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (!(context instanceof android.app.Activity)) {
			// Android requires NEW_TASK when an activity is started from a context that is not an
			// activity, such as the application context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
