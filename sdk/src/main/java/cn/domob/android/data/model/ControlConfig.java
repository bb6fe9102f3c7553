/*
 * Keeps the given JSONObject itself, not a copy, so later changes to it show through values.
 */
package cn.domob.android.data.model;

import android.content.Context;

import org.json.JSONObject;

/** The control section of a response, kept as the server sent it. */
public class ControlConfig {
	public final JSONObject values;

	public ControlConfig(Context context, JSONObject values) {
		this.values = values;
	}
}
