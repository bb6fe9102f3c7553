/*
 * A holder for the parsed update and rate configs, with a getter and setter for each; either is
 * null until it is set.
 */
package cn.domob.android.data.model;

/** The update and rate sections of a response, as ResponseParser.parseUpdate reads them. */
public class AdInfoData {
	private UpdateConfig updateConfig;
	private RateConfig rateConfig;

	public UpdateConfig getUpdateConfig() {
		return updateConfig;
	}

	public void setUpdateConfig(UpdateConfig updateConfig) {
		this.updateConfig = updateConfig;
	}

	public RateConfig getRateConfig() {
		return rateConfig;
	}

	public void setRateConfig(RateConfig rateConfig) {
		this.rateConfig = rateConfig;
	}
}
