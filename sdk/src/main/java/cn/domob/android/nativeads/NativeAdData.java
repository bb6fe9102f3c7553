/*
 * Plain fields; iconInfo and mainInfo stay null until set, and ImageInfo is inner, so it is
 * created through a NativeAdData instance.
 */
package cn.domob.android.nativeads;

/** The content of a native ad, for the app to lay out itself. -1 marks a count the server did not give. */
public class NativeAdData {
	public int appDownloads = -1;
	/** 0 to 100. */
	public int appRating = -1;
	public int appSize = -1;
	public String clickActionText;
	public String brief;
	public String clickActionUrl;
	public String description;
	public ImageInfo iconInfo;
	public ImageInfo mainInfo;
	public String title;

	public class ImageInfo {
		/**
		 * -1 likewise marks a size the server did not give.
		 */
		public int imageHeight = -1;
		public int imageWidth = -1;
		public String imageUrl;
	}
}
