/*
 * A web view that prepends a script header of device and SDK globals to page HTML. It then has the
 * parent class inject dm_method.js. The publisher ID falls back to a fixed placeholder when it is
 * null.
 */
package cn.domob.android.ads.webview;

import android.content.Context;
import android.os.Build;

import cn.domob.android.ads.BaseWebView;
import cn.domob.android.util.DeviceUtil;
import cn.domob.android.util.Logger;

public class DMWebView extends BaseWebView
{
	private static Logger logger = new Logger(DMWebView.class
				.getSimpleName());
	
	private String publisherId;
		
	public DMWebView(Context context, String publisherId, int deviceType)
	{
		super(context, deviceType);
		logger.debug("Initiate DMWebView with ID = " + publisherId);
		this.publisherId = publisherId;
	}
		
	protected String getPublisherId() 
	{
		if (publisherId == null)
		{
			// The placeholder is stored, so later calls return it without rechecking.
			publisherId = "NO_ID";
		}
		return publisherId;
	}

	@Override
	public String injectScripts(String htmlString, String[] scriptFiles)
	{
		// The header is prepended first, so the parent's injection runs on HTML that already
		// starts with the header script.
		String scriptHeader = buildScriptHeader(getContext(), htmlString);
		scriptHeader = super.injectScripts(scriptHeader, new String[]{"dm_method.js"});
		return scriptHeader;
	}
	
	protected static String buildScriptHeader(Context context, String htmlStr)
	{
		String sdkVersion = "040502";
		String model = Build.MODEL;
		String os = "android";
		String osVersion = "1.5";
		// An empty release string falls back to the fixed default version.
		if (Build.VERSION.RELEASE.length() > 0) 
		{
			osVersion = Build.VERSION.RELEASE;
		}
		
		String carrier = DeviceUtil.getCarrierName(context);
		String network = DeviceUtil.getNetworkType(context);
		// Defines six global JavaScript variables in one script tag that comes before the page's
		// own HTML.
		String scriptHeader = String.format(
					"<script>var SDK_VERSION = '%s'; var DEVICE = '%s'; var OS = '%s'; var OS_VERSION = '%s'; var CARRIER = '%s'; var NETWORK = '%s';</script>",
					sdkVersion, model, os, osVersion, carrier, network);
		return scriptHeader + htmlStr;
	}
}
