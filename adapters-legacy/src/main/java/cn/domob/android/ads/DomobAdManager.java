/*
 * Holds only the older ErrorCode enum, which the legacy wrappers fill from AdManager.ErrorCode.
 */
package cn.domob.android.ads;

/** The older name of AdManager: its ErrorCode has the same constants. */
public class DomobAdManager {

	public enum ErrorCode {
		NETWORK_ERROR,
		TIME_OUT,
		INVALID_REQUEST,
		SERVER_ERROR,
		INVALID_RESPONSE,
		NO_FILL,
		INTERNAL_ERROR;

		/**
		 * Matching is by constant name, so every AdManager.ErrorCode name must appear here or
		 * valueOf throws IllegalArgumentException.
		 */
		static ErrorCode of(AdManager.ErrorCode errorCode) {
			return valueOf(errorCode.name());
		}
	}
}
