/*
 * Impressions and clicks are handled alike: each tracker url gets one GET on the shared HttpClient
 * pool, with no retry and no result. The frequency rules are stored as a JSON string in a
 * preferences file of their own.
 */
package cn.domob.android.tracking;

import android.content.Context;

import cn.domob.android.net.HttpClient;

import org.json.JSONArray;

/** Third-party trackers: each of their urls is requested once. */
public class AdImpressionTracker {

	public static final String PREFERENCES = "domob_tracking";
	public static final String FREQUENCY = "freq";

	public static void trackImpression(Context context, String[] trackers) {
		request(context, trackers);
	}

	public static void trackClick(Context context, String[] trackers) {
		request(context, trackers);
	}

	private static void request(Context context, String[] trackers) {
		// A missing context or tracker list is ignored.
		if (context == null || trackers == null) {
			return;
		}
		HttpClient client = new HttpClient(context);
		for (String url : trackers) {
			client.request(url, null);
		}
	}

	/** Keeps the ad's frequency rules for later requests; null removes them. */
	public static void saveFrequency(Context context, JSONArray frequency) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(FREQUENCY, frequency == null ? null : frequency.toString()).commit();
	}
}
