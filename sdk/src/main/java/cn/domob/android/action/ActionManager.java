/*
 * Turns ad action URLs into behaviour on the device. A URL with the action scheme is sent, by its
 * host, to one of these handlers: download, launch with failsafe, in-app landing page, report,
 * form activity, fetch, vibrate, background visit or video. A plain http URL opens a view intent
 * instead. Most paths first send a click report through the shared AdRequestDispatcher and
 * HttpClient. Landing page, failsafe and video callbacks feed nested URLs back into
 * handleActionUrl with reporting off. Downloads register one package-added receiver per instance
 * and drive a per-task notification through DownloadCallback. The context is held weakly, so every
 * path rechecks it, and destroy unregisters the receiver before releasing it.
 */
package cn.domob.android.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import cn.domob.android.action.executor.VideoActionExecutor;
import cn.domob.android.ads.DmActivity;
import cn.domob.android.cache.AdCacheHelper;
import cn.domob.android.cache.AppInfo;
import cn.domob.android.constants.Constants;
import cn.domob.android.data.model.AdConfig;
import cn.domob.android.data.report.EventLogBuilder;
import cn.domob.android.data.report.EventLogBuilder.AdEvent;
import cn.domob.android.data.report.EventLogBuilder.AdEventAction;
import cn.domob.android.data.report.EventLogBuilder.ClickReportData;
import cn.domob.android.download.AdListener;
import cn.domob.android.download.AdManager;
import cn.domob.android.download.DownloadError;
import cn.domob.android.net.HttpClient;
import cn.domob.android.request.AdRequestDispatcher;
import cn.domob.android.request.AdResponse;
import cn.domob.android.request.base.BaseAdController;
import cn.domob.android.tracking.AdImpressionTracker;
import cn.domob.android.util.CommonUtils;
import cn.domob.android.util.Logger;
import cn.domob.android.util.StringUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.HashMap;

public class ActionManager {

	private static Logger logger = new Logger(
			ActionManager.class.getSimpleName());
	/**
	 * Held weakly, so this manager does not keep the caller's Context reachable. Every use rereads
	 * it and treats null as failure or a silent skip.
	 */
	private final WeakReference<Context> contextRef;
	/**
	 * May be null. sendMessage then becomes a no-op, so callers never check it themselves.
	 */
	private Handler handler;
	private String appId;
	/**
	 * Created by the first download and registered on the application context. Tasks are added
	 * just before an install screen can appear, and removed by package name when a download fails.
	 */
	private PackageAddedReceiver actionReceiver;
	private String publisherId;
	/**
	 * Built on the first fetch action with the context current at that time, then reused for every
	 * later fetch.
	 */
	private FetchHandler fetchHandler;
	/**
	 * Set before registering, so later downloads reuse the existing receiver instead of
	 * registering a second one.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Static, so ids keep increasing across all instances in the process. Each download uses its
	 * value both as the notification id and as the PendingIntent request code.
	 */
	private static int nextNotificationId = 0;
	/**
	 * Looked up when the first download notification is created. Until then, progress updates,
	 * install notifications and error cancels skip their notification step.
	 */
	private NotificationManager notificationManager;
	private AdRequestDispatcher reportSender;
	private HttpClient httpClient;
	/**
	 * Read each time a landing page callback fires, not when the loader is built. A listener set
	 * later, for example by handleVideo, therefore still receives the events.
	 */
	private LandingPageLoader.Listener landingPageListener;

	public ActionManager(Context context, Handler hand,
			HttpClient httpclient, String appid, String pubid) {
		this.publisherId = pubid;
		handler = hand;
		this.appId = appid;
		contextRef = new WeakReference<Context>(context);
		httpClient = httpclient;
		if (httpClient == null) {
			httpClient = new HttpClient(contextRef.get());
		}
		reportSender = AdRequestDispatcher.getInstance(context.getApplicationContext(),
				appid, publisherId);
	}

	/**
	 * 设置给落地页WebView注册的Listener. 落地页在调用了ActionManager.handleAction之前可能还不存在，因此只能调用此方法暂时保存到变量中.
	 * 待真正调用落地页时再绑定给落地页的WebView.
	 */
	public void setLandingPageListener(
			LandingPageLoader.Listener listener) {
		landingPageListener = listener;
	}

	/**
	 * 处理广告动作
	 * 
	 * @param url
	 *            action url
	 * @param response
	 *            广告信息
	 * @return 是否能处理成功
	 */
	public boolean handleAction(String url, AdResponse response) {
		// Always reports the click; use handleActionUrl with false for nested actions that were
		// already counted.
		return handleActionUrl(url, response, true);
	}

