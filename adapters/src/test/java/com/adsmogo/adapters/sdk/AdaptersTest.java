/*
 * Exercises the current DomobAdapter, DomobSplashAdapter and DomobInterstitialAdapter as the
 * mediation host runs them, with the SDK requesting from a test AdServer under Robolectric. Every
 * adapter gets the shared core listener through start(). That listener records callbacks as short
 * strings in events and keeps the last reported banner view, while config() builds the config
 * center and the other-sizes flag for each case. Tests check what reaches the host, the query the
 * SDK sends to /ad, the trackers it hits and the banner sizing rules. Replies come on other
 * threads, so results are awaited before any assertion.
 */
package com.adsmogo.adapters.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.domob.android.AdServer;
import cn.domob.android.ads.AdView;
import cn.domob.android.ads.SplashAd;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.interstitial.AdsMogoInterstitialCore;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoTargeting;
import com.adsmogo.util.Gender;

import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The adapters as the host runs them, with the SDK requesting from a test ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

	/**
	 * The reply carries landing, click and impression tracker paths, so the tests can see the SDK
	 * request /imp after showing.
	 */
	static final String AD = "{\"sid\":\"1\",\"ad\":{\"id\":\"a1\",\"content\":\"<a href='http://lp/'>ad</a>\","
			+ "\"url\":\"/lp\",\"click_tracker\":\"/clk\",\"imp_tracker\":\"/imp\"}}";

	private AdServer adServer;
	private Activity activity;
	private RelativeLayout layout;
	private final Ration ration = new Ration();
	private final List<String> events = new ArrayList<String>();
	/**
	 * Only the sized success callback sets this, which is how banners report; bannerWidth measures
	 * this view.
	 */
	private View shownView;

	private final AdsMogoAdapter.AdsMogoCoreListener core = new AdsMogoAdapter.AdsMogoCoreListener() {
		@Override
		public void requestAdSuccess(ViewGroup view, int type) {
			events.add("success " + type);
		}

		@Override
		public void requestAdSuccess(ViewGroup view, int type, int width, int height) {
			shownView = view;
			events.add("success " + type + " " + width + " " + height);
		}

		@Override
		public void requestAdFail(ViewGroup view) {
			events.add("fail " + (view == null ? "null" : "view"));
		}

		@Override
		public void playEnd() {
			events.add("playEnd");
		}

		@Override
		public void ErrorPlayEnd() {
			events.add("ErrorPlayEnd");
		}
	};

	@Before
	public void setUp() throws Exception {
		adServer = new AdServer().answer("/ad", AD);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new RelativeLayout(activity);
		activity.setContentView(layout);
		ration.key = "{\"PublisherId\":\"pub\",\"PlacementId\":\"place\"}";
		ration.name = "domob";
	}

	/**
	 * The shared core listener is installed before handle(), because handle() may report
	 * synchronously.
	 */
	private <T extends AdsMogoAdapter> T start(T adapter) {
		adapter.setAdsMogoCoreListener(core);
		adapter.handle();
		return adapter;
	}

	/**
	 * type picks the ad kind, size the requested banner size index, and otherSizes the config flag
	 * that the sizing rules read.
	 */
	private AdsMogoConfigInterface config(int type, int size, boolean otherSizes) {
		AdsMogoConfigInterface config = new AdsMogoConfigInterface(activity, new AdsMogoConfigCenter(type, size), layout);
		config.setIsOtherSizes(otherSizes);
		return config;
	}

	/**
	 * Polls until at least n events exist; AdServer.await supplies the time limit.
	 */
	private void awaitEvents(int n) throws Exception {
		AdServer.await(() -> events.size() >= n);
	}

	/**
	 * Packs the measured size as width*1000+height, so 320 by 50 becomes 320050. The view is
	 * measured at an exact width of 480 with unbounded height, and events is cleared first so that
	 * awaitEvents(1) waits for this banner only.
	 */
	private int bannerWidth(int size, boolean otherSizes) throws Exception {
		events.clear();
		start(new DomobAdapter(config(2, size, otherSizes), ration));
		awaitEvents(1);
		shownView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return shownView.getMeasuredWidth() * 1000 + shownView.getMeasuredHeight();
	}

	@Test
	public void bannerSucceedsOnceWithTheTargeting() throws Exception {
		// Targeting is set statically, so these values reach the request this banner sends.
		AdsMogoTargeting.setGender(Gender.FEMALE);
		AdsMogoTargeting.setBirthDate(new GregorianCalendar(1990, 0, 2));
		AdsMogoTargeting.setPostalCode("100000");
		DomobAdapter adapter = start(new DomobAdapter(config(2, 0, false), ration));
		awaitEvents(1);
		// The sized success reports type 29 and -2 for both width and height, which is the value
		// of LayoutParams.WRAP_CONTENT.
		assertEquals(List.of("success 29 -2 -2"), events);
		assertTrue(shownView instanceof AdView);
		HttpUrl request = adServer.take("/ad").getRequestUrl();
		assertEquals("female", request.queryParameter("gender"));
		// GregorianCalendar counts months from 0, so (1990, 0, 2) is sent as 1990-01-02.
		assertEquals("1990-01-02", request.queryParameter("birthday"));
		assertEquals("100000", request.queryParameter("postcode"));
		// The ration's PlacementId is sent as ppid, the parameter that Example's server keys its
		// replies by.
		assertEquals("place", request.queryParameter("ppid"));
		// Showing the banner hits the impression tracker with type s.
		assertEquals("s", adServer.take("/imp").getRequestUrl().queryParameter("type"));
		// A timeout after the success must not add a fail.
		adapter.requestTimeOut();
		assertEquals(1, events.size());
	}

	@Test
	public void bannerSizeRules() throws Exception {
		// Size 0, and size 1 with other sizes allowed, both give 320 by 50; size 2 gives 728 by 90
		// and size 3 gives 480 by 50.
		assertEquals(320050, bannerWidth(0, false));
		assertEquals(320050, bannerWidth(1, true));
		assertEquals(728090, bannerWidth(2, false));
		assertEquals(480050, bannerWidth(3, false));
		events.clear();
		// Size 1 without other sizes fails with a null view during handle(), so no await is
		// needed.
		start(new DomobAdapter(config(2, 1, false), ration));
		assertEquals(List.of("fail null"), events);
	}

	@Test
	public void bannerFailures() throws Exception {
		// A server error becomes a fail that carries the banner view.
		adServer.answer("/ad", "{\"sid\":\"3\",\"error\":{\"code\":1,\"text\":\"no ad\"}}");
		start(new DomobAdapter(config(2, 0, false), ration));
		awaitEvents(1);
		assertEquals(List.of("fail view"), events);

		events.clear();
		// The delayed reply lets the adapter's timer, advanced by TIMER_DELAY on the looper, fail
		// the request with the view.
		adServer.answers.put("/ad", new MockResponse().setBody(AD).setHeadersDelay(2, TimeUnit.SECONDS));
		start(new DomobAdapter(config(2, 0, false), ration));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdsMogoAdapter.TIMER_DELAY));
		assertEquals(List.of("fail view"), events);

		events.clear();
		// A banner adapter given type 128, and one given a key without PlacementId, each fail
		// synchronously with a null view.
		start(new DomobAdapter(config(128, 0, false), ration));
		ration.key = "{\"PublisherId\":\"pub\"}";
		start(new DomobAdapter(config(2, 0, false), ration));
		assertEquals(List.of("fail null", "fail null"), events);
	}

	@Test
	public void splashShowsAHeldAdThenEnds() throws Exception {
		// The splash adapter draws into the view set on the config center, not into the layout.
		FrameLayout container = new FrameLayout(activity);
		AdsMogoConfigCenter center = new AdsMogoConfigCenter(4, 0);
		center.setView(container);
		AdsMogoConfigInterface config = new AdsMogoConfigInterface(activity, center, layout);
		// With no splash ad held yet, the first start fails at once but still fetches an ad, and
		// take() consumes that request.
		start(new DomobSplashAdapter(config, ration));
		assertEquals(List.of("fail null"), events);
		adServer.take("/ad");
		// A SplashAd for the same ids is built and awaited until ready, so an ad is held before
		// the adapter starts again; its own fetch is taken too.
		SplashAd held = new SplashAd(activity, "pub", "place", SplashAd.SplashMode.SplashModeFullScreen);
		AdServer.await(held::isSplashAdReady);
		adServer.take("/ad");

		// shown, while the next ad's fetch fails
		adServer.answers.put("/ad", new MockResponse().setResponseCode(500));
		events.clear();
		start(new DomobSplashAdapter(config, ration));
		adServer.take("/ad");
		// The sleep gives the background fetch time to finish before idling the looper runs the
		// posted callbacks.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// Showing reports success with type 29 and no size, and adds one child to the container.
		assertEquals(List.of("success 29"), events);
		assertEquals(1, container.getChildCount());
		events.clear();
		// After SPLASH_DURATION of looper time the ad ends with playEnd and is removed from the
		// container.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashAd.SPLASH_DURATION));
		assertEquals(List.of("playEnd"), events);
		assertEquals(0, container.getChildCount());

		events.clear();
		// A timeout on an adapter that was never started reports ErrorPlayEnd rather than a fail.
		DomobSplashAdapter late = new DomobSplashAdapter(config, ration);
		late.setAdsMogoCoreListener(core);
		late.requestTimeOut();
		assertEquals(List.of("ErrorPlayEnd"), events);
	}

	@Test
	public void interstitialReadyShownClickedAndClosed() throws Exception {
		List<String> host = new ArrayList<String>();
		AdsMogoInterstitialCore interstitialCore = new AdsMogoInterstitialCore();
		DomobInterstitialAdapter adapter = new DomobInterstitialAdapter(config(128, 0, false), ration);
		// The ready callback receives the ration name, so the host sees "ready domob".
		adapter.setAdsMogoReadyCoreListener(name -> host.add("ready " + name));
		adapter.setAdsMogoInterstitialCloseedListener(() -> host.add("closed"));
		adapter.setAdsMogoInterstitialCore(interstitialCore);
		start(adapter);
		AdServer.await(() -> !host.isEmpty());
		assertEquals(List.of("ready domob"), host);
		assertTrue(adapter.isReadyed());

		adapter.showInterstitialAd();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Unlike the banner, showing the interstitial reports success with type 128 and no size.
		assertEquals(List.of("success 128"), events);
		WebView ad = AdServer.findWebView(dialog.getWindow().getDecorView());
		// Handling the ad's link in the web view client counts one click for this ration on the
		// shared core.
		shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "http://lp/");
		assertEquals(1, interstitialCore.getClickCount(ration));
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// Closing the dialog reports "closed" once, after the earlier ready.
		assertEquals(List.of("ready domob", "closed"), host);
	}

	@Test
	public void interstitialFailures() throws Exception {
		// With malformed JSON the interstitial fails with a null view. A banner type handed to the
		// interstitial adapter also fails synchronously, and no dialog is ever shown.
		adServer.answer("/ad", "{not json");
		start(new DomobInterstitialAdapter(config(128, 0, false), ration));
		awaitEvents(1);
		start(new DomobInterstitialAdapter(config(2, 0, false), ration));
		assertEquals(List.of("fail null", "fail null"), events);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
