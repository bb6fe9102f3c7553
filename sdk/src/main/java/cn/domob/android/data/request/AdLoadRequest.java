/*
 * Plain holder; the loader copies targeting into the query, then sets its own keys over it.
 */
package cn.domob.android.data.request;

import java.util.HashMap;

/** One ad request: the kind of ad and the user targeting that goes with it. */
public class AdLoadRequest {
	public String type;
	public HashMap<String, String> targeting = new HashMap<String, String>();
}
