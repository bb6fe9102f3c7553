// Stand-in for the mediation host program that loads the adapters; not part of the SDK.
package com.adsmogo.interstitial;

import com.adsmogo.model.obj.Ration;

import java.util.HashMap;

/** The host's interstitial core: counts the clicks of each ration. */
public class AdsMogoInterstitialCore {

	private final HashMap<Ration, Integer> clicks = new HashMap<Ration, Integer>();

	public void countClick(Ration ration) {
		clicks.put(ration, getClickCount(ration) + 1);
	}

	public int getClickCount(Ration ration) {
		Integer count = clicks.get(ration);
		return count == null ? 0 : count;
	}
}
