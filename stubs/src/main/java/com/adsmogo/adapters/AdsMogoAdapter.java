// Stand-in for the mediation host program that loads the adapters; not part of the SDK.
package com.adsmogo.adapters;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.interstitial.AdsMogoInterstitialCore;
import com.adsmogo.model.obj.Ration;

import java.lang.ref.WeakReference;

/**
 * What the host gives an adapter: its config, its ration, the listeners it reports to and a
 * request timer that calls requestTimeOut() unless it is shut down first.
 */
public abstract class AdsMogoAdapter {

	public static final long TIMER_DELAY = 15000;
	public static final long FULL_TIMER_DELAY = 30000;
	public static final long SPLASH_TIMER_DELAY = 5000;

	public interface AdsMogoCoreListener {
		void requestAdSuccess(ViewGroup view, int type);

		void requestAdSuccess(ViewGroup view, int type, int width, int height);

		void requestAdFail(ViewGroup view);

		void playEnd();

		void ErrorPlayEnd();
	}

	public interface AdsMogoReadyCoreListener {
		void onReadyed(String name);
	}

	public interface AdsMogoInterstitialCloseedListener {
		void onInterstitialCloseed();
	}

	protected WeakReference<AdsMogoConfigInterface> adsMogoConfigInterfaceReference;
	protected AdsMogoCoreListener adsMogoCoreListener;
	protected AdsMogoReadyCoreListener adsMogoReadyCoreListener;
	protected AdsMogoInterstitialCloseedListener adsMogoInterstitialCloseedListener;

	private final Ration ration;
	private final Handler timerHandler = new Handler(Looper.getMainLooper());
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			requestTimeOut();
		}
	};
	private WeakReference<AdsMogoInterstitialCore> interstitialCore;
	private boolean readyed;

	public AdsMogoAdapter(AdsMogoConfigInterface configInterface, Ration ration) {
		adsMogoConfigInterfaceReference = new WeakReference<AdsMogoConfigInterface>(configInterface);
		this.ration = ration;
	}

	public abstract void handle();

	public abstract void finish();

	public abstract Ration click();

	public Ration getRation() {
		return ration;
	}

	public void setAdsMogoCoreListener(AdsMogoCoreListener listener) {
		adsMogoCoreListener = listener;
	}

	public void setAdsMogoReadyCoreListener(AdsMogoReadyCoreListener listener) {
		adsMogoReadyCoreListener = listener;
	}

	public void setAdsMogoInterstitialCloseedListener(AdsMogoInterstitialCloseedListener listener) {
		adsMogoInterstitialCloseedListener = listener;
	}

	public void setAdsMogoInterstitialCore(AdsMogoInterstitialCore core) {
		interstitialCore = new WeakReference<AdsMogoInterstitialCore>(core);
	}

	public WeakReference<AdsMogoInterstitialCore> getAdsMogoInterstitialCore() {
		return interstitialCore;
	}

	protected void startTimer() {
		schedule(TIMER_DELAY);
	}

	protected void startFullTimer() {
		schedule(FULL_TIMER_DELAY);
	}

	protected void startSplashTimer() {
		schedule(SPLASH_TIMER_DELAY);
	}

	private void schedule(long delay) {
		shoutdownTimer();
		timerHandler.postDelayed(timeout, delay);
	}

	protected void shoutdownTimer() {
		timerHandler.removeCallbacks(timeout);
	}

	public void requestTimeOut() {
		shoutdownTimer();
	}

	public void clearCache() {
		shoutdownTimer();
	}

	public void showInterstitialAd() {
	}

	public void setReadyed(boolean readyed) {
		this.readyed = readyed;
	}

	public boolean isReadyed() {
		return readyed;
	}

	protected void sendInterstitialRequestResult(boolean result) {
		shoutdownTimer();
		if (result) {
			setReadyed(true);
			if (adsMogoReadyCoreListener != null) {
				adsMogoReadyCoreListener.onReadyed(ration.name);
			}
		} else if (adsMogoCoreListener != null) {
			adsMogoCoreListener.requestAdFail(null);
		}
	}

	protected void sendInterstitialShowSucceed() {
		AdsMogoConfigInterface configInterface = adsMogoConfigInterfaceReference.get();
		if (adsMogoCoreListener != null && configInterface != null) {
			adsMogoCoreListener.requestAdSuccess(null, configInterface.getAdsMogoConfigCenter().getAdType());
		}
	}

	protected void sendInterstitialCloseed(boolean closedByUser) {
		if (adsMogoInterstitialCloseedListener != null) {
			adsMogoInterstitialCloseedListener.onInterstitialCloseed();
		}
	}
}
