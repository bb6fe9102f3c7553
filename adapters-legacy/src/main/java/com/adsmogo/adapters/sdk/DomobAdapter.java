/*
 * Adapts a third-party ad SDK to the mediation core. handle() reads the publisher and placement
 * ids from the ration's JSON key, then, depending on the config center's ad type, either loads an
 * interstitial or builds, targets and attaches a banner view. SDK callbacks and requestTimeOut()
 * pass into sendResult, sendReadyed and sendCloseed, which stop the timer, notify the matching
 * core listener and then clear it. The activity captured in handle() is shared by every callback,
 * so handle() must run before any of them, and showInterstitialAd() displays the interstitial
 * after the ready signal.
 */
package com.adsmogo.adapters.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.domob.android.ads.DomobAdEventListener;
import cn.domob.android.ads.DomobAdManager;
import cn.domob.android.ads.DomobAdView;
import cn.domob.android.ads.DomobInterstitialAd;
import cn.domob.android.ads.DomobInterstitialAdListener;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.interstitial.AdsMogoInterstitialCore;
import com.adsmogo.model.obj.Extra;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoTargeting;
import com.adsmogo.util.Gender;
import com.adsmogo.util.L;

import java.lang.ref.WeakReference;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONObject;

public class DomobAdapter extends AdsMogoAdapter {

	/**
	 * Banner view built in handle(). It is handed to the core with each banner result and set to
	 * null after a banner failure or in finish().
	 */
	private DomobAdView adView;
	private Activity activity;
	
	/**
	 * Created on the first interstitial request and reused by later handle() calls because of the
	 * null check. showInterstitialAd() needs it non-null.
	 */
	private DomobInterstitialAd intAD = null;


	/**
	 * Both ids are read from the ration's JSON key on every handle() call and passed unchanged to
	 * both SDK constructors.
	 */
	private String PublisherID;
	private String PlacementId;


	private AdsMogoConfigInterface adsMogoConfigInterface;
	private AdsMogoConfigCenter configCenter;
	
	public DomobAdapter(AdsMogoConfigInterface adsMogoConfigInterface,
			Ration ration) {
		super(adsMogoConfigInterface, ration);
	}

