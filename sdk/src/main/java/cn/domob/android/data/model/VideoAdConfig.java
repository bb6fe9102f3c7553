/*
 * Plain fields; ui stays null until a parser sets it.
 */
package cn.domob.android.data.model;

/** The video part ("vav") of an ad. */
public class VideoAdConfig {
	public boolean autoClose;
	public boolean detailPreload;
	public int autoCloseDelay;
	public String playMin;
	public boolean videoClick;
	public VideoUiConfig ui;
}
