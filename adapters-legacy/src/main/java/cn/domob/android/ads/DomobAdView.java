/*
 * A banner AdView that takes its size as a constructor argument. It reports its events to a
 * DomobAdEventListener by wrapping that listener in an AdEventListener.
 */
package cn.domob.android.ads;

import android.app.Activity;
import android.content.Context;

/** The older name of AdView: the same banner, sized at construction, telling a DomobAdEventListener. */
public class DomobAdView extends AdView {

	public DomobAdView(Activity activity, String publisherId, String placementId, String size) {
		super(activity, publisherId, placementId);
		// The size is applied right after the AdView constructor, so the view carries it from the
		// moment construction returns.
		setAdSize(size);
	}

	/**
	 * Every event reaches the older listener with DomobAdView.this rather than the AdView
	 * argument. Error codes are converted through DomobAdManager.ErrorCode.of, so an unmatched
	 * name would throw inside the failure callback.
	 */
	public void setAdEventListener(final DomobAdEventListener listener) {
		setAdEventListener(new AdEventListener() {
			@Override
			public void onEventAdReturned(AdView adView) {
				listener.onDomobAdReturned(DomobAdView.this);
			}

			@Override
			public void onAdFailed(AdView adView, AdManager.ErrorCode errorCode) {
				listener.onDomobAdFailed(DomobAdView.this, DomobAdManager.ErrorCode.of(errorCode));
			}

			@Override
			public void onAdClicked(AdView adView) {
				listener.onDomobAdClicked(DomobAdView.this);
			}

			@Override
			public void onAdOverlayPresented(AdView adView) {
				listener.onDomobAdOverlayPresented(DomobAdView.this);
			}

			@Override
			public void onAdOverlayDismissed(AdView adView) {
				listener.onDomobAdOverlayDismissed(DomobAdView.this);
			}

			@Override
			public void onLeaveApplication(AdView adView) {
				listener.onDomobLeaveApplication(DomobAdView.this);
			}

			@Override
			public Context onAdRequiresCurrentContext() {
				return listener.onDomobAdRequiresCurrentContext();
			}
		});
	}
}
