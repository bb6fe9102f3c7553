/*
 * cacheAds records an AppInfo for each response entry under a key made of the controller class,
 * rgid and rid. It then starts a background download of the entry's url, which fills in the file
 * path once the file is there. find looks the entry up by the same key. The map is static and
 * locked on each access, so download callbacks and lookups share it.
 */
package cn.domob.android.cache;

import android.content.Context;

import cn.domob.android.download.AdListener;
import cn.domob.android.download.AdManager;
import cn.domob.android.download.DownloadError;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cache entries of responses ({"rgid", "rid", "url"}), kept per controller class and fetched
 * ahead in the background so that a later download action finds the file already held.
 */
public class AdCacheHelper {

	private static final HashMap<String, AppInfo> entries = new HashMap<String, AppInfo>();

	private static String key(Class<?> cls, String rgid, String rid) {
		// For example, AdView's class with rgid "12" and rid "3" gives
		// "cn.domob.android.ads.AdView/12/3"; the same pair under another class is a separate
		// entry.
		return cls.getName() + "/" + rgid + "/" + rid;
	}

	public static void cacheAds(Class<?> cls, Context context, JSONArray cache, String tracker,
			String slotId, String eventTracker) {
		for (int i = 0; i < cache.length(); i++) {
			JSONObject entry = cache.optJSONObject(i);
			// An entry is found by its rgid and rid: one that lacks either is not kept.
			if (entry == null || !entry.has("rgid") || !entry.has("rid")) {
				continue;
			}
			final AppInfo info = new AppInfo(slotId, tracker, eventTracker);
			synchronized (entries) {
				entries.put(key(cls, entry.optString("rgid"), entry.optString("rid")), info);
			}
			String url = entry.optString("url", null);
			// An entry without a url stays in the map with its path left as "empty".
			if (url == null) {
				continue;
			}
			AdManager.getInstance().download(context, url, new AdListener() {
				@Override
				public void onStart(String url, String refer) {
				}

				@Override
				public void onProgress(long progress, long max) {
				}

				@Override
				public void onFinish(String url, String refer, String mimetype, File file) {
					info.setFilePath(file.getAbsolutePath());
				}

				@Override
				public void onError(DownloadError error) {
					// A file already on disk counts as fetched; any other error leaves the path as
					// "empty".
					if (error.getType() == DownloadError.DownloadErrorType.DOWNLOADFILE_EXISTING) {
						info.setFilePath(error.getFile().getAbsolutePath());
					}
				}
			});
		}
	}

	/** The entry of that rgid and rid, or null when no response cached it. */
	public static AppInfo find(Class<?> cls, Context context, String rgid, String rid) {
		synchronized (entries) {
			return entries.get(key(cls, rgid, rid));
		}
	}
}
