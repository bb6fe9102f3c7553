/*
 * Callbacks an AdView makes to its app, each passing the view; AdView checks for a null listener
 * before every call and asks onAdRequiresCurrentContext each time an action needs a context.
 */
package cn.domob.android.ads;

import android.content.Context;

/** What an AdView tells its app. */
public interface AdEventListener {

	void onEventAdReturned(AdView adView);

	void onAdFailed(AdView adView, AdManager.ErrorCode errorCode);

	void onAdClicked(AdView adView);

	void onAdOverlayPresented(AdView adView);

	void onAdOverlayDismissed(AdView adView);

	void onLeaveApplication(AdView adView);

	/** The context an action is opened in; null for the AdView's own. */
	Context onAdRequiresCurrentContext();
}