	/**
	 * Each early return before the JSON parse ends the request without notifying the core. Any
	 * exception after that, such as a missing "PublisherId" key making getString throw
	 * JSONException, reaches the outer catch, which reports failure with a null view and clears
	 * the listener.
	 */
	public void handle() {
		try {
			adsMogoConfigInterface = (AdsMogoConfigInterface) adsMogoConfigInterfaceReference.get();
			if (adsMogoConfigInterface == null)
				return;

			WeakReference<Activity> adsMogoActivityReference = adsMogoConfigInterface
					.getActivityReference();
			if (adsMogoActivityReference == null)
				return;
			activity = adsMogoActivityReference.get();
			if (activity == null)
				return;

			configCenter = adsMogoConfigInterface.getAdsMogoConfigCenter();
			if (configCenter == null)
				return;

			
			JSONObject jsonKey = new JSONObject(getRation().key);
			PublisherID = jsonKey.getString("PublisherId");
			PlacementId = jsonKey.getString("PlacementId");
		    
			
			Extra extra = configCenter.adsMogoConfigDataList.getCurConfigData().getExtra();
			// The config value is prefixed with "#", so "FFFFFF" becomes "#FFFFFF", which is
			// white. An unparsable value makes Color.parseColor throw IllegalArgumentException,
			// which the outer catch treats as a failed request.
			int bgColor = Color.parseColor("#" + extra.bgColor);
			

			int adType = configCenter.getAdType();
			// 128: full-screen (interstitial) ad
			if (adType == 128) {
				try {
					// If the full-screen timer cannot start, the regular timer is started instead,
					// so the request is still timed.
					startFullTimer();
				} catch (Exception e) {
					startTimer();
				}
				String adSize = "300x250";
				if (null == intAD) {
					intAD = new DomobInterstitialAd(activity, PublisherID, PlacementId, adSize);
					
				}
				// A ready callback goes through sendReadyed rather than sendResult, because
				// success for an interstitial is reported later, in showInterstitialAd().
				intAD.setInterstitialAdListener(new DomobInterstitialAdListener() {				
					
					@Override
					public void onInterstitialAdReady() {
						if (intAD == null) {
				           if (activity == null) {
				              L.e("AdsMOGO SDK", "intAD or activity is null");
				              return;
				            }
				        }
						
						sendReadyed();
						
					}					
					
					@Override
					public void onLandingPageOpen() {
						L.i("AdsMOGO SDK", "DomobSDK onLandingPageOpen");
					}
					
					@Override
					public void onLandingPageClose() {
						L.i("AdsMOGO SDK", "DomobSDK onLandingPageClose");
					}
					
					@Override
					public void onInterstitialAdPresent() {
						L.d_developer("AdsMOGO SDK", "DomobSDK onInterstitialAdPresent");
					}
					
					@Override
					public void onInterstitialAdDismiss() {
						L.i("AdsMOGO SDK", "DomobSDK onInterstitialAdDismiss");
						// Dismissal notifies the close listener, not the request listener.
						sendCloseed();
					}
					
					@Override
					public void onInterstitialAdFailed(DomobAdManager.ErrorCode errorCode) {
						L.d("AdsMOGO SDK", "Domob InterstitialAd Failed :" + errorCode);
						if (!activity.isFinishing()) 
							sendResult(false, adView);							
						
					}
					
					@Override
					public void onInterstitialAdLeaveApplication() {
						L.i("AdsMOGO SDK", "DomobSDK onInterstitialAdLeaveApplication");
					}									
					
					@Override
					public void onInterstitialAdClicked(DomobInterstitialAd interstitialAd) {
						L.i("AdsMOGO SDK", "DomobSDK onInterstitialAdClicked");
						// Clicks are counted through the interstitial core held by weak reference.
						// If the reference or its target is gone, the click is not counted.
						WeakReference<AdsMogoInterstitialCore> adsMogoInterstitialCore = getAdsMogoInterstitialCore();
						if (adsMogoInterstitialCore == null)
							return;
						
						AdsMogoInterstitialCore interstitialCore = adsMogoInterstitialCore
								.get();
						
						if (interstitialCore != null)
							interstitialCore.countClick(getRation());
					}
				});
	
				intAD.loadInterstitialAd();
				
			// 2: banner ad
			} else if (adType == 2) {

				startTimer();
				adView = new DomobAdView(activity, PublisherID, PlacementId,
						"FLEXIBLE_BANNER");
				adView.setAdEventListener(new DomobAdEventListener() {
					
					@Override
					public void onDomobAdReturned(DomobAdView returnedView) {
						L.d_developer("AdsMOGO SDK", "Domob Success");
						if (!activity.isFinishing()) {
							sendResult(true, adView);
						}
					}
					
					@Override
					public void onDomobAdOverlayPresented(DomobAdView presentedView) {
						L.d("AdsMOGO SDK", "Domob onDomobAdOverlayPresented");
					}
					
					@Override
					public void onDomobAdOverlayDismissed(DomobAdView dismissedView) {
						L.d("AdsMOGO SDK", "Domob onDomobAdOverlayDismissed");
					}
					
					@Override
					public void onDomobAdFailed(DomobAdView failedView, DomobAdManager.ErrorCode errorCode) {
						L.d("AdsMOGO SDK", "Domob Failed");
						if (!activity.isFinishing())
							sendResult(false, adView);	
						// Dropped after the failure is reported, so the adapter does not keep the
						// failed view.
						adView = null;
					}
					
					@Override
					public void onDomobAdClicked(DomobAdView clickedView) {
					}

					
					@Override
					public void onDomobLeaveApplication(DomobAdView leavingView) {
						L.d("AdsMOGO SDK", "Domob onDomobLeaveApplication");
					}

					@Override
					public Context onDomobAdRequiresCurrentContext() {
						return null;
					}
				});

				// Only the two known genders are forwarded. Any other value leaves the SDK's
				// default in place.
				Gender gender = AdsMogoTargeting.getGender();
				if (gender == Gender.FEMALE) {
					adView.setUserGender("female");
				} else if (gender == Gender.MALE) {
					adView.setUserGender("male");
				}
				GregorianCalendar birthDate = AdsMogoTargeting.getBirthDate();
				if (birthDate != null) {
					// %tF renders the calendar as year-month-day with a four-digit year, and
					// Locale.US keeps the digits ASCII.
					adView.setUserBirthdayStr(String.format(Locale.US, "%tF", birthDate));
				}
				String postCode = AdsMogoTargeting.getPostalCode();
				if (!TextUtils.isEmpty(postCode)) {
					adView.setUserPostcode(postCode);
				}
				// Background colour and centring are set before the view is added and the request
				// starts, so the first ad appears already styled.
				adView.setBackgroundColor(bgColor);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				adsMogoConfigInterface.addMogoView(adView, params);
				L.i("AdsMOGO SDK", "adViewRequest");
				adView.requestAdForAggregationPlatform();
			} else {
				L.e("AdsMOGO SDK", "nonsupport type");
				// Unsupported types fail at once through the same reporting path as real failures.
				sendResult(false, null);
				
			}
		} catch (Exception e) {
			L.e("AdsMOGO SDK", "domob err" + e);
			if (adsMogoCoreListener != null) {
				adsMogoCoreListener.requestAdFail(null);
			}
			adsMogoCoreListener = null;
		}
	}

