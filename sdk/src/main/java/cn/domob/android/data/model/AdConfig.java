/*
 * Holds only public fields, with no parsing or checks of its own, so any field left unset keeps
 * Java's default of 0, false or null.
 */
package cn.domob.android.data.model;

import cn.domob.android.nativeads.NativeAdData;

import java.util.HashMap;

import org.json.JSONArray;

/** One ad of a server response, as ResponseParser reads it. */
public class AdConfig {
	public int adHeight;
	public int adWidth;
	public String adop;
	public int animation;
	public float impClose;
	public String baseUrl;
	/** Seconds since the epoch. */
	public long expireTime;
	public String clickTrackerUrl;
	public boolean showCloseButton;
	/** {x, y}, or null when the server gave no position. */
	public int[] closePosition;
	public String content;
	public String landingPageUrl;
	public String adId;
	public ExpandableConfig expandable;
	public String eventTracker;
	public String format;
	/**
	 * Kept as the raw JSONArray, left for its reader to interpret.
	 */
	public JSONArray frequency;
	public int height;
	public int width;
	public HashMap<String, String[]> impProgress;
	public String impressionUrl;
	public boolean rc;
	public int impMin;
	public String orientation;
	public String packageName;
	public String tracker;
	public String actionUrl;
	public VideoAdConfig videoAd;
	public NativeAdData nativeAdData;
	public HashMap<String, String> impressionParams;
	/**
	 * Arrays stay null rather than empty when unset, so readers must check before looping.
	 */
	public String[] impressionTrackers;
	public String[] thirdPartyClickTrackers;
	public boolean reportLandingPageFinish;
}
