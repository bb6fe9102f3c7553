/*
 * An InterstitialAd whose events are forwarded one to one to a DomobInterstitialAdListener. Error
 * codes are mapped to the older enum, and the clicked ad is reported as this DomobInterstitialAd.
 */
package cn.domob.android.ads;

import android.app.Activity;

/**
 * The older name of InterstitialAd, telling a DomobInterstitialAdListener. The size it took is no
 * longer used: the ad fills the screen.
 */
public class DomobInterstitialAd extends InterstitialAd {

	/**
	 * The size argument exists only to keep the older signature; it reaches neither the base class
	 * nor a field.
	 */
	public DomobInterstitialAd(Activity activity, String publisherId, String placementId, String size) {
		super(activity, publisherId, placementId);
	}

	/**
	 * The anonymous InterstitialAdListener keeps the given listener and forwards every callback in
	 * the order it arrives, dropping none.
	 */
	public void setInterstitialAdListener(final DomobInterstitialAdListener listener) {
		setInterstitialAdListener(new InterstitialAdListener() {
			@Override
			public void onInterstitialAdReady() {
				listener.onInterstitialAdReady();
			}

			@Override
			public void onInterstitialAdFailed(AdManager.ErrorCode errorCode) {
				listener.onInterstitialAdFailed(DomobAdManager.ErrorCode.of(errorCode));
			}

			@Override
			public void onInterstitialAdPresent() {
				listener.onInterstitialAdPresent();
			}

			@Override
			public void onInterstitialAdDismiss() {
				listener.onInterstitialAdDismiss();
			}

			@Override
			public void onInterstitialAdClicked(InterstitialAd interstitialAd) {
				// The base class reports an InterstitialAd, but the older listener receives this
				// subclass instance instead.
				listener.onInterstitialAdClicked(DomobInterstitialAd.this);
			}

			@Override
			public void onLandingPageOpen() {
				listener.onLandingPageOpen();
			}

			@Override
			public void onLandingPageClose() {
				listener.onLandingPageClose();
			}

			@Override
			public void onInterstitialAdLeaveApplication() {
				listener.onInterstitialAdLeaveApplication();
			}
		});
	}
}
