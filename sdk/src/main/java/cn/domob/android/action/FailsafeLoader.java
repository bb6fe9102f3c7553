/*
 * Tries in order to start the app named by pkg, then the intent parsed from url. On success the
 * callback hears onSuccess; otherwise it hears onFailed and, when a failsafe url is present,
 * onRedirect with that url. All three values come from the query of the uri given at construction,
 * and start() does the whole run synchronously.
 */
package cn.domob.android.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.domob.android.util.Logger;

/**
 * "domob://launch?pkg=...&url=...&failsafe=...": starts the installed package, or else the intent
 * url; when neither starts, the failsafe url is handed on.
 */
public class FailsafeLoader {

	public interface Callback {
		void onSuccess();

		void onFailed();

		void onRedirect(String url);
	}

	private static Logger logger = new Logger(FailsafeLoader.class.getSimpleName());
	private final Context context;
	private final Uri uri;
	private final Callback callback;

	public FailsafeLoader(Context context, Uri uri, Callback callback) {
		this.context = context;
		this.uri = uri;
		this.callback = callback;
	}

	public void start() {
		Intent intent = null;
		String pkg = uri.getQueryParameter("pkg");
		// Without a context or a pkg the package lookup is skipped. A package that is not
		// installed gives a null intent and falls through to url.
		if (context != null && !TextUtils.isEmpty(pkg)) {
			intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
		}
		String url = uri.getQueryParameter("url");
		if (intent == null && !TextUtils.isEmpty(url)) {
			try {
				// URI_INTENT_SCHEME parses intent: urls into a full Intent; a parse error is
				// logged and leaves the intent null.
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			} catch (Exception e) {
				logger.logException(e);
			}
		}
		if (intent != null) {
			try {
				// NEW_TASK is needed because starting an activity from a context that is not an
				// Activity requires it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				callback.onSuccess();
				// Returning here keeps onFailed and the failsafe redirect from running after a
				// successful start.
				return;
			} catch (Exception e) {
				logger.logException(e);
			}
		}
		// A failed startActivity also lands here, and onFailed always comes before onRedirect.
		callback.onFailed();
		String failsafe = uri.getQueryParameter("failsafe");
		if (!TextUtils.isEmpty(failsafe)) {
			callback.onRedirect(failsafe);
		}
	}
}
