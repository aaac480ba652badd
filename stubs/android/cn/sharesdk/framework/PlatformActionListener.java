// Stand-in for ShareSDK's PlatformActionListener (third-party sign-in SDK, can't be had here).
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

	void onComplete(Platform platform, int action, HashMap<String, Object> user);

	void onError(Platform platform, int action, Throwable throwable);

	void onCancel(Platform platform, int action);
}