	/**
	 * 处理广告动作
	 * 
	 * @param url
	 *            action url
	 * @param response
	 *            广告信息
	 * @param sendReport
	 *            是否发送统计信息 true发送统计，false 不发送
	 * @return 是否能处理成功
	 */
	public boolean handleActionUrl(String url, AdResponse response,
			boolean sendReport) {
		// Stays false unless a handler returns true. Early exits and any exception all yield
		// false.
		boolean result = false;
		try {
			// The report is sent before the URL is validated. An empty url therefore still
			// triggers a click report, because reportClick treats an empty url as reportable.
			if (sendReport) {
				reportClick(url, response);
			}
			if (TextUtils.isEmpty(url)) {
				logger.debug("action url is null or \"\"");
				return result;
			}
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			// Non-action URLs are opened only when they start with "http", which also covers
			// https. Any other scheme returns false.
			if (!Constants.ACTION_SCHEME.equals(scheme)) {
				logger.debug("is not action url");
				if (url.startsWith("http")) {
					return openHttpUrl(url);
				}
				return result;
			}
			String host = uri.getHost();
			if (TextUtils.isEmpty(host)) {
				logger.error("host is null");
				return result;
			}
			// Hosts that map to a type without a case fall through to default and return false.
			ActionType type = ActionType.fromHost(host);
			switch (type) {
			case DOWNLOAD:
				result = handleDownload(response, uri);
				break;
			case LAUNCH:
				result = handleFailsafe(response, uri);
				break;
			case INAPP:
				result = openLandingPage(response, uri);
				break;
			case REPORT:
				result = handleReport(response, uri);
				break;
			case FORM:
				result = openDmActivity(uri);
				break;
			case FETCH:
				result = fetch(uri);
				break;
			case VIBRATE:
				result = vibrate(uri);
				break;
			case VISIT:
				result = visitUrl(uri);
				break;
			case VIDEO:
				result = handleVideo(response, uri);
				break;
			default:
				break;
			}

		} catch (Exception e) {
			logger.printStackTrace(e);
		}
		return result;
	}

