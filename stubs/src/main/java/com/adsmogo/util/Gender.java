// Stand-in for the mediation host program that loads the adapters; not part of the SDK.
package com.adsmogo.util;

public enum Gender {
	UNKNOWN, MALE, FEMALE
}
