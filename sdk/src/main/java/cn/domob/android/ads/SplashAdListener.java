/*
 * Callbacks a SplashAd makes: the splash was shown, was removed, or had no ad to show.
 */
package cn.domob.android.ads;

/** What a SplashAd tells its app. */
public interface SplashAdListener {

	void onSplashPresent();

	void onSplashDismiss();

	void onSplashLoadFailed();
}
