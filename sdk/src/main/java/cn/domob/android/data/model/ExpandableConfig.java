/*
 * Holds plain public fields with no logic; a new instance has width 0, not -1, until a reader sets
 * it.
 */
package cn.domob.android.data.model;

/** The expandable part of an ad. */
public class ExpandableConfig {
	public String render;
	public String contentType;
	public String url;
	public String content;
	public String baseUrl;
	public String orientation;
	public boolean preload;
	/** Seconds. */
	public int timeout;
	public boolean autoplay;
	public boolean showCloseButton;
	/** -1 when the server gave none. */
	public int width;
	public int height;
}
