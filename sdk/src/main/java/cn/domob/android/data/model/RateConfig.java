/*
 * Plain public fields, set by whoever parses the section; nothing here checks or defaults them.
 */
package cn.domob.android.data.model;

/** The "pb[rate]" section: when to ask the user to rate the app. */
public class RateConfig {
	public int notifyLimit;
	public String content;
	public int notifyType;
	public String rateUrl;
	public int notifyRetryInterval;
	public int notifyRetryTimes;
}
