package com.zaltatia.youkangbaby;

import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

import com.zaltatia.youkangbaby.model.UserInfo;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.JsonTool;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import com.alipay.sdk.pay.demo.PayTools;
import io.rong.imkit.RongIM;
import server.Server;

/** Base of the app's tests: a fresh server stand-in on loopback for each test, a logged-out app, waiting helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Server server;

	@Before
	public void startServer() throws Exception {
		server = Server.start();
		MyApp.isLogin = false;
		MyApp.user = new UserInfo();
		PayTools.setPaid(false);
		RongIM.lastServiceId = null;
		for (String name : new String[] { QQ.NAME, SinaWeibo.NAME, Wechat.NAME }) {
			ShareSDK.setAccount(name, null);
		}
	}

	@After
	public void stopServer() {
		server.stop();
		ConfigPhone.getSp(MyApp.getApp()).edit().clear().commit();
		ConfigPhone.destroy();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Logs the seeded user in as LoginFragment does with the server's answer. */
	protected UserInfo login(String id) throws Exception {
		JSONArray users = server.state.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			if (id.equals(u.getString("id"))) {
				MyApp.isLogin = true;
				JsonTool.writeJson(u, MyApp.getUserInfo());
			}
		}
		return MyApp.getUserInfo();
	}
}