	private void sendMessage(int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	/**
	 * Prefers the intent from CommonUtils.createViewIntent. If that throws or returns null, a
	 * plain ACTION_VIEW intent on the same URL is used. Returns false only when the context is
	 * gone. Message 1004 is posted before the activity starts.
	 */
	private boolean openHttpUrl(String url) {
		Context context = contextRef.get();
		if (context != null) {
			Intent intent = null;
			try {
				intent = CommonUtils.createViewIntent(context, Uri.parse(url));
			} catch (Exception e) {
				logger.printStackTrace(e);
			}
			if (intent == null) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}
			sendMessage(1004);
			context.startActivity(intent);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reporting needs a response. The tc query parameter decides what happens: when it is absent
	 * or empty, the click is reported; any value other than exactly "false" also reports. For
	 * example, ?tc=0 and ?tc=FALSE still report. Third-party click trackers fire only when
	 * sendClickTracker queued the own tracker.
	 */
	private void reportClick(String url, AdResponse response) {
		if (response != null) {
			if (TextUtils.isEmpty(url)) {
				if (sendClickTracker(response)) {
					if (response.adConfig != null) {
						AdImpressionTracker.trackClick(contextRef.get(),
								response.adConfig.thirdPartyClickTrackers);
					}
				}
			} else {
				// "tc=false" in the action url suppresses the click report
				String tc = Uri.parse(url).getQueryParameter("tc");
				if (TextUtils.isEmpty(tc)) {
					if (sendClickTracker(response)) {
						if (response.adConfig != null) {
							AdImpressionTracker.trackClick(contextRef.get(),
									response.adConfig.thirdPartyClickTrackers);
						}
					}
				} else if (!tc.equals("false")) {
					if (sendClickTracker(response)) {
						if (response.adConfig != null) {
							AdImpressionTracker.trackClick(contextRef.get(),
									response.adConfig.thirdPartyClickTrackers);
						}
					}
				}
			}
		} else {
			logger.info("click report send error with adresponse is null.");
		}
	}

	/**
	 * Returns true only when the context, config, dispatcher and client are all present and
	 * clickTrackerUrl is non-empty. The return value gates the third-party trackers in
	 * reportClick.
	 */
	private boolean sendClickTracker(AdResponse mAdResponse) {
		if (contextRef.get() == null || mAdResponse == null
				|| mAdResponse.adConfig == null || reportSender == null
				|| httpClient == null) {
			logger.error("click_tracker context is null or mAdResponse is null or AdCreativeInfo is null or mReport is null or mHttpClient is null.");
			return false;
		}
		AdConfig config = mAdResponse.adConfig;
		if (TextUtils.isEmpty(config.clickTrackerUrl)) {
			logger.error("click_tracker imp url is null ");
			return false;
		}
		AdEventAction action = new EventLogBuilder().newAdEventAction();
		action.setAdId(config.adId);
		action.setUrl(config.clickTrackerUrl);
		reportSender.sendReport(httpClient, action);
		return true;
	}

	/**
	 * Needs an Activity context, because the intent carries no NEW_TASK flag. A missing url key
	 * puts a null "webview_url" extra into the intent rather than failing.
	 */
	private boolean openDmActivity(Uri uri) {
		if (uri != null) {
			Context context = contextRef.get();
			if (context != null && context instanceof Activity) {
				String encodedQuery = uri.getEncodedQuery();
				HashMap<String, String> queryMap = StringUtils
						.parseQuery(encodedQuery);
				String url = queryMap.get("url");

				Intent i = new Intent();
				i.setClass(context, DmActivity.class);
				i.putExtra(DmActivity.ACTIVITY_TYPE, 5);
				i.putExtra("webview_url", url);
				context.startActivity(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true as soon as the request is issued. The HTTP outcome does not affect the result.
	 */
	private boolean visitUrl(Uri uri) {
		if (httpClient != null && uri != null) {
			String url = uri.getQueryParameter("url");
			if (!TextUtils.isEmpty(url)) {
				httpClient.request(url, null);
				return true;
			}
		}
		return false;
	}

	/**
	 * The callback routes the executor's nested action URLs back into handleActionUrl and keeps
	 * the report flag the executor chooses. The executor's listener replaces landingPageListener,
	 * so any landing page opened afterwards reports to the executor. Always returns true.
	 */
	private boolean handleVideo(AdResponse response, Uri action) {
		VideoActionExecutor executor = new VideoActionExecutor(contextRef.get(),
				handler, response, action, reportSender, httpClient,
				new ActionCallback() {

					@Override
					public boolean handleActionUrl(String url,
							AdResponse response, boolean report) {
						return ActionManager.this.handleActionUrl(url,
								response, report);
					}
				});
		landingPageListener = executor
				.getLandingPageListener();
		executor.execute();
		return true;
	}

	private boolean vibrate(Uri action) {
		Context context = contextRef.get();
		if (context != null) {
			String encodedQuery = action.getEncodedQuery();
			HashMap<String, String> map = StringUtils
					.parseQuery(encodedQuery);
			// 震动模式, e.g. pattern="500,10000"
			String pattern = map.get("pattern");

			if (pattern != null && !pattern.equals("")) {
				// Each comma-separated value must parse as a long. With "500,10000" the timings
				// array is {500, 10000}: the platform waits 500 ms, then vibrates for 10000 ms.
				// Repeat index -1 plays the pattern once. A value such as "500,x" throws
				// NumberFormatException, which is caught, logged, and returns false.
				String[] patternArray = pattern.split(",");
				long[] timings = new long[patternArray.length];
				try {
					for (int i = 0; i < patternArray.length; i++) {
						timings[i] = Long.parseLong(patternArray[i]);
					}
					Vibrator vibrator = (Vibrator) context
							.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(timings, -1);

					return true;
				} catch (Exception e) {
					logger.printStackTrace(e);
					logger.error("action vibrate, parse data error or other");
				}

			} else {
				logger.error("action vibrate, pattern is empty");
			}

		}
		return false;

	}

	/**
	 * Whether the action succeeded is decided entirely by FetchHandler.handle.
	 */
	private boolean fetch(Uri uri) {

		if (fetchHandler == null) {
			fetchHandler = new FetchHandler(contextRef.get());
		}
		if (fetchHandler != null) {
			return fetchHandler.handle(uri);
		}
		return false;
	}

	private boolean handleReport(AdResponse response, Uri action) {
		// e.g. "/clk"
		String path = action.getPath();
		// A null response throws below when adConfig is read for clk, event or imp.
		// handleActionUrl's catch turns that into false.
		if (TextUtils.isEmpty(path) || path.indexOf("/") == -1) {
			logger.error("There is no report type.");
			return false;
		}

		// Only the first character is stripped. "/event" gives "event", but "/imp/x" gives
		// "imp/x", which matches no type and returns false.
		String type = path.substring("/".length());
		// Recognised types return true once the report is queued, whatever happens to the report
		// later.
		boolean result = true;
		String query = action.getEncodedQuery();
		HashMap<String, String> param = StringUtils.parseQuery(query);
		if ("clk".equals(type)) {
			AdEventAction event = new EventLogBuilder().newAdEventAction();
			event.setType("ac");
			event.setAdId(response.adConfig.adId);
			event.setUrl(response.adConfig.clickTrackerUrl);
			// All query parameters of the action are sent along with the report as extra fields.
			reportSender.sendReport(httpClient, event, param);
			return result;
		}
		if ("event".equals(type)) {
			ClickReportData event = new EventLogBuilder().newClickReportData();
			String url = response.adConfig.landingPageUrl;
			// A url parameter overrides the landing page URL and is removed from param, so it is
			// not also sent as an extra field. An empty url is removed too, but then the landing
			// page URL is kept.
			if (param.containsKey("url")) {
				String tmp = param.get("url");
				param.remove("url");
				if (!TextUtils.isEmpty(tmp)) {
					url = tmp;
				}
			}
			event.setUrl(url);
			event.setAdId(response.adConfig.adId);
			event.setType("ac");
			event.setEvent("lp_url");
			event.setCategory(2);

			reportSender.sendReport(httpClient, event, param);
			return result;
		}
		if ("imp".equals(type)) {
			AdEvent event = new EventLogBuilder().newAdEvent();
			event.setUrl(response.adConfig.impressionUrl);
			event.setStatus("s");
			event.setAdId(response.adConfig.adId);
			reportSender.sendReport(httpClient, event, param);
			return result;
		}
		if ("visit".equals(type)) {
			String url = param.get("url");
			// The url comes straight from the query. The method returns true as soon as the
			// request call returns.
			httpClient.request(url, null);
			return result;
		}
		// Any path after the slash other than clk, event, imp or visit ends here.
		logger.error("ActionManager report is error!");
		return false;
	}

	/**
	 * Needs a non-empty url parameter and an Activity context. The loader receives the target URL
	 * and the full action string. Each listener callback records a report where one applies, then
	 * forwards the event to landingPageListener. Returns true once load() is called; an exception
	 * while building or loading returns false.
	 */
	private boolean openLandingPage(final AdResponse response, Uri action) {
		try {
			String url = action.getQueryParameter("url");
			if (TextUtils.isEmpty(url)) {
				logger.error("Open landing page but URL is null!");
				return false;
			} else {
				logger.debug("Open landing page with URL:" + url);
			}

			if (contextRef.get() == null
					|| !(contextRef.get() instanceof Activity)) {
				return false;
			}

			// open landingpage failed
			if (contextRef.get() == null) {
				logger.error("open landingpage error!");
				return false;
			}

			LandingPageLoader lpLoader = new LandingPageLoader(
					contextRef.get(), url, action.toString(),
					new LandingPageLoader.Listener() {

						@Override
						public void onCancel() {
							reportLandingPageEvent(response, "load_cancel");
							if (landingPageListener != null) {
								landingPageListener.onCancel();
							}
						}

						@Override
						public void onClose() {
							// Message 1003 is posted before the close is reported and forwarded.
							ActionManager.this
									.sendMessage(1003);
							reportLandingPageEvent(response, "close_lp");
							if (landingPageListener != null) {
								landingPageListener.onClose();
							}
						}

						@Override
						public void onError(String what, String extra) {
							// Errors are only forwarded, with no report of their own.
							if (landingPageListener != null) {
								landingPageListener.onError(what, extra);
							}
						}

						@Override
						public void onLoadFailed() {
							reportLandingPageEvent(response, "load_failed");
							if (landingPageListener != null) {
								landingPageListener.onLoadFailed();
							}
						}

						@Override
						public void onLoadSuccess() {
							reportLandingPageEvent(response, "load_success");
							if (landingPageListener != null) {
								landingPageListener.onLoadSuccess();
							}
						}

						@Override
						public void onTimeout() {
							// Timeouts post message 1002 and are forwarded, but produce no report.
							ActionManager.this
									.sendMessage(1002);
							if (landingPageListener != null) {
								landingPageListener.onTimeout();
							}
						}

						@Override
						public void onPageFinished(String url, WebView webView) {
							if (response == null
									|| response.adConfig == null) {
								logger.error("ActionManage onLandingPageFinished mAdResponse is null!");
							} else if (response.adConfig.reportLandingPageFinish) {
								ClickReportData reportData = new EventLogBuilder()
										.newClickReportData();
								reportData.setUrl(response.adConfig.landingPageUrl);
								reportData.setCategory(2);
								reportData.setEvent("lp_url");
								reportData.setCurrentUrl(url);
								reportData.setAdId(response.adConfig.adId);
								reportSender.sendReport(httpClient, reportData);
							}

							URI u = URI.create(url);
							String scheme = u.getScheme();
							String host = u.getHost();

							if (StringUtils.isEmpty(scheme)) {
								return;
							}
							// An in-app action URL is skipped so that a page inside the landing
							// page cannot open another landing page through handleActionUrl.
							if (scheme.equals(Constants.ACTION_SCHEME)) {
								if (!StringUtils.isEmpty(host)
										&& host.equals(ActionType.INAPP
												.host)) {
									return;
								}
							}
							if (scheme.startsWith("http")) {
								return;
							}

							// Runs with reporting off, because the click was already counted when
							// the landing page opened.
							handleActionUrl(url, response, false);

							if (landingPageListener != null) {
								landingPageListener.onPageFinished(url, webView);
							}
						}

						// Unlike onPageFinished, these reports carry no current URL. They are
						// skipped when the response or its config is missing.
						private void reportLandingPageEvent(
								final AdResponse response, final String event) {
							if (response == null || response.adConfig == null) {
								logger.error("ActionManage onLandingPageFinished mAdResponse is null!");
								return;
							}
							ClickReportData reportData = new EventLogBuilder()
									.newClickReportData();
							reportData.setUrl(response.adConfig.landingPageUrl);
							reportData.setCategory(2);
							reportData.setEvent(event);
							reportData.setAdId(response.adConfig.adId);
							reportSender.sendReport(httpClient, reportData);
						}
					});

			lpLoader.load();
			return true;
		} catch (Exception e) {
			logger.error("open landingpage error!" + e.getMessage());
			return false;
		}
	}

	/**
	 * FailsafeLoader reports back through the callback. A redirect runs the given URL as a nested
	 * action without a click report, then records whether that action succeeded. onSuccess posts
	 * 1004. onFailed attaches the original failsafe query value. Returns true once the loader
	 * starts.
	 */
	private boolean handleFailsafe(final AdResponse response, final Uri uri) {
		FailsafeLoader loader = new FailsafeLoader(contextRef.get(), uri,
				new FailsafeLoader.Callback() {
					@Override
					public void onRedirect(String url) {
						// An empty redirect URL produces neither an action nor a report.
						if (!TextUtils.isEmpty(url)) {
							boolean fetchResult = handleActionUrl(url,
									response, false);
							if (fetchResult) {
								reportFailsafeEvent("la_failsafe_success", null);
							} else {
								reportFailsafeEvent("la_failsafe_failed", null);
							}
						}
					}

					@Override
					public void onSuccess() {
						sendMessage(1004);
						reportFailsafeEvent("la_success", null);
					}

					@Override
					public void onFailed() {
						reportFailsafeEvent("la_failed",
								uri.getQueryParameter("failsafe"));
					}

					private void reportFailsafeEvent(String event, String failurl) {
						if (response == null || response.adConfig == null) {
							return;
						}
						ClickReportData reportData = new EventLogBuilder()
								.newClickReportData();
						// All failsafe events share category 7. The failsafe URL is attached only
						// on the failure path.
						reportData.setCategory(7);
						reportData.setEvent(event);
						if (!TextUtils.isEmpty(failurl)) {
							reportData.setFailsafeUrl(failurl);
						}
						reportData.setAdId(response.adConfig.adId);
						reportData.setUrl(response.adConfig.landingPageUrl);
						reportSender.sendReport(httpClient, reportData);
					}
				});
		loader.start();
		return true;

	}

	/**
	 * First checks the cache for an already downloaded file. If a usable file path is cached, the
	 * install screen opens; otherwise the download starts. The task metadata always comes from the
	 * original uri. After rewriting, buildDownloadUri keeps no rgid or rid, so the cache lookup
	 * then runs with null keys.
	 */
	private boolean handleDownload(AdResponse response, Uri uri) {
		if (response == null || response.adConfig == null) {
			logger.error("ActionManage handleDownload mAdResponse is null!");
			return false;
		}
		// A non-numeric vc throws here. buildDownloadUri does not catch it, so handleActionUrl
		// returns false.
		Uri downloadUri = buildDownloadUri(uri);
		AppInfo findDownloadInfo = findDownloadInfo(downloadUri);

		// Registered before any task is created, so the receiver exists when tasks are added.
		registerActionReceiver(contextRef.get());

		// Boolean.valueOf gives false for a missing parameter and true only for "true" in any
		// letter case.
		Boolean autoStart = Boolean.valueOf(getQueryParam(uri, "auto_run"));
		String packageName = getQueryParam(uri, "pkg");
		String appName = getQueryParam(uri, "name");
		int versionCode = 0;
		// Here a missing or unparseable vc leaves 0, while buildDownloadUri defaults a missing vc
		// to 1.
		if (!TextUtils.isEmpty(getQueryParam(uri, "vc"))) {
			try {
				versionCode = Integer.valueOf(getQueryParam(uri, "vc"));
			} catch (Exception e) {
				logger.printStackTrace(e);
			}
		}
		String versionName = getQueryParam(uri, "vn");
		if (TextUtils.isEmpty(appName)) {
			appName = "应用";
		}
		// Post-increment, so the first download in the process gets notification id 0.
		int notificationId = nextNotificationId++;
		DownloadTask task = new DownloadTask(notificationId, appName,
				response.adConfig.adId, packageName, versionCode, versionName,
				response.adConfig.landingPageUrl, autoStart, publisherId, appId, null);
		if (findDownloadInfo == null) {
			startDownload(downloadUri, task);
			return true;
		}

		// A path that is empty or the literal "empty" counts as no cached file.
		if (TextUtils.isEmpty(findDownloadInfo.getFilePath())
				|| findDownloadInfo.getFilePath().equals("empty")) {
			startDownload(downloadUri, task);
			return true;
		}

		Intent intent = createInstallIntent(findDownloadInfo.getFilePath());

		if (intent != null) {
			// show Install Page in target Installer
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// If the context was collected in the meantime, nothing is launched and the method
			// still returns true.
			if (contextRef.get() == null)
				return true;
			// The task is added before the installer starts, so the receiver already holds it when
			// the install happens.
			if (actionReceiver != null) {
				actionReceiver.addTask(task);
			}
			sendMessage(1004);
			contextRef.get().startActivity(intent);
		} else {

			startDownload(downloadUri, task);

		}
		return true;

	}

	/**
	 * For a rewritten uri, url is the unwrapped inner target. It is stored on the task before the
	 * callback is built, so the cancel intent from the notification carries it.
	 */
	private void startDownload(Uri uri, DownloadTask task) {
		String url = getQueryParam(uri, "url");
		task.setUrl(url);
		DownloadCallback callback = new DownloadCallback(task);
		AdManager.getInstance().download(contextRef.get(), url, callback);
	}

	/**
	 * Registers on the application context with a "package" data scheme. PACKAGE_ADDED broadcasts
	 * carry package: data, and a filter without that scheme would not match them. Does nothing
	 * when the context is null.
	 */
	private void registerActionReceiver(Context context) {
		if (context == null) {
			return;
		}

		if (!receiverRegistered) {
			receiverRegistered = true;

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addDataScheme("package");

			actionReceiver = new PackageAddedReceiver(reportSender, httpClient);
			context.getApplicationContext().registerReceiver(actionReceiver,
					filter);

			logger.info("Finish to init action receiver.");
		} else {
			logger.info("Action receiver has already been initialized.");
		}
	}

	/**
	 * The unregister must run before clear, because it needs the live context. After destroy,
	 * every context read returns null, so later actions fail or skip.
	 */
	public void destroy() {
		unregisterActionReceiver(contextRef.get());
		if (contextRef != null) {
			this.contextRef.clear();
		}
	}

	/**
	 * release always runs when a receiver exists. Unregistering needs a live context and uses the
	 * application context, matching how the receiver was registered.
	 */
	private void unregisterActionReceiver(Context context) {
		if (actionReceiver != null) {
			actionReceiver.release();
		}
		if (context != null) {
			if (actionReceiver != null) {
				context.getApplicationContext().unregisterReceiver(actionReceiver);
			}
		}

	}

	/**
	 * One instance per download. It holds the notification created in onStart and a single report
	 * object. That object is prefilled with category 1 and the app identity, and each event only
	 * changes the event name and current URL.
	 */
	class DownloadCallback implements AdListener {

		private DownloadTask task;
		private Notification notification;
		private EventLogBuilder.ClickReportData report;

		public DownloadCallback(DownloadTask task) {
			this.task = task;
			report = new EventLogBuilder().newClickReportData();
			report.setUrl(task.getLandingPageUrl());
			report.setPackageName(task.getPackageName());
			report.setVersionCode(task.getVersionCode());
			report.setVersionName(task.getVersionName());
			report.setCategory(1);
			report.setAdId(task.getAdId());

		}

		@Override
		public void onStart(String url, String refer) {

			// Added at start, so the receiver can match the later install to this task.
			if (actionReceiver != null) {
				actionReceiver.addTask(task);
			}
			logger.info("packageName: " + task.getPackageName() + "------NotificationID : "
					+ task.getNotificationId());

			// Null when the context is already gone. Progress and install updates then skip the
			// notification.
			this.notification = createDownloadNotification(task);
			report.setEvent("download_start");
			report.setCurrentUrl(refer);
			reportSender.sendReport(httpClient, report);
			if (contextRef.get() != null) {
				// Posted to the main looper, so the toast is shown on the UI thread whichever
				// thread calls onStart.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(contextRef.get(), "开始下载 。。。",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		@Override
		public void onFinish(String url, String refer, String mimetype,
				File file) {
			// First turns the progress notification into a tap-to-install one, then opens the
			// installer directly if a context remains.
			showInstallNotification(notification, task, file);
			report.setEvent("download_finish");
			report.setCurrentUrl(refer);
			reportSender.sendReport(httpClient, report);

			if (contextRef.get() != null) {
				Intent intent = createInstallIntent(file.getAbsolutePath());
				if (intent != null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendMessage(1004);
					contextRef.get().startActivity(intent);
				}
			}
		}

		@Override
		public void onError(DownloadError error) {
			final String finalMessage;
			String reason;
			String message = "因未知原因，下载失败!";
			String reportErrorType = "download_failed";
			logger.error("action fetch error :" + error.getErrorMessage());
			if (notificationManager != null) {
				notificationManager.cancel(task.getNotificationId());
			}
			DownloadError.DownloadErrorType type = error.getType();
			if (DownloadError.DownloadErrorType.DOWNLOADFILE_EXISTING == type) {
				final File installFile = error.getFile();
				// A path that is not a regular file ends without a dialog. A dialog also needs an
				// Activity context.
				if (installFile.isFile()) {
					if (contextRef.get() == null
							|| !(contextRef.get() instanceof Activity)) {
						return;
					}
					if (actionReceiver != null) {
						actionReceiver.addTask(task);
					}
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {

							new AlertDialog.Builder(contextRef.get())
									.setTitle("确认")
									.setMessage(
											task.getAppName() + " 已被下载到路径: "
													+ installFile
															.getAbsolutePath())
									.setNegativeButton("取消",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											})
									.setPositiveButton("安装",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The intent is rebuilt on confirmation, and the
													// task is added again just before the installer
													// starts.
													Intent intent = createInstallIntent(installFile
															.getAbsolutePath());
													if (intent != null) {
														intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														if (contextRef.get() != null) {
															if (actionReceiver != null) {
																actionReceiver
																		.addTask(task);
															}
															sendMessage(1004);
															contextRef
																	.get()
																	.startActivity(
																			intent);
														}
													}
													dialog.dismiss();
												}
											}).show();
						}

					});

				}
				return;
			} else if (DownloadError.DownloadErrorType.STOP_DOWNLOAD == type) {
				reportErrorType = "download_cancel";
			} else if (DownloadError.DownloadErrorType.REPEAT_DOWNLOAD == type) {
				reportErrorType = "download_repeat";
				reason = DownloadError.DownloadErrorType.REPEAT_DOWNLOAD.getMessage();
				message = reason;

			} else if (DownloadError.DownloadErrorType.SDCARD_UNMOUNTED == type) {
				reason = DownloadError.DownloadErrorType.SDCARD_UNMOUNTED.getMessage();
				message = reason;
			} else if (DownloadError.DownloadErrorType.FREESPACE_LACK == type) {
				reason = DownloadError.DownloadErrorType.FREESPACE_LACK.getMessage();
				message = reason;
			} else if (DownloadError.DownloadErrorType.NETWORK_ERROR == type) {
				reason = DownloadError.DownloadErrorType.NETWORK_ERROR.getMessage();
				message = reason;
			}
			// Copied into a final local so the Runnable below can capture it.
			finalMessage = message;
			if (contextRef.get() != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(contextRef.get(), finalMessage,
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			if (actionReceiver != null) {
				// Removed by package name, so a later install of this package is no longer matched
				// to the failed task.
				actionReceiver.removeTask(task.getPackageName());
			}

			report.setEvent(reportErrorType);
			reportSender.sendReport(httpClient, report);
		}

		@Override
		public void onProgress(long progress, long max) {
			String percentage = formatProgress(progress, max);
			updateDownloadProgress(notification, task, percentage);
		}

	}

	/**
	 * Converts to double so the division is not truncated to zero. For example, 512 of 2048 gives
	 * 0.25 * 100 = 25, which yields "25%". Progress at or above max yields "100%". Zero or
	 * negative progress or max yields "0%".
	 */
	private String formatProgress(long progress, long max) {
		int percent = 0;
		if (progress > 0 && max > 0) {
			if (progress >= max) {
				percent = 100;
			} else {
				percent = (int) ((double) progress / max * 100);
			}
		}
		return String.valueOf(percent) + "%";
	}

	/**
	 * The request code is the notification id, which gives each download its own PendingIntent.
	 * FLAG_UPDATE_CURRENT refreshes that intent's extras. Tapping the notification opens the
	 * cancel screen, and FLAG_AUTO_CANCEL removes the notification on tap.
	 */
	private Notification createDownloadNotification(DownloadTask task) {
		if (contextRef.get() != null) {
			Notification notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download;
			notification.tickerText = task.getAppName() + "开始下载";
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			int requestCode = task.getNotificationId();
			PendingIntent contentIntent = PendingIntent
					.getActivity(contextRef.get(), requestCode,
							createCancelIntent(task),
							PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(contextRef.get(), task.getAppName()
					+ "正在下载，请稍候...", "", contentIntent);
			if (notificationManager == null) {
				notificationManager = (NotificationManager) contextRef.get()
						.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			notificationManager.notify(task.getNotificationId(), notification);
			return notification;
		}
		return null;
	}

	/**
	 * Reuses the same Notification object and id, so notify replaces the existing entry rather
	 * than adding one.
	 */
	private void updateDownloadProgress(Notification notification,
			DownloadTask task, String percentage) {
		if (contextRef.get() != null && notificationManager != null
				&& notification != null) {
			int requestCode = task.getNotificationId();
			PendingIntent contentIntent = PendingIntent
					.getActivity(contextRef.get(), requestCode,
							createCancelIntent(task),
							PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(contextRef.get(), task.getAppName()
					+ "正在下载", "已下载" + percentage, contentIntent);
			notificationManager.notify(task.getNotificationId(), notification);
		}
	}

	/**
	 * Opens DmActivity as activity type 2 with "typeCancel" and the task's name and download URL.
	 * Returns null once the context is gone.
	 */
	private Intent createCancelIntent(DownloadTask task) {
		if (contextRef.get() != null) {
			Intent dialogIntent = new Intent();
			dialogIntent.setClass(contextRef.get(), DmActivity.class);
			dialogIntent.putExtra("appName", task.getAppName());
			dialogIntent.putExtra("url", task.getUrl());
			dialogIntent.putExtra("actType", "typeCancel");
			dialogIntent.putExtra(DmActivity.ACTIVITY_TYPE, 2);
			return dialogIntent;
		}
		return null;
	}

	/**
	 * Replaces the tap target with the install intent, so the finished notification opens the
	 * installer.
	 */
	private void showInstallNotification(Notification notification,
			DownloadTask task, File file) {
		if (contextRef.get() != null && notificationManager != null
				&& notification != null) {
			int requestCode = task.getNotificationId();
			PendingIntent contentIntent = PendingIntent
					.getActivity(contextRef.get(), requestCode,
							createInstallIntent(file.getAbsolutePath()),
							PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(contextRef.get(), task.getAppName()
					+ "下载完成", "点击安装", contentIntent);
			notificationManager.notify(task.getNotificationId(), notification);
		}
	}

	private Intent createInstallIntent(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + path),
				"application/vnd.android.package-archive");
		return intent;
	}

	// unwraps a download target nested in an action url into a plain download uri
	private Uri buildDownloadUri(Uri uri) {
		// The original uri is returned unchanged when its url parameter is missing, is not an
		// action URL, or has no url of its own. Otherwise the result has only six keys: the inner
		// url, auto_run (false when absent), name, pkg, vc (1 when absent) and vn. A null input
		// returns null.
		if (uri != null) {
			String url = getQueryParam(uri, "url");
			if (TextUtils.isEmpty(url) || !url.startsWith(Constants.ACTION_SCHEME)) {
				return uri;
			}
			Uri uriToFetch = Uri.parse(url);
			String downloadTargetUrl = uriToFetch.getQueryParameter("url");
			if (TextUtils.isEmpty(downloadTargetUrl)) {
				return uri;
			}
			boolean autoStart = getQueryParam(uri, "auto_run") == null ? false
					: Boolean.valueOf(getQueryParam(uri, "auto_run"));
			String appName = getQueryParam(uri, "name");
			String packageName = getQueryParam(uri, "pkg");
			// A vc that is present but non-numeric throws NumberFormatException, which
			// handleActionUrl catches.
			int versionCode = TextUtils.isEmpty(getQueryParam(uri, "vc")) ? 1
					: Integer.valueOf(getQueryParam(uri, "vc"));
			String versionName = getQueryParam(uri, "vn");
			HashMap<String, String> returnParams = new HashMap<String, String>();
			returnParams.put("url", downloadTargetUrl);
			returnParams.put("auto_run", String.valueOf(autoStart));
			returnParams.put("name", appName);
			returnParams.put("pkg", packageName);
			returnParams.put("vc", String.valueOf(versionCode));
			returnParams.put("vn", versionName);
			String queryString = StringUtils.buildQuery(returnParams);
			String tmpUri = Constants.ACTION_SCHEME + "://" + "download"
					+ "/?" + queryString;
			logger.info("download params: " + tmpUri);
			return Uri.parse(tmpUri);
		}
		return null;

	}

	/**
	 * Looks up the cache only for an action-scheme uri whose host is "download", keyed by its rgid
	 * and rid parameters. Every other uri gives null, which handleDownload treats as nothing
	 * cached.
	 */
	private AppInfo findDownloadInfo(Uri uri) {
		if (uri != null) {
			String scheme = uri.getScheme();
			String host = uri.getHost();
			if (scheme != null && Constants.ACTION_SCHEME.equals(scheme)
					&& !TextUtils.isEmpty(host)) {
				if ("download".equals(host)) {
					String rgid = uri.getQueryParameter("rgid");
					String rid = uri.getQueryParameter("rid");
					AppInfo info = AdCacheHelper.find(
							BaseAdController.class, contextRef.get(), rgid,
							rid);
					return info;
				}
			}

		}
		return null;
	}

	/**
	 * Android's Uri.getQueryParameter throws UnsupportedOperationException for opaque URIs. That
	 * case is turned into null, the same as a missing key.
	 */
	private String getQueryParam(Uri uri, String key) {
		String value = null;
		try {
			value = uri.getQueryParameter(key);
		} catch (UnsupportedOperationException e) {
			logger.printStackTrace(e);
			value = null;
		}
		return value;
	}

}
