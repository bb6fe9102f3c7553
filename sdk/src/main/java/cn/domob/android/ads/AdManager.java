/*
 * Holds only the ErrorCode enum and its mapping from AdRequestLoader's negative codes.
 */
package cn.domob.android.ads;

/** The SDK's ad errors. */
public class AdManager {

	public enum ErrorCode {
		NETWORK_ERROR,
		TIME_OUT,
		INVALID_REQUEST,
		SERVER_ERROR,
		INVALID_RESPONSE,
		NO_FILL,
		INTERNAL_ERROR;

		/** The error of an AdRequestLoader code (-1 to -8). */
		public static ErrorCode fromLoaderCode(int code) {
			// Codes without a case fall to INTERNAL_ERROR, so -4 or 0 give INTERNAL_ERROR while -5
			// gives NETWORK_ERROR; NO_FILL never comes from here.
			switch (code) {
			case -1:
			case -5:
				return NETWORK_ERROR;
			case -2:
				return INVALID_REQUEST;
			case -3:
				return SERVER_ERROR;
			case -6:
				return TIME_OUT;
			case -7:
			case -8:
				return INVALID_RESPONSE;
			default:
				return INTERNAL_ERROR;
			}
		}
	}
}
