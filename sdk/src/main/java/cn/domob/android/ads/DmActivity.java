/*
 * Picks what to show from the activity_type extra. Type 5 loads webview_url in a JavaScript web
 * view that keeps navigation inside it, and type 2 shows a yes/no dialog about a download. Any
 * other value, including 0 when the extra is absent, finishes the activity at once.
 */
package cn.domob.android.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.domob.android.download.AdManager;

/**
 * The SDK's own screen. ACTIVITY_TYPE 5 shows the "webview_url" page (a form); type 2 asks whether
 * to stop the download of "url" ("appName"), from the download's notification.
 */
public class DmActivity extends Activity {

	public static final String ACTIVITY_TYPE = "activity_type";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int type = getIntent().getIntExtra(ACTIVITY_TYPE, 0);
		if (type == 5) {
			WebView webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient());
			setContentView(webView);
			webView.loadUrl(getIntent().getStringExtra("webview_url"));
		} else if (type == 2) {
			final String url = getIntent().getStringExtra("url");
			new AlertDialog.Builder(this)
					.setTitle("取消下载")
					.setMessage("是否取消下载 " + getIntent().getStringExtra("appName") + "?")
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// This AdManager is the download package's, not the one in this
							// package; it stops the download with this url.
							AdManager.getInstance().stop(url);
						}
					})
					.setNegativeButton("否", null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// However the dialog closes (either button or back), the activity
							// finishes, so it does not stay behind empty.
							finish();
						}
					}).show();
		} else {
			finish();
		}
	}
}
