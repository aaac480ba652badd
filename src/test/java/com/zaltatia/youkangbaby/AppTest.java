package com.zaltatia.youkangbaby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatia.youkangbaby.common.ShangChengInfo;
import com.zaltatia.youkangbaby.model.UserInfo;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.JsonTool;
import com.zaltatia.youkangbaby.tools.JsonUtil;
import com.zaltatia.youkangbaby.ui.personal.LoginFragment;
import com.zaltatia.youkangbaby.ui.personal.PersonalActivity;
import com.zaltatia.youkangbaby.ui.shangcheng.GoodsDetailActivity;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import com.alipay.sdk.pay.demo.PayTools;
import io.rong.imkit.RongIM;
import server.Server;

/** Base of the app's tests: a fresh server stand-in on loopback for each test, a logged-out app, shared helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Server server;

	/** The activities the test left resumed (Robolectric never pauses them): paused after it, so their timers stop. */
	private final Set<Activity> resumed = new LinkedHashSet<>();

	/**
	 * Callbacks are registered before any activity starts, so every resume in the test is
	 * recorded.
	 */
	@Before
	public void startServer() throws Exception {
		app().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity a) {
				resumed.add(a);
			}

			public void onActivityPaused(Activity a) {
				resumed.remove(a);
			}

			public void onActivityCreated(Activity a, Bundle b) {
			}

			public void onActivityStarted(Activity a) {
			}

			public void onActivityStopped(Activity a) {
			}

			public void onActivitySaveInstanceState(Activity a, Bundle b) {
			}

			public void onActivityDestroyed(Activity a) {
			}
		});
		// Statics outlive a test, so each one is reset first: logged out, an empty user, unpaid,
		// no last service, and no share accounts.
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
	public void stopServer() throws Exception {
		// a MainActivity left resumed keeps its banner Timer ticking into the next test, whose MainActivity empties the
		// static banner list under the old pager (IllegalStateException from ViewPager)
		for (Activity a : new ArrayList<>(resumed)) {
			// Iterates over a copy, because each pause removes the activity from resumed through
			// the callback above.
			new Instrumentation().callActivityOnPause(a);
		}
		// The server stops only after the screens are paused, so no timer sends new requests to
		// it.
		server.stop();
		// answers still on their way reach the main looper before Robolectric resets it for the next test
		for (int i = 0; i < 5; i++) {
			// Five rounds of 40 ms give answers about 200 ms to arrive. A screen already left may
			// throw while handling one, and that is ignored.
			Thread.sleep(40);
			try {
				shadowOf(Looper.getMainLooper()).idle();
			} catch (RuntimeException e) {
				// a late answer to a screen the test has left
			}
		}
		// Preferences are cleared after the drain, so anything the late answers saved is wiped
		// too.
		ConfigPhone.getSp(MyApp.getApp()).edit().clear().commit();
		ConfigPhone.destroy();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void idleUntil(BooleanSupplier condition) {
		// The deadline is wall-clock time. The condition is checked before the timeout, so one
		// that turns true in the last round still passes. The 20 ms sleep lets background threads
		// post their answers.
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
		// No request is made. The seeded entry is copied into the user as the login answer would
		// be. An unknown id leaves the app logged out and returns the current user.
		JSONObject u = user("id", id);
		if (u != null) {
			MyApp.isLogin = true;
			JsonTool.writeJson(u, MyApp.getUserInfo());
		}
		return MyApp.getUserInfo();
	}

	// ---- screens

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts an activity with the intent its caller sends; an intent naming a screen must name this one. */
	protected static <T extends Activity> T start(Class<T> c, Intent intent) {
		// An intent without a component, such as new Intent(), is used as given.
		if (intent.getComponent() != null) {
			assertEquals(c.getName(), intent.getComponent().getClassName());
		}
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Starts the activity the intent names. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T open(Intent intent) throws Exception {
		// The intent must name a component. A null component throws a NullPointerException here.
		return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** The intent of the manifest's launcher activity. */
	protected static Intent launcher() {
		// If the manifest has no launcher activity, resolveActivity returns null and the next line
		// throws.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		ActivityInfo info = app().getPackageManager().resolveActivity(intent, 0).activityInfo;
		return intent.setClassName(info.packageName, info.name);
	}

	/** The intent the activity started last (and takes it off the list). */
	protected static Intent next(Activity a) {
		// Returns null when nothing was started. The review test relies on this.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Checks that the intent opens the login screen. */
	protected static void assertLogin(Intent intent) {
		assertEquals(PersonalActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(LoginFragment.class, intent.getSerializableExtra(PersonalActivity.class.getName()));
	}

	/** Lays the activity's views out on a 480x1600 screen, as drawing would. */
	protected static void layout(Activity a) {
		View v = a.getWindow().getDecorView();
		// EXACTLY specs give every view a real size. A GridView has children to tap only after
		// this.
		v.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 1600);
	}

	/** Taps the dialog's positive button and runs what it posts. */
	protected static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The data rows of a list (without the header and footer of an XListView); 0 before it has an adapter. */
	protected static int rows(ListView list) {
		// For example, an adapter count of 12 with one header and one footer gives 10 rows.
		return list.getAdapter() == null ? 0
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Whether the list's refresh (mPullRefreshing) or load more (mPullLoading) is still running. */
	protected static boolean busy(ListView list, String state) {
		// state is the name of a private boolean field of the list. A wrong name throws.
		return ReflectionHelpers.getField(list, state);
	}

	/** Data row i as the screen's adapter builds it, with its listeners. */
	protected static View row(ListView list, int i) {
		// i is a 0-based data index. The null convertView builds a fresh row on each call, so a
		// row must be fetched again after the data changes.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	// ---- products

	/** What the server stand-in answers at an address of the code. */
	protected static String page(String url) throws Exception {
		// The code's fixed host prefix is replaced by the server.url property. That property must
		// end with "/" so the path after the host joins onto it.
		try (InputStream in = new URL(url.replace("http://203.0.113.10/", System.getProperty("server.url"))).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The product as the shop's lookup serves it to the current user (what the list screens pass on). */
	protected static ShangChengInfo product(String id) throws Exception {
		String json = page("http://203.0.113.10/queryCommodity.do?commodity.id=" + id + "&userId=" + MyApp.getUserInfo().getId());
		// Takes the first entry of returnList. An unknown id gives an empty list and throws.
		return JsonUtil.fromJsonArray(new JSONObject(json).getJSONArray("returnList").toString(), ShangChengInfo.class).get(0);
	}

	/** The product detail of a product, started as the list screens start it. */
	protected static GoodsDetailActivity detail(String id) throws Exception {
		return start(GoodsDetailActivity.class, new Intent(app(), GoodsDetailActivity.class).putExtra("info", product(id)));
	}

	/** The product an intent opens the product detail with. */
	protected static ShangChengInfo info(Intent intent) {
		assertEquals(GoodsDetailActivity.class.getName(), intent.getComponent().getClassName());
		return (ShangChengInfo) intent.getSerializableExtra("info");
	}

	/** Adds n copies of product 112 to the server, ids 900.., named "奶粉 0".., so that a search for 奶粉 finds them. */
	protected void addMilk(int n) throws Exception {
		// The list is the server's live state, so products added here are served straight away.
		JSONArray products = state("shop", "products");
		for (int i = 0; i < n; i++) {
			// The copy goes through toString so the new entries share no nested objects with
			// product 112. Ids are "90" plus i: i=3 gives "903", and i=12 gives "9012".
			products.put(new JSONObject(find(products, "id", "112").toString()).put("id", "90" + i).put("name", "奶粉 " + i));
		}
	}

	// ---- server state

	/** A list of a section of the server's state, e.g. state("buy", "carts"). */
	protected JSONArray state(String section, String key) {
		// A missing section makes this throw. The array is live, so changing it changes what the
		// server answers.
		return server.state.optJSONObject(section).optJSONArray(key);
	}

	/** The seeded or registered user whose field has the value, or null. */
	protected JSONObject user(String key, String value) {
		return find(server.state.optJSONArray("users"), key, value);
	}

	/** The first entry whose field has the value, or null. */
	protected static JSONObject find(JSONArray a, String key, String value) {
		for (int i = 0; i < a.length(); i++) {
			// Compares by optString, so a numeric id 1 matches "1". A missing field reads as ""
			// and never matches a real value.
			if (value.equals(a.optJSONObject(i).optString(key))) {
				return a.optJSONObject(i);
			}
		}
		return null;
	}
}
