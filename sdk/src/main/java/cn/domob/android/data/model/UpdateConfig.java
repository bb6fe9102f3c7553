/*
 * Plain public fields with no logic; versionCode and size are kept as strings, so any numeric use
 * is left to the code that reads them.
 */
package cn.domob.android.data.model;

/** The "pb[update]" section: a newer version of the app. */
public class UpdateConfig {
	public String name;
	public int notifyType;
	public String versionCode;
	public String versionName;
	public String url;
	public String size;
	public String md5;
	public String updateLog;
	public boolean force;
	public boolean skippable;
	public int notifyRetryTimes;
	public int notifyRetryInterval;
}
