/*
 * Builds a full-screen dialog with a close button over a JavaScript-enabled web view, starts
 * loading the url and arms a main-thread timer. present() is reached from either the first
 * successful onPageFinished or that timer, and the presented flag makes sure the dialog is shown
 * and onTimeout fired only once. The loaded and failed flags, set by the web view callbacks,
 * decide whether onLoadSuccess fires and whether a dismiss counts as a cancel. load must be called
 * once, because it creates the dialog that present and the close button use.
 */
package cn.domob.android.action;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.domob.android.util.Logger;

/**
 * Shows a landing page in an in-app web view that the user can close. The page is presented once it
 * has loaded or once PRESENT_TIMEOUT has passed, whichever comes first (Listener.onTimeout).
 */
public class LandingPageLoader {

	public interface Listener {
		/** Closed before the page loaded. */
		void onCancel();

		void onClose();

		void onError(String what, String extra);

		void onLoadFailed();

		void onLoadSuccess();

		/** The wait for the page is over and it is presented. */
		void onTimeout();

		void onPageFinished(String url, WebView webView);
	}

	public static final long PRESENT_TIMEOUT = 3000;
	private static Logger logger = new Logger(LandingPageLoader.class.getSimpleName());
	private final Context context;
	private final String url;
	private final String action;
	private final Listener listener;
	/**
	 * The timer runs on the main looper, the same thread that WebViewClient callbacks are made on.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Dialog dialog;
	private boolean loaded;
	private boolean failed;
	private boolean presented;

	public LandingPageLoader(Context context, String url, String action, Listener listener) {
		this.context = context;
		this.url = url;
		this.action = action;
		this.listener = listener;
	}

	public void load() {
		logger.debug("landing page " + url + " of " + action);
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String pageUrl) {
				// Only the first finish before any error counts as success; later finishes, such
				// as redirects or followed links, still reach onPageFinished below.
				if (!loaded && !failed) {
					loaded = true;
					listener.onLoadSuccess();
					present();
				}
				listener.onPageFinished(pageUrl, view);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Marks the failure so that a later onPageFinished of the failing page is not
				// taken as success; the pending timer is left in place.
				failed = true;
				listener.onError(String.valueOf(errorCode), description);
				listener.onLoadFailed();
			}
		});
		Button close = new Button(context);
		close.setText("关闭");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		dialog.setContentView(layout);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// Dismissing before the page loaded counts as a cancel; onClose follows in every
				// case.
				if (!loaded) {
					listener.onCancel();
				}
				listener.onClose();
			}
		});
		webView.loadUrl(url);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				present();
			}
		}, PRESENT_TIMEOUT);
	}

	private void present() {
		if (!presented) {
			presented = true;
			dialog.show();
			listener.onTimeout();
		}
	}
}
