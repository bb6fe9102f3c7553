// Stand-in for the mediation host program that loads the adapters; not part of the SDK.
package com.adsmogo.interstitial;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;

import java.lang.ref.WeakReference;

/** What the host hands an adapter: its activity, its config and the layout ads are added to. */
public class AdsMogoConfigInterface {

	private final WeakReference<Activity> activityReference;
	private final AdsMogoConfigCenter configCenter;
	private final ViewGroup layout;
	private boolean isOtherSizes;

	public AdsMogoConfigInterface(Activity activity, AdsMogoConfigCenter configCenter, ViewGroup layout) {
		activityReference = new WeakReference<Activity>(activity);
		this.configCenter = configCenter;
		this.layout = layout;
	}

	public WeakReference<Activity> getActivityReference() {
		return activityReference;
	}

	public AdsMogoConfigCenter getAdsMogoConfigCenter() {
		return configCenter;
	}

	public boolean getIsOtherSizes() {
		return isOtherSizes;
	}

	public void setIsOtherSizes(boolean isOtherSizes) {
		this.isOtherSizes = isOtherSizes;
	}

	public void addMogoView(View view, ViewGroup.LayoutParams params) {
		layout.addView(view, params);
	}
}
