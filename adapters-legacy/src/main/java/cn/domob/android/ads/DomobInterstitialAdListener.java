/*
 * Older interstitial callbacks, fed one to one by DomobInterstitialAd from the newer
 * InterstitialAdListener, with the failure code already converted to DomobAdManager.ErrorCode.
 */
package cn.domob.android.ads;

/** The older name of InterstitialAdListener, for a DomobInterstitialAd. */
public interface DomobInterstitialAdListener {

	void onInterstitialAdReady();

	void onInterstitialAdFailed(DomobAdManager.ErrorCode errorCode);

	void onInterstitialAdPresent();

	void onInterstitialAdDismiss();

	void onInterstitialAdClicked(DomobInterstitialAd interstitialAd);

	void onLandingPageOpen();

	void onLandingPageClose();

	void onInterstitialAdLeaveApplication();
}
