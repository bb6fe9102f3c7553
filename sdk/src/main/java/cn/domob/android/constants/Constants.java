package cn.domob.android.constants;

public class Constants {

	/** The scheme of the SDK's own action urls, such as "domob://download?url=...". */
	public static final String ACTION_SCHEME = "domob";

	/** The ad format when the server names none. */
	public static final String DEFAULT_FORMAT = "html";
}
