/*
 * Subclasses give the action context and the callbacks; the wiring is here. load() hands the
 * request to the loader, whose answer arrives on the main-thread handler and is sorted into
 * onAdLoaded or onAdFailed. createAdView records the response as the shown ad, and the reports
 * read their ids from it, so they carry no ad id until a view is made.
 */
package cn.domob.android.request.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.domob.android.action.ActionManager;
import cn.domob.android.ads.AdManager;
import cn.domob.android.ads.webview.DMWebView;
import cn.domob.android.data.report.EventLogBuilder;
import cn.domob.android.data.request.AdLoadRequest;
import cn.domob.android.net.HttpClient;
import cn.domob.android.request.AdRequestDispatcher;
import cn.domob.android.request.AdRequestLoader;
import cn.domob.android.request.AdResponse;
import cn.domob.android.request.RequestLoaderFactory;
import cn.domob.android.tracking.AdImpressionTracker;

/**
 * What the SDK's ad views share: the ad requests of a placement (answered on the main thread as
 * message 1 or -1), the ad shown in a DMWebView, a click run through ActionManager, and the
 * overlay (1002, 1003) and leave-application (1004) messages that ActionManager sends back; the
 * reports of the ad shown (impression, load and dismiss events).
 */
public abstract class BaseAdController {

	private final String publisherId;
	private final String placementId;
	private final Context appContext;
	private final HttpClient client;
	private final AdRequestLoader loader;
	private ActionManager actionManager;
	private Context actionContext;
	/**
	 * Set by createAdView and read by the reports; null until the first view is made.
	 */
	private AdResponse shown;

	/**
	 * Main looper, so every callback below runs on the UI thread whatever thread sent the message.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				AdResponse response = (AdResponse) msg.obj;
				// A response that parsed but holds an error or no content counts as no fill, not
				// as a load failure.
				if (response.error != null || response.adConfig == null
						|| TextUtils.isEmpty(response.adConfig.content)) {
					onAdFailed(AdManager.ErrorCode.NO_FILL);
				} else {
					onAdLoaded(response);
				}
				break;
			case -1:
				// arg1 holds the loader's negative code, e.g. -6 for a timeout, which
				// fromLoaderCode maps to the public code.
				onAdFailed(AdManager.ErrorCode.fromLoaderCode(msg.arg1));
				break;
			case 1002:
				onOverlayPresented();
				break;
			case 1003:
				onOverlayDismissed();
				break;
			case 1004:
				onLeaveApplication();
				break;
			default:
				break;
			}
		}
	};

	public BaseAdController(Context context, String publisherId, String placementId) {
		this.publisherId = publisherId;
		this.placementId = placementId;
		// Only the application context is kept, so the controller does not hold an activity.
		appContext = context.getApplicationContext();
		client = new HttpClient(appContext);
		// create() goes through AdRequestLoader's public four-argument constructor and throws
		// IllegalArgumentException if that fails.
		loader = RequestLoaderFactory.create(AdRequestLoader.class, appContext, client, publisherId, placementId);
	}

	public void load(AdLoadRequest request) {
		loader.loadAd(handler, request);
	}

	/** A web view showing the ad; a link its page opens is the ad's click. */
	public DMWebView createAdView(Context context, final AdResponse ad) {
		// Recorded before the view exists, so later reports refer to this ad.
		shown = ad;
		DMWebView webView = new DMWebView(context, publisherId, 1);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				click(url, ad);
				// true keeps the web view from navigating; every link goes to click instead.
				return true;
			}
		});
		// ad.adConfig must be set here; the base url lets relative links in the content resolve.
		webView.loadDataWithBaseURL(ad.adConfig.baseUrl,
				webView.injectScripts(ad.adConfig.content, new String[0]), "text/html", "UTF-8", null);
		return webView;
	}

	/** Runs the url's action (with the click report) in the context getActionContext() gives. */
	public void click(String url, AdResponse ad) {
		Context context = getActionContext();
		// A new ActionManager is made only when the action context changes, so one made for an
		// earlier context is not reused.
		if (actionManager == null || context != actionContext) {
			actionContext = context;
			actionManager = new ActionManager(context, handler, client, publisherId, placementId);
		}
		// onAdClicked runs before the action, so the subclass hears of the click even if the
		// action leaves the app.
		onAdClicked();
		actionManager.handleAction(url, ad);
	}

	/** The impression of the ad shown, sent as NativeAd.trackImpression sends it; nothing before one is shown. */
	public void reportImpression() {
		// With no impression url the third-party trackers are not requested either.
		if (shown == null || TextUtils.isEmpty(shown.adConfig.impressionUrl)) {
			return;
		}
		EventLogBuilder.Event event = new EventLogBuilder().newEvent();
		event.setUrl(shown.adConfig.impressionUrl);
		// Params first, then type, so type is "s" even if the params carry a type.
		event.setParams(shown.adConfig.impressionParams);
		event.setType("s");
		loader.sendEvent(event);
		AdImpressionTracker.trackImpression(appContext, shown.adConfig.impressionTrackers);
	}

	/** An event report (such as "ad_load"), with the id of the ad shown once there is one. */
	public void reportEvent(String name) {
		EventLogBuilder.ClickReportData report = new EventLogBuilder().newClickReportData();
		report.setEvent(name);
		if (shown != null) {
			report.setAdId(shown.adConfig.adId);
		}
		// pid is the publisher id and ppid the placement id, the same pair the ad request sends.
		AdRequestDispatcher.getInstance(appContext, publisherId, placementId).sendReport(client, report);
	}

	protected abstract Context getActionContext();

	protected abstract void onAdLoaded(AdResponse response);

	protected abstract void onAdFailed(AdManager.ErrorCode errorCode);

	protected abstract void onAdClicked();

	protected abstract void onOverlayPresented();

	protected abstract void onOverlayDismissed();

	protected abstract void onLeaveApplication();
}
