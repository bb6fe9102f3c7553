/*
 * loadAd runs load() on the client's pool: it builds the request url from the targeting and the
 * loader's ids, reads the body as UTF-8 and parses it with ResponseParser. Each failure becomes a
 * LoadError whose code is the arg1 of the -1 message. Events and bitmaps go through the same
 * client. release() only stops delivery; a request already running still runs to its end.
 */
package cn.domob.android.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import cn.domob.android.ads.version.VersionInfo;
import cn.domob.android.constants.Constants;
import cn.domob.android.data.report.EventLogBuilder;
import cn.domob.android.data.request.AdLoadRequest;
import cn.domob.android.net.HttpClient;
import cn.domob.android.util.Logger;
import cn.domob.android.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Requests ads of one placement from the ad server. The answer goes to the caller's handler as
 * message 1 with the AdResponse, or message -1 with an error code in arg1: -1 connection failed,
 * -2 bad url, -3 status other than 200, -4 anything else, -5 body read failed, -6 timed out,
 * -7 bad JSON, -8 nothing parsed.
 */
public class AdRequestLoader {

	private static Logger logger = new Logger(AdRequestLoader.class.getSimpleName());
	private final Context context;
	private final HttpClient client;
	private final String publisherId;
	private final String placementId;
	/**
	 * Volatile because the caller writes it while a pool thread reads it.
	 */
	private volatile boolean released;

	public AdRequestLoader(Context context, HttpClient client, String publisherId, String placementId) {
		this.context = context;
		this.client = client;
		this.publisherId = publisherId;
		this.placementId = placementId;
	}

	public void loadAd(final Handler handler, final AdLoadRequest request) {
		client.execute(new Runnable() {
			@Override
			public void run() {
				// Obtained from the handler so the message targets it.
				Message message = handler.obtainMessage();
				try {
					message.obj = load(request);
					// A parse that yields nothing is reported as -8, not as success.
					if (message.obj == null) {
						message.what = -1;
						message.arg1 = -8;
					} else {
						message.what = 1;
					}
				} catch (LoadError e) {
					message.what = -1;
					message.arg1 = e.code;
				}
				// Checked once after the work, so release() during a request suppresses its answer
				// but not the request.
				if (!released) {
					handler.sendMessage(message);
				}
			}
		});
	}

	/**
	 * A checked exception carrying the numeric code from load() back to loadAd.
	 */
	private static class LoadError extends Exception {
		final int code;

		LoadError(int code, Throwable cause) {
			super(cause);
			this.code = code;
		}
	}

	private AdResponse load(AdLoadRequest request) throws LoadError {
		// A copy, so the request's map is not changed; the fixed keys below replace any targeting
		// entry of the same name.
		HashMap<String, String> params = new HashMap<String, String>(request.targeting);
		params.put("pid", publisherId);
		params.put("ppid", placementId);
		params.put("type", request.type);
		// Null until the server has given a cid; buildQuery then leaves the key out.
		params.put("cid", AppInfo.getCid(context));
		params.put("sdk", VersionInfo.getSdkVersion());
		String url = StringUtils.appendQuery(Constants.AD_REQUEST_PATH, StringUtils.buildQuery(params));
		HttpURLConnection connection;
		try {
			connection = client.open(url);
		} catch (MalformedURLException e) {
			// MalformedURLException is an IOException, so it is caught first to give -2 rather
			// than -1.
			throw new LoadError(-2, e);
		} catch (IOException e) {
			throw new LoadError(-1, e);
		}
		try {
			int status;
			try {
				status = connection.getResponseCode();
			} catch (SocketTimeoutException e) {
				// SocketTimeoutException is also an IOException; caught first so no answer within
				// HttpClient.TIMEOUT gives -6.
				throw new LoadError(-6, e);
			} catch (IOException e) {
				throw new LoadError(-1, e);
			}
			if (status != HttpURLConnection.HTTP_OK) {
				// Any status other than 200 gives -3 and no body is read.
				throw new LoadError(-3, null);
			}
			String body;
			try {
				body = new String(HttpClient.read(connection.getInputStream()), "UTF-8");
			} catch (SocketTimeoutException e) {
				throw new LoadError(-6, e);
			} catch (IOException e) {
				// Other read failures give -5; a timeout while reading still gives -6.
				throw new LoadError(-5, e);
			}
			// A JSONException from parsing is caught below as -7.
			return new ResponseParser(context, body, placementId).parse();
		} catch (JSONException e) {
			throw new LoadError(-7, e);
		} catch (LoadError e) {
			// Rethrown unchanged; without this clause the catch of Exception below would turn -3,
			// -5 and -6 into -4.
			throw e;
		} catch (Exception e) {
			logger.logException(e);
			// Anything else, e.g. a RuntimeException from the parser, is logged and becomes -4.
			throw new LoadError(-4, e);
		} finally {
			// Disconnects on every path once the connection exists.
			connection.disconnect();
		}
	}

	/** Sends the event to its url with its params and type. */
	public void sendEvent(EventLogBuilder.Event event) {
		// No extra params and no callback; the answer is ignored.
		client.request(event.toUrl(null), null);
	}

	/** Fetches and decodes an image; null when it cannot. Blocks: call it off the main thread. */
	public Bitmap loadBitmap(String url) {
		try {
			HttpURLConnection connection = client.open(url);
			try {
				// A 4xx or 5xx status makes getInputStream throw, which ends in the null return
				// below.
				InputStream in = connection.getInputStream();
				try {
					// decodeStream returns null for data it cannot decode.
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			logger.error("loadBitmap " + url + " failed: " + e);
			return null;
		}
	}

	/** No answer is delivered after this. */
	public void release() {
		released = true;
	}
}
