/*
 * One dispatcher per id pair lives in a static map for the life of the process. sendReport adds
 * the two ids as pid and ppid, merges any extra params over them, and sends the report's GET
 * through the given client without waiting for the answer.
 */
package cn.domob.android.request;

import android.content.Context;

import cn.domob.android.data.report.EventLogBuilder;
import cn.domob.android.net.HttpClient;

import java.util.HashMap;

/** Sends the reports of one app's placement, each with the app and placement ids. */
public class AdRequestDispatcher {

	/**
	 * Guarded by the class lock through getInstance; entries are never removed.
	 */
	private static final HashMap<String, AdRequestDispatcher> instances = new HashMap<String, AdRequestDispatcher>();
	private final String appId;
	private final String publisherId;

	private AdRequestDispatcher(String appId, String publisherId) {
		this.appId = appId;
		this.publisherId = publisherId;
	}

	public static synchronized AdRequestDispatcher getInstance(Context context, String appId, String publisherId) {
		// e.g. ids "a" and "b" give the key "a/b".
		String key = appId + "/" + publisherId;
		AdRequestDispatcher instance = instances.get(key);
		if (instance == null) {
			instance = new AdRequestDispatcher(appId, publisherId);
			instances.put(key, instance);
		}
		return instance;
	}

	public void sendReport(HttpClient client, EventLogBuilder.Report report) {
		sendReport(client, report, null);
	}

	/** Sends the report to its url (Constants.EVENT_REPORT_URL when it has none) with the extra params. */
	public void sendReport(HttpClient client, EventLogBuilder.Report report, HashMap<String, String> params) {
		HashMap<String, String> all = new HashMap<String, String>();
		all.put("pid", appId);
		all.put("ppid", publisherId);
		// Added after the ids, so a caller's pid or ppid replaces them; in toUrl all of these in
		// turn override the report's own params.
		if (params != null) {
			all.putAll(params);
		}
		// No callback: the response is dropped, and a failure is only logged by HttpClient.
		client.request(report.toUrl(all), null);
	}
}
