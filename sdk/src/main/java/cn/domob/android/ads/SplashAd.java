/*
 * Keeps at most one loaded ad per placement in a static map shared by every SplashAd, guarded by
 * locking that map. The constructor and each splash call start a fetch, so an ad is ready for the
 * next launch; onAdLoaded only stores the result. splash takes the held ad out and adds its view,
 * with a skip button, to the caller's ViewGroup. It removes the view after SPLASH_DURATION or on
 * skip. Load failures reach the listener only while nothing is on screen.
 */
package cn.domob.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import cn.domob.android.data.request.AdLoadRequest;
import cn.domob.android.request.AdResponse;
import cn.domob.android.request.base.BaseAdController;

import java.util.HashMap;

/**
 * A splash ad. Its ad is fetched ahead and held for its placement: splash() shows the held ad, and
 * one is fetched for the next time whenever none is held.
 */
public class SplashAd {

	public enum SplashMode {
		SplashModeFullScreen
	}

	public static final long SPLASH_DURATION = 3000;
	/**
	 * Keyed by placement id; a newer fetched ad replaces the held one.
	 */
	private static final HashMap<String, AdResponse> held = new HashMap<String, AdResponse>();

	private final Activity activity;
	private final String placementId;
	private final BaseAdController controller;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private SplashAdListener listener;
	private ViewGroup container;
	private View shown;

	public SplashAd(Activity activity, String publisherId, String placementId, SplashMode mode) {
		this.activity = activity;
		this.placementId = placementId;
		controller = new BaseAdController(activity, publisherId, placementId) {
			@Override
			protected Context getActionContext() {
				return SplashAd.this.activity;
			}

			@Override
			protected void onAdLoaded(AdResponse response) {
				synchronized (held) {
					held.put(SplashAd.this.placementId, response);
				}
			}

			@Override
			protected void onAdFailed(AdManager.ErrorCode errorCode) {
				// The next ad's fetch does not end the splash on screen.
				if (listener != null && shown == null) {
					listener.onSplashLoadFailed();
				}
			}

			@Override
			protected void onAdClicked() {
			}

			@Override
			protected void onOverlayPresented() {
			}

			@Override
			protected void onOverlayDismissed() {
			}

			@Override
			protected void onLeaveApplication() {
			}
		};
		// Fetches only when nothing usable is held, so creating SplashAds for a placement with a
		// valid held ad sends no request.
		if (!isSplashAdReady()) {
			fetch();
		}
	}

	private void fetch() {
		AdLoadRequest request = new AdLoadRequest();
		request.type = "3";
		controller.load(request);
	}

	public void setSplashAdListener(SplashAdListener listener) {
		this.listener = listener;
	}

	/** Whether an ad of this placement is held and not expired. */
	public boolean isSplashAdReady() {
		synchronized (held) {
			AdResponse ad = held.get(placementId);
			// expireTime is in seconds, so the clock is divided by 1000: with expireTime 1000,
			// 999500 ms (999 s) is ready and 1000000 ms (1000 s) is not.
			return ad != null && ad.adConfig.expireTime > System.currentTimeMillis() / 1000;
		}
	}

	/** Shows the held ad in the view for SPLASH_DURATION or until it is skipped, then dismisses it. */
	public void splash(Activity activity, ViewGroup view) {
		AdResponse ad;
		synchronized (held) {
			// The check and the removal happen under one lock (the lock taken inside
			// isSplashAdReady is the same monitor), so two splashes cannot take the same ad.
			ad = isSplashAdReady() ? held.remove(placementId) : null;
		}
		if (ad == null) {
			if (listener != null) {
				listener.onSplashLoadFailed();
			}
			return;
		}
		// A fetch for next time starts as soon as the held ad is taken.
		fetch();
		container = view;
		FrameLayout layout = new FrameLayout(activity);
		layout.addView(controller.createAdView(activity, ad));
		Button skip = new Button(activity);
		skip.setText("跳过");
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		layout.addView(skip, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		view.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Set before the timer, so both the dismiss guard and onAdFailed see the splash as on
		// screen.
		shown = layout;
		if (listener != null) {
			listener.onSplashPresent();
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		}, SPLASH_DURATION);
	}

	private void dismiss() {
		// Skip and the timer both call this; the null check lets only the first call remove the
		// view and fire onSplashDismiss.
		if (shown == null) {
			return;
		}
		container.removeView(shown);
		shown = null;
		if (listener != null) {
			listener.onSplashDismiss();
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
