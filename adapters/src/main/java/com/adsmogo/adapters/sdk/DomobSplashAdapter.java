/*
 * Shows a full-screen splash ad from the SDK's SplashAd into the config center's view. handle
 * starts the splash timer, builds the ad, sets a listener, and splashes only if the ad is ready at
 * that moment. If not, it fails at once. A present callback reports success but keeps the
 * listener, so a later dismiss can still deliver playEnd. A load failure reports failure and drops
 * the listener. A timeout sends ErrorPlayEnd and detaches the SDK listener.
 */
package com.adsmogo.adapters.sdk;

import android.app.Activity;

import cn.domob.android.ads.SplashAd;
import cn.domob.android.ads.SplashAdListener;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.L;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * 多盟广告SDK 接入类
 */
public class DomobSplashAdapter extends AdsMogoAdapter {

	private Activity activity;
	private SplashAd splashAd;
	
	private AdsMogoConfigCenter configCenter;
	private AdsMogoConfigInterface adsMogoConfigInterface;

	public DomobSplashAdapter(AdsMogoConfigInterface adsMogoConfigInterface,
			Ration ration) {
		super(adsMogoConfigInterface, ration);
	}

	@Override
	public void handle() {
		L.d("AdsMOGO SDK","domob splash handle");
		try {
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
			// Each early return below happens before the splash timer starts, so nothing is
			// reported.
			activity = acr.get();
			if (null == activity) {
				return;
			}

			configCenter = adsMogoConfigInterface.getAdsMogoConfigCenter();
			if (null == configCenter) {
				return;
			}

			JSONObject jsonKey = new JSONObject(getRation().key);

			String PublisherID = jsonKey.getString("PublisherId");
			String PlacementId = jsonKey.getString("PlacementId");

			// sendResult and the catch block both shut this timer down.
			startSplashTimer();
			
			splashAd = new SplashAd(activity, PublisherID, PlacementId,
					SplashAd.SplashMode.SplashModeFullScreen);
			domobAdLoad(splashAd);
			splashAd.setSplashAdListener(new SplashAdListener() {

				@Override
				public void onSplashDismiss() {
					L.d("AdsMOGO SDK","domob splash onSplashDismiss");
					if (adsMogoCoreListener != null) {
						adsMogoCoreListener.playEnd();
						adsMogoCoreListener = null;
					}
					domobAdDismiss(splashAd);
				}

				@Override
				public void onSplashLoadFailed() {
					L.e("AdsMOGO SDK","domob splash onSplashLoadFailed");

					sendResult(false);
				}

				@Override
				public void onSplashPresent() {
					L.d_developer("AdsMOGO SDK","domob splash onSplashPresent");

					sendResult(true);
				}

			});
			// The code does not wait: an ad that is not ready now counts as a failed request.
			if (splashAd.isSplashAdReady()) {
				splashAd.splash(activity, configCenter.getView());
			} else {
				L.e("AdsMOGO SDK","domob isSplashAdReady == false");

				sendResult(false);
			}
		} catch (Exception e) {
			L.e("AdsMOGO SDK","domob splash err" + e);
			shoutdownTimer();
			if (null != adsMogoCoreListener) {
				adsMogoCoreListener.requestAdFail(null);
			}
			adsMogoCoreListener = null;
		}
	}

	@Override
	public void requestTimeOut() {
		// The base timeout handling runs first, then playback is ended with an error if a listener
		// remains.
		super.requestTimeOut();
		L.e("AdsMOGO SDK","domob splash Time out");
		try {
			if (null != adsMogoCoreListener) {
				adsMogoCoreListener.ErrorPlayEnd();
			}
			if (null != splashAd) {
				// Detaching the SDK listener keeps late present or dismiss callbacks from reaching
				// this adapter.
				splashAd.setSplashAdListener(null);
			}
		} catch (Exception e) {
			L.e("AdsMOGO SDK","domob splash " + e.getMessage());
		}
		adsMogoCoreListener = null;
	}

	@Override
	public Ration click() {
		// Splash ads return no ration here.
		return null;
	}

	@Override
	public void finish() {
		L.d("AdsMOGO SDK","DomobSplash finish");
		if (null != adsMogoCoreListener) {
			adsMogoCoreListener = null;
		}
	}

	/**
	 * On success the listener is kept so onSplashDismiss can still send playEnd. On failure it is
	 * dropped, so no second result is sent. The impression is recorded before success is reported.
	 */
	public void sendResult(boolean result) {
		shoutdownTimer();
		if (null != adsMogoCoreListener) {
			if (result) {
				domobAdImpression(splashAd);
				adsMogoCoreListener.requestAdSuccess(null, 29);
			} else {
				adsMogoCoreListener.requestAdFail(null);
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
			// Only a no-argument method declared on the runtime class is found. Failures are
			// ignored.
			Method method = instanceOfAd.getClass().getDeclaredMethod(methodNameOfAdView);
			method.setAccessible(true);
			method.invoke(instanceOfAd);
		} catch (Exception e) {
		}
	}
}
