/*
 * Callbacks that a DomobAdView reports through. DomobAdView.setAdEventListener adapts each
 * AdEventListener event onto the matching method here and passes the DomobAdView itself.
 */
package cn.domob.android.ads;

import android.content.Context;

/** The older name of AdEventListener, for a DomobAdView. */
public interface DomobAdEventListener {

	void onDomobAdReturned(DomobAdView adView);

	void onDomobAdFailed(DomobAdView adView, DomobAdManager.ErrorCode errorCode);

	void onDomobAdClicked(DomobAdView adView);

	void onDomobAdOverlayPresented(DomobAdView adView);

	void onDomobAdOverlayDismissed(DomobAdView adView);

	void onDomobLeaveApplication(DomobAdView adView);

	/**
	 * The wrapper returns this method's Context to the SDK unchanged.
	 */
	Context onDomobAdRequiresCurrentContext();
}
