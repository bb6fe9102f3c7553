/*
 * Turns fixed SDK version and build-date strings into display forms. If parsing fails, each getter
 * logs the error and falls back to its raw string.
 */
package cn.domob.android.ads.version;

import cn.domob.android.util.Logger;

public class VersionInfo {

	private static Logger logger = new Logger(VersionInfo.class
			.getSimpleName());
	
	public static String getSdkVersion()
	{
		try
		{
			StringBuilder sdkVersionString = new StringBuilder();
			String sdkVersion = "040502";			
			// Each two-digit pair is parsed as an integer, which drops leading zeros. For example,
			// "070809" would become "7.8.9".
			sdkVersionString.append(Integer.valueOf(sdkVersion.substring(0, 2))).append(".")
				.append(Integer.valueOf(sdkVersion.substring(2, 4))).append(".")
				.append(Integer.valueOf(sdkVersion.substring(4, 6)));
			return sdkVersionString.toString();
		}
		catch(Exception e)
		{
			logger.error(e);
			return "040502";
		}
	}
	
	public static String getSdkDate()
	{
		try 
		{
			StringBuilder sdkDateString = new StringBuilder();
			String sdkDate = "20141006";
			// The eight characters are split into year, month and day and joined with hyphens.
			sdkDateString.append(sdkDate.substring(0, 4)).append("-")
					.append(sdkDate.substring(4, 6)).append("-")
					.append(sdkDate.substring(6, 8));
			return sdkDateString.toString();
		} 
		catch (Exception e) 
		{
			logger.error(e);
			return "20141006";
		}		
	}
}
