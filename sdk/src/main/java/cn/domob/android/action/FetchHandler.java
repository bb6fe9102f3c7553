/*
 * Takes a fetch action uri, pulls its url query parameter and hands it to one HttpClient made per
 * handler; handle reports whether a request was started.
 */
package cn.domob.android.action;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.domob.android.net.HttpClient;

/** "domob://fetch?url=...": requests the url in the background. */
public class FetchHandler {

	private final HttpClient client;

	public FetchHandler(Context context) {
		client = new HttpClient(context);
	}

	public boolean handle(Uri uri) {
		String url = uri.getQueryParameter("url");
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		client.request(url, null);
		return true;
	}
}
