/*
 * Requests one banner ad through the SDK's AdView and reports the outcome to the core listener.
 * handle resolves the config interface, activity and config center from weak references and reads
 * the publisher and placement IDs from the ration's JSON key. For ad type 2 it then picks a size,
 * builds the view, attaches a listener and targeting data, and sends the request. Any other type
 * fails at once. sendResult stops the timer and clears adsMogoCoreListener after reporting, so a
 * later callback, timeout or finish reports nothing. Private helpers call SDK report methods by
 * reflection for load, impression and dismiss.
 */
package com.adsmogo.adapters.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import cn.domob.android.ads.AdEventListener;
import cn.domob.android.ads.AdManager;
import cn.domob.android.ads.AdView;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoTargeting;
import com.adsmogo.util.Gender;
import com.adsmogo.util.L;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 多盟广告SDK 接入类
 */
public class DomobAdapter extends AdsMogoAdapter {

	private Activity activity;
	private AdView adView = null;

	private String PublisherID;
	private String PlacementId;
	
	private AdsMogoConfigInterface adsMogoConfigInterface;
	private AdsMogoConfigCenter configCenter;
	public DomobAdapter(AdsMogoConfigInterface adsMogoConfigInterface,
			Ration ration) {
		super(adsMogoConfigInterface, ration);
	}

	/**
	 * 控制广告的初始化和请求
	 */
	@Override
	public void handle() {
		try {
			// Each early return below happens before the timer starts, so nothing is reported and
			// no timeout follows.
			adsMogoConfigInterface = (AdsMogoConfigInterface) adsMogoConfigInterfaceReference
					.get();

			if (null == adsMogoConfigInterface) {
				return;
			}

			WeakReference<Activity> acr = adsMogoConfigInterface
					.getActivityReference();
			if (null == acr) {
				return;
			}
			activity = acr.get();
			if (null == activity) {
				return;
			}
			
			configCenter = adsMogoConfigInterface.getAdsMogoConfigCenter();
			if (null == configCenter) {
			 	return;
			}

			// The key must be a JSON object with both IDs. A missing one makes getString throw,
			// and the outer catch turns that into requestAdFail(null).
			JSONObject jsonKey = new JSONObject(getRation().key);
			
			PublisherID = jsonKey.getString("PublisherId");
			PlacementId = jsonKey.getString("PlacementId");
			
			// 2: 横幅广告
			if(configCenter.getAdType() == 2){
				// requestTimeOut reports a failure if no callback arrives first. sendResult shuts
				// this timer down.
				startTimer();
		       // 设置广告条尺寸
				String adSize = "FLEXIBLE_BANNER";
				// Size codes map as follows: 0 gives 320x50, 2 gives 728x90, and 3 or any unlisted
				// code gives the flexible banner. Code 1 gives 320x50 only when other sizes are
				// allowed.
				if (configCenter.getAdSize() == 0) {
					adSize = "320x50";
				} else if (configCenter.getAdSize() == 1) {
					if (adsMogoConfigInterface.getIsOtherSizes()) {
						adSize = "320x50";
					} else {
						// adView is still null here, so the failure carries no view. The timer
						// started above is stopped inside sendResult.
						sendResult(false, adView);
						return;
					}
				} else if (configCenter.getAdSize() == 2) {
					adSize = "728x90";
				} else if (configCenter.getAdSize() == 3) {
					adSize = "FLEXIBLE_BANNER";
				}
				adView = new AdView(activity, PublisherID, PlacementId);
				adView.setAdSize(adSize);
				domobAdLoad(adView);
				// Automatic refresh is turned off, so the view holds only the ad requested below.
				adView.setRefreshable(false);
				adView.setAdEventListener(new AdEventListener(){

					@Override
					public void onAdClicked(AdView clickedView) {
					}

					@Override
					public void onAdFailed(AdView adview,
							AdManager.ErrorCode errorCodeEnum) {
						L.d("AdsMOGO SDK","Domob Failed code:"+errorCodeEnum);
						// If the activity is finishing, no result is sent. Clearing adView
						// afterwards leaves clearCache nothing to dismiss.
						if (!activity.isFinishing()) {
							sendResult(false, adView);
						}
						adView = null;
					}

					@Override
					public void onAdOverlayDismissed(AdView dismissedView) {
						
					}

					@Override
					public void onAdOverlayPresented(AdView presentedView) {
						
					}

					@Override
					public Context onAdRequiresCurrentContext() {
						return null;
					}

					@Override
					public void onEventAdReturned(AdView adview) {
						L.d_developer("AdsMOGO SDK","Domob Success");
						if (!activity.isFinishing()) {
							// The success path goes through sendResult, which passes the view to
							// the core and then records the impression.
							sendResult(true, adView);
						}
					}

					@Override
					public void onLeaveApplication(AdView leavingView) {
						
					}

				});
				// 获取会员性别
				Gender gender = AdsMogoTargeting.getGender();
				// Gender is set only for the two known values; anything else leaves it unset.
				if (gender == Gender.FEMALE) {
					adView.setUserGender("female");
				} else if (gender == Gender.MALE) {
					adView.setUserGender("male");
				}
				// 获取会员出生日期
				GregorianCalendar date = AdsMogoTargeting.getBirthDate();
				if (date != null) {
					// %tF formats the calendar as yyyy-MM-dd. Locale.US keeps the digits ASCII.
					adView.setUserBirthdayStr(String.format(Locale.US, "%tF", date));
				}
				// 获取邮编
				String postalCode = AdsMogoTargeting.getPostalCode();
				if (!TextUtils.isEmpty(postalCode)) {
					adView.setUserPostcode(postalCode);
				}
				L.i("AdsMOGO SDK","adViewRequest");
				// The request is sent only after the listener and targeting are in place.
				adView.requestAdForAggregationPlatform();
			}else{
				L.e("AdsMOGO SDK","nonsupport type");
				sendResult(false, null);
			}
		} catch (Exception e) {
			// Covers JSON errors and SDK failures alike. The listener is dropped so no later
			// result is delivered.
			L.e("AdsMOGO SDK","domob err"+e);
			if (null != adsMogoCoreListener) {
				adsMogoCoreListener.requestAdFail(null);
			}
			adsMogoCoreListener = null;
		}
	}
	
