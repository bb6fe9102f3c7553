// Stand-in for the mediation host program that loads the adapters; not part of the SDK.
package com.adsmogo.util;

import java.util.GregorianCalendar;

/** The user targeting the host's app set. */
public class AdsMogoTargeting {

	private static Gender gender = Gender.UNKNOWN;
	private static GregorianCalendar birthDate;
	private static String postalCode;

	public static Gender getGender() {
		return gender;
	}

	public static void setGender(Gender value) {
		gender = value;
	}

	public static GregorianCalendar getBirthDate() {
		return birthDate;
	}

	public static void setBirthDate(GregorianCalendar value) {
		birthDate = value;
	}

	public static String getPostalCode() {
		return postalCode;
	}

	public static void setPostalCode(String value) {
		postalCode = value;
	}
}
