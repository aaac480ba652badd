/*
 * Opens, by explicit intents, screens that no UI path starts, and checks them against the server
 * whose state the shared helpers read back. Most tests follow one pattern. They log in, start an
 * activity with extras, and idle the looper until a list size, label or toast reaches an expected
 * value. Then they click and check either the next started intent or the server state. The two
 * private helpers turn JSON arrays from that state into a list of user ids or a printable column,
 * so that a whole set can be checked in one assertion.
 */
package com.zaltatia.youkangbaby.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.zaltatia.youkangbaby.AppTest;
import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.ShangChengInfo;
import com.zaltatia.youkangbaby.model.UserInfo;
import com.zaltatia.youkangbaby.ui.common.HuoDongInfoActivity;
import com.zaltatia.youkangbaby.ui.common.PhotoActivity;
import com.zaltatia.youkangbaby.ui.common.ShangPinInfoOneActivity;
import com.zaltatia.youkangbaby.ui.common.ShangPinInfoTwoActivity;
import com.zaltatia.youkangbaby.ui.common.ShangPinOrderActivity;
import com.zaltatia.youkangbaby.ui.personal.ChangeBirthDateActivity;
import com.zaltatia.youkangbaby.ui.personal.LoginFragment;
import com.zaltatia.youkangbaby.ui.personal.ModifyFragment;
import com.zaltatia.youkangbaby.ui.personal.MyHuoDongActivity;
import com.zaltatia.youkangbaby.ui.personal.PersonalActivity;
import com.zaltatia.youkangbaby.ui.personal.PhoneFragment;
import com.zaltatia.youkangbaby.ui.shangcheng.CreditsExchangeActivity;
import com.zaltatia.youkangbaby.ui.shangcheng.ShangPinListSearchViewActivity;
import com.zaltatia.youkangbaby.ui.xiuxiu.CommentActivity;

/** Screens nothing in the UI starts, started by their intents: J34-J38. */
public class UnstartedScreensTest extends AppTest {

