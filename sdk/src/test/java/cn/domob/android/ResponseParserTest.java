/*
 * Feeds JSON texts to ResponseParser and checks both the AdResponse it builds and what parsing
 * stores on the side: shared preferences, a file on external storage and cache entries found
 * through AdCacheHelper. parse passes the text with the placement slot, and ad wraps ad fields in
 * a minimal response with sid 1 so that one test can look at one AdConfig field. The static
 * parseUpdate for update and rate settings is covered too.
 */
package cn.domob.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;


import cn.domob.android.cache.AdCacheHelper;
import cn.domob.android.data.model.AdConfig;
import cn.domob.android.data.model.AdInfoData;
import cn.domob.android.request.AdResponse;
import cn.domob.android.request.ResponseParser;
import cn.domob.android.request.base.BaseAdController;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private AdResponse parse(String json) throws JSONException {
		return new ResponseParser(context, json, "slot").parse();
	}

	private AdConfig ad(String fields) throws JSONException {
		return parse("{\"sid\":\"1\",\"ad\":{" + fields + "}}").adConfig;
	}

	@Test
	public void parsesAnAdAndStoresWhatComesWithIt() throws Exception {
		// cid goes into the domob_app preferences, dmid into .dm/dm.file on external storage, and
		// freq as raw JSON into domob_tracking. A cache entry with rgid and rid is stored together
		// with the ad's tracker.
		AdResponse response = parse("{\"sid\":\"5\",\"cid\":\"c9\",\"dmid\":\"d1\",\"ad\":{\"id\":\"a1\","
				+ "\"url\":\"http://lp\",\"click_tracker\":\"/clk\",\"imp_tracker\":\"/imp\",\"tracker\":\"t\","
				+ "\"freq\":[1,2],\"expire\":99},\"cache\":[{\"rgid\":\"g\",\"rid\":\"r\"}],\"control\":{\"x\":1}}");
		assertEquals("5", response.sid);
		assertNull(response.error);
		assertEquals("a1", response.adConfig.adId);
		assertEquals("http://lp", response.adConfig.landingPageUrl);
		// The ad's url fills both landingPageUrl and actionUrl.
		assertEquals("http://lp", response.adConfig.actionUrl);
		assertEquals("/clk", response.adConfig.clickTrackerUrl);
		assertEquals("/imp", response.adConfig.impressionUrl);
		assertEquals(99, response.adConfig.expireTime);
		// Without a format the ad is html, and without cls_pos closePosition stays null.
		assertEquals("html", response.adConfig.format);
		assertNull(response.adConfig.closePosition);
		assertNotNull(response.control);
		assertEquals("c9", context.getSharedPreferences("domob_app", 0).getString("cid", null));
		assertEquals("d1", new String(Files.readAllBytes(
				new File(Environment.getExternalStorageDirectory(), "/.dm/dm.file").toPath())));
		assertEquals("[1,2]", context.getSharedPreferences("domob_tracking", 0).getString("freq", null));
		assertEquals("t", AdCacheHelper.find(BaseAdController.class, context, "g", "r").tracker);
		// A cache entry without a url still has a file path, the text "empty".
		assertEquals("empty", AdCacheHelper.find(BaseAdController.class, context, "g", "r").getFilePath());
	}

	@Test
	public void anErrorResponseKeepsItsCacheButNoAd() throws Exception {
		// An error object drops the ad even when one is present, while cache entries are still
		// stored; this entry's eventTracker comes out as /event.
		AdResponse response = parse("{\"sid\":\"2\",\"error\":{\"code\":4,\"text\":\"none\"},"
				+ "\"ad\":{\"id\":\"x\"},\"cache\":[{\"rgid\":\"e\",\"rid\":\"1\"}]}");
		assertEquals(4, response.error.getCode());
		assertEquals("none", response.error.getText());
		assertNull(response.adConfig);
		assertEquals("/event", AdCacheHelper.find(BaseAdController.class, context, "e", "1").eventTracker);
	}

	@Test
	public void noTextOrNoSidGivesNothing() throws Exception {
		// Empty text, or an object without a sid, gives null; text that is not a JSON object
		// throws JSONException.
		assertNull(parse(""));
		assertNull(parse("{\"ad\":{\"id\":\"x\"}}"));
		try {
			parse("[1]");
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void closePositionNeedsTwoNumbers() throws Exception {
		// Two comma-separated numbers give the pair, and a non-number part gives 0. Any other
		// count of parts gives {0, 0}; "12," counts as such a case.
		assertArrayEquals(new int[] {12, 34}, ad("\"cls_pos\":\"12,34\"").closePosition);
		assertArrayEquals(new int[] {12, 0}, ad("\"cls_pos\":\"12,x\"").closePosition);
		assertArrayEquals(new int[] {0, 0}, ad("\"cls_pos\":\"1,2,3\"").closePosition);
		assertArrayEquals(new int[] {0, 0}, ad("\"cls_pos\":\"12,\"").closePosition);
	}

	@Test
	public void ratingsOutsideZeroToHundredKeepTheDefault() throws Exception {
		// A rating of 100 is kept, while 101 leaves the default -1; downloads of 0 also leave
		// appDownloads at -1, and a media entry without a url leaves mainInfo null.
		assertEquals(100, ad("\"native\":{\"ratings\":100}").nativeAdData.appRating);
		assertEquals(-1, ad("\"native\":{\"ratings\":101}").nativeAdData.appRating);
		assertEquals(-1, ad("\"native\":{\"ratings\":-1,\"downloads\":0}").nativeAdData.appDownloads);
		assertNull(ad("\"native\":{\"title\":\"t\",\"media\":[{}]}").nativeAdData.mainInfo);
	}

	@Test
	public void impProgressStopsAtTheFirstValueThatIsNoArray() throws Exception {
		// The empty key holds an array, yet it reads back as null while still present; 25 keeps
		// both urls, and a plain string under 50 is not stored at all.
		AdConfig ad = ad("\"imp_progress\":{\"\":[\"u0\"],\"25\":[\"u1\",\"u2\"]}");
		assertNull(ad.impProgress.get(""));
		assertTrue(ad.impProgress.containsKey(""));
		assertArrayEquals(new String[] {"u1", "u2"}, ad.impProgress.get("25"));
		assertFalse(ad("\"imp_progress\":{\"50\":\"u\"}").impProgress.containsKey("50"));
	}

	@Test
	public void expandableDefaults() throws Exception {
		// A url alone gets render fs, orientation h, preload on, timeout 5, a close button and
		// width -1; an expandable block without a url stays null.
		AdConfig ad = ad("\"expandable\":{\"url\":\"http://x\"}");
		assertEquals("fs", ad.expandable.render);
		assertEquals("h", ad.expandable.orientation);
		assertTrue(ad.expandable.preload);
		assertEquals(5, ad.expandable.timeout);
		assertTrue(ad.expandable.showCloseButton);
		assertEquals(-1, ad.expandable.width);
		assertNull(ad("\"expandable\":{}").expandable);
	}

	@Test
	public void videoElementsNeedAnOffsetOfTwo() throws Exception {
		// An offset needs at least two numbers: [3,4,5] keeps the first two, while [1], or no
		// offset at all, gives null. gotoAction and gotoTrackers come from the first btn of type
		// goto, so the later goto and the type x button are ignored.
		AdConfig ad = ad("\"vav\":{\"ui\":{\"close\":{\"offset\":[3,4,5]},\"logo\":{\"offset\":[1]},"
				+ "\"actions\":{\"btns\":[{\"type\":\"x\"},{\"type\":\"goto\",\"action\":\"a\",\"tracker\":[\"t\"]},"
				+ "{\"type\":\"goto\",\"action\":\"b\"}]}}}");
		assertArrayEquals(new int[] {3, 4}, ad.videoAd.ui.close.offset);
		assertNull(ad.videoAd.ui.logo.offset);
		assertEquals("a", ad.videoAd.ui.actions.gotoAction);
		assertArrayEquals(new String[] {"t"}, ad.videoAd.ui.actions.gotoTrackers);
		assertNull(ad("\"vav\":{\"ui\":{\"close\":{\"visible\":true}}}").videoAd.ui.close.offset);
	}

	@Test
	public void parseUpdateDefaults() throws Exception {
		// Empty text gives null. An update entry with only u gets an empty md5, a null name and
		// notifyRetryInterval 3, and a rate entry gets notifyLimit 1 and notifyRetryInterval 24.
		// An empty object leaves both configs null.
		assertNull(ResponseParser.parseUpdate(""));
		AdInfoData info = ResponseParser.parseUpdate("{\"pb[update]\":{\"u\":\"http://up\"},\"pb[rate]\":{\"c\":\"rate\"}}");
		assertEquals("http://up", info.getUpdateConfig().url);
		assertEquals("", info.getUpdateConfig().md5);
		assertNull(info.getUpdateConfig().name);
		assertEquals(3, info.getUpdateConfig().notifyRetryInterval);
		assertEquals(1, info.getRateConfig().notifyLimit);
		assertEquals(24, info.getRateConfig().notifyRetryInterval);
		AdInfoData none = ResponseParser.parseUpdate("{}");
		assertNull(none.getUpdateConfig());
		assertNull(none.getRateConfig());
	}
}
