/*
 * Checks the SDK version values and how DMWebView prepares a page. injectScripts puts a single
 * script block ahead of the ad markup, holding dmOpen and variables for the SDK version, device,
 * OS and OS version. DMWebViewProbe subclasses the view only to reach getPublisherId. That method
 * gives NO_ID for a view built with the same arguments the test uses.
 */
package cn.domob.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import cn.domob.android.ads.version.VersionInfo;
import cn.domob.android.ads.webview.DMWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionAndWebViewTest {

	@Test
	public void versionAndDate() {
		assertEquals("4.5.2", VersionInfo.getSdkVersion());
		assertEquals("2014-10-06", VersionInfo.getSdkDate());
	}

	@Test
	public void injectsTheDeviceHeaderAndTheSdkScriptAheadOfThePage() {
		Context context = RuntimeEnvironment.getApplication();
		DMWebView webView = new DMWebView(context, null, 1);
		// No extra scripts are passed; the page must start with the script block and end with the
		// markup unchanged.
		String page = webView.injectScripts("<p>ad</p>", new String[0]);
		assertTrue(page.startsWith("<script>"));
		assertTrue(page.contains("function dmOpen(url)"));
		// SDK_VERSION is expected to be the checked version written with two digits per part, so
		// 4.5.2 becomes 040502.
		assertTrue(page.contains("var SDK_VERSION = '040502'; var DEVICE = '"));
		assertTrue(page.contains("var OS = 'android'; var OS_VERSION = '"));
		assertTrue(page.endsWith("</script><p>ad</p>"));
		assertEquals("NO_ID", new DMWebViewProbe(context).publisherId());
	}

	static class DMWebViewProbe extends DMWebView {
		DMWebViewProbe(Context context) {
			super(context, null, 1);
		}

		String publisherId() {
			return getPublisherId();
		}
	}
}
