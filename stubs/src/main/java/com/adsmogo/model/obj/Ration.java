// Stand-in for the mediation host program that loads the adapters; not part of the SDK.
package com.adsmogo.model.obj;

/** One ad network's entry in the host's config: its key (JSON) and its name. */
public class Ration {
	public String key;
	public String name;
}
