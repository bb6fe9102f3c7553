/*
 * An immutable record of one download started by an ad, filled once by its constructor. Only the
 * download url can change later, through setUrl, and the getters return what was stored.
 */
package cn.domob.android.action;

/** One app download started by an ad, and what to report of it. */
public class DownloadTask {
	private final int notificationId;
	private final String appName;
	private final String adId;
	private final String packageName;
	private final int versionCode;
	private final String versionName;
	private final String landingPageUrl;
	private final boolean autoStart;
	/**
	 * This is the only mutable field, so the url can be replaced after the task is made.
	 */
	private String url;

	public DownloadTask(int notificationId, String appName, String adId, String packageName, int versionCode,
			String versionName, String landingPageUrl, Boolean autoStart, String publisherId, String appId,
			String url) {
		this.notificationId = notificationId;
		this.appName = appName;
		this.adId = adId;
		this.packageName = packageName;
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.landingPageUrl = landingPageUrl;
		// A null autoStart is stored as false, so isAutoStart never unboxes a null.
		this.autoStart = autoStart != null && autoStart;
		this.url = url;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public String getAppName() {
		return appName;
	}

	public String getAdId() {
		return adId;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getLandingPageUrl() {
		return landingPageUrl;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
