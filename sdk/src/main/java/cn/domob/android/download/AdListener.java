/*
 * A download gives onStart, then zero or more onProgress, then onFinish; onError may come at any
 * point instead and ends it.
 */
package cn.domob.android.download;

import java.io.File;

/** What a download reports, on its background thread. */
public interface AdListener {

	/** refer is the url the file actually comes from (after redirects). */
	void onStart(String url, String refer);

	/**
	 * max is the content length, or -1 when the server gave none.
	 */
	void onProgress(long progress, long max);

	void onFinish(String url, String refer, String mimetype, File file);

	void onError(DownloadError error);
}
