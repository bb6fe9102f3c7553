/*
 * Each report is a param map plus an optional url; setters only write keys, and toUrl turns them
 * into the final GET url. The report classes are inner and not static, so they are made through an
 * EventLogBuilder instance's new methods, as in new EventLogBuilder().newEvent(). Nothing is sent
 * here; callers hand the url to an HttpClient.
 */
package cn.domob.android.data.report;

import cn.domob.android.constants.Constants;
import cn.domob.android.util.StringUtils;

import java.util.HashMap;

/** Builds the reports the SDK sends: each is a url and the params that go with it. */
public class EventLogBuilder {

	public class Report {
		private String url;
		/**
		 * Keys written by the setters; a later put with the same key replaces the earlier value.
		 */
		private final HashMap<String, String> params = new HashMap<String, String>();

		public void setUrl(String url) {
			this.url = url;
		}

		public void setAdId(String adId) {
			params.put("ad_id", adId);
		}

		public void setType(String type) {
			params.put("type", type);
		}

		protected void put(String key, String value) {
			params.put(key, value);
		}

		/** Its url (Constants.EVENT_REPORT_URL when it has none) with its params and the extra ones. */
		public String toUrl(HashMap<String, String> extra) {
			// A copy, so extra params never stick to the report; extra is added second and wins on
			// a shared key, e.g. params {type=s} with extra {type=c} gives type=c.
			HashMap<String, String> all = new HashMap<String, String>(params);
			if (extra != null) {
				all.putAll(extra);
			}
			// buildQuery drops null values, so a setter given null leaves its key out; a url that
			// already has a '?' is joined with '&'.
			return StringUtils.appendQuery(StringUtils.isEmpty(url) ? Constants.EVENT_REPORT_URL : url,
					StringUtils.buildQuery(all));
		}
	}

	public class Event extends Report {
		public void setParams(HashMap<String, String> params) {
			if (params != null) {
				// Copied one by one into the report's map; a key written afterwards by setType or
				// setAdId replaces a value from here.
				for (String key : params.keySet()) {
					put(key, params.get(key));
				}
			}
		}
	}

	public class AdEventAction extends Report {
	}

	public class ClickReportData extends Report {
		/** The page the report is about: a param, for the report goes to Constants.EVENT_REPORT_URL. */
		@Override
		public void setUrl(String url) {
			put("url", url);
		}

		public void setEvent(String event) {
			put("event", event);
		}

		public void setCategory(int category) {
			put("category", String.valueOf(category));
		}

		public void setCurrentUrl(String url) {
			put("current_url", url);
		}

		public void setFailsafeUrl(String url) {
			put("failsafe_url", url);
		}

		public void setPackageName(String packageName) {
			put("pkg", packageName);
		}

		public void setVersionCode(int versionCode) {
			put("vc", String.valueOf(versionCode));
		}

		public void setVersionName(String versionName) {
			put("vn", versionName);
		}
	}

	public class AdEvent extends Report {
		public void setStatus(String status) {
			put("status", status);
		}
	}

	/**
	 * Each call gives a new, empty report bound to this builder.
	 */
	public Event newEvent() {
		return new Event();
	}

	public AdEventAction newAdEventAction() {
		return new AdEventAction();
	}

	public ClickReportData newClickReportData() {
		return new ClickReportData();
	}

	public AdEvent newAdEvent() {
		return new AdEvent();
	}
}
