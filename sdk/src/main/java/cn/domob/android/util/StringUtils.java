/*
 * Query-string helpers built on Uri.encode and Uri.decode; parseQuery and buildQuery are not exact
 * inverses, since buildQuery drops nulls and keeps no order.
 */
package cn.domob.android.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** Decodes "a=1&b=x%20y" into a map; a key without '=' maps to "". */
	public static HashMap<String, String> parseQuery(String encodedQuery) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (isEmpty(encodedQuery)) {
			return map;
		}
		for (String pair : encodedQuery.split("&")) {
			// Skips empty pieces, e.g. from "a=1&&b=2" or a trailing '&'.
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			// Split at the first '=', so "a=b=c" maps a to "b=c"; a repeated key keeps its last
			// value.
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(Uri.decode(key), Uri.decode(value));
		}
		return map;
	}

	/** Encodes a map as a query string; null values are left out. */
	public static String buildQuery(HashMap<String, String> params) {
		StringBuilder query = new StringBuilder();
		// Order follows HashMap iteration, not insertion.
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (e.getValue() == null) {
				continue;
			}
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue()));
		}
		return query.toString();
	}

	/** Adds a query string to a url that may already have one. */
	public static String appendQuery(String url, String query) {
		if (TextUtils.isEmpty(query)) {
			return url;
		}
		return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
	}
}
