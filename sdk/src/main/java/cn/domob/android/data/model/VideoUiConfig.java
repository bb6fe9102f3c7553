/*
 * Plain fields for each overlay control; an element or the actions left unset stay null.
 */
package cn.domob.android.data.model;

/** The controls shown over a video ad. */
public class VideoUiConfig {
	public ElementConfig close;
	public ElementConfig countdown;
	public ElementConfig logo;
	public ElementConfig prompt;
	public ActionsConfig actions;

	/**
	 * Inner and not static: an instance needs an enclosing VideoUiConfig, as in ui.new
	 * ActionsConfig().
	 */
	public class ActionsConfig {
		public boolean fullVisible;
		public boolean muteVisible;
		public int muteStatus;
		/** The action of the first "goto" button, and its trackers. */
		public String gotoAction;
		public String[] gotoTrackers;
	}

	/**
	 * Also inner, so it is created through a VideoUiConfig instance in the same way.
	 */
	public class ElementConfig {
		public boolean visible;
		public String content;
		/** {x, y}, or null when fewer than two values were given. */
		public int[] offset;
	}
}