	/**
	 * Releases only the banner and the request listener. intAD and the ready and close listeners
	 * are left as they are.
	 */
	public void finish() {
		if (adView != null) {
			adView = null;
		}
		
		adsMogoCoreListener = null;
		L.d("AdsMOGO SDK", "Domob Finished");
	}

	public Ration click() {
		return getRation();
	}

	/** The request time is out */
	public void requestTimeOut() {
		// Reporting through sendResult means a timeout that arrives after an earlier result finds
		// the listener cleared and reports nothing.
		L.e("AdsMOGO SDK", "domob time out");
		sendResult(false, adView);

	}

	/**
	 * The timer is stopped first, even when a gone or finishing activity then suppresses the
	 * report. The listener is nulled after one call, so a failure followed by a timeout is
	 * reported only once.
	 */
	private void sendResult(boolean result, ViewGroup adRequestView) {
		shoutdownTimer();

		if (activity == null)
			return;
		if (activity.isFinishing()) {
			return;
		}
		if (adsMogoCoreListener != null) {
			if (!result) {
				adsMogoCoreListener.requestAdFail(adRequestView);
			} else {
				adsMogoCoreListener.requestAdSuccess(adRequestView, 29);
			}
			adsMogoCoreListener = null;
		}
	}//end sendResult
	
	@Override
	public void showInterstitialAd() {			
		// The superclass call runs before the null check, so it happens even when no interstitial
		// is loaded.
		super.showInterstitialAd();
		
		if (intAD == null || activity == null) {
			L.e("AdsMOGO SDK", "intAD or activity is null");
			sendResult(false, null);
			return;
		}
		
		if (!activity.isFinishing()) { 
			L.d("AdsMOGO SDK", "Domob InterstitialAd Success");
			
			intAD.showInterstitialAd(activity);
			// Interstitial success is reported only here, at display time, and with a null view.
			sendResult(true, null);			
	    }
	}
	
	/**
	 * Marks the adapter ready and passes the ration's name to the ready listener, or a fixed
	 * fallback label when the name is empty. The listener is cleared afterward unless an early
	 * return for a missing or finishing activity skips that step.
	 */
	private void sendReadyed() {
		shoutdownTimer();
		if (activity == null)
			return;
		if (activity.isFinishing()) {
			return;
		}
		setReadyed(true);
		
		if (adsMogoReadyCoreListener != null) {
			String providerName = getRation().name;
			adsMogoReadyCoreListener
					.onReadyed(TextUtils.isEmpty(providerName) ? "补余"
							: providerName);

		}
		adsMogoReadyCoreListener = null;
	}
	
	/**
	 * Fires the close listener and clears it. Nothing fires if the activity is gone or finishing.
	 */
	private void sendCloseed() {
		shoutdownTimer();
		if (activity == null)
			return;
		if (activity.isFinishing()) {
			return;
		}
		if (adsMogoInterstitialCloseedListener != null) {
			adsMogoInterstitialCloseedListener.onInterstitialCloseed();
		}
		adsMogoInterstitialCloseedListener = null; 
	}
}