	@Override
	public void finish() {
		// Without a listener, any late callback or timeout passes through sendResult without
		// reporting.
		adsMogoCoreListener = null;
		L.d("AdsMOGO SDK","Domob Finished");
	}
	
	@Override
	public Ration click() {
		return getRation();
	}
	
	@Override
	public void requestTimeOut() {
		L.e("AdsMOGO SDK","domob time out");
		// adView may still be null if the timeout comes before the view is built.
		sendResult(false, adView);
	}
	
	@Override
	public void clearCache() {
		if(adView != null){
			// The dismiss report runs before the reference is dropped, then the base class clears
			// its own state.
			domobAdDismiss(adView);
			adView = null;
		}
		super.clearCache();
	}
	/**
	 * Stops the timer first, even when nothing is reported. The listener is cleared only after a
	 * report, so the first result wins.
	 */
	private void sendResult(boolean result, ViewGroup viewGroup) {
		shoutdownTimer();
		// activity is null only when handle returned before resolving it.
		if (null == activity) {
			return;
		}
		
		if (!activity.isFinishing() && null != adsMogoCoreListener) {
			if (null != adsMogoCoreListener) {
				if (!result) {
					adsMogoCoreListener.requestAdFail(viewGroup);
				} else {
					adsMogoCoreListener.requestAdSuccess(viewGroup, 29,
							-2, -2);
					// The impression is recorded only after the core has accepted the success.
					domobAdImpression(viewGroup);
				}
				adsMogoCoreListener = null;
			}
		}
	}
	
	private void domobAdLoad(Object instanceOfAd){
		doDomobAdReport(instanceOfAd, "domobAdLoad");
	}
	
	private void domobAdImpression(Object instanceOfAd){
		doDomobAdReport(instanceOfAd, "domobAdImpression");
	}
	
	private void domobAdDismiss(Object instanceOfAd){
		doDomobAdReport(instanceOfAd, "domobAdDismiss");
	}
	
	private void doDomobAdReport(Object instanceOfAd,String methodNameOfAdView){
		try {
			// Only a no-argument method declared on the runtime class itself is found. Any
			// failure, including a missing method, is swallowed, so reporting never interrupts the
			// ad flow.
			Method method = instanceOfAd.getClass().getDeclaredMethod(methodNameOfAdView);
			method.setAccessible(true);
			method.invoke(instanceOfAd);
		} catch (Exception e) {
		}
	}
	
}
