/*
 * Wraps one native ad from load to click. The constructor checks its arguments and builds one
 * HttpClient, which both the request loader and the ActionManager use. loadNativeAd hands the
 * main-thread handler to the loader, and the result comes back as message 1 or -1. That message
 * reaches the load listener through handleLoadResult or handleLoadError. The response and click
 * URL saved on success are used by getNativeAdData, trackImpression and handleAction, so those
 * calls need a successful load first. The ActionManager posts overlay and leave-app messages to
 * the same handler, which forwards them to the event listener.
 */
package cn.domob.android.nativeads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.domob.android.action.ActionManager;
import cn.domob.android.data.model.AdConfig;
import cn.domob.android.data.request.AdLoadRequest;
import cn.domob.android.data.report.EventLogBuilder;
import cn.domob.android.net.HttpClient;
import cn.domob.android.request.AdRequestLoader;
import cn.domob.android.request.AdResponse;
import cn.domob.android.request.RequestLoaderFactory;
import cn.domob.android.tracking.AdImpressionTracker;
import cn.domob.android.util.Logger;

import java.lang.ref.WeakReference;

public class NativeAd {
	
	private static Logger logger = new Logger(NativeAd.class.getSimpleName());
	/**
	 * Counts nested overlays, so the presented and dismissed callbacks fire only for the outermost
	 * one: two 1002 messages followed by two 1003 messages produce one onAdOverlayPresented and
	 * one onAdOverlayDismissed.
	 */
	private int overlayDepth = 0;
	private ActionManager actionManager;
	private NativeAdDataLoadListener loadListener;
	private NativeAdEventListener eventListener;
	private final WeakReference<Context> contextRef;
	public NativeAdData nativeAdData;
	private AdResponse adResponse;
	private AdRequestLoader adRequestLoader;
	
	private String clickUrl;
	
