/*
 * Wraps a BaseAdController whose load result is kept in ready until showInterstitialAd builds the
 * ad view from it inside a full-screen dialog with a close button. Showing clears ready, so each
 * loaded ad is shown at most once and another loadInterstitialAd is needed for the next. The
 * activity it was shown in becomes the context actions open in. Controller events are forwarded to
 * the InterstitialAdListener when one is set.
 */
package cn.domob.android.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import cn.domob.android.data.request.AdLoadRequest;
import cn.domob.android.request.AdResponse;
import cn.domob.android.request.base.BaseAdController;

/** A full-screen ad: loaded ahead, then shown over an activity with a close control. */
public class InterstitialAd {

	private final Activity activity;
	private final BaseAdController controller;
	private InterstitialAdListener listener;
	/**
	 * The loaded ad waiting to be shown, or null.
	 */
	private AdResponse ready;
	/**
	 * Null until the first show, then the activity of the latest show.
	 */
	private Activity shownIn;

	public InterstitialAd(Activity activity, String publisherId, String placementId) {
		this.activity = activity;
		controller = new BaseAdController(activity, publisherId, placementId) {
			@Override
			protected Context getActionContext() {
				// Before any show, actions open in the constructor's activity.
				return shownIn == null ? InterstitialAd.this.activity : shownIn;
			}

			@Override
			protected void onAdLoaded(AdResponse response) {
				// A newer load replaces an ad that has not been shown yet.
				ready = response;
				if (listener != null) {
					listener.onInterstitialAdReady();
				}
			}

			@Override
			protected void onAdFailed(AdManager.ErrorCode errorCode) {
				if (listener != null) {
					listener.onInterstitialAdFailed(errorCode);
				}
			}

			@Override
			protected void onAdClicked() {
				if (listener != null) {
					listener.onInterstitialAdClicked(InterstitialAd.this);
				}
			}

			@Override
			protected void onOverlayPresented() {
				if (listener != null) {
					listener.onLandingPageOpen();
				}
			}

			@Override
			protected void onOverlayDismissed() {
				if (listener != null) {
					listener.onLandingPageClose();
				}
			}

			@Override
			protected void onLeaveApplication() {
				if (listener != null) {
					listener.onInterstitialAdLeaveApplication();
				}
			}
		};
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	/** onInterstitialAdReady or onInterstitialAdFailed follows. */
	public void loadInterstitialAd() {
		AdLoadRequest request = new AdLoadRequest();
		// Interstitial requests carry type "2", and each load uses a fresh request.
		request.type = "2";
		controller.load(request);
	}

	/** Shows the loaded ad over the activity (once); closing it gives onInterstitialAdDismiss. */
	public void showInterstitialAd(Activity activity) {
		// Without a loaded ad, nothing is shown and no callback fires.
		if (ready == null) {
			return;
		}
		shownIn = activity;
		FrameLayout layout = new FrameLayout(activity);
		layout.addView(controller.createAdView(activity, ready));
		// Cleared as soon as the view is built, so a second call shows nothing until the next
		// load.
		ready = null;
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
		Button close = new Button(activity);
		close.setText("关闭");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Added after the ad view, so the close button sits above it at the top right.
		layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		dialog.setContentView(layout);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (listener != null) {
					listener.onInterstitialAdDismiss();
				}
			}
		});
		dialog.show();
		if (listener != null) {
			listener.onInterstitialAdPresent();
		}
	}

	/** The reports that the mediation adapters call by name on this class. */
	private void domobAdLoad() {
		controller.reportEvent("ad_load");
	}

	private void domobAdImpression() {
		controller.reportImpression();
	}

	private void domobAdDismiss() {
		controller.reportEvent("ad_dismiss");
	}
}
