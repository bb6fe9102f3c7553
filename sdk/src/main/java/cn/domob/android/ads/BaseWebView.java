/*
 * A WebView with JavaScript turned on at construction and a device type kept for subclasses.
 * injectScripts builds the page text by reading the SDK's script resources and placing them before
 * an ad's HTML, in the order given.
 */
package cn.domob.android.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

import cn.domob.android.net.HttpClient;
import cn.domob.android.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/** The web view of the SDK's ads: JavaScript on, and the SDK's scripts put into each page. */
public class BaseWebView extends WebView {

	private static Logger logger = new Logger(BaseWebView.class.getSimpleName());
	protected final int deviceType;

	@SuppressLint("SetJavaScriptEnabled")
	public BaseWebView(Context context, int deviceType) {
		super(context);
		this.deviceType = deviceType;
		getSettings().setJavaScriptEnabled(true);
	}

	/** The page with each named script of the SDK (files beside this class) in a script tag ahead of it. */
	public String injectScripts(String htmlString, String[] scriptFiles) {
		StringBuilder page = new StringBuilder();
		for (String file : scriptFiles) {
			// A relative name is looked up in this class's package on the classpath; a missing
			// file is logged and skipped, so the page still gets the other scripts.
			InputStream in = BaseWebView.class.getResourceAsStream(file);
			if (in == null) {
				logger.error("no SDK script " + file);
				continue;
			}
			try {
				page.append("<script>").append(new String(HttpClient.read(in), "UTF-8")).append("</script>");
			} catch (IOException e) {
				logger.error(e);
			}
		}
		return page.append(htmlString).toString();
	}
}
