/*
 * Loads an interstitial through the SDK's InterstitialAd and turns its callbacks into core events.
 * Ready becomes a successful request, failure a failed request, dismiss a close report, and a
 * click is counted on the interstitial core. handle must run before showInterstitialAd, because it
 * sets adsMogoConfigInterface and intAD, which showing relies on. The same InterstitialAd object
 * is reused by later handle calls, and each call replaces its listener.
 */
package com.adsmogo.adapters.sdk;

import android.app.Activity;

import cn.domob.android.ads.AdManager;
import cn.domob.android.ads.InterstitialAd;
import cn.domob.android.ads.InterstitialAdListener;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.interstitial.AdsMogoInterstitialCore;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.L;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class DomobInterstitialAdapter extends AdsMogoAdapter {

	/**
	 * Sdk 声明InterstitialAd对象
	 * */	
	private InterstitialAd intAD = null;

	private String PublisherID;
	private String PlacementId;
	
	private AdsMogoConfigInterface adsMogoConfigInterface;
	private AdsMogoConfigCenter configCenter;
	public DomobInterstitialAdapter(AdsMogoConfigInterface adsMogoConfigInterface,
			Ration ration) {
		super(adsMogoConfigInterface, ration);
	}

	/**
	 * 控制广告的初始化和请求
	 */
	@Override
	public void handle() {
		try {
			// Each early return below happens before any timer starts, so nothing is reported.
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
			Activity activity = acr.get();
			if (null == activity) {
				return;
			}
			
			configCenter = adsMogoConfigInterface.getAdsMogoConfigCenter();
			if (null == configCenter) {
			 	return;
			}

			// A missing PublisherId or PlacementId makes getString throw, which ends in
			// requestAdFail(null).
			JSONObject jsonKey = new JSONObject(getRation().key);
			
			PublisherID = jsonKey.getString("PublisherId");
			PlacementId = jsonKey.getString("PlacementId");
			
			// 128: 插屏广告
			if(configCenter.getAdType() == 128){
				// The full-screen timer is tried first; if it throws, the standard timer is used
				// instead.
				try{
					startFullTimer();
				}catch (Exception e) {
					startTimer();
				}
				
				// An existing object is kept, so IDs read on a later call do not apply to it.
				if (null == intAD)
					intAD = new InterstitialAd(activity,PublisherID,PlacementId);
				domobAdLoad(intAD);
				
				intAD.setInterstitialAdListener(new InterstitialAdListener(){

					@Override
					public void onLandingPageClose() {}

					@Override
					public void onLandingPageOpen() {}

					@Override
					public void onInterstitialAdDismiss() {
						L.i("AdsMOGO SDK","DomobSDK onInterstitialAdDismiss");
						// The close is reported before the dismiss report.
						sendInterstitialCloseed(false);
						domobAdDismiss(intAD);
					}

					@Override
					public void onInterstitialAdFailed(AdManager.ErrorCode errorCode) {
						L.d("AdsMOGO SDK","Domob InterstitialAd Failed :"+errorCode);
						sendInterstitialRequestResult(false);
					}

					@Override
					public void onInterstitialAdLeaveApplication() {}

					@Override
					public void onInterstitialAdPresent() {}

					@Override
					public void onInterstitialAdReady() {
						// Ready only completes the request; the ad is displayed later by
						// showInterstitialAd.
						sendReadyed();
					}
					
					@Override
					public void onInterstitialAdClicked(InterstitialAd interstitialAd) {
						L.i("AdsMOGO SDK","DomobSDK onInterstitialAdClicked");
						// The interstitial core is held weakly, so the click is counted only while
						// it is still alive.
						WeakReference<AdsMogoInterstitialCore> adsWeak = getAdsMogoInterstitialCore();
						if (null == adsWeak) {
			    			return;
			    		}
						AdsMogoInterstitialCore adsMogoInterstitialCore = adsWeak.get();
						if( null == adsMogoInterstitialCore ){
						   return; 
						}  
						adsMogoInterstitialCore.countClick(getRation());
					}
					

				});
				
				// Loading starts after the listener is attached, so ready and failure callbacks
				// reach it.
				intAD.loadInterstitialAd();
			}else{
				L.e("AdsMOGO SDK","nonsupport type");
				// Unsupported types fail without a timer having been started.
				sendInterstitialRequestResult(false);
			}
		} catch (Exception e) {
			L.e("AdsMOGO SDK","domob err"+e);
			if (null != adsMogoCoreListener) {
				adsMogoCoreListener.requestAdFail(null);
			}
			adsMogoCoreListener = null;
		}
	}
	
	@Override
	public void finish() {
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
		sendInterstitialRequestResult(false);
	}

	@Override
	public void showInterstitialAd() {
		// Throws NullPointerException if handle never set adsMogoConfigInterface.
		WeakReference<Activity> acr = adsMogoConfigInterface.getActivityReference();
		if (null == acr) {
			return;
		}
		Activity mContext = acr.get();
		// Shows only into a live activity. The base class is notified first, then the SDK shows
		// the ad, the show is reported, and the impression comes last.
		if (null != mContext && !mContext.isFinishing()) {
			super.showInterstitialAd();
			L.d("AdsMOGO SDK","Domob InterstitialAd Success");
			intAD.showInterstitialAd(mContext);
			sendInterstitialShowSucceed();
			domobAdImpression(intAD);
		}
	}
	
	private void sendReadyed() {
		sendInterstitialRequestResult(true);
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
			// Only a no-argument method declared on the runtime class is found. Any failure is
			// swallowed.
			Method method = instanceOfAd.getClass().getDeclaredMethod(methodNameOfAdView);
			method.setAccessible(true);
			method.invoke(instanceOfAd);
		} catch (Exception e) {
		}
	}
	
}
