/*
 * A value holder whose only changing part is the file path, which AdCacheHelper's download
 * callbacks set.
 */
package cn.domob.android.cache;

/** A cached ad's app: the slot it came with, its trackers and, once fetched, its file. */
public class AppInfo {

	public static final String EMPTY = "empty";

	public final String slotId;
	public final String tracker;
	public final String eventTracker;
	/**
	 * Volatile so that a path written on the download's callback thread is seen by readers on
	 * other threads.
	 */
	private volatile String filePath = EMPTY;

	public AppInfo(String slotId, String tracker, String eventTracker) {
		this.slotId = slotId;
		this.tracker = tracker;
		this.eventTracker = eventTracker;
	}

	/** The fetched file, or "empty" while it is not held yet. */
	public String getFilePath() {
		return filePath;
	}

	void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
