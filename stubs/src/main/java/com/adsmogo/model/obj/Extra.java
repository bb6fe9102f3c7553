// Stand-in for the mediation host program that loads the adapters; not part of the SDK.
package com.adsmogo.model.obj;

/** Extra settings of the host's config; bgColor is a colour without '#'. */
public class Extra {
	public String bgColor;
}
