/*
 * Drives the legacy DomobAdapter the way the mediation host does, against a test AdServer under
 * Robolectric, and checks what it reports to the host listeners. Each test builds a config center
 * for an ad type and gives the adapter a Ration whose key carries the publisher and placement ids,
 * then calls handle(). Banner success, the failure paths, the interstitial's
 * ready-show-click-close sequence and a bad interstitial reply are all read back from the events
 * list that the core listener fills. Replies arrive off the main thread, so results are awaited
 * with AdServer.await or by idling the main looper.
 */
package com.adsmogo.adapters.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import cn.domob.android.AdServer;
import cn.domob.android.ads.DomobAdView;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.interstitial.AdsMogoInterstitialCore;
import com.adsmogo.model.obj.Extra;
import com.adsmogo.model.obj.Ration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The older adapter as the host runs it, through DomobAdView and DomobInterstitialAd. */
@RunWith(RobolectricTestRunner.class)
public class DomobAdapterTest {

	static final String AD = "{\"sid\":\"1\",\"ad\":{\"id\":\"a1\",\"content\":\"<a href='http://lp/'>ad</a>\"}}";

	private AdServer adServer;
	private Activity activity;
	private RelativeLayout layout;
	private final Ration ration = new Ration();
	private final Extra extra = new Extra();
	/**
	 * Every core-listener call appends a short line here, so a test compares the whole sequence
	 * and count of callbacks at once.
	 */
	private final List<String> events = new ArrayList<String>();

	/**
	 * Each line records whether a view was passed, because banners report one and the interstitial
	 * passes null.
	 */
	private final AdsMogoAdapter.AdsMogoCoreListener core = new AdsMogoAdapter.AdsMogoCoreListener() {
		@Override
		public void requestAdSuccess(ViewGroup view, int type) {
			events.add("success " + type + (view == null ? " null" : " view"));
		}

		@Override
		public void requestAdSuccess(ViewGroup view, int type, int width, int height) {
			events.add("success " + type + " " + width + " " + height);
		}

		@Override
		public void requestAdFail(ViewGroup view) {
			events.add("fail " + (view == null ? "null" : "view"));
		}

		@Override
		public void playEnd() {
		}

		@Override
		public void ErrorPlayEnd() {
		}
	};

	@Before
	public void setUp() throws Exception {
		// Every test starts with /ad answering AD; a test swaps the answer before starting an
		// adapter to get another outcome.
		adServer = new AdServer().answer("/ad", AD);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new RelativeLayout(activity);
		activity.setContentView(layout);
		// The adapter reads PublisherId and PlacementId from this JSON key.
		ration.key = "{\"PublisherId\":\"pub\",\"PlacementId\":\"place\"}";
		// This valid hex colour is expected back as the opaque 0xFFFF0000 background;
		// bannerFailures replaces it with an unparseable value.
		extra.bgColor = "FF0000";
	}

	/**
	 * The config must carry a ConfigData holding extra before handle(), because the adapter reads
	 * the background colour from it. Every adapter started here writes to the same events list.
	 */
	private DomobAdapter start(int type) {
		AdsMogoConfigCenter center = new AdsMogoConfigCenter(type, 0);
		center.adsMogoConfigDataList.setCurConfigData(new AdsMogoConfigCenter.ConfigData(extra));
		DomobAdapter adapter = new DomobAdapter(new AdsMogoConfigInterface(activity, center, layout), ration);
		adapter.setAdsMogoCoreListener(core);
		adapter.handle();
		return adapter;
	}

	@Test
	public void bannerIsColouredCentredAndReportedOnce() throws Exception {
		DomobAdapter adapter = start(2);
		// handle() adds the banner to the layout synchronously, before any reply arrives.
		DomobAdView banner = (DomobAdView) layout.getChildAt(0);
		assertEquals(0xFFFF0000, ((ColorDrawable) banner.getBackground()).getColor());
		assertEquals(RelativeLayout.TRUE,
				((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules()[RelativeLayout.CENTER_IN_PARENT]);
		AdServer.await(() -> !events.isEmpty());
		// Exactly one success with a view is expected, reported under type 29 although the banner
		// was started as type 2.
		assertEquals(List.of("success 29 view"), events);
		// A timeout after the success must add nothing, so each request is reported to the host at
		// most once.
		adapter.requestTimeOut();
		assertEquals(1, events.size());
	}

	@Test
	public void bannerFailures() throws Exception {
		// An error body from the server makes the first start report a fail that carries the
		// banner view.
		adServer.answer("/ad", "{\"sid\":\"2\",\"error\":{\"code\":1,\"text\":\"none\"}}");
		start(2);
		AdServer.await(() -> !events.isEmpty());
		// The headers are held back two seconds, so the adapter's timer, run by idling the looper
		// for TIMER_DELAY, fails the second request first.
		adServer.answers.put("/ad", new MockResponse().setBody(AD).setHeadersDelay(2, TimeUnit.SECONDS));
		start(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdsMogoAdapter.TIMER_DELAY));
		// An unparseable colour, and then type 4, each fail at once with a null view, without
		// waiting for the server.
		extra.bgColor = "not a colour";
		start(2);
		start(4);
		// The expected order is the server error, the timeout, the bad colour, then the wrong
		// type.
		assertEquals(List.of("fail view", "fail view", "fail null", "fail null"), events);
	}

	@Test
	public void interstitialReadyShownClickedAndClosed() throws Exception {
		List<String> host = new ArrayList<String>();
		AdsMogoInterstitialCore interstitialCore = new AdsMogoInterstitialCore();
		DomobAdapter adapter = null;
		// With a null ration name the adapter reports readiness under the fixed name expected
		// below; with "domob" it passes the name through.
		for (String name : new String[] {null, "domob"}) {
			ration.name = name;
			AdsMogoConfigCenter center = new AdsMogoConfigCenter(128, 0);
			center.adsMogoConfigDataList.setCurConfigData(new AdsMogoConfigCenter.ConfigData(extra));
			adapter = new DomobAdapter(new AdsMogoConfigInterface(activity, center, layout), ration);
			adapter.setAdsMogoCoreListener(core);
			adapter.setAdsMogoReadyCoreListener(ready -> host.add("ready " + ready));
			adapter.setAdsMogoInterstitialCloseedListener(() -> host.add("closed"));
			adapter.setAdsMogoInterstitialCore(interstitialCore);
			adapter.handle();
			// The target count is taken after handle(), and each pass waits for its own ready
			// call, so the second adapter's ready is not mistaken for the first.
			int expected = host.size() + 1;
			AdServer.await(() -> host.size() == expected);
		}
		assertEquals(List.of("ready 补余", "ready domob"), host);

		// Showing reports success to the core listener with a null view; the ready calls went only
		// to the host list.
		adapter.showInterstitialAd();
		assertEquals(List.of("success 29 null"), events);
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView ad = AdServer.findWebView(dialog.getWindow().getDecorView());
		// Letting the web view client handle the ad's own link counts as one click on the shared
		// interstitial core for this ration.
		shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "http://lp/");
		assertEquals(1, interstitialCore.getClickCount(ration));
		dialog.dismiss();
		// Idling runs the dismiss callbacks queued on the main looper, after which the host hears
		// "closed".
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.contains("closed"));
	}

	@Test
	public void interstitialFailureFails() throws Exception {
		// Malformed JSON from the server makes the interstitial report a single fail with a null
		// view.
		adServer.answer("/ad", "{not json");
		start(128);
		AdServer.await(() -> !events.isEmpty());
		assertEquals(List.of("fail null"), events);
	}
}
