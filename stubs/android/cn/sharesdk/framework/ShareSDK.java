// Stand-in for ShareSDK (third-party sign-in SDK, can't be had here): the platforms QQ, SinaWeibo and
// Wechat by name. A test gives a platform an account (its user map) with setAccount; without one its
// showUser answers onCancel.
package cn.sharesdk.framework;

import java.util.HashMap;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {

	private static final Platform[] platforms = { new QQ(), new SinaWeibo(), new Wechat() };

	public static void initSDK(Context context) {
	}

	public static Platform[] getPlatformList() {
		return platforms;
	}

	public static Platform getPlatform(String name) {
		for (Platform p : platforms) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	/** The user map showUser of the named platform answers with; null takes the account away. */
	public static void setAccount(String name, HashMap<String, Object> user) {
		getPlatform(name).account = user;
	}
}
