/*
 * Checks the app's tools against the fresh, logged-out setup that AppTest provides. It covers
 * saving the user to preferences and restoring it, sizing a single picture, reading JSON into
 * models, input checks that refuse with a toast, and address rewriting followed by a real request
 * to the local test server. Each test asserts on return values, and the checks also assert on the
 * latest toast text.
 */
package com.zaltatia.youkangbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaltatia.youkangbaby.common.ShangChengInfo;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.model.ItemVo;
import com.zaltatia.youkangbaby.model.PicVo;
import com.zaltatia.youkangbaby.model.UserInfo;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.JsonTool;
import com.zaltatia.youkangbaby.tools.JsonUtil;
import com.zaltatia.youkangbaby.tools.ObjectTool;
import com.zaltatia.youkangbaby.tools.StringUtils;
import com.zaltatia.youkangbaby.tools.ViewTool;

/** Rules the jobs rest on: the saved user, JSON mapping, input checks, the server setting. */
public class ToolsTest extends AppTest {

	/** A logged-in user survives in the preferences next to the remembered login, which it leaves alone. */
	@Test
	public void objectToolSavesAndRestoresUser() throws Exception {
		SharedPreferences sp = ConfigPhone.getSp(MyApp.getApp());
		// A remembered phone and password are seeded first, so the test can show that putObject
		// neither overwrites nor clears those two keys.
		sp.edit().clear().putString("phone", "13900000009").putString("password", "remembered").commit();
		// login copies seeded user 1's JSON into MyApp's user, and that object is the one saved.
		UserInfo user = login("1");
		ObjectTool.putObject(user);

		// A new, empty UserInfo proves the values are read back from preferences and not from the
		// saved instance.
		UserInfo restored = new UserInfo();
		ObjectTool.getObject(restored);
		assertEquals("1", restored.getId());
		assertEquals("13800000001", restored.getPhone());
		assertEquals("小丽妈妈", restored.getNickName());
		assertEquals("token-user-1", restored.getRongToken());
		assertEquals("13900000009", sp.getString("phone", null));
		assertEquals("remembered", sp.getString("password", null));
	}

	/** A post's single picture without sizes is laid out square, half the screen wide. */
	@Test
	public void singlePictureWithoutSizes() {
		ImageView[] img = new ImageView[6];
		LinearLayout row = new LinearLayout(app());
		for (int i = 0; i < img.length; i++) {
			img[i] = new ImageView(app());
			// Params of 0 by 0, so any nonzero width or height afterwards must have been set by
			// layoutImage.
			row.addView(img[i], new LinearLayout.LayoutParams(0, 0));
		}
		// No width or height is set on the picture, so layoutImage has no sizes to work from.
		PicVo pic = new PicVo();
		pic.pic = "pic/avatar1.png";
		List<PicVo> pics = new ArrayList<>();
		pics.add(pic);
		ViewTool.layoutImage(img, pics);
		// For example, a 480 px wide display gives a 240 by 240 image.
		assertEquals(MyApp.dm.widthPixels / 2, img[0].getLayoutParams().width);
		assertEquals(MyApp.dm.widthPixels / 2, img[0].getLayoutParams().height);
	}

