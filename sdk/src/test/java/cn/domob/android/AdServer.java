/*
 * Stands in for the ad server in the SDK tests. The constructor starts a MockWebServer and points
 * the SDK at it through a system property, and dispatch answers each request by path from answers.
 * take and await let a test wait for requests and for main-looper work. answers is a concurrent
 * map: the server's threads read it while tests change it.
 */
package cn.domob.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.domob.android.constants.Constants;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The ad server of the tests: answers by path (200 and no body for others) and records each request. */
public class AdServer extends Dispatcher {

	public final MockWebServer server = new MockWebServer();
	public final ConcurrentHashMap<String, MockResponse> answers = new ConcurrentHashMap<String, MockResponse>();

	public AdServer() throws Exception {
		server.setDispatcher(this);
		server.start();
		// The property is set only after start, because the port is not known before then; each
		// new AdServer overwrites it, so the latest one gets the SDK's requests.
		System.setProperty(Constants.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort());
	}

	public AdServer answer(String path, String body) {
		answers.put(path, new MockResponse().setBody(body));
		return this;
	}

	@Override
	public MockResponse dispatch(RecordedRequest request) {
		// Matches on the encoded path only, so query strings never change the answer; unmapped
		// paths get an empty 200.
		MockResponse answer = answers.get(request.getRequestUrl().encodedPath());
		return answer != null ? answer : new MockResponse();
	}

	/** The next request to the path; fails when none comes within five seconds. */
	public RecordedRequest take(String path) throws InterruptedException {
		// Requests to other paths are consumed and dropped, so a later take cannot see them; the
		// five-second limit applies to each wait, not to the whole search.
		for (RecordedRequest r; (r = server.takeRequest(5, TimeUnit.SECONDS)) != null;) {
			if (r.getRequestUrl().encodedPath().equals(path)) {
				return r;
			}
		}
		throw new AssertionError("no request to " + path);
	}

	/** Runs the main looper until the condition holds; fails after five seconds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of idling plus a 10 ms sleep give about five seconds; idling each round lets
		// callbacks that background threads posted to the main looper run.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** The first web view in the view tree. */
	public static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// Searches depth-first in child index order; for a view that is not a ViewGroup the loop
		// ends at once and null is returned.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
