/*
 * A single method through which an action url is passed back with the AdResponse it came from and
 * a boolean named report.
 */
package cn.domob.android.action;

import cn.domob.android.request.AdResponse;

/** Hands an action url back to the ActionManager that runs it. */
public interface ActionCallback {
	boolean handleActionUrl(String url, AdResponse response, boolean report);
}
