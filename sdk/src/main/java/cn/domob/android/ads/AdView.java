/*
 * A RelativeLayout that owns a BaseAdController and a single AdLoadRequest reused for every load.
 * The controller's callbacks swap in the loaded ad view and forward events to the AdEventListener
 * when one is set. After both success and failure, they schedule the refresh runnable on this
 * view's message queue. setAdSize fixes the pixel size that onMeasure then forces, and the
 * targeting setters fill the shared request, so they apply from the next load on.
 */
package cn.domob.android.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import cn.domob.android.data.request.AdLoadRequest;
import cn.domob.android.request.AdResponse;
import cn.domob.android.request.base.BaseAdController;

/**
 * A banner: requests an ad of its placement and shows it. Unless setRefreshable(false), it requests
 * a new ad REFRESH_INTERVAL after each result.
 */
public class AdView extends RelativeLayout {

	public static final String FLEXIBLE_BANNER = "FLEXIBLE_BANNER";
	public static final long REFRESH_INTERVAL = 30000;
	private static final int FLEXIBLE_HEIGHT_DP = 50;

	private final Activity activity;
	private final BaseAdController controller;
	private final AdLoadRequest request = new AdLoadRequest();
	private AdEventListener listener;
	private boolean refreshable = true;
	/** In pixels; -1 is the full width the parent gives. */
	private int adWidth = -1;
	private int adHeight;
	/**
	 * Posted through the view itself, so removeCallbacks on this view cancels it.
	 */
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			requestAdForAggregationPlatform();
		}
	};

	public AdView(Activity activity, String publisherId, String placementId) {
		super(activity);
		this.activity = activity;
		// Banner requests carry type "1", while InterstitialAd's carry "2" and SplashAd's "3".
		request.type = "1";
		setAdSize(FLEXIBLE_BANNER);
		controller = new BaseAdController(activity, publisherId, placementId) {
			@Override
			protected Context getActionContext() {
				// The app's listener may name the context actions open in; otherwise the activity
				// given at construction is used.
				Context context = listener == null ? null : listener.onAdRequiresCurrentContext();
				return context == null ? AdView.this.activity : context;
			}

			@Override
			protected void onAdLoaded(AdResponse response) {
				removeAllViews();
				addView(createAdView(getContext(), response), new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
				scheduleRefresh();
				if (listener != null) {
					listener.onEventAdReturned(AdView.this);
				}
			}

			@Override
			protected void onAdFailed(AdManager.ErrorCode errorCode) {
				// A failure also schedules a refresh, so a refreshable banner retries every
				// REFRESH_INTERVAL.
				scheduleRefresh();
				if (listener != null) {
					listener.onAdFailed(AdView.this, errorCode);
				}
			}

			@Override
			protected void onAdClicked() {
				if (listener != null) {
					listener.onAdClicked(AdView.this);
				}
			}

			@Override
			protected void onOverlayPresented() {
				if (listener != null) {
					listener.onAdOverlayPresented(AdView.this);
				}
			}

			@Override
			protected void onOverlayDismissed() {
				if (listener != null) {
					listener.onAdOverlayDismissed(AdView.this);
				}
			}

			@Override
			protected void onLeaveApplication() {
				if (listener != null) {
					listener.onLeaveApplication(AdView.this);
				}
			}
		};
	}

	/** "WIDTHxHEIGHT" in dp (such as "320x50", "728x90"), or FLEXIBLE_BANNER: full width, 50 dp high. */
	public void setAdSize(String size) {
		// Sizes in dp are turned into pixels by the screen density: at density 2.0, "320x50" gives
		// 640x100, and FLEXIBLE_BANNER gives a height of 100 with the width left to the parent.
		float density = getResources().getDisplayMetrics().density;
		if (FLEXIBLE_BANNER.equals(size)) {
			adWidth = -1;
			adHeight = Math.round(FLEXIBLE_HEIGHT_DP * density);
		} else {
			// A size without an "x" throws ArrayIndexOutOfBoundsException, and a part that is not
			// a number throws NumberFormatException.
			String[] dp = size.split("x");
			adWidth = Math.round(Integer.parseInt(dp[0]) * density);
			adHeight = Math.round(Integer.parseInt(dp[1]) * density);
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both dimensions are EXACTLY, so the parent's height spec is ignored; a width of -1 takes
		// whatever width the parent offers.
		int width = adWidth < 0 ? MeasureSpec.getSize(widthMeasureSpec) : adWidth;
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(adHeight, MeasureSpec.EXACTLY));
	}

	public void setRefreshable(boolean refreshable) {
		this.refreshable = refreshable;
		if (!refreshable) {
			removeCallbacks(refresh);
		}
	}

	private void scheduleRefresh() {
		// Clearing first keeps at most one refresh pending.
		removeCallbacks(refresh);
		if (refreshable) {
			postDelayed(refresh, REFRESH_INTERVAL);
		}
	}

	public void setAdEventListener(AdEventListener listener) {
		this.listener = listener;
	}

	public void setUserGender(String gender) {
		request.targeting.put("gender", gender);
	}

	public void setUserBirthdayStr(String birthday) {
		request.targeting.put("birthday", birthday);
	}

	public void setUserPostcode(String postcode) {
		request.targeting.put("postcode", postcode);
	}

	/** Requests an ad now: onEventAdReturned or onAdFailed follows. */
	public void requestAdForAggregationPlatform() {
		// A manual request cancels the pending refresh; the next one is scheduled when this load
		// ends, whichever way it ends.
		removeCallbacks(refresh);
		controller.load(request);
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
