/*
 * A process-wide singleton tracks which urls are downloading and which were asked to stop.
 * download() checks storage, an existing target and a duplicate on the caller's thread, then
 * streams the body on an HttpClient pool thread into a .part file that is renamed to the target
 * once complete. stop() only sets a flag; the worker sees it between blocks.
 */
package cn.domob.android.download;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import cn.domob.android.download.DownloadError.DownloadErrorType;
import cn.domob.android.net.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.UUID;

/** Downloads files (such as an ad's app) to external storage, one download per url at a time. */
public class AdManager {

	private static AdManager instance;
	/**
	 * Urls with a worker in progress, guarded by this object's lock; added in download and removed
	 * when the worker ends.
	 */
	private final HashSet<String> running = new HashSet<String>();
	/**
	 * Urls asked to stop; the worker reads them through isStopping under the same lock.
	 */
	private final HashSet<String> stopping = new HashSet<String>();

	/**
	 * Created lazily under the class lock, so concurrent first calls get one instance.
	 */
	public static synchronized AdManager getInstance() {
		if (instance == null) {
			instance = new AdManager();
		}
		return instance;
	}

	public static File getDownloadDir() {
		// getTarget puts every file directly in this folder.
		return new File(Environment.getExternalStorageDirectory(), "download");
	}

	/** Where the file of the url goes in the download folder: one name per url, ending in its last path segment. */
	public static File getTarget(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		return new File(getDownloadDir(), UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8))
				+ (name == null ? ".apk" : "-" + name));
	}

	public void download(Context context, final String url, final AdListener listener) {
		// These checks run on the caller's thread, so their onError arrives before download
		// returns.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			listener.onError(new DownloadError(DownloadErrorType.SDCARD_UNMOUNTED, null, null));
			return;
		}
		final File file = getTarget(url);
		// A finished file is reported, not fetched again; a partial one lives under ".part" and
		// never matches here.
		if (file.isFile()) {
			listener.onError(new DownloadError(DownloadErrorType.DOWNLOADFILE_EXISTING, file, null));
			return;
		}
		synchronized (this) {
			// add returns false when the url is already running, which rejects a second concurrent
			// download of it.
			if (!running.add(url)) {
				listener.onError(new DownloadError(DownloadErrorType.REPEAT_DOWNLOAD, null, null));
				return;
			}
			// Clears a stop left from an earlier run, so it cannot cancel this one at its first
			// block.
			stopping.remove(url);
		}
		final HttpClient client = new HttpClient(context);
		client.execute(new Runnable() {
			@Override
			public void run() {
				DownloadError error = null;
				try {
					error = fetch(client, url, file, listener);
				} catch (IOException e) {
					// Any I/O failure in open, read or write becomes NETWORK_ERROR with the
					// exception text.
					error = new DownloadError(DownloadErrorType.NETWORK_ERROR, null, e.toString());
				} finally {
					synchronized (AdManager.this) {
						// Removed before onError is called, so the listener may start the same url
						// again from its error callback.
						running.remove(url);
					}
				}
				if (error != null) {
					listener.onError(error);
				}
			}
		});
	}

	/** Stops the download of the url, if one runs; it then ends with STOP_DOWNLOAD. */
	public synchronized void stop(String url) {
		// A url that is not running is ignored, so stop cannot cancel a download started later.
		if (running.contains(url)) {
			stopping.add(url);
		}
	}

	private synchronized boolean isStopping(String url) {
		return stopping.contains(url);
	}

	private DownloadError fetch(HttpClient client, String url, File file, AdListener listener) throws IOException {
		HttpURLConnection connection = client.open(url);
		try {
			// Any status other than 200 ends the download before onStart.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return new DownloadError(DownloadErrorType.NETWORK_ERROR, null, "status " + connection.getResponseCode());
			}
			// -1 when unknown; such a download passes the space check and reports progress for
			// every block.
			long max = connection.getContentLength();
			File dir = file.getParentFile();
			if (!dir.isDirectory() && !dir.mkdirs()) {
				return new DownloadError(DownloadErrorType.SDCARD_UNMOUNTED, null, "cannot create " + dir);
			}
			if (max > dir.getUsableSpace()) {
				return new DownloadError(DownloadErrorType.FREESPACE_LACK, null, null);
			}
			listener.onStart(url, connection.getURL().toString());
			// Writing to a side file keeps a partial body from ever sitting at the target name,
			// which download() would take as finished.
			File part = new File(dir, file.getName() + ".part");
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				long progress = 0;
				long percent = -1;
				for (int n; (n = in.read(buffer)) > 0;) {
					// Checked before each write, so a stop takes effect once the next block has
					// been read; the partial file is deleted.
					if (isStopping(url)) {
						out.close();
						part.delete();
						return new DownloadError(DownloadErrorType.STOP_DOWNLOAD, null, null);
					}
					out.write(buffer, 0, n);
					progress += n;
					// Reported when the whole percentage changes, not for each block.
					if (max <= 0 || progress * 100 / max != percent) {
						// e.g. max 100000: after 8192 bytes percent is 8 and is reported, after
						// 16384 it is 16; further blocks within the same whole percent are not
						// reported.
						percent = max <= 0 ? -1 : progress * 100 / max;
						listener.onProgress(progress, max);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A failed rename is reported as SDCARD_UNMOUNTED with the target in the detail.
			if (!part.renameTo(file)) {
				return new DownloadError(DownloadErrorType.SDCARD_UNMOUNTED, null, "cannot write " + file);
			}
			listener.onFinish(url, connection.getURL().toString(), connection.getContentType(), file);
			return null;
		} finally {
			// Runs on every path, including the early returns and exceptions.
			connection.disconnect();
		}
	}
}
