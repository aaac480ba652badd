// Stand-in for Umeng analytics' AnalyticsConfig (statistics SDK, can't be had here): the call the app
// makes, doing nothing.
package com.umeng.analytics;

public class AnalyticsConfig {

	public static void enableEncrypt(boolean encrypt) {
	}
}
