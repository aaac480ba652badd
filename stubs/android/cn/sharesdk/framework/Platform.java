// Stand-in for ShareSDK's Platform (third-party sign-in SDK, can't be had here): showUser answers the
// listener at once, onComplete with the account ShareSDK.setAccount gave this platform, else onCancel.
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {

	// the action showUser reports to the listener
	private static final int ACTION_USER_INFOR = 8;

	private final String name;
	private PlatformActionListener listener;
	HashMap<String, Object> account;

	protected Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void SSOSetting(boolean disable) {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void showUser(String user) {
		if (account != null) {
			listener.onComplete(this, ACTION_USER_INFOR, account);
		} else {
			listener.onCancel(this, ACTION_USER_INFOR);
		}
	}
}