	/** J34: the joined events, paged, the full stamp; a row's detail: leave and join again, interested, share, photos. */
	@Test
	public void j34_joinedEventsAndDetail() throws Exception {
		login("1");
		// Flag 0 gives the joined-events list; flag 1, used in the next tests, gives the events of
		// interest, as the asserted titles show.
		MyHuoDongActivity a = start(MyHuoDongActivity.class, new Intent().putExtra("flag", 0));
		ListView list = (ListView) a.findViewById(R.id.xlv_huoDong_);
		// The first page yields three rows, and only the first of them shows the stamp.
		idleUntil(() -> rows(list) == 3);
		assertEquals("我参加的活动", text(a, R.id.tv_title));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.rl_xlvItemHuoDong_stamp).getVisibility());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.rl_xlvItemHuoDong_stamp).getVisibility());
		// The list is laid out before the idle scroll state is fed to it by hand; a fourth row is
		// then expected.
		layout(a);
		((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil(() -> rows(list) == 4);
		assertEquals("母乳喂养交流会", text(row(list, 3), R.id.tv_xlvItemHuoDong_title));

		// Item clicks pass a null view; the intent each click starts is reused to open the detail
		// activity.
		list.performItemClick(null, 1, 0);
		HuoDongInfoActivity d = start(HuoDongInfoActivity.class, next(a));
		assertEquals("亲子早教体验课 类型：亲子活动 2", text(d, R.id.tv_huodong_title) + " " + text(d, R.id.tv_huodong_type) + " "
				+ text(d, R.id.tv_huodong_canjianum));
		// Joining an event already joined leaves it: the label falls back to 参加 and event 1's
		// applies then hold one user. A second click joins again, so they hold two.
		d.findViewById(R.id.tv_huodong_canjia).performClick();
		idleUntil(() -> "参加".equals(text(d, R.id.tv_huodong_canjia)));
		assertEquals("已取消参加", ShadowToast.getTextOfLatestToast());
		assertEquals(1, marks("applies", "1").length());
		d.findViewById(R.id.tv_huodong_canjia).performClick();
		idleUntil(() -> "取消参加".equals(text(d, R.id.tv_huodong_canjia)));
		assertEquals(2, marks("applies", "1").length());
		d.findViewById(R.id.tv_huodong_xingqu).performClick();
		idleUntil(() -> "已添加到感兴趣的活动".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, marks("interests", "1").length());

		// Share starts a chooser, and the wrapped EXTRA_INTENT carries the event title as its
		// subject.
		d.findViewById(R.id.iv_huodong_share).performClick();
		Intent share = next(d).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("亲子早教体验课", share.getStringExtra(Intent.EXTRA_SUBJECT));
		d.findViewById(R.id.iv_huodong_).performClick();
		Intent photos = next(d);
		assertEquals(PhotoActivity.class.getName(), photos.getComponent().getClassName());
		// The photo intent carries the picture paths as a serializable list stored under
		// PhotoActivity's class name.
		assertEquals("[pic/event_1.png, pic/event_2.png]", photos.getSerializableExtra(PhotoActivity.class.getName()).toString());
	}

	/** J34: the events of interest; interest taken back from the detail. */
	@Test
	public void j34_interestingEventsAndDetail() throws Exception {
		login("1");
		MyHuoDongActivity a = start(MyHuoDongActivity.class, new Intent().putExtra("flag", 1));
		ListView list = (ListView) a.findViewById(R.id.xlv_huoDong_);
		idleUntil(() -> rows(list) == 2);
		assertEquals("我感兴趣的活动 新手妈妈育儿讲座", text(a, R.id.tv_title) + " " + text(row(list, 0), R.id.tv_xlvItemHuoDong_title));
		list.performItemClick(null, 2, 0);
		HuoDongInfoActivity d = start(HuoDongInfoActivity.class, next(a));
		// This detail is already of interest, so its button reads 取消感兴趣; clicking it removes every
		// interests mark for event 3.
		assertEquals("取消感兴趣", text(d, R.id.tv_huodong_xingqu));
		d.findViewById(R.id.tv_huodong_xingqu).performClick();
		idleUntil(() -> "感兴趣".equals(text(d, R.id.tv_huodong_xingqu)));
		assertEquals("已取消感兴趣", ShadowToast.getTextOfLatestToast());
		assertEquals(0, marks("interests", "3").length());
	}

	/** J34 refusals: a full event can't be joined; logged out, join opens the login screen. */
	@Test
	public void j34_fullEventAndLoggedOut() throws Exception {
		// User 2 has one event of interest, and it is full. Joining is refused by toast, and event
		// 4's applies still hold a single user.
		login("2");
		MyHuoDongActivity a = start(MyHuoDongActivity.class, new Intent().putExtra("flag", 1));
		ListView list = (ListView) a.findViewById(R.id.xlv_huoDong_);
		idleUntil(() -> rows(list) == 1);
		list.performItemClick(null, 1, 0);
		Intent detail = next(a);
		HuoDongInfoActivity d = start(HuoDongInfoActivity.class, detail);
		d.findViewById(R.id.tv_huodong_canjia).performClick();
		idleUntil(() -> "活动人数已满".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, marks("applies", "4").length());

		// A blank UserInfo acts as logged out, so the same detail intent now sends join to
		// PersonalActivity with LoginFragment as its extra.
		MyApp.user = new UserInfo();
		HuoDongInfoActivity out = start(HuoDongInfoActivity.class, detail);
		out.findViewById(R.id.tv_huodong_canjia).performClick();
		assertEquals(LoginFragment.class, next(out).getSerializableExtra(PersonalActivity.class.getName()));
	}

	/** J35: the points goods of the points category in a grid, with their points. */
	@Test
	public void j35_creditsExchangeGrid() throws Exception {
		// integralId 4 picks the points category, and the second cell's price shows points rather
		// than money.
		CreditsExchangeActivity a = start(CreditsExchangeActivity.class, new Intent().putExtra("integralId", "4"));
		GridView grid = (GridView) a.findViewById(R.id.rotate_header_grid_view);
		idleUntil(() -> grid.getAdapter().getCount() == 2);
		// The cell is built straight from the adapter, so the grid needs no layout.
		View cell = grid.getAdapter().getView(1, null, grid);
		assertEquals("儿童不锈钢保温杯 200积分", text(cell, R.id.item_hotgood_desc) + " " + text(cell, R.id.item_hotgood_price));
	}

	/** J36: search by keyword (empty refused), a row opens the product; the promotion and credit lists of an info. */
	@Test
	public void j36_searchAndPromotionAndCreditLists() throws Exception {
		ShangPinListSearchViewActivity a = start(ShangPinListSearchViewActivity.class, new Intent().putExtra("isSearch", true));
		EditText et = (EditText) a.findViewById(R.id.et_shangpinlistview_search);
		// An empty keyword is refused with a toast.
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请输入搜素的内容", ShadowToast.getTextOfLatestToast());
		// addMilk runs before the search. The keyword search then fills ten rows, and clicking the
		// view the adapter gives for its last position grows the list to eleven.
		addMilk(8);
		et.setText("奶粉");
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = (ListView) a.findViewById(R.id.xlv_shangpinlistview_);
		idleUntil(() -> rows(list) == 10);
		list.performItemClick(null, 3, 0);
		// Position 3 opens product 112, read back from the started intent through info.
		assertEquals("112", info(next(a)).id);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		idleUntil(() -> rows(list) == 11);

		// Each entry holds the mode, category id, category name, expected row count and the first
		// row's price text. The promotion price is in yuan and the credit price in points.
		String[][] modes = { { "promotion", "22", "母婴专场", "3", "￥268.00" }, { "credit", "4", "积分商品", "2", "50积分" } };
		for (String[] m : modes) {
			ShangChengInfo info = new ShangChengInfo();
			info.id = m[1];
			info.name = m[2];
			ShangPinListSearchViewActivity b = start(ShangPinListSearchViewActivity.class,
					new Intent().putExtra("type", m[0]).putExtra("info", info));
			ListView l = (ListView) b.findViewById(R.id.xlv_shangpinlistview_);
			// The loop variable m is effectively final in each iteration, which lets the lambda
			// read it.
			idleUntil(() -> rows(l) == Integer.parseInt(m[3]));
			assertEquals(m[2] + " " + m[4], text(b, R.id.tv_title) + " " + text(row(l, 0), R.id.tv_itemShangChengXsclv_xianjia));
		}

		// a failed search and a failed promotion list end the spinner and show why
		server.stop();
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idleUntil(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(busy(list, "mPullRefreshing"));
		// Clearing the toast keeps the second wait from being met by the first failure's toast.
		ShadowToast.reset();
		ShangChengInfo info = new ShangChengInfo();
		info.id = "22";
		info.name = "母婴专场";
		ListView l = (ListView) start(ShangPinListSearchViewActivity.class, new Intent().putExtra("type", "promotion").putExtra("info", info))
				.findViewById(R.id.xlv_shangpinlistview_);
		idleUntil(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(busy(l, "mPullRefreshing"));
	}

	/** J37: the old product page: pictures and dots, more info, call, share, add to cart, buy to checkout. */
	@Test
	public void j37_oldProductPage() throws Exception {
		login("1");
		ShangPinInfoOneActivity a = start(ShangPinInfoOneActivity.class, new Intent().putExtra("info", product("102")));
		ViewPager vp = (ViewPager) a.findViewById(R.id.vp_shangpininfoone_);
		// Product 102 has three pictures. Moving the pager to page 2 must move the dot view's
		// index field to 2 as well.
		assertEquals(3, vp.getAdapter().getCount());
		vp.setCurrentItem(2);
		assertEquals(2, (int) ReflectionHelpers.getField(a.findViewById(R.id.tsv_shangpininfoone_), "index"));
		assertEquals("￥128.00", text(a, R.id.tv_ShangPinInfoOne_xiangjia));
		a.findViewById(R.id.tv_shangpininfoone_infotwo).performClick();
		Intent more = next(a);
		// More info passes the page path as content, and the second page's WebView loads it
		// prefixed with the server.url system property.
		assertEquals(ShangPinInfoTwoActivity.class.getName() + " page/102.html",
				more.getComponent().getClassName() + " " + more.getStringExtra("content"));
		assertEquals(System.getProperty("server.url") + "page/102.html",
				shadowOf((WebView) open(more).findViewById(R.id.wb_shangpininfotwo_)).getLastLoadedUrl());
		a.findViewById(R.id.tv_shangpininfoone_kefu).performClick();
		assertEquals("tel:4008001234", next(a).getData().toString());
		a.findViewById(R.id.iv_share).performClick();
		assertEquals(Intent.ACTION_CHOOSER, next(a).getAction());

		a.findViewById(R.id.tv_shangpininfoone_add).performClick();
		idleUntil(() -> "已加入购物车".equals(ShadowToast.getTextOfLatestToast()));
		// After the add, the buy state's carts hold the two earlier entries plus product 102 with
		// quantity 1. A second add ends in a different toast without waiting on the server.
		JSONArray carts = state("buy", "carts");
		assertEquals("[103, 107, 102] [1, 2, 1]", column(carts, "commodityId") + " " + column(carts, "num"));
		a.findViewById(R.id.tv_shangpininfoone_add).performClick();
		assertEquals("已添加购物车", ShadowToast.getTextOfLatestToast());

		// Buy goes straight to the order screen with a one-item list holding product 102.
		a.findViewById(R.id.tv_shangpininfoone_buy).performClick();
		Intent order = next(a);
		assertEquals(ShangPinOrderActivity.class.getName(), order.getComponent().getClassName());
		ArrayList<?> items = (ArrayList<?>) order.getSerializableExtra("info");
		assertEquals("1 102", items.size() + " " + ((ShangChengInfo) items.get(0)).id);
	}

	/** J37: buying needs a login, then a bound phone. */
	@Test
	public void j37_buyNeedsLoginAndPhone() throws Exception {
		ShangPinInfoOneActivity a = start(ShangPinInfoOneActivity.class, new Intent().putExtra("info", product("102")));
		// Logged out, buy opens the login fragment. After login with an emptied phone it opens the
		// phone fragment instead, so the checks must run in this order.
		a.findViewById(R.id.tv_shangpininfoone_buy).performClick();
		assertEquals(LoginFragment.class, next(a).getSerializableExtra(PersonalActivity.class.getName()));
		login("1").setPhone("");
		a.findViewById(R.id.tv_shangpininfoone_buy).performClick();
		assertEquals(PhoneFragment.class, next(a).getSerializableExtra(PersonalActivity.class.getName()));
	}

	/** J38: the birthdate stored on the server; ModifyFragment's title; CommentActivity's results. */
	@Test
	public void j38_birthdateModifyAndComment() throws Exception {
		login("1");
		ChangeBirthDateActivity b = start(ChangeBirthDateActivity.class, new Intent());
		// The date shown comes from user 1's record. DatePickerDialog months are zero-based, so
		// updateDate(2016, 4, 20) ends up as 2016-5-20.
		assertEquals("2015-1-1", text(b, R.id.txbirthdate));
		b.findViewById(R.id.txbirthdate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2016, 4, 20);
		ok(picker);
		b.findViewById(R.id.tv_sure).performClick();
		JSONObject user = user("id", "1");
		idleUntil(b::isFinishing);
		assertEquals("2016-5-20 2016-5-20", user.optString("babyBirthdate") + " " + MyApp.user.getBabyBirthdate());

		// PersonalActivity takes the fragment class to show as an extra stored under its own class
		// name.
		PersonalActivity p = start(PersonalActivity.class, new Intent().putExtra(PersonalActivity.class.getName(), ModifyFragment.class));
		assertEquals("修改密码", text(p, R.id.tv_title));
		assertEquals(View.VISIBLE, p.findViewById(R.id.tv_sure).getVisibility());

		CommentActivity c = start(CommentActivity.class, new Intent());
		// Publishing sets RESULT_OK and finishes. The back icon on a fresh instance sets
		// RESULT_CANCELED.
		c.findViewById(R.id.txtPublish).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertTrue(c.isFinishing());
		CommentActivity back = start(CommentActivity.class, new Intent());
		back.findViewById(R.id.iv_back).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
	}

	// ---- helpers

	/** The users who marked an event in a set of state.event (applies or interests). */
	private JSONArray marks(String set, String activityId) throws Exception {
		// Collects the userId of every entry in the named set of state.event whose activityId
		// matches. Duplicates are kept, so the length counts marks, not distinct users.
		JSONArray out = new JSONArray();
		JSONArray all = state("event", set);
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("activityId").equals(activityId)) {
				out.put(all.getJSONObject(i).getString("userId"));
			}
		}
		return out;
	}

	/**
	 * Prints one key of every object in array order as a list string, such as [103, 107, 102]; get
	 * throws if an object lacks the key.
	 */
	private static String column(JSONArray a, String key) throws Exception {
		ArrayList<String> out = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			out.add(a.getJSONObject(i).get(key).toString());
		}
		return out.toString();
	}
}
