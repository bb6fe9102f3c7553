// Stand-in for the mediation host program that loads the adapters; not part of the SDK.
package com.adsmogo.controller.adsmogoconfigsource;

import android.view.ViewGroup;

import com.adsmogo.model.obj.Extra;

/** The host's config of one ad slot: type, size, the splash container and the current extra. */
public class AdsMogoConfigCenter {

	public static class ConfigData {
		private final Extra extra;

		public ConfigData(Extra extra) {
			this.extra = extra;
		}

		public Extra getExtra() {
			return extra;
		}
	}

	public static class ConfigDataList {
		private ConfigData curConfigData;

		public ConfigData getCurConfigData() {
			return curConfigData;
		}

		public void setCurConfigData(ConfigData configData) {
			curConfigData = configData;
		}
	}

	public ConfigDataList adsMogoConfigDataList = new ConfigDataList();
	private final int adType;
	private final int adSize;
	private ViewGroup view;

	public AdsMogoConfigCenter(int adType, int adSize) {
		this.adType = adType;
		this.adSize = adSize;
	}

	public int getAdType() {
		return adType;
	}

	public int getAdSize() {
		return adSize;
	}

	public ViewGroup getView() {
		return view;
	}

	public void setView(ViewGroup view) {
		this.view = view;
	}
}
