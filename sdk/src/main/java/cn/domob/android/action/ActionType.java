/*
 * Maps the host part of an action url to a kind; fromHost scans the constants in declaration
 * order.
 */
package cn.domob.android.action;

/** The kinds of the SDK's action urls, by their host: "domob://download?url=...". */
public enum ActionType {
	DOWNLOAD("download"),
	LAUNCH("launch"),
	INAPP("inapp"),
	REPORT("report"),
	FORM("form"),
	FETCH("fetch"),
	VIBRATE("vibrate"),
	VISIT("visit"),
	VIDEO("video"),
	UNKNOWN("");

	public final String host;

	ActionType(String host) {
		this.host = host;
	}

	/**
	 * The match on host is exact and case-sensitive, so null, the empty string or any unlisted
	 * host gives UNKNOWN.
	 */
	public static ActionType fromHost(String host) {
		for (ActionType type : values()) {
			if (type.host.equals(host)) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
