/*
 * Runs one ad end to end under Robolectric from the command line: main() passes the arguments
 * through a system property, and JUnitCore runs the single test, run(). That test starts a
 * MockWebServer that answers ad requests from the JSON file by placement id and points the SDK at
 * it. It then either loads a NativeAd or builds the matching adapter by class name and drives it
 * as the host would. Callbacks set the shared done flag, and await() runs the main looper against
 * the wall clock until done or a deadline, so replies from other threads get delivered. Every step
 * prints a line tagged server, host, native, user or app.
 */
package cn.domob.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.domob.android.ads.SplashAd;
import cn.domob.android.constants.Constants;
import cn.domob.android.nativeads.NativeAd;
import cn.domob.android.nativeads.NativeAdData;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.interstitial.AdsMogoInterstitialCore;
import com.adsmogo.model.obj.Extra;
import com.adsmogo.model.obj.Ration;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Usage: Example banner|splash|interstitial|native PUBLISHER_ID PLACEMENT_ID AD_FILE
 *
 * Plays the ad server on 127.0.0.1 from AD_FILE (a response per placement id), then starts an ad the
 * way its users do: an adapter as the mediation host does (banner, splash, interstitial), or the
 * SDK's NativeAd as an app's activity does. Prints what the server receives and what follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Example {

	/**
	 * This is read when the instance is built inside Robolectric's sandbox; an argument that
	 * itself contains a newline would be split in two.
	 */
	private final String[] args = System.getProperty("example.args").split("\n");
	/**
	 * Any load, ready, success or fail callback sets this, and await polls it; runAdapter clears
	 * it before the splash restart.
	 */
	private boolean done;

	/** The arguments go by a system property: Robolectric loads this class again in its sandbox. */
	public static void main(String[] arguments) {
		System.setProperty("example.args", String.join("\n", arguments));
		Result result = JUnitCore.runClasses(Example.class);
		// Failures are printed with their traces, and the exit code is 0 only when the test
		// passed.
		result.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	static void print(String line) {
		System.out.println(line);
	}

	@Test
	public void run() throws Exception {
		// args[3] names a JSON object keyed by placement id, each value being the reply body for
		// that placement.
		final JSONObject ads = new JSONObject(new String(Files.readAllBytes(Paths.get(args[3])), "UTF-8"));
		MockWebServer server = new MockWebServer();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				print("server: " + request.getMethod() + " " + request.getPath());
				// Requests other than the ad path, such as trackers, get an empty default
				// MockResponse, which okhttp sends with status 200.
				if (!request.getRequestUrl().encodedPath().equals(Constants.AD_REQUEST_PATH)) {
					return new MockResponse();
				}
				String placement = request.getRequestUrl().queryParameter("ppid");
				// An unknown placement gets an error body with code 404 inside a normal reply, so
				// the SDK receives an error reply rather than a failed request.
				JSONObject ad = ads.optJSONObject(placement);
				return new MockResponse().setBody(ad != null ? ad.toString()
						: "{\"sid\":\"0\",\"error\":{\"code\":404,\"text\":\"no ad for placement " + placement + "\"}}");
			}
		});
		server.start();
		// This is set before any ad object is created, so the SDK sends its requests to this
		// server.
		System.setProperty(Constants.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		if (args[0].equals("native")) {
			runNative(activity);
		} else {
			runAdapter(activity);
		}
		// A last half second lets trailing tracker requests arrive before the server shuts down.
		await(() -> false, 500);
		server.shutdown();
	}

	/** Runs the main looper, its clock keeping pace, until the condition holds or the time (ms) is up. */
	static void await(BooleanSupplier condition, long ms) throws InterruptedException {
		// Each pass advances the looper 10 ms and sleeps 10 ms, keeping looper time in step with
		// real time. On timeout it simply returns, so callers check the state themselves.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && !condition.getAsBoolean();) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	private void runNative(Activity activity) throws Exception {
		NativeAd nativeAd = new NativeAd(activity, args[1], args[2], new NativeAd.NativeAdDataLoadListener() {
			@Override
			public void onLoadSuccess(NativeAd ad) {
				NativeAdData data = ad.getNativeAdData();
				print("native: title=" + data.title + " rating=" + data.appRating + " action=" + data.clickActionUrl
						+ " icon=" + (data.iconInfo == null ? null : data.iconInfo.imageUrl)
						+ " media=" + (data.mainInfo == null ? null : data.mainInfo.imageUrl));
				done = true;
			}

			@Override
			public void onLoadFailer(String errorMessage) {
				print("native: load failed: " + errorMessage);
				done = true;
			}
		});
		nativeAd.setOnNativeAdEventListener(new NativeAd.NativeAdEventListener() {
			@Override
			public void onAdOverlayPresented(NativeAd ad) {
				print("native: overlay presented");
			}

			@Override
			public void onAdOverlayDismissed(NativeAd ad) {
				print("native: overlay dismissed");
			}

			@Override
			public void onLeaveApplication(NativeAd ad) {
				print("native: leave application");
			}
		});
		nativeAd.loadNativeAd();
		await(() -> done, 5000);
		// A failed load leaves no data, so the impression and action steps are skipped.
		if (nativeAd.getNativeAdData() == null) {
			return;
		}
		nativeAd.trackImpression();
		// After the impression, handleAction runs the ad's action, and four seconds are allowed
		// before started activities are listed and any landing-page dialog is closed.
		nativeAd.handleAction();
		await(() -> false, 4000);
		printStarted(activity);
		closeDialog();
	}

	private void runAdapter(Activity activity) throws Exception {
		String kind = args[0];
		// banner maps to type 2, interstitial to 128, and any other kind, splash included, to 4.
		int type = kind.equals("banner") ? 2 : kind.equals("interstitial") ? 128 : 4;
		AdsMogoConfigCenter center = new AdsMogoConfigCenter(type, 0);
		Extra extra = new Extra();
		// The adapter reads a background colour from the current config data, so one is always
		// supplied.
		extra.bgColor = "FFFFFF";
		center.adsMogoConfigDataList.setCurConfigData(new AdsMogoConfigCenter.ConfigData(extra));
		FrameLayout splashView = new FrameLayout(activity);
		// The splash adapter draws into this view, while banners go into the layout below.
		center.setView(splashView);
		RelativeLayout layout = new RelativeLayout(activity);
		activity.setContentView(layout);
		AdsMogoConfigInterface config = new AdsMogoConfigInterface(activity, center, layout);
		Ration ration = new Ration();
		ration.name = "domob";
		// The key is built with JSONObject, so ids containing quotes or other special characters
		// stay valid JSON.
		ration.key = new JSONObject().put("PublisherId", args[1]).put("PlacementId", args[2]).toString();
		AdsMogoInterstitialCore interstitialCore = new AdsMogoInterstitialCore();

		AdsMogoAdapter adapter = createAdapter(kind, config, ration, interstitialCore);
		adapter.handle();
		await(() -> done, 5000);
		// On the first splash start no ad is held yet. After a second's wait a fresh adapter is
		// started and given SPLASH_DURATION plus half a second to show and end.
		if (kind.equals("splash")) {
			await(() -> false, 1000);
			print("host: splash started again, now that an ad is held");
			done = false;
			adapter = createAdapter(kind, config, ration, interstitialCore);
			adapter.handle();
			await(() -> false, (int) SplashAd.SPLASH_DURATION + 500);
		} else if (kind.equals("interstitial") && adapter.isReadyed()) {
			print("host: showInterstitialAd()");
			adapter.showInterstitialAd();
			closeDialog();
		} else if (kind.equals("banner")) {
			print("host: finish()");
			// Only banners are finished at the end; the other kinds are left as they are.
			adapter.finish();
		}
	}

	/** The adapter for the kind of ad, loaded by class name as the host loads it. */
	private AdsMogoAdapter createAdapter(String kind, AdsMogoConfigInterface config, Ration ration,
			AdsMogoInterstitialCore interstitialCore) throws Exception {
		// splash and interstitial get their own adapter class names, while banner and any other
		// kind get DomobAdapter.
		String name = kind.equals("splash") ? "DomobSplashAdapter" : kind.equals("interstitial")
				? "DomobInterstitialAdapter" : "DomobAdapter";
		Class<?> cls;
		try {
			// A missing class falls back to DomobAdapter for any kind, so the same example runs
			// against either adapter module.
			cls = Class.forName("com.adsmogo.adapters.sdk." + name);
		} catch (ClassNotFoundException e) {
			// the older adapter serves the interstitial itself
			cls = Class.forName("com.adsmogo.adapters.sdk.DomobAdapter");
		}
		print("host: " + cls.getSimpleName() + " for " + kind + " (type " + config.getAdsMogoConfigCenter().getAdType() + ")");
		// Every adapter must offer a public (AdsMogoConfigInterface, Ration) constructor, or
		// getConstructor throws.
		AdsMogoAdapter adapter = (AdsMogoAdapter) cls.getConstructor(AdsMogoConfigInterface.class, Ration.class)
				.newInstance(config, ration);
		// All host listeners are set before handle(), which may call them at once; every outcome
		// sets done.
		adapter.setAdsMogoCoreListener(new AdsMogoAdapter.AdsMogoCoreListener() {
			@Override
			public void requestAdSuccess(ViewGroup view, int adType) {
				print("host: requestAdSuccess(" + name(view) + ", " + adType + ")");
				done = true;
			}

			@Override
			public void requestAdSuccess(ViewGroup view, int adType, int width, int height) {
				print("host: requestAdSuccess(" + name(view) + ", " + adType + ", " + width + ", " + height + ")");
				done = true;
			}

			@Override
			public void requestAdFail(ViewGroup view) {
				print("host: requestAdFail(" + name(view) + ")");
				done = true;
			}

			@Override
			public void playEnd() {
				print("host: playEnd()");
			}

			@Override
			public void ErrorPlayEnd() {
				print("host: ErrorPlayEnd()");
			}
		});
		adapter.setAdsMogoReadyCoreListener(readyName -> {
			print("host: onReadyed(" + readyName + ")");
			done = true;
		});
		adapter.setAdsMogoInterstitialCloseedListener(() -> print("host: onInterstitialCloseed()"));
		// One interstitial core is shared across adapters, so the clicks counted by one are kept.
		adapter.setAdsMogoInterstitialCore(interstitialCore);
		return adapter;
	}

	private static String name(ViewGroup view) {
		return view == null ? "null" : view.getClass().getSimpleName();
	}

	private static void printStarted(Activity activity) {
		// Drains every activity the ad started, printing each one's action and data url.
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;) {
			print("app: started " + intent.getAction() + " " + intent.getDataString());
		}
	}

	/** Closes the ad's dialog (interstitial or landing page), as the user does. */
	private static void closeDialog() throws InterruptedException {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing is dismissed, and then the looper gets half a second
		// for the close callbacks.
		if (dialog != null && dialog.isShowing()) {
			print("user: closes the dialog");
			dialog.dismiss();
			await(() -> false, 500);
		}
	}
}
