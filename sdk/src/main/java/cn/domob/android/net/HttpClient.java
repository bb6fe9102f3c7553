/*
 * Every instance shares one static cached thread pool, and a client holds no state of its own.
 * open() builds a GET with 20 s connect and read timeouts; request() runs it on the pool, reads
 * the whole body and passes it to the callback; read() drains and closes any stream.
 */
package cn.domob.android.net;

import android.content.Context;

import cn.domob.android.constants.Constants;
import cn.domob.android.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's HTTP GET, on a shared pool of background threads. Urls that start with '/' are paths of
 * the ad server (see Constants).
 */
public class HttpClient {

	private static Logger logger = new Logger(HttpClient.class.getSimpleName());
	/**
	 * Cached pool: idle threads are reused and new ones are made on demand, so concurrent requests
	 * do not wait for each other.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	public static final int TIMEOUT = 20000;

	/** Plain HTTP needs nothing of the caller's context. */
	public HttpClient(Context context) {
	}

	/** Runs work on the client's background threads. */
	public void execute(Runnable work) {
		EXECUTOR.execute(work);
	}

	/** Opens a GET of the url, not yet connected; a malformed url throws. */
	public HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(Constants.resolve(url)).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}

	/** Requests the url in the background; the callback, when given, gets the status and body. */
	public void request(final String url, final HttpCallback callback) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = open(url);
					try {
						int status = connection.getResponseCode();
						// HttpURLConnection throws from getInputStream for 4xx and 5xx, so those
						// bodies come from the error stream, which may be null; e.g. a 404 with no
						// body gives an empty array.
						InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
						byte[] body = in == null ? new byte[0] : read(in);
						if (callback != null) {
							callback.onResponse(status, body);
						}
					} finally {
						connection.disconnect();
					}
				} catch (Exception e) {
					// Catches open, read and callback failures alike, so an exception thrown by
					// onResponse also reaches onError.
					logger.error("request " + url + " failed: " + e);
					if (callback != null) {
						callback.onError(e);
					}
				}
			}
		});
	}

	public static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads to end of stream and holds the whole body in memory.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			// The stream is closed even when reading fails.
			in.close();
		}
	}
}
