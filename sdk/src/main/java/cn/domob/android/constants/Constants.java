/*
 * Static names and helpers for the SDK's urls; the server address is read from a system property
 * on every call, so setting it at run time takes effect on the next call.
 */
package cn.domob.android.constants;

public class Constants {

	/** The scheme of the SDK's own action urls, such as "domob://download?url=...". */
	public static final String ACTION_SCHEME = "domob";

	/** The ad format when the server names none. */
	public static final String DEFAULT_FORMAT = "html";

	/** The system property that names the ad server, such as "http://127.0.0.1:8080". */
	public static final String SERVER_PROPERTY = "cn.domob.server";

	/** Where the ad requests go, under the ad server. */
	public static final String AD_REQUEST_PATH = "/ad";

	/** Where reports without a url of their own go, under the ad server. */
	public static final String EVENT_REPORT_URL = "/event";

	/** The ad server, read on each request; this machine unless the setting names another. */
	public static String getServerUrl() {
		return System.getProperty(SERVER_PROPERTY, "http://127.0.0.1");
	}

	/** A path of the ad server (starting with '/') made absolute; other urls stay as they are. */
	public static String resolve(String url) {
		return url.startsWith("/") ? getServerUrl() + url : url;
	}
}