	/**
	 * Bound to the main looper, so every listener callback runs on the UI thread whichever thread
	 * posts the message; both the loader and the ActionManager post here.
	 */
	private Handler handler = new Handler (Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1: //  加载失败
				handleLoadError(msg);
				break;
			case 1:  //   加载成功
				handleLoadResult(msg);
				break;
			// The callback fires only on the step from depth 0 to 1, and the count is raised even
			// when no event listener is set.
			case 1002:
				if (null != eventListener && overlayDepth == 0) {
					eventListener.onAdOverlayPresented(NativeAd.this);
				}
				overlayDepth++;
				break;
			case 1003:
				// Checked before the decrement, so the callback fires only when the last open
				// overlay, at depth 1, closes.
				if (null != eventListener && overlayDepth == 1) {
					eventListener.onAdOverlayDismissed(NativeAd.this);
				}
				overlayDepth--;
				break;
			case 1004:
				if (null != eventListener) {
					eventListener.onLeaveApplication(NativeAd.this);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 构造NativeAd对象
	 * 
	 * @param a	广告所在Activity
	 * @param pId 应用ID
	 * @param ppId 广告位ID
	 * @param listener 广告加载回调接口
	 */
	public NativeAd(Activity a, String pId, String ppId, NativeAdDataLoadListener listener) {
		
		// Empty strings are rejected like null ones, because TextUtils.isEmpty covers both.
		if (null == a) 
			throw new IllegalArgumentException("Context may not be null.");
		if (TextUtils.isEmpty(pId))
            throw new IllegalArgumentException("publishId may not be null.");
		if (TextUtils.isEmpty(ppId))
            throw new IllegalArgumentException("placementId may not be null.");
		if (null == listener) 
			throw new IllegalArgumentException("NativeNetworkListener may not be null.");
		
		// A weak reference, so this object does not by itself keep the Activity alive;
		// trackImpression stops once the Activity has been collected.
		contextRef = new WeakReference<Context>(a);
		loadListener = listener;
		// The loader gets the application context while the ActionManager receives the Activity
		// itself; both share this one client.
		HttpClient client = new HttpClient(a.getApplicationContext());
		adRequestLoader = RequestLoaderFactory.create(AdRequestLoader.class, a.getApplicationContext(), client, pId, ppId);
		actionManager = new ActionManager(a, handler, client, pId, ppId);
	}
	
	
	public void setOnNativeAdEventListener(NativeAdEventListener nativeAdEventListener){
		this.eventListener = nativeAdEventListener;
	}
	
	/**
	 * 用户点击行为
	 */
	public void handleAction(){
		if(actionManager !=null ){
			// clickUrl and adResponse stay null until handleLoadResult succeeds, so a click before
			// loading passes nulls to the ActionManager.
			actionManager.handleAction(this.clickUrl,this.adResponse);
		}else {
			logger.error("NativeAd ActionManage is null !");
		}
		
	}
	
	/**
	 * 销毁 NativeAd
	 */
	public void destroy() {
		try {
			if (null != handler) {
				handler = null;
			}
			if (null != contextRef)
				contextRef.clear();
			
			if(actionManager != null){
				actionManager.destroy();
			}
			
			if (adRequestLoader != null) {
				// After release the loader is nulled, and loadBitmap then returns null.
				adRequestLoader.release();
				adRequestLoader = null;
			}
		} catch (Exception e) {
			logger.logException(e);
		}
	}

	// 加载结果
	private void handleLoadResult(Message message) {
		Object object = message.obj;
		// A null or non-AdResponse payload fails this test and falls through to the generic
		// failure at the end.
		if (object instanceof AdResponse) {
			adResponse = (AdResponse)object;
			if (null != adResponse) {
				if (null != adResponse.error) { //  请求返回错误
					String errorMsg = adResponse.error.getText();
					// The message is written onto the shared enum constant, so it holds the most
					// recent server error for every NativeAd.
					ErrorCode.SERVER_RETURN_ERROR.setMessage("sid = " + adResponse.sid + " || " + errorMsg);
					if (null != loadListener) {
						loadListener.onLoadFailer(ErrorCode.SERVER_RETURN_ERROR.toString());
						// The early return only happens when a listener exists.
						return;
					}
				}
				// Success needs both adConfig and nativeAdData; if either is missing, control
				// falls through to CALLBACK_NULLPOINTEREXCEPTION.
				if(adResponse.adConfig != null){
					this.nativeAdData = adResponse.adConfig.nativeAdData;
					if(this.nativeAdData != null){
						this.clickUrl = this.nativeAdData.clickActionUrl;
						if(null != loadListener){
							loadListener.onLoadSuccess(this);
							return;
						}
					}
				}
			}
		}
		
		if(null != loadListener){
			loadListener.onLoadFailer(ErrorCode.CALLBACK_NULLPOINTEREXCEPTION.toString());
		}
	}

	/**
	 * 广告加载错误回调
	 */
	private void handleLoadError(Message message) {
		if (null != loadListener) {
			// arg1 holds a negative code from the loader; for example -6 becomes
			// CONNECTION_TIMEOUT. -4 and any unlisted code both give UNSPECIFIED.
			int errorCode = message.arg1;
			logger.debug("callBackLoadError error code :" + errorCode);
			ErrorCode error = ErrorCode.UNSPECIFIED;
			switch (errorCode) {
			case -8:
				error = ErrorCode.EMPTY_AD_RESPONSE;
				break;
			case -7:
				error = ErrorCode.INVALID_JSON;
				break;
			case -6:
				error = ErrorCode.CONNECTION_TIMEOUT;
				break;
			case -5:
				error = ErrorCode.RECEIVE_BODY_IOEXCEPTION;
				break;
			case -4:
				error = ErrorCode.UNSPECIFIED;
				break;
			case -3:
				error = ErrorCode.UNEXPECTED_RESPONSE_CODE;
				break;
			case -2:
				error = ErrorCode.INVALID_REQUEST_URL;
				break;
			case -1:
				error = ErrorCode.CONNECTION_ERROR;
				break;
			default:
				break;
			}
			loadListener.onLoadFailer(error.toString());
		}
	}
	
	
	/**
	 * 原生广告点击事件通知
	 */
	public interface NativeAdEventListener{
		
		/**
		 * 当即将展示全屏Html广告时被调用。
		 * @param nativeAd NativeAd对象
		 */
	    public void onAdOverlayPresented(NativeAd nativeAd);
	    
	    /**
	     * 当全屏Html广告被关闭时被调用。
	     * @param nativeAd NativeAd对象
	     */
	    public void onAdOverlayDismissed(NativeAd nativeAd);

	    /**
	     * 当离开应用时被调用。
	     * @param nativeAd NativeAd对象
	     */
	    public void onLeaveApplication(NativeAd nativeAd);
		
	}
	
	/**
	 * 原生广告网络请求回调接口
	 */
	public interface NativeAdDataLoadListener{
		
		/**
		 * 加载广告成功
		 * @param nativeAd 原生广告数据
		 */
		public void onLoadSuccess(NativeAd nativeAd);
		
		/**
		 * 加载广告失败
		 * @param errorMessage 错误描述
		 */
		public void onLoadFailer(String errorMessage);
		
	}
	
	/**
	 * 跟踪原生广告数据的展示。
	 */
	public void trackImpression(){
		Context mContext = contextRef.get();
		// Needs a live Activity and a loaded response; otherwise it only logs and returns.
		if (null == mContext || null == adResponse || null == adResponse.adConfig) {
			logger.error("trackImpression context is null or mAdResponse is null or AdCreativeInfo is null");
			return;
		}
		
		AdConfig adConfig = adResponse.adConfig;
		EventLogBuilder.Event event = new EventLogBuilder().newEvent();
		// An empty impression URL stops the method before the third-party trackers are fired as
		// well.
		if (TextUtils.isEmpty(adConfig.impressionUrl)) {
			logger.error("trackImpression imp url is null ");
			return;
		}
		event.setUrl(adConfig.impressionUrl);
		event.setParams(adConfig.impressionParams);
		event.setType("s");
		adRequestLoader.sendEvent(event);
		
		// The configured impression trackers are fired after the event is handed to the loader.
		AdImpressionTracker.trackImpression(contextRef.get(), adResponse.adConfig.impressionTrackers);
	}
	
	/**
	 * 返回NativeAdData
	 */
	public NativeAdData getNativeAdData() {
		return nativeAdData;
	}

	/**
	 * 加载广告数据
	 */
	public void loadNativeAd() {
		AdLoadRequest request = new AdLoadRequest();
		request.type = "10";
		// The answer comes back asynchronously through the handler, not as a return value.
		adRequestLoader.loadAd(handler, request);
	}
	
	/**
	 * 加载图片
	 * @param URL	图片地址
	 */
	public Bitmap loadBitmap(String URL) {
		// Returns null once destroy has released the loader.
		if (null != adRequestLoader) {
			return adRequestLoader.loadBitmap(URL);
		}
		
		return null;
	}
}
