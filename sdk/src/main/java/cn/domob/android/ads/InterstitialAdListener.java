/*
 * Callbacks an InterstitialAd makes to its app: the load outcome, the dialog being shown and
 * dismissed, clicks, the landing page opening and closing, and leaving the app.
 */
package cn.domob.android.ads;

/** What an InterstitialAd tells its app. */
public interface InterstitialAdListener {

	void onInterstitialAdReady();

	void onInterstitialAdFailed(AdManager.ErrorCode errorCode);

	void onInterstitialAdPresent();

	void onInterstitialAdDismiss();

	void onInterstitialAdClicked(InterstitialAd interstitialAd);

	void onLandingPageOpen();

	void onLandingPageClose();

	void onInterstitialAdLeaveApplication();
}
