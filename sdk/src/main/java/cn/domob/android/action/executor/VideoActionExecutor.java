package cn.domob.android.action.executor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import cn.domob.android.action.ActionCallback;
import cn.domob.android.action.LandingPageLoader;
import cn.domob.android.net.HttpClient;
import cn.domob.android.request.AdRequestDispatcher;
import cn.domob.android.request.AdResponse;
import cn.domob.android.util.Logger;

/**
 * "domob://video?url=...": the SDK has no player of its own; it hands the video to the system's
 * player with a VIEW intent (video/*).
 */
public class VideoActionExecutor {

	private static Logger logger = new Logger(VideoActionExecutor.class.getSimpleName());
	private final Context context;
	private final Handler handler;
	private final Uri action;

	public VideoActionExecutor(Context context, Handler handler, AdResponse response, Uri action,
			AdRequestDispatcher dispatcher, HttpClient client, ActionCallback callback) {
		this.context = context;
		this.handler = handler;
		this.action = action;
	}

	/** The system's player has no "goto" button, so no landing page comes from the video. */
	public LandingPageLoader.Listener getLandingPageListener() {
		return null;
	}

	/** Starts the system's player; the url of the video is the action's "url". */
	public void execute() {
		String url = action.getQueryParameter("url");
		// A missing context or an empty url only logs and returns: no intent is started and no
		// message is sent.
		if (context == null || TextUtils.isEmpty(url)) {
			logger.error("no video to play in " + action);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/*");
		// NEW_TASK lets the player start from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (handler != null) {
			// The handler, when one is given, gets message 1004 before the player starts.
			handler.sendEmptyMessage(1004);
		}
		context.startActivity(intent);
	}
}
