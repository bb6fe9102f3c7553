/*
 * Runs an AdView against AdServer the way an app would. A served HTML ad is returned, following
 * its link counts as a click, and the landing page starts in the context the listener supplies.
 * The view then refreshes on its timer until refreshing is switched off. The listener appends each
 * callback to events in order, and the test moves the main-looper clock by REFRESH_INTERVAL to
 * trigger refreshes.
 */
package cn.domob.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import cn.domob.android.ads.AdEventListener;
import cn.domob.android.ads.AdManager;
import cn.domob.android.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AdView as an app uses it. */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

	@Test
	public void showsTheAdRunsItsClickInTheListenersContextAndRefreshes() throws Exception {
		AdServer adServer = new AdServer().answer("/ad",
				"{\"sid\":\"1\",\"ad\":{\"id\":\"a1\",\"content\":\"<a href='http://lp/'>ad</a>\"}}");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A second activity, returned by onAdRequiresCurrentContext; the landing page must start
		// from it, not from the activity holding the view.
		Activity current = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> events = new ArrayList<String>();
		AdView adView = new AdView(activity, "pub", "place");
		adView.setAdEventListener(new AdEventListener() {
			@Override
			public void onEventAdReturned(AdView view) {
				events.add("returned");
			}

			@Override
			public void onAdFailed(AdView view, AdManager.ErrorCode errorCode) {
				events.add("failed " + errorCode);
			}

			@Override
			public void onAdClicked(AdView view) {
				events.add("clicked");
			}

			@Override
			public void onAdOverlayPresented(AdView view) {
			}

			@Override
			public void onAdOverlayDismissed(AdView view) {
			}

			@Override
			public void onLeaveApplication(AdView view) {
				events.add("left");
			}

			@Override
			public Context onAdRequiresCurrentContext() {
				return current;
			}
		});
		activity.setContentView(adView);
		adView.requestAdForAggregationPlatform();
		// The first callback is "returned", once the ad has loaded into the view's web view.
		AdServer.await(() -> !events.isEmpty());
		WebView page = AdServer.findWebView(adView);
		// Acts as the user following the ad's link; the click and leave callbacks then run on the
		// main looper.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://lp/");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("returned", "clicked", "left"), events);
		assertEquals("http://lp/", shadowOf(current).getNextStartedActivity().getDataString());

		// A response with a sid but no ad is reported as NO_FILL on the next refresh.
		adServer.answer("/ad", "{\"sid\":\"2\"}");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdView.REFRESH_INTERVAL));
		AdServer.await(() -> events.size() == 4);
		assertEquals("failed NO_FILL", events.get(3));
		// With refreshing off, another interval, plus a real 200 ms for any request in flight,
		// must bring no fifth event.
		adView.setRefreshable(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdView.REFRESH_INTERVAL));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, events.size());
	}
}
