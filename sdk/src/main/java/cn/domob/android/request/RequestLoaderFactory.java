/*
 * Builds a loader by reflection through its public constructor taking exactly (Context,
 * HttpClient, String, String).
 */
package cn.domob.android.request;

import android.content.Context;

import cn.domob.android.net.HttpClient;

public class RequestLoaderFactory {

	/** A loader of the given class for one publisher's placement. */
	public static <T extends AdRequestLoader> T create(Class<T> cls, Context context, HttpClient client,
			String publisherId, String placementId) {
		try {
			return cls.getConstructor(Context.class, HttpClient.class, String.class, String.class)
					.newInstance(context, client, publisherId, placementId);
		} catch (Exception e) {
			// Any failure, including a missing constructor or one that throws, becomes
			// IllegalArgumentException with the cause kept.
			throw new IllegalArgumentException("cannot create " + cls.getName(), e);
		}
	}
}
