/*
 * Drives the account screens end to end under Robolectric, against the test server that AppTest
 * provides. Each test starts MainActivity or PersonalActivity, fills fields with type, taps views
 * with click, and waits with idleUntil for answers that arrive asynchronously. Results are checked
 * in three places: views and toasts, the static login state in MyApp, and the server's stored user
 * records read through user(...). Tests that use noServer call it last, because it stops the
 * server for the rest of the test. restart clears MyApp's in-memory user and runs onCreate again,
 * so a test can check what survives a new launch.
 */
package com.zaltatia.youkangbaby.ui.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import com.zaltatia.youkangbaby.AppTest;
import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.model.UserInfo;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.ui.MainActivity;
import com.zaltatia.youkangbaby.ui.common.AddressChooseActivity;

/** Account jobs J23-J28 and J33: login, third-party login, register, forgot password, profile, personal tab, restart. */
public class AccountJobsTest extends AppTest {

	/**
	 * PHONE is the account the server already holds, with password 123456 and nickname 小丽妈妈.
	 * NEW_PHONE is the number used for registering and binding;
	 * registerRefusesDifferentPasswordsAndWrongCode asserts that no user exists for it.
	 */
	private static final String PHONE = "13800000001", NEW_PHONE = "13900000009";

	@Test
	public void j23_loginWithPhoneAndPassword() throws Exception {
		// The personal tab is the entry point. The login intent it fires is captured with next and
		// started by hand, and later handed back through receiveResult.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.tv_main_personal);
		Intent login = next(main);
		PersonalActivity a = start(PersonalActivity.class, login);
		login(a, PHONE, "123456");
		((CheckBox) a.findViewById(R.id.chxRemember)).setChecked(true);
		click(a, R.id.btnLogin);
		// The activity finishes only after the server's answer, so isFinishing serves as the
		// signal that login has completed.
		idleUntil(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The OK result is delivered to MainActivity by hand. Only after that does the personal
		// tab show the logged-in header with the user's name.
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
		idleUntil(() -> main.findViewById(R.id.txtName) != null);
		assertEquals("小丽妈妈", text(main, R.id.txtName));
		PersonalActivity again = screen(LoginFragment.class);
		assertEquals(PHONE, text(again, R.id.edtPhone));
		assertEquals("123456", text(again, R.id.edtPassword));
	}

	@Test
	public void loginRefusesInvalidPhoneAndWrongPassword() throws Exception {
		PersonalActivity a = screen(null);
		// A seven-digit number fails the local format check. The toast appears with no request
		// sent, which is why no progress dialog exists afterwards.
		login(a, "1380000", "123456");
		click(a, R.id.btnLogin);
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		login(a, PHONE, "000000");
		click(a, R.id.btnLogin);
		// The well-formed number does reach the server, so the test waits for the server's "wrong
		// password" toast.
		idleUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(MyApp.isLogin || a.isFinishing());
		noServer(a, R.id.btnLogin);
	}

	@Test
	public void j24_loginWithWeChat() throws Exception {
		// Arguments come as key/value pairs in the shape the platform returns for its user:
		// nickname, open id and avatar URL.
		account(Wechat.NAME, "nickname", "微信妈妈", "openid", "wx-openid-7", "headimgurl", "http://wx.qlogo.cn/pic/account_weixin.png");
		PersonalActivity a = screen(null);
		click(a, R.id.imgWeixin);
		idleUntil(a::isFinishing);
		// Clears the account set above once the login has finished with it.
		ShareSDK.setAccount(Wechat.NAME, null);
		JSONObject u = user("weixinId", "wx-openid-7");
		assertEquals("微信妈妈", u.getString("nickName"));
		// The avatar is fetched and uploaded during login. The stored picture is a key in the
		// server's uploads.
		assertTrue(server.uploads.containsKey(u.getString("picture")));
		restart();
		assertTrue(MyApp.isLogin);
		assertEquals(u.getString("id"), MyApp.user.getId());
	}

	/** J24 with an avatar that can't be had, the login screen closed before the answers come. */
	@Test
	public void j24_loginWithWeiboWithoutAvatar() throws Exception {
		// The avatar URL points at a file that does not exist, so the avatar fetch fails.
		account(SinaWeibo.NAME, "name", "微博妈妈", "idstr", "wb-8", "avatar_hd", "http://tva1.sinaimg.cn/large/no_such_avatar.png");
		ActivityController<PersonalActivity> c = Robolectric.buildActivity(PersonalActivity.class).setup();
		c.get().findViewById(R.id.imgSina).performClick();
		// The screen is destroyed right after the tap. The login must still complete in the
		// background and set MyApp.isLogin.
		c.pause().stop().destroy();
		idleUntil(() -> MyApp.isLogin);
		JSONObject u = user("weiboId", "wb-8");
		// The trailing space in the expected text shows that the stored picture is the empty
		// string when no avatar could be had.
		assertEquals("微博妈妈 ", u.getString("nickName") + " " + u.getString("picture"));
	}

	@Test
	public void j25_register() throws Exception {
		PersonalActivity a = screen(null);
		click(a, R.id.txtRegist);
		type(a, R.id.edtPhone, PHONE);
		click(a, R.id.txtVerify);
		// The countdown text shows that a code was requested and the timer is running.
		idleUntil(() -> text(a, R.id.txtVerify).endsWith("秒后可重新获取"));
		a.onBackPressed();
		// Waits 2.5 seconds of real time after Back, so the countdown keeps ticking with the form
		// gone. The login form must still be the one shown.
		long ticks = System.currentTimeMillis() + 2500;
		idleUntil(() -> System.currentTimeMillis() > ticks);
		assertTrue(a.findViewById(R.id.btnLogin).isShown());
		click(a, R.id.txtRegist);
		// After this first step the form's fields are reused: edtPhone takes the invitation code
		// and edtVerify takes the name, as the stored record checked below shows.
		sms(a, NEW_PHONE, "abc123", "abc123");
		type(a, R.id.edtPhone, "YK0001");
		type(a, R.id.edtVerify, "张丽");
		// An incoming code SMS arrives after the name is typed. The assertion that follows checks
		// it does not overwrite edtVerify.
		receiveSms(a, "您的验证码是" + server.smsCode(NEW_PHONE));
		assertEquals("张丽", text(a, R.id.edtVerify));
		click(a, R.id.edtPassword);
		click(a, R.id.edtPassword);
		// Accepting the dialog keeps its preset date, which the server stores as babyBirthdate
		// 2015-1-1.
		ok(ShadowAlertDialog.getLatestAlertDialog());
		click(a, R.id.tv_sure);
		idleUntil(() -> MyApp.isLogin);
		JSONObject u = user("phone", NEW_PHONE);
		assertEquals("张丽 abc123 2015-1-1 YK0001", u.getString("name") + " " + u.getString("password") + " "
				+ u.getString("babyBirthdate") + " " + u.getString("invitationCode"));
		// Registration must also leave a chat token and a score on the new user.
		assertFalse(u.getString("rongToken").isEmpty() || u.getString("validScore").isEmpty());
		assertEquals(u.getString("id"), MyApp.user.getId());
		idleUntil(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
		PersonalActivity user = open(next(a));
		// The profile pads names with four trailing spaces.
		assertEquals("张丽    ", text(user, R.id.txtParentName));
	}

	@Test
	public void registerRefusesDifferentPasswordsAndWrongCode() throws Exception {
		PersonalActivity a = screen(null);
		click(a, R.id.txtRegist);
		sms(a, NEW_PHONE, "abc123", "abc124");
		assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
		// Picks whichever of two codes differs from the one the server issued, so the code is
		// always wrong.
		type(a, R.id.edtVerify, "000000".equals(server.smsCode(NEW_PHONE)) ? "111111" : "000000");
		type(a, R.id.edtConfirm, "abc123");
		// The wrong code is not refused at this step. The server rejects it only on the final
		// submit, after the name is filled in.
		click(a, R.id.tv_sure);
		type(a, R.id.edtVerify, "张丽");
		click(a, R.id.tv_sure);
		idleUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(user("phone", NEW_PHONE));
		assertFalse(MyApp.isLogin);
		noServer(a, R.id.tv_sure);
	}

	@Test
	public void registerAnswerAfterBack() throws Exception {
		PersonalActivity a = screen(null);
		click(a, R.id.txtRegist);
		sms(a, NEW_PHONE, "abc123", "abc123");
		type(a, R.id.edtVerify, "张丽");
		// Back is pressed before the answer arrives. The registration must still log the user in.
		sendAndLeave(a, R.id.tv_sure);
		assertTrue(MyApp.isLogin && user("phone", NEW_PHONE) != null);
	}

	@Test
	public void j26_forgotPassword() throws Exception {
		PersonalActivity a = screen(null);
		click(a, R.id.txtForget);
		// Submits the new password; the form then returns to the login view, which the wait below
		// detects.
		sms(a, PHONE, "newpw1", "newpw1");
		idleUntil(() -> a.findViewById(R.id.btnLogin) != null);
		// The old password must now fail and the new one must succeed.
		login(a, PHONE, "123456");
		click(a, R.id.btnLogin);
		idleUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		login(a, PHONE, "newpw1");
		click(a, R.id.btnLogin);
		idleUntil(a::isFinishing);
		assertTrue(MyApp.isLogin);
		PersonalActivity b = screen(LoginFragment.class);
		click(b, R.id.txtForget);
		// The confirm field is left empty and filled afterwards, so the real submit is the one
		// sendAndLeave makes.
		sms(b, PHONE, "newpw2", "");
		type(b, R.id.edtConfirm, "newpw2");
		sendAndLeave(b, R.id.tv_sure);
		assertEquals("newpw2", user("phone", PHONE).getString("password"));
	}

	@Test
	public void j27_profile() throws Exception {
		// The server user with id 1 is logged in before the tab is opened, so the tab goes
		// straight to the profile rather than the login screen.
		login("1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.tv_main_personal);
		click(main, R.id.llInfo);
		Intent profile = next(main);
		PersonalActivity a = start(PersonalActivity.class, profile);
		assertEquals("小丽妈妈    ", text(a, R.id.txtName));
		assertEquals("李丽    ", text(a, R.id.txtParentName));
		// avatar: picked, cropped, uploaded, shown
		click(a, R.id.imgPhoto);
		Intent pick = next(a);
		// A gallery pick leads to a crop intent. The crop result first comes without a "data"
		// extra and then with a bitmap; only the bitmap is shown and uploaded.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = next(a);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		ImageView img = a.findViewById(R.id.imgPhoto);
		// The check is by identity, so the view must show the very bitmap the crop returned.
		idleUntil(() -> img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap() == photo);
		assertTrue(server.uploads.containsKey(user("id", "1").getString("picture")));
		// nickname
		click(a, R.id.txtName);
		// Editing turns tv_sure into a visible "确定" button.
		assertEquals("确定 " + View.VISIBLE, text(a, R.id.tv_sure) + " " + a.findViewById(R.id.tv_sure).getVisibility());
		type(a, R.id.edtName, "丽丽");
		click(a, R.id.tv_sure);
		// btnLogout reappears once the edit form closes and the main profile view is back.
		idleUntil(() -> a.findViewById(R.id.btnLogout) != null);
		assertEquals("丽丽    ", text(a, R.id.txtName));
		// bind phone with a new password
		click(a, R.id.txtPhone);
		sms(a, NEW_PHONE, "abc123", "abc123");
		idleUntil(() -> a.findViewById(R.id.btnLogout) != null);
		// Binding must update both MyApp.user and the profile row.
		assertEquals(NEW_PHONE + " " + NEW_PHONE + "    ", MyApp.user.getPhone() + " " + text(a, R.id.txtPhone));
		// change the password, leaving the form before the answer
		click(a, R.id.txtPassword);
		sms(a, NEW_PHONE, "abc456", "");
		type(a, R.id.edtConfirm, "abc456");
		sendAndLeave(a, R.id.tv_sure);
		// baby birthdate
		click(a, R.id.txtBabyBirth);
		click(a, R.id.txbirthdate);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero: month 4 is May, so this saves as 2016-5-20.
		picker.updateDate(2016, 4, 20);
		ok(picker);
		click(a, R.id.tv_sure);
		idleUntil(() -> a.findViewById(R.id.btnLogout) != null);
		click(a, R.id.txtBabyBirth);
		// Opening the birthdate form again and leaving right after submitting must keep 2016-5-20,
		// as the record check below shows.
		sendAndLeave(a, R.id.tv_sure);
		JSONObject u = user("id", "1");
		assertEquals("丽丽 13900000009 abc456 2016-5-20", u.getString("nickName") + " " + u.getString("phone") + " "
				+ u.getString("password") + " " + u.getString("babyBirthdate"));
		// the birthdate screen opened without arguments saves for the logged-in user
		PersonalActivity b = screen(BirthDateFragment.class);
		click(b, R.id.txbirthdate);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2017, 0, 2);
		ok((DatePickerDialog) ShadowDialog.getLatestDialog());
		click(b, R.id.tv_sure);
		idleUntil(() -> "2017-1-2".equals(user("id", "1").optString("babyBirthdate")));
		// log out with "remember" set: the personal tab asks for a login, also after a restart
		ConfigPhone.getSp(a).edit().putBoolean("remember", true).commit();
		click(a, R.id.btnLogout);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		idleUntil(a::isFinishing);
		// Passes the profile's result back to MainActivity. The next call takes the intent this
		// triggers, so it is not mistaken for the login intent below.
		shadowOf(main).receiveResult(profile, shadowOf(a).getResultCode(), null);
		next(main);
		restart();
		click(main, R.id.tv_main_personal);
		Intent login = next(main);
		assertEquals(PersonalActivity.class.getName(), login.getComponent().getClassName());
		// No extras means the plain login screen rather than a profile fragment.
		assertNull(login.getExtras());
		PersonalActivity p = screen(PhoneFragment.class);
		type(p, R.id.edtPhone, PHONE);
		noServer(p, R.id.txtVerify);
	}

	@Test
	public void j28_personalTab() throws Exception {
		login("1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.tv_main_personal);
		assertEquals("积分：100", text(main, R.id.txtScore));
		assertEquals("小丽妈妈", text(main, R.id.txtName));
		ImageView photo = main.findViewById(R.id.imgPhoto);
		idleUntil(() -> photo.getDrawable() != null);
		// views and opened pair up by index, so txtJoin must open MyFavoriteActivity and txtFav
		// must open MyCreditActivity. Reordering one array breaks the loop's assertions.
		int[] views = { R.id.txtOrder, R.id.txtCart, R.id.txtJoin, R.id.txtFav, R.id.txtAddress, R.id.txtAbout };
		Class<?>[] opened = { MyOrderActivity.class, MyShoppingCarActivity.class, MyFavoriteActivity.class,
				MyCreditActivity.class, AddressChooseActivity.class, AboutActivity.class };
		Intent next = null;
		for (int i = 0; i < views.length; i++) {
			click(main, views[i]);
			next = next(main);
			assertEquals(opened[i].getName(), next.getComponent().getClassName());
		}
		// Starts the last intent captured, the one for AboutActivity, to check that screen builds
		// from it.
		Robolectric.buildActivity(AboutActivity.class, next).setup();
	}

	@Test
	public void j33_stillLoggedInAfterRestart() throws Exception {
		// the login screen is closed before the answer comes
		ActivityController<PersonalActivity> c = Robolectric.buildActivity(PersonalActivity.class).setup();
		login(c.get(), PHONE, "123456");
		c.get().findViewById(R.id.btnLogin).performClick();
		c.pause().stop().destroy();
		idleUntil(() -> MyApp.isLogin);
		restart();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.tv_main_personal);
		// Being logged in after the restart means the tab opens no login screen.
		assertNull(next(main));
		assertEquals("小丽妈妈", text(main, R.id.txtName));
	}

	/** PersonalActivity started as MainActivity does: the login screen (no fragment) or the profile. */
	private static PersonalActivity screen(Class<?> fragment) {
		// The extra's key is PersonalActivity's class name and its value is the fragment class.
		// With no extra, the login screen is shown.
		Intent i = new Intent(app(), PersonalActivity.class);
		if (fragment != null) {
			i.putExtra(PersonalActivity.class.getName(), fragment);
		}
		return start(PersonalActivity.class, i);
	}

	/** A phone form (register, forgot password, bind phone) filled with the SMS code the server made, then sent. */
	private void sms(Activity a, String phone, String password, String confirm) {
		type(a, R.id.edtPhone, phone);
		click(a, R.id.txtVerify);
		// The test cannot proceed until the server has made a code, because that code is typed
		// into edtVerify.
		idleUntil(() -> server.smsCode(phone) != null);
		type(a, R.id.edtVerify, server.smsCode(phone));
		type(a, R.id.edtPassword, password);
		type(a, R.id.edtConfirm, confirm);
		click(a, R.id.tv_sure);
	}

	/** Gives the sign-in stand-in's platform an account with these fields (key, value, ...). */
	private static void account(String platform, String... fields) {
		HashMap<String, Object> account = new HashMap<>();
		// Fields are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException at
		// the last key.
		for (int i = 0; i < fields.length; i += 2) {
			account.put(fields[i], fields[i + 1]);
		}
		ShareSDK.setAccount(platform, account);
	}

	/** With the server stopped, tapping the view shows the failure and leaves no progress dialog open. */
	private void noServer(Activity a, int id) {
		server.stop();
		click(a, id);
		idleUntil(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast()));
		// Assumes the tap showed a progress dialog, since getLatestDialog must be non-null here.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Taps the view and leaves the form with Back before the server's answer, which then arrives. */
	private static void sendAndLeave(Activity a, int id) {
		// Unlike click, nothing is drained between the tap and Back, so Back runs before the
		// request's answer is handled.
		a.findViewById(id).performClick();
		a.onBackPressed();
		// Waits one second of real time for the answer to arrive after the form is gone.
		long end = System.currentTimeMillis() + 1000;
		idleUntil(() -> System.currentTimeMillis() > end);
	}

	/** A text message from the code's sender (10690000511) as the system broadcasts it: a GSM PDU in UCS-2. */
	private static void receiveSms(Activity a, String body) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(new byte[] { 0, 4, 11, (byte) 0x81, 0x01, (byte) 0x96, 0, 0, 0x15, (byte) 0xF1, 0, 8, 0x61, 1, 1, 0, 0, 0, 0 });
		byte[] text = body.getBytes("UTF-16BE");
		// write(int) keeps only the low eight bits of the body's byte count. The test body of 12
		// characters gives 24 bytes.
		pdu.write(text.length);
		pdu.write(text);
		a.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu.toByteArray() }));
		// Draining the looper delivers the broadcast to the receivers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app as it starts again: MyApp.onCreate on an empty in-memory user. */
	private static void restart() {
		// Clears the static login state as a fresh process would have it; onCreate then restores
		// whatever was persisted.
		MyApp.isLogin = false;
		MyApp.user = new UserInfo();
		((MyApp) app()).onCreate();
	}

	private static void login(Activity a, String phone, String password) {
		type(a, R.id.edtPhone, phone);
		type(a, R.id.edtPassword, password);
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Draining the main looper runs the work the tap posted before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
