package cn.domob.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import cn.domob.android.action.ActionManager;
import cn.domob.android.action.LandingPageLoader;
import cn.domob.android.ads.DmActivity;
import cn.domob.android.cache.AdCacheHelper;
import cn.domob.android.constants.Constants;
import cn.domob.android.data.model.AdConfig;
import cn.domob.android.download.AdManager;
import cn.domob.android.net.HttpClient;
import cn.domob.android.request.AdResponse;
import cn.domob.android.request.ResponseParser;
import cn.domob.android.request.base.BaseAdController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionManagerTest {

	private AdServer adServer;
	private Activity activity;
	private ActionManager actionManager;
	/**
	 * Every action in these tests runs against this one response; its adConfig is filled in setUp,
	 * and event() expects each report to name its landingPageUrl.
	 */
	private final AdResponse response = new AdResponse();
	/**
	 * What codes in posting order, for example 1004 after leaving for a web page, and 1002 then
	 * 1003 when the in-app dialog is shown and dismissed.
	 */
	private final List<Integer> messages = new ArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		adServer = new AdServer();
		// Downloads write to external storage, so it starts out mounted; downloadRules later
		// switches it to MEDIA_REMOVED to get a download_failed report.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Messages are only recorded when the main looper runs, so assertions on messages come
		// after an idle or an await.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		};
		// The placement "place" is the ppid that the click report in
		// clickReportGoesFirstUnlessTcIsFalse must carry.
		actionManager = new ActionManager(activity, handler, new HttpClient(activity), "pub", "place");
		response.adConfig = new AdConfig();
		response.adConfig.adId = "a1";
		response.adConfig.clickTrackerUrl = "/clk";
		response.adConfig.landingPageUrl = "/lp";
		response.adConfig.impressionUrl = "/imp";
		response.adConfig.thirdPartyClickTrackers = new String[] {"/third"};
	}

	private boolean run(String url) {
		return actionManager.handleActionUrl(url, response, false);
	}

	private String url(String path) {
		return Uri.encode(adServer.server.url(path).toString());
	}

	/** The event of the next report: to the event report path, about the ad's landing page. */
	private String event() throws Exception {
		// take drops requests to other paths on the way, and every report must carry the ad's
		// landing page /lp as its url parameter.
		HttpUrl report = adServer.take(Constants.EVENT_REPORT_URL).getRequestUrl();
		assertEquals("/lp", report.queryParameter("url"));
		return report.queryParameter("event");
	}

	/** The events of the next n reports, in any order. */
	private Set<String> events(int n) throws Exception {
		// A set, because reports can arrive in either order; two equal events would collapse into
		// one element and fail a two-element comparison.
		Set<String> events = new HashSet<String>();
		for (int i = 0; i < n; i++) {
			events.add(event());
		}
		return events;
	}

	private Intent nextStarted() throws Exception {
		// Activities are started from background work, so it polls until one is recorded;
		// getNextStartedActivity then consumes it, so the next call sees the following start.
		AdServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void opensAWebPageAndLeavesTheApplication() throws Exception {
		// A plain http url is handled by starting an intent whose data is the url itself; message
		// 1004 follows once the looper runs.
		assertTrue(run("http://page/"));
		assertEquals("http://page/", nextStarted().getDataString());
		AdServer.await(() -> messages.contains(1004));
	}

	@Test
	public void clickReportGoesFirstUnlessTcIsFalse() throws Exception {
		// Across both calls, exactly two requests are expected: one /clk report with ad_id a1 and
		// ppid place, and one /third request with neither parameter. So the two calls together
		// send only one click report and one third-party request.
		actionManager.handleAction("http://page/?tc=false", response);
		actionManager.handleAction("http://page/", response);
		Set<String> sent = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			HttpUrl request = adServer.server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl();
			sent.add(request.encodedPath() + " " + request.queryParameter("ad_id") + " " + request.queryParameter("ppid"));
		}
		assertEquals(Set.of("/clk a1 place", "/third null null"), sent);
		// Fetching a marker and then counting three requests in total shows that no further click
		// report came late from either call.
		run("domob://fetch?url=" + url("/marker"));
		adServer.take("/marker");
		assertEquals(3, adServer.server.getRequestCount());
	}

	@Test
	public void downloadsShowsProgressAndOpensTheInstaller() throws Exception {
		// A ten-byte body; the file behind the installer intent must hold exactly these bytes.
		adServer.answer("/app.apk", "0123456789");
		assertTrue(run("domob://download?url=" + url("/app.apk") + "&pkg=com.x&name=X&vc=3"));
		Intent installer = nextStarted();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File file = new File(Uri.parse(installer.getDataString()).getPath());
		assertEquals("0123456789", new String(java.nio.file.Files.readAllBytes(file.toPath())));
		// download_start and download_finish may arrive in either order, so they are compared as a
		// set.
		assertEquals(Set.of("download_start", "download_finish"), events(2));
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		// A package-added broadcast for com.x, the pkg given to the download, yields
		// install_success once the main looper runs the receiver.
		activity.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.x")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("install_success", event());

		// the same file again: the install dialog
		assertTrue(run("domob://download?url=" + url("/app.apk")));
		// The target file already exists, so no new download starts; confirming the dialog's
		// positive button opens the installer on that same file.
		AdServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(installer.getDataString(), nextStarted().getDataString());
		file.delete();

		// a file that a response's cache entry fetched ahead goes straight to the installer
		new ResponseParser(activity, "{\"sid\":\"1\",\"ad\":{\"id\":\"a\"},\"cache\":[{\"rgid\":\"g\",\"rid\":\"r\","
				+ "\"url\":\"" + adServer.server.url("/cached.apk") + "\"}]}", "place").parse();
		// The parsed cache entry (rgid g, rid r) fetches /cached.apk ahead, and the await waits
		// for that file to exist. The following download names /other.apk, yet the installer gets
		// the cached file, whose name ends in -cached.apk.
		AdServer.await(() -> new File(AdCacheHelper.find(BaseAdController.class, activity, "g", "r").getFilePath()).isFile());
		assertTrue(run("domob://download?url=" + url("/other.apk") + "&rgid=g&rid=r"));
		assertTrue(nextStarted().getDataString().endsWith("-cached.apk"));

		// from a context that is no activity the installer starts as a new task
		ActionManager fromApp = new ActionManager(activity.getApplication(), null, null, "pub", "place");
		assertTrue(fromApp.handleActionUrl("domob://download?url=" + url("/new.apk"), response, false));
		AdServer.await(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
		assertTrue((shadowOf(activity.getApplication()).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void downloadRules() throws Exception {
		// a nested action url is unwrapped to its own target; cancelling it from the notification stops it
		adServer.answers.put("/slow.apk", new MockResponse().setBody(new okio.Buffer().write(new byte[200000]))
				.throttleBody(8192, 200, TimeUnit.MILLISECONDS));
		// The 200000-byte body is throttled to 8192 bytes per 200 ms, so about 25 chunks take
		// roughly five seconds, leaving time to cancel midway. The inner action url is encoded
		// once more so it survives as the outer url value, and the outer download resolves to
		// /slow.apk.
		String nested = Uri.encode("domob://download?url=" + url("/slow.apk"));
		assertTrue(run("domob://download?url=" + nested + "&name=Slow"));
		assertEquals("download_start", event());
		// A second request for a url that is still downloading is reported as download_repeat and
		// starts nothing new.
		assertTrue(run("domob://download?url=" + url("/slow.apk")));
		assertEquals("download_repeat", event());
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until the notification text ends in a percentage from 1 to 99, meaning the
		// download is under way but not finished.
		AdServer.await(() -> String.valueOf(shadowOf(notifications).getAllNotifications().get(0).extras
				.getCharSequence(Notification.EXTRA_TEXT)).matches("已下载[1-9]\\d?%"));
		// The notification's content intent opens DmActivity with ACTIVITY_TYPE 2; building that
		// activity shows a dialog whose positive button cancels the download.
		Intent cancel = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(2, cancel.getIntExtra(DmActivity.ACTIVITY_TYPE, 0));
		Robolectric.buildActivity(DmActivity.class, cancel).setup();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("download_cancel", event());
		// Cancelling also removes the partial target file.
		assertFalse(AdManager.getTarget(adServer.server.url("/slow.apk").toString()).exists());

		// A 404 answer ends the download with download_failed.
		adServer.answers.put("/broken.apk", new MockResponse().setResponseCode(404));
		assertTrue(run("domob://download?url=" + url("/broken.apk")));
		assertEquals("download_failed", event());

		// two urls with one last segment are two files; a cache entry without rgid and rid is not kept
		assertNotEquals(AdManager.getTarget(adServer.server.url("/get?id=1").toString()),
				AdManager.getTarget(adServer.server.url("/get?id=2").toString()));
		// Besides this, the two getTarget calls show that a query string alone separates targets.
		// A cache entry without rgid and rid is parsed but not stored, so a lookup with null keys
		// finds nothing.
		new ResponseParser(activity, "{\"sid\":\"1\",\"ad\":{\"id\":\"a\"},\"cache\":[{\"url\":\""
				+ adServer.server.url("/stray.apk") + "\"}]}", "place").parse();
		assertNull(AdCacheHelper.find(BaseAdController.class, activity, null, null));

		// With storage removed, even a fresh download url fails at once with download_failed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(run("domob://download?url=" + url("/app.apk")));
		assertEquals("download_failed", event());
	}

	@Test
	public void launchFailsOverToTheFailsafeUrl() throws Exception {
		// The package is not installed, so launch reports la_failed, opens the failsafe url
		// instead and reports la_failsafe_success.
		assertTrue(run("domob://launch?pkg=not.installed&failsafe=" + Uri.encode("http://fs/")));
		assertEquals("http://fs/", nextStarted().getDataString());
		assertEquals(Set.of("la_failed", "la_failsafe_success"), events(2));
	}

	@Test
	public void inAppLandingPageIsPresentedAndClosed() throws Exception {
		assertTrue(run("domob://inapp?url=" + Uri.encode("http://page/")));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(LandingPageLoader.PRESENT_TIMEOUT));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(List.of(1002), messages);
		// Dismissing before the page finishes posts 1003 and reports both load_cancel and
		// close_lp.
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(1002, 1003), messages);
		assertEquals(Set.of("load_cancel", "close_lp"), events(2));

		// with no ad response the page still finishes loading
		assertTrue(actionManager.handleActionUrl("domob://inapp?url=" + Uri.encode("http://page/"), null, false));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(LandingPageLoader.PRESENT_TIMEOUT));
		WebView page = AdServer.findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		shadowOf(page).getWebViewClient().onPageFinished(page, "http://page/");
	}

	@Test
	public void reportsAndTheirPaths() throws Exception {
		// report/clk sends to the ad's clickTrackerUrl and passes the action url's own query
		// parameters along, here x=1.
		assertTrue(run("domob://report/clk?x=1"));
		assertEquals("1", adServer.take("/clk").getRequestUrl().queryParameter("x"));
		// An event report names the given url rather than the landing page, which is why event()
		// is not used here.
		assertTrue(run("domob://report/event?url=" + url("/ev")));
		HttpUrl event = adServer.take(Constants.EVENT_REPORT_URL).getRequestUrl();
		assertEquals("lp_url", event.queryParameter("event"));
		assertEquals(adServer.server.url("/ev").toString(), event.queryParameter("url"));
		// report/imp sends to impressionUrl with status=s added.
		assertTrue(run("domob://report/imp"));
		assertEquals("s", adServer.take("/imp").getRequestUrl().queryParameter("status"));
		assertTrue(run("domob://report/visit?url=" + url("/v")));
		adServer.take("/v");
		// An unknown report path, or none at all, returns false.
		assertFalse(run("domob://report/other"));
		assertFalse(run("domob://report"));
	}

	@Test
	public void formOpensTheSdkWebPage() throws Exception {
		// A form opens DmActivity with ACTIVITY_TYPE 5, whose content view is a WebView loading
		// the given url.
		assertTrue(run("domob://form?url=" + Uri.encode("http://form/")));
		Intent form = nextStarted();
		assertEquals(5, form.getIntExtra(DmActivity.ACTIVITY_TYPE, 0));
		DmActivity page = Robolectric.buildActivity(DmActivity.class, form).setup().get();
		WebView webView = (WebView) shadowOf(page).getContentView();
		assertEquals("http://form/", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void fetchVisitVibrateAndVideo() throws Exception {
		assertTrue(run("domob://fetch?url=" + url("/f")));
		adServer.take("/f");
		assertTrue(run("domob://visit?url=" + url("/v")));
		adServer.take("/v");
		// The pattern is a comma-separated list of millisecond numbers; one non-number, or no
		// pattern at all, makes the action return false.
		assertTrue(run("domob://vibrate?pattern=500,1000"));
		assertEquals(List.of(500L, 1000L), toList(shadowOf((android.os.Vibrator) activity
				.getSystemService(Context.VIBRATOR_SERVICE)).getPattern()));
		assertFalse(run("domob://vibrate?pattern=500,x"));
		assertFalse(run("domob://vibrate"));
		assertTrue(run("domob://video?url=" + Uri.encode("http://v/a.mp4")));
		Intent video = nextStarted();
		assertEquals("video/*", video.getType());
		assertEquals("http://v/a.mp4", video.getDataString());
		// An unknown action returns false, and the null check also proves that no earlier start
		// was left unconsumed.
		assertFalse(run("domob://unknown"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Boxes the long[] from the vibrator shadow so that assertEquals can compare it with a List.
	 */
	private static List<Long> toList(long[] values) {
		List<Long> list = new ArrayList<Long>();
		for (long v : values) {
			list.add(v);
		}
		return list;
	}
}