	/** Fields by name: nested objects, lists, numbers into int and String, arrays kept as text. */
	@Test
	public void jsonMapping() throws Exception {
		// Unquoted keys and single quotes are accepted by org.json; unknown has no matching field
		// and has to be skipped without an error.
		JSONObject post = new JSONObject("{id:'7',numComment:3,userInfo:{id:'2',nickName:'豆豆妈'},"
				+ "pictures:[{pic:'a.png',width:40,height:30}],unknown:1}");
		ItemVo vo = JsonTool.readJsonObject(post, ItemVo.class);
		assertEquals(3, vo.numComment);
		assertEquals("豆豆妈", vo.userInfo.getNickName());
		// pictures is held as raw JSON text, so it is parsed into a JSONArray again before
		// mapping.
		List<PicVo> pics = JsonTool.readJsonArray(new JSONArray(vo.pictures), PicVo.class);
		assertEquals("a.png", pics.get(0).pic);
		assertEquals(40, pics.get(0).width);

		UserInfo user = new UserInfo();
		// Numbers land in String fields here: 5 becomes "5" and 120 becomes "120".
		JsonTool.writeJson(new JSONObject("{id:5,validScore:120,picture:'p.png'}"), user);
		assertEquals("5", user.getId());
		assertEquals("120", user.getValidScore());

		ArrayList<ShangChengInfo> goods = JsonUtil.fromJsonArray("[{id:'1',price:12.5,commodityType:{integral:1},"
				+ "commodityInventories:[{id:'9',propertyName:'红色'}],commodityPromotion:{status:'4'}}]", ShangChengInfo.class);
		ShangChengInfo info = goods.get(0);
		// The number 12.5 arrives as the string "12.5", and num is 1 even though the JSON gives no
		// num.
		assertEquals("12.5", info.price);
		assertEquals(1, info.num);
		assertEquals(1, info.getCommodityType().getIntegral());
		assertEquals("红色", info.getCommodityInventories().get(0).getPropertyName());
		assertEquals(4, info.commodityPromotion.getStatus());
		// Text that is not JSON gives an empty list from fromJsonArray and null from fromJson
		// instead of an exception.
		assertTrue(JsonUtil.fromJsonArray("not json", PicVo.class).isEmpty());
		assertNull(JsonUtil.fromJson("not json", PicVo.class));
	}

	/** Each refusal says why. */
	@Test
	public void inputChecks() {
		// The latest toast is read right after each call, so every refused check is matched to its
		// own message.
		assertFalse(StringUtils.isPhone("1380000"));
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		assertFalse(StringUtils.isCode("12a456"));
		assertEquals("验证码为6位数字", ShadowToast.getTextOfLatestToast());
		assertFalse(StringUtils.isPassword("12"));
		assertEquals("密码为6-16位字母或数字", ShadowToast.getTextOfLatestToast());
		assertFalse(StringUtils.isName(" "));
		assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
		// The && chain stops at the first false, so a failure here does not show which check
		// refused.
		assertTrue(StringUtils.isPhone("13800000001") && StringUtils.isCode("123456")
				&& StringUtils.isPassword("abc123") && StringUtils.isName("小丽妈妈"));
		// Trailing zeros are dropped, and the dot too when nothing is left after it: "12.50"
		// becomes "12.5" and "12.00" becomes "12".
		assertEquals("12.5", StringUtils.subZeroAndDot("12.50"));
		assertEquals("12", StringUtils.subZeroAndDot("12.00"));
	}

	/** The code's addresses go to the server setting; a raw HttpGet reaches it, answered on the main thread. */
	@Test
	public void serverUrlRewrite() {
		// The setting is kept without its trailing slash, so the expected address joins with a
		// single slash.
		String origin = System.getProperty("server.url").replaceAll("/$", "");
		assertEquals(origin + "/queryCart.do?userId=1", HttpTool.toServerUrl("http://203.0.113.10/queryCart.do?userId=1"));
		// With the property cleared, addresses pass through unchanged; it is set back right away
		// so the request below and later tests still reach the server.
		System.clearProperty("server.url");
		assertEquals("http://203.0.113.10/a.do", HttpTool.toServerUrl("http://203.0.113.10/a.do"));
		System.setProperty("server.url", origin + "/");

		final String[] body = new String[1];
		// One-element arrays let the anonymous callback store values that the test thread reads
		// after idling.
		final boolean[] onMain = new boolean[1];
		HttpTool.request(MyApp.getApp(), new HttpGet(HttpTool.GET_ZI_XUN_TYPE), new ResultInterface() {
			@Override
			public void success(String result) {
				onMain[0] = Looper.myLooper() == Looper.getMainLooper();
				body[0] = result;
			}

			@Override
			public void failed(int code, String msg) {
				body[0] = "failed " + code + " " + msg;
			}
		});
		// The callback runs on the main looper, so it only runs while idleUntil idles that looper;
		// failed also fills body, which ends the wait.
		idleUntil(() -> body[0] != null);
		// On failure the assertion message is body itself, which then holds the failure code and
		// message.
		assertTrue(body[0], body[0].contains("allTypes"));
		assertTrue(onMain[0]);
	}
}
