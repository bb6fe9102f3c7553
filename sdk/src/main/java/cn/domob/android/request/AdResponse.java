/*
 * Plain holder filled by ResponseParser; BaseAdController counts a set error or missing ad content
 * as no fill.
 */
package cn.domob.android.request;

import cn.domob.android.data.model.AdConfig;
import cn.domob.android.data.model.ControlConfig;

/** A parsed server response: its sid and either an error or an ad (with its control section). */
public class AdResponse {
	public String sid;
	public ResponseParser.ErrorInfo error;
	public AdConfig adConfig;
	public ControlConfig control;
}
