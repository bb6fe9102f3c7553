/*
 * Holds pending download tasks keyed by package name. When the system reports that a package was
 * added, the matching task is taken out of the map and an install_success report is sent through
 * the dispatcher. The app is then launched if the task asks for auto start. The map is guarded by
 * the receiver's own lock, and the report and launch run outside it.
 */
package cn.domob.android.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.domob.android.data.report.EventLogBuilder;
import cn.domob.android.net.HttpClient;
import cn.domob.android.request.AdRequestDispatcher;

import java.util.HashMap;

/** Reports the install of a downloaded app and, when its task asks, starts it. */
public class PackageAddedReceiver extends BroadcastReceiver {

	private final AdRequestDispatcher dispatcher;
	private final HttpClient client;
	private final HashMap<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();

	public PackageAddedReceiver(AdRequestDispatcher dispatcher, HttpClient client) {
		this.dispatcher = dispatcher;
		this.client = client;
	}

	public synchronized void addTask(DownloadTask task) {
		// A task without a package name could never match a broadcast, so it is not kept; a second
		// task for the same package replaces the first.
		if (task.getPackageName() != null) {
			tasks.put(task.getPackageName(), task);
		}
	}

	public synchronized void removeTask(String packageName) {
		tasks.remove(packageName);
	}

	public synchronized void release() {
		tasks.clear();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || intent.getData() == null) {
			return;
		}
		String packageName = intent.getData().getSchemeSpecificPart();
		DownloadTask task;
		synchronized (this) {
			// Removing the task rather than reading it means each install is reported once.
			task = tasks.remove(packageName);
		}
		if (task == null) {
			return;
		}
		EventLogBuilder.ClickReportData report = new EventLogBuilder().newClickReportData();
		report.setUrl(task.getLandingPageUrl());
		report.setAdId(task.getAdId());
		report.setPackageName(packageName);
		report.setVersionCode(task.getVersionCode());
		report.setVersionName(task.getVersionName());
		report.setCategory(1);
		report.setEvent("install_success");
		dispatcher.sendReport(client, report);
		if (task.isAutoStart()) {
			// Null when the package has no launcher activity; NEW_TASK is needed because the
			// receiver's context may not be an activity.
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
			if (launch != null) {
				launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launch);
			}
		}
	}
}
