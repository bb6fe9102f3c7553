/*
 * Checks NativeAd against AdServer: loading, the parsed native data, the requests it sends, click
 * handling and bitmap loading. The listener stores either the ad or an error text in result. load
 * starts a request and waits until result is set, so result has to be cleared before each further
 * load. setUp gives every test a new server and a new ad.
 */
package cn.domob.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.domob.android.action.LandingPageLoader;

import cn.domob.android.nativeads.NativeAd;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

	/**
	 * Its native block carries a title, a rating, an action link, a sized icon and one media
	 * image; tests derive variants from it by string replacement.
	 */
	static final String NATIVE_AD = "{\"sid\":\"7\",\"ad\":{\"id\":\"a1\",\"imp_tracker\":\"/imp\","
			+ "\"native\":{\"title\":\"Game\",\"ratings\":80,\"actionLink\":\"http://lp/\","
			+ "\"icon\":{\"url\":\"http://img/icon.png\",\"width\":64,\"height\":64},"
			+ "\"media\":[{\"url\":\"http://img/main.png\"}]}}}";

	private AdServer adServer;
	private Activity activity;
	private NativeAd nativeAd;
	/**
	 * Holds whatever the listener set last: the NativeAd on success or the error text on failure.
	 */
	private final AtomicReference<Object> result = new AtomicReference<Object>();

	@Before
	public void setUp() throws Exception {
		adServer = new AdServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		nativeAd = new NativeAd(activity, "pub", "place", new NativeAd.NativeAdDataLoadListener() {
			@Override
			public void onLoadSuccess(NativeAd ad) {
				result.set(ad);
			}

			@Override
			public void onLoadFailer(String errorMessage) {
				result.set(errorMessage);
			}
		});
	}

	private Object load() throws Exception {
		nativeAd.loadNativeAd();
		AdServer.await(() -> result.get() != null);
		return result.get();
	}

	@Test
	public void loadsTheNativeDataAndTracksItsImpression() throws Exception {
		adServer.answer("/ad", NATIVE_AD);
		nativeAd.trackImpression();
		assertEquals(nativeAd, load());
		RecordedRequest request = adServer.take("/ad");
		assertEquals("place", request.getRequestUrl().queryParameter("ppid"));
		// A native request carries the placement as ppid and type 10.
		assertEquals("10", request.getRequestUrl().queryParameter("type"));
		assertEquals("Game", nativeAd.getNativeAdData().title);
		assertEquals(80, nativeAd.getNativeAdData().appRating);
		assertEquals("http://img/icon.png", nativeAd.getNativeAdData().iconInfo.imageUrl);
		assertEquals("http://img/main.png", nativeAd.getNativeAdData().mainInfo.imageUrl);
		assertEquals("http://lp/", nativeAd.getNativeAdData().clickActionUrl);

		// Once the ad is loaded, tracking sends its imp_tracker with type=s.
		nativeAd.trackImpression();
		assertEquals("s", adServer.take("/imp").getRequestUrl().queryParameter("type"));
	}

	@Test
	public void handlesTheClickAndReportsTheOverlay() throws Exception {
		// Turns the link into an in-app action and adds a click_tracker by inserting it before the
		// ad's only "id" key.
		adServer.answer("/ad", NATIVE_AD.replace("http://lp/", "domob://inapp?url=http%3A%2F%2Fpage%2F")
				.replace("\"id\"", "\"click_tracker\":\"/clk\",\"id\""));
		List<String> events = new ArrayList<String>();
		nativeAd.setOnNativeAdEventListener(new NativeAd.NativeAdEventListener() {
			@Override
			public void onAdOverlayPresented(NativeAd ad) {
				events.add("presented");
			}

			@Override
			public void onAdOverlayDismissed(NativeAd ad) {
				events.add("dismissed");
			}

			@Override
			public void onLeaveApplication(NativeAd ad) {
				events.add("left");
			}
		});
		load();
		// handleAction sends the click report with the ad id, then presents the in-app page, whose
		// dialog appears after PRESENT_TIMEOUT.
		nativeAd.handleAction();
		assertEquals("a1", adServer.take("/clk").getRequestUrl().queryParameter("ad_id"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LandingPageLoader.PRESENT_TIMEOUT));
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("presented", "dismissed"), events);
	}

	@Test
	public void reportsAServerErrorWithItsSidAndText() throws Exception {
		adServer.answer("/ad", "{\"sid\":\"12\",\"error\":{\"code\":3,\"text\":\"no fill\"}}");
		// A server error becomes "sid = " plus the sid, " || " and the error text.
		assertEquals("sid = 12 || no fill", load());
	}

	@Test
	public void mapsLoadFailuresToTheirTexts() throws Exception {
		// Each kind of failure has its own fixed text: a response without an ad, unparsable JSON,
		// an empty body, a 500 status and an unreachable server. result is cleared between loads
		// so each wait sees a new value.
		adServer.answer("/ad", "{\"sid\":\"1\"}");
		assertEquals("广告数据为空", load());
		result.set(null);
		adServer.answer("/ad", "{not json");
		assertEquals("服务器返回的数据格式错误", load());
		result.set(null);
		adServer.answer("/ad", "");
		assertEquals("服务器返回为空", load());
		result.set(null);
		adServer.answers.put("/ad", new MockResponse().setResponseCode(500));
		assertEquals("服务器返回的状态码错误", load());
		result.set(null);
		// Shut down last, since every later request to it fails.
		adServer.server.shutdown();
		assertEquals("网络连接失败", load());
	}

	@Test
	public void loadsBitmapsUntilDestroyed() throws Exception {
		adServer.answers.put("/icon.png", new MockResponse().setBody(new Buffer().write(PNG)));
		// The icon comes back as a decoded bitmap; after destroy, the same url gives null.
		assertNotNull(nativeAd.loadBitmap(adServer.server.url("/icon.png").toString()));
		nativeAd.destroy();
		assertNull(nativeAd.loadBitmap(adServer.server.url("/icon.png").toString()));
	}

	/** A 1x1 PNG. */
	static final byte[] PNG = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
}
