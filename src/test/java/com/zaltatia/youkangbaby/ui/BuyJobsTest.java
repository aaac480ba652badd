/*
 * Drives the buying screens end to end under Robolectric against the test server from AppTest.
 * Each test logs in a seeded user, starts each screen with the intent the previous screen sent,
 * taps views and idles the main looper until the answer lands. It then asserts both the shown text
 * and the server's state lists, such as carts, orders, addresses and coupons. Screens are chained
 * by hand: next takes the started intent, start builds its target, and receiveResult hands results
 * back. The helpers at the end wrap list clicks, spec choice in the product popup, switching tabs
 * in the orders pager, and the review flow.
 */
package com.zaltatia.youkangbaby.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.alipay.sdk.pay.demo.PayTools;
import com.zaltatia.youkangbaby.AppTest;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.ShangChengInfo;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.ui.common.AddressAddActivity;
import com.zaltatia.youkangbaby.ui.common.AddressChooseActivity;
import com.zaltatia.youkangbaby.ui.common.SetCardActivity;
import com.zaltatia.youkangbaby.ui.common.ShangPinOrderActivity;
import com.zaltatia.youkangbaby.ui.personal.MyCreditActivity;
import com.zaltatia.youkangbaby.ui.personal.MyFavoriteActivity;
import com.zaltatia.youkangbaby.ui.personal.MyOrderActivity;
import com.zaltatia.youkangbaby.ui.personal.MyShoppingCarActivity;
import com.zaltatia.youkangbaby.ui.personal.OrderCommentActivity;
import com.zaltatia.youkangbaby.ui.personal.PersonalActivity;
import com.zaltatia.youkangbaby.ui.shangcheng.CouponListActivity;
import com.zaltatia.youkangbaby.ui.shangcheng.GoodsDetailActivity;
import com.zaltatia.youkangbaby.ui.shangcheng.MyCouponActivity;
import com.zaltatia.youkangbaby.view.XCreditListView;
import com.zaltatia.youkangbaby.view.XShangChengListView;

import server.Server;

/** Buying jobs J10-J13, J29-J32: cart, checkout, addresses, coupons, payment, orders, favourites, credit. */
public class BuyJobsTest extends AppTest {

	@Test
	public void j10_addToCartNeedsASpec() throws Exception {
		login("1");
		GoodsDetailActivity a = detail("102");
		// Add to cart opens the spec popup, and confirming before a spec is chosen is refused at
		// once with a toast.
		a.findViewById(R.id.goodsdetail_addtocar).performClick();
		a.findViewById(R.id.detail_buy_ok).performClick();
		assertEquals("请选择商品属性", ShadowToast.getTextOfLatestToast());
		// The product's first spec is stored by the cart request as propertyId 204.
		spec(a, 0);
		a.findViewById(R.id.detail_buy_ok).performClick();
		// Adding to the cart is asynchronous, so the test waits for the success toast before it
		// reads the server's carts.
		idleUntil(() -> "已加入购物车".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject line = find(state("buy", "carts"), "commodityId", "102");
		assertEquals("204", line.getString("propertyId"));
		assertEquals(1, line.getInt("num"));
	}

	@Test
	public void j10_specFromALongScrolledGrid() throws Exception {
		login("1");
		JSONArray specs = find(state("shop", "products"), "id", "102").getJSONArray("commodityInventories");
		// Adds 150 specs with ids "9100" to "9249" ("9" plus 100 + i), so the grid holds far more
		// cells than fit on screen.
		for (int i = 0; i < 150; i++) {
			specs.put(new JSONObject().put("id", "9" + (100 + i)).put("propertyName", "款式 " + i).put("commodityId", "102"));
		}
		GoodsDetailActivity a = detail("102");
		a.findViewById(R.id.goodsdetail_addtocar).performClick();
		layout(a);
		GridView grid = (GridView) a.findViewById(R.id.detail_gridview_cate);
		// After scrolling, child index and adapter position no longer line up, so the chosen spec
		// has to come from the position passed to the click.
		grid.setSelection(150);
		spec(a, 140);
		a.findViewById(R.id.detail_buy_ok).performClick();
		idleUntil(() -> "已加入购物车".equals(ShadowToast.getTextOfLatestToast()));
		// Position 140 yields id 9239, the added spec with i = 139, so one spec of the product
		// comes before the added ones.
		assertEquals("9239", find(state("buy", "carts"), "commodityId", "102").getString("propertyId"));
	}

	@Test
	public void j10_productAlreadyInCartRefused() throws Exception {
		login("1");
		GoodsDetailActivity a = detail("103");
		a.findViewById(R.id.goodsdetail_addtocar).performClick();
		spec(a, 1);
		a.findViewById(R.id.detail_buy_ok).performClick();
		// The server refuses a second line for a product that is already in the cart, and the
		// existing line keeps its propertyId.
		idleUntil(() -> "该商品已在您的购物车内".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("205", find(state("buy", "carts"), "commodityId", "103").getString("propertyId"));
	}

	/** J11: buy now, quantity, express fee and free post, no address refused, address and coupon chosen, unpaid. */
	@Test
	public void j11_buyNowToCheckout() throws Exception {
		login("1");
		GoodsDetailActivity d = detail("102");
		d.findViewById(R.id.goodsdetail_buynow).performClick();
		spec(d, 0);
		d.findViewById(R.id.detail_buy_ok).performClick();
		// Buy now starts checkout directly with the intent that the detail screen sent, without
		// going through the cart.
		ShangPinOrderActivity a = start(ShangPinOrderActivity.class, next(d));
		// tv_post is filled from the server's postage answer; totals are only final once it shows.
		idleUntil(() -> text(a, R.id.tv_post).length() > 0);
		assertEquals("（邮费:10  满199包邮）", text(a, R.id.tv_post));
		assertEquals("合计：0.0积分，138.0元", text(a, R.id.tv_shangpinOrder_sumPrice));
		ListView items = (ListView) a.findViewById(R.id.xlv_shangpinOrder_);
		// Two adds and one subtract take the quantity from 1 to 2. The total was 128 + 10 postage
		// = 138; now 2 × 128 = 256 reaches the 199 threshold, so postage is free.
		row(items, 0).findViewById(R.id.tv_shangpinOrder_add).performClick();
		row(items, 0).findViewById(R.id.tv_shangpinOrder_add).performClick();
		row(items, 0).findViewById(R.id.tv_shangpinOrder_sub).performClick();
		// row builds a fresh view from the adapter on each call, so this reads the adapter's
		// quantity, not a stale view.
		assertEquals("2", text(row(items, 0), R.id.tv_shangpinOrder_sum));
		assertEquals("合计：0.0积分，256.0元", text(a, R.id.tv_shangpinOrder_sumPrice));
		// Checkout with no address chosen is refused locally with a toast and sends no request.
		a.findViewById(R.id.tv_shangpinOrder_ok).performClick();
		assertEquals("请选择收货地址", ShadowToast.getTextOfLatestToast());

		// choose taps the address area, starts the chooser, picks its only row and hands that
		// screen's result back to checkout.
		choose(a, R.id.ll_shangpinOrder_info, AddressChooseActivity.class, R.id.xlv_addrssChoose_);
		assertEquals("收件人：李丽", text(a, R.id.tv_shangpinOrder_name));

		choose(a, R.id.iv_shangpinOrder_coupon, MyCouponActivity.class, R.id.xlv_coupon_);
		assertEquals("满50减10", text(a, R.id.tv_select_coupon));
		// The chosen coupon takes 10 off: 256 − 10 = 246.
		assertEquals("合计：0.0积分，246.0元", text(a, R.id.tv_shangpinOrder_sumPrice));

		a.findViewById(R.id.tv_shangpinOrder_ok).performClick();
		// AppTest sets payment to fail, yet the order is still stored with status 1 and the chosen
		// coupon's status becomes 3.
		idleUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject order = last(state("buy", "orders"));
		assertEquals("246", order.getString("money"));
		assertEquals(1, order.getInt("status"));
		assertEquals("81", order.getString("myCouponId"));
		JSONObject line = order.getJSONArray("lines").getJSONObject(0);
		assertEquals("102 204 2", line.getString("commodityId") + " " + line.getString("propertyId") + " " + line.getInt("num"));
		assertEquals("3", find(state("buy", "myCoupons"), "id", "81").getString("status"));
	}

	/** J11: overseas goods need the ID card; points are spent; paid returns to MainActivity. */
	@Test
	public void j11_overseasIdCardPointsAndPaid() throws Exception {
		login("1");
		// Address keys preset in preferences give checkout an address at start, so the ID card is
		// the only thing missing.
		ConfigPhone.getSp(app()).edit().putString("addressId", "91").putString("name", "李丽")
				.putString("phone", "13800000001").putString("address", "上海市浦东新区世纪大道100号").commit();
		Intent intent = new Intent().putExtra("info", new ArrayList<>(Arrays.asList(product("112"), product("110"))));
		// The controller is kept so the screen can be paused and resumed after the card screen,
		// which makes checkout read the saved card again.
		ActivityController<ShangPinOrderActivity> ac = Robolectric.buildActivity(ShangPinOrderActivity.class, intent).setup();
		ShangPinOrderActivity a = ac.get();
		idleUntil(() -> text(a, R.id.tv_post).length() > 0);
		assertEquals("合计：50.0积分，218.0元", text(a, R.id.tv_shangpinOrder_sumPrice));
		a.findViewById(R.id.tv_shangpinOrder_ok).performClick();
		assertEquals("请添加身份证信息", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.tv_shangpinorder_card).performClick();
		SetCardActivity card = start(SetCardActivity.class, next(a));
		((EditText) card.findViewById(R.id.et_setCard_)).setText("310101201501010011");
		card.findViewById(R.id.tv_sure).performClick();
		// These are the lifecycle steps the screen goes through when it comes back from
		// SetCardActivity.
		ac.pause().resume();
		assertEquals("您的身份证号码：310101201501010011", text(a, R.id.tv_shangpinorder_card));
		// With payment succeeding, checkout finishes itself and starts MainActivity.
		PayTools.setPaid(true);
		a.findViewById(R.id.tv_shangpinOrder_ok).performClick();
		idleUntil(a::isFinishing);
		assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
		assertEquals("310101201501010011", last(state("buy", "orders")).getString("idCard"));
		// Spending 50 points takes the user from 100 to 50, and a score record of 50 with type 2
		// is appended.
		assertEquals("50", user("id", "1").getString("validScore"));
		assertEquals("50 2", last(state("buy", "scores")).getString("score") + " " + last(state("buy", "scores")).getString("type"));
	}

	/** J11: goods without promotion or spec check out; a points order with free post needs no payment. */
	@Test
	public void j11_pointsOrderWithoutPromotionOrSpec() throws Exception {
		login("1");
		ConfigPhone.getSp(app()).edit().putString("addressId", "91").putString("name", "李丽").commit();
		// With postage at 0 and the product paid in points, nothing is left to pay, so the order
		// completes without the payment step.
		server.state.getJSONObject("buy").getJSONObject("postage").put("value", "0");
		ShangChengInfo p = product("110");
		// Clearing promotion and inventories checks that checkout copes with null values; the
		// stored line still names propertyId 214.
		p.commodityPromotion = null;
		p.commodityInventories = null;
		ShangPinOrderActivity a = start(ShangPinOrderActivity.class, new Intent().putExtra("info", new ArrayList<>(Arrays.asList(p))));
		idleUntil(() -> text(a, R.id.tv_post).length() > 0);
		a.findViewById(R.id.tv_shangpinOrder_ok).performClick();
		idleUntil(a::isFinishing);
		assertEquals("下单成功", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
		assertEquals("214", last(state("buy", "orders")).getJSONArray("lines").getJSONObject(0).getString("propertyId"));
	}

	/** J11 addresses: invalid fields refused, then added, edited and deleted on the server. */
	@Test
	public void j11_addressAddEditDelete() throws Exception {
		login("1");
		AddressChooseActivity c = start(AddressChooseActivity.class, new Intent());
		ListView list = (ListView) c.findViewById(R.id.xlv_addrssChoose_);
		// User 1 starts with one saved address.
		idleUntil(() -> rows(list) == 1);
		c.findViewById(R.id.tv_addrssChoose_add).performClick();
		Intent add = next(c);
		AddressAddActivity a = start(AddressAddActivity.class, add);
		// save returns the latest toast, so each call checks one refused field: a one-character
		// name, a ten-digit phone and a three-character address.
		assertEquals("请输入正确的名称。", save(a, "王", "13900000001", "北京市朝阳区建国路1号"));
		assertEquals("请输入正确的电话号码。", save(a, "王伟", "1390000000", "北京市朝阳区建国路1号"));
		assertEquals("请输入正确的地址。", save(a, "王伟", "13900000001", "北京市"));
		save(a, "王伟", "13900000001", "北京市朝阳区建国路1号");
		idleUntil(a::isFinishing);
		// Robolectric does not deliver the result on its own; handing back RESULT_OK is what makes
		// the chooser load two rows.
		shadowOf(c).receiveResult(add, Activity.RESULT_OK, null);
		idleUntil(() -> rows(list) == 2);
		assertEquals("北京市朝阳区建国路1号", text(row(list, 1), R.id.tv_ItemAddressXlv_address));

		// Row 1 is the address just added, and editing it rewrites the last entry in the server's
		// addresses.
		row(list, 1).findViewById(R.id.tv_ItemAddressXlv_edit).performClick();
		AddressAddActivity e = start(AddressAddActivity.class, next(c));
		save(e, "王伟", "13900000001", "北京市朝阳区建国路8号");
		idleUntil(e::isFinishing);
		assertEquals("北京市朝阳区建国路8号", last(state("buy", "addresses")).getString("address"));

		// Deleting row 1 leaves only the original address.
		row(list, 1).findViewById(R.id.tv_ItemAddressXlv_del).performClick();
		idleUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, state("buy", "addresses").length());
	}

	@Test
	public void j12_couponSquareClaim() throws Exception {
		// No user is logged in, so claiming a coupon has to open login first.
		CouponListActivity a = start(CouponListActivity.class, new Intent());
		ListView list = (ListView) a.findViewById(R.id.xlv_coupon_);
		idleUntil(() -> rows(list) == 3);
		row(list, 1).findViewById(R.id.tv_get).performClick();
		Intent login = next(a);
		assertEquals(PersonalActivity.class.getName(), login.getComponent().getClassName());
		login("1");
		// Returning RESULT_OK from login makes the list reload as user 1, who already holds the
		// coupon in row 0.
		shadowOf(a).receiveResult(login, Activity.RESULT_OK, null);
		idleUntil(() -> "已领取".equals(text(row(list, 0), R.id.tv_get)));
		assertEquals("立即领取", text(row(list, 1), R.id.tv_get));
		row(list, 1).findViewById(R.id.tv_get).performClick();
		idleUntil(() -> "领取成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已领取", text(row(list, 1), R.id.tv_get));
		// The coupon in row 1 is 62, and its new myCoupons entry belongs to user 1.
		assertEquals("1", find(state("buy", "myCoupons"), "couponId", "62").getString("userId"));
	}

	/** J12: load more appends the next page of coupons. */
	@Test
	public void j12_couponSquareMorePages() throws Exception {
		for (int i = 0; i < 10; i++) {
			// Ten copies of the first coupon bring the total to 13 (3 seeded + 10), more than one
			// page of 10.
			state("buy", "coupons").put(new JSONObject(state("buy", "coupons").getJSONObject(0).toString()).put("id", "7" + i));
		}
		CouponListActivity a = start(CouponListActivity.class, new Intent());
		ListView list = (ListView) a.findViewById(R.id.xlv_coupon_);
		idleUntil(() -> rows(list) == 10);
		// The last adapter item is the list's footer; clicking it loads the next page, which gives
		// 13 rows.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		idleUntil(() -> rows(list) == 13);
	}

	@Test
	public void j13_myCouponsFromShopHome() throws Exception {
		login("1");
		MainActivity main = start(MainActivity.class, new Intent());
		((XShangChengListView) main.findViewById(R.id.xsclv_shangcheng_)).getMyCoupon().performClick();
		MyCouponActivity a = start(MyCouponActivity.class, next(main));
		ListView list = (ListView) a.findViewById(R.id.xlv_coupon_);
		idleUntil(() -> rows(list) == 1);
		assertEquals("新人优惠券", text(row(list, 0), R.id.tv_xlvItemHuoDong_date));
		assertEquals("全场通用", text(row(list, 0), R.id.tv_xlvItemHuoDong_type));
	}

	/** J13: load more appends the next page of my coupons. */
	@Test
	public void j13_myCouponsMorePages() throws Exception {
		login("1");
		for (int i = 0; i < 10; i++) {
			// Ten coupons on top of user 1's one make 11, so the second page holds a single row.
			state("buy", "myCoupons").put(new JSONObject().put("id", "9" + i).put("userId", "1").put("couponId", "62").put("status", "1"));
		}
		MyCouponActivity a = start(MyCouponActivity.class, new Intent());
		ListView list = (ListView) a.findViewById(R.id.xlv_coupon_);
		idleUntil(() -> rows(list) == 10);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		idleUntil(() -> rows(list) == 11);
	}

	/** J29: six tabs by status, an unpaid order opens checkout with its lines, confirm receipt earns points. */
	@Test
	public void j29_ordersUnpaidCheckoutAndConfirmReceipt() throws Exception {
		login("1");
		MyOrderActivity a = start(MyOrderActivity.class, new Intent());
		idleUntil(() -> ((ViewPager) a.findViewById(R.id.vp_myOrder_)).getAdapter() != null);
		// Expected rows for each tab; the first tab's 8 equals the sum of the other five.
		int[] lines = { 8, 2, 1, 2, 2, 1 };
		for (int i = 0; i < 6; i++) {
			assertEquals(lines[i], rows(orders(a, i)));
		}
		// The first unpaid order opens checkout with that order's lines.
		click(orders(a, 1), 0);
		Intent checkout = next(a);
		ShangPinOrderActivity c = start(ShangPinOrderActivity.class, checkout);
		idleUntil(() -> text(c, R.id.tv_post).length() > 0);
		assertEquals("合计：50.0积分，536.0元", text(c, R.id.tv_shangpinOrder_sumPrice));
		View line = row((ListView) c.findViewById(R.id.xlv_shangpinOrder_), 1);
		assertEquals("2段 900g 2", text(line, R.id.order_property) + " " + text(line, R.id.tv_shangpinOrder_sum));

		// Confirming receipt on the fourth tab sets the order to status 5 and raises user 1's
		// points from 100 to 119.
		row(orders(a, 3), 0).findViewById(R.id.bt_itemmyordercar_ok).performClick();
		idleUntil(() -> "确认收货成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5, find(state("buy", "orders"), "id", "602").getInt("status"));
		assertEquals("119", user("id", "1").getString("validScore"));
		// The fifth tab lists 4 orders only after its reload, hence the wait.
		idleUntil(() -> rows(orders(a, 4)) == 4);
	}

	/** J29: the orders survive a recreation; a receipt confirmed just before leaving the screen. */
	@Test
	public void j29_ordersAfterRecreateAndConfirmWhenLeaving() throws Exception {
		login("1");
		ActivityController<MyOrderActivity> ac = Robolectric.buildActivity(MyOrderActivity.class, new Intent()).setup();
		idleUntil(() -> ((ViewPager) ac.get().findViewById(R.id.vp_myOrder_)).getAdapter() != null);
		// recreate destroys and rebuilds the activity, so the pager's adapter is awaited again on
		// the new instance from ac.get().
		ac.recreate();
		idleUntil(() -> ((ViewPager) ac.get().findViewById(R.id.vp_myOrder_)).getAdapter() != null);
		assertEquals(8, rows(orders(ac.get(), 0)));
		row(orders(ac.get(), 3), 0).findViewById(R.id.bt_itemmyordercar_ok).performClick();
		// The screen is torn down right after the tap, and the success toast still has to appear
		// once the answer arrives.
		ac.pause().stop().destroy();
		idleUntil(() -> "确认收货成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** J29: review and follow-up review with pictures, stored on the server and shown on the product's comments. */
	@Test
	public void j29_reviewAndFollowUp() throws Exception {
		login("1");
		MyOrderActivity a = start(MyOrderActivity.class, new Intent());
		idleUntil(() -> ((ViewPager) a.findViewById(R.id.vp_myOrder_)).getAdapter() != null);
		assertEquals("已评价", text(row(orders(a, 4), 1), R.id.order_comment));
		assertEquals("评价", text(row(orders(a, 4), 0), R.id.order_comment));
		// rows of reviewed orders, reused for an unpaid one, keep no review state
		View reviewed = row(orders(a, 4), 1), review = row(orders(a, 4), 0);
		ListView unpaid = orders(a, 1);
		// Giving a reviewed row's view as convertView checks that the adapter re-enables the
		// comment button for an unpaid order.
		assertTrue(unpaid.getAdapter().getView(1, reviewed, unpaid).findViewById(R.id.order_comment).isEnabled());
		// Tapping comment on a reused row of an unpaid order starts nothing, so next returns null.
		unpaid.getAdapter().getView(1, review, unpaid).findViewById(R.id.order_comment).performClick();
		assertEquals(null, next(a));
		row(orders(a, 4), 0).findViewById(R.id.order_comment).performClick();
		// review adds one picture, writes the text, submits and returns RESULT_OK, after which the
		// row's button switches to the follow-up label.
		review(a, next(a), "宝宝用着很舒服");
		idleUntil(() -> "追加评价".equals(text(row(orders(a, 4), 0), R.id.order_comment)));
		row(orders(a, 4), 0).findViewById(R.id.order_comment).performClick();
		review(a, next(a), "用了一个月还不错");
		JSONObject c = find(state("shop", "products"), "id", "103").getJSONArray("commodityComments").getJSONObject(0);
		// The follow-up's picture is stored under commentPics2 with a path starting upload/, which
		// shows it went through the upload.
		assertTrue(new JSONArray(c.getString("commentPics2")).getJSONObject(0).getString("pic").startsWith("upload/"));

		GoodsDetailActivity d = detail("103");
		View shown = row((ListView) d.findViewById(R.id.listview_comments), 0);
		assertEquals("宝宝用着很舒服", text(shown, R.id.item_comment_content));
		assertEquals("[用户追加]：用了一个月还不错", text(shown, R.id.item_comment_content2));
	}

	/** J30: select one, select all, totals, check out, delete the selected, a row opens the detail. */
	@Test
	public void j30_cart() throws Exception {
		login("1");
		MyShoppingCarActivity a = start(MyShoppingCarActivity.class, new Intent());
		ListView list = (ListView) a.findViewById(R.id.xlv_myShoppingCar_);
		idleUntil(() -> rows(list) == 2);
		assertEquals("M 64片", text(row(list, 0), R.id.tv_shangpinOrder_property));
		row(list, 0).findViewById(R.id.iv_shangpinOrder_select).performClick();
		// Row 0 alone costs 99 and both rows 217, so row 1 costs 118.
		assertEquals("合计：0.0积分，99.0元", text(a, R.id.tv_myShoppingCar_descript));
		a.findViewById(R.id.tv_myShoppingCar_all).performClick();
		assertEquals("合计：0.0积分，217.0元", text(a, R.id.tv_myShoppingCar_descript));
		a.findViewById(R.id.tv_myShoppingCar_jisuan).performClick();
		// Checkout receives both selected cart lines as an ArrayList under "info".
		assertEquals(2, ((ArrayList<?>) next(a).getSerializableExtra("info")).size());

		// After select all, tapping row 1 deselects it, so delete removes only row 0 and leaves
		// product 107 in the cart.
		row(list, 1).findViewById(R.id.iv_shangpinOrder_select).performClick();
		a.findViewById(R.id.tv_delete).performClick();
		idleUntil(() -> rows(list) == 1);
		JSONArray cart = state("buy", "carts");
		assertEquals("107 211 2", cart.getJSONObject(0).getString("commodityId") + " "
				+ cart.getJSONObject(0).getString("propertyId") + " " + cart.getJSONObject(0).getInt("num"));
		assertEquals(1, cart.length());
		click(list, 0);
		// The item click does not start the detail at once, so the test waits until an intent is
		// queued before taking it.
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals("107", ((ShangChengInfo) next(a).getSerializableExtra("info")).id);
	}

	@Test
	public void j31_favouritesWithMorePages() throws Exception {
		login("1");
		// Favourites for products 101 to 112 make 12, so a second page of 2 follows the first 10.
		for (int i = 101; i <= 112; i++) {
			state("shop", "favorites").put(new JSONObject().put("id", "f" + i).put("userId", "1").put("commodityId", "" + i)
					.put("coltime", "2016-06-01 10:00:00"));
		}
		MyFavoriteActivity a = start(MyFavoriteActivity.class, new Intent().putExtra("flag", 0));
		ListView list = (ListView) a.findViewById(R.id.xlv_coupon_);
		idleUntil(() -> rows(list) == 10);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		idleUntil(() -> rows(list) == 12);
		// The last row is the one that opens product 101.
		assertEquals("美素佳儿金装婴儿配方奶粉 900g", text(row(list, 11), R.id.tv_xlvItemHuoDong_date));
		click(list, 11);
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals("101", info(next(a)).id);
	}

	@Test
	public void j32_credit() throws Exception {
		login("1");
		MyCreditActivity a = start(MyCreditActivity.class, new Intent().putExtra("flag", 1));
		XCreditListView list = (XCreditListView) a.findViewById(R.id.xlv_coupon_);
		// Five score records, with the header text showing 100 available points.
		idleUntil(() -> rows(list) == 5);
		assertEquals("您目前的可用积分：100分", list.getGridView().getText().toString());
		assertEquals("购买商品消耗积分   -50", text(row(list, 0), R.id.tv_xlvItemHuoDong_date));
		assertEquals("注册获得积分   +10", text(row(list, 4), R.id.tv_xlvItemHuoDong_date));
	}

	// ---- helpers

	private static void click(ListView list, int i) {
		// Item positions count header rows, so the data index is shifted by the header count; no
		// view and id 0 are passed.
		list.performItemClick(null, i + list.getHeaderViewsCount(), 0);
	}

	/** Taps a view of the checkout that opens a list for a result, taps the list's only row and returns the result. */
	private static void choose(Activity a, int view, Class<? extends Activity> screen, int listId) {
		a.findViewById(view).performClick();
		Intent intent = next(a);
		Activity c = start(screen, intent);
		ListView list = (ListView) c.findViewById(listId);
		idleUntil(() -> rows(list) == 1);
		click(list, 0);
		// The chooser's own result intent is handed to checkout, which is how the chosen row
		// reaches it.
		shadowOf(a).receiveResult(intent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
	}

	/** Taps spec i in the product detail's popup. */
	private static void spec(GoodsDetailActivity a, int i) {
		// Lays the popup out first, because the grid has no child views to click before a layout
		// pass.
		layout(a);
		GridView grid = (GridView) a.findViewById(R.id.detail_gridview_cate);
		// Position and id are both i, and the view is child i, which is the cell at position i
		// only while the grid is not scrolled.
		grid.performItemClick(grid.getChildAt(i), i, i);
	}

	/** The order list of tab i, after tapping the tab. */
	private static ListView orders(MyOrderActivity a, int tab) {
		// Tab ids in the same order as the pager's pages, so tapping tab i shows page i.
		int[] tabs = { R.id.tv_myOrder_all, R.id.tv_myOrder_daifukuan, R.id.tv_myOrder_fa, R.id.tv_myOrder_shou,
				R.id.tv_myOrder_daipingjia, R.id.tv_myOrder_tui };
		a.findViewById(tabs[tab]).performClick();
		// Layout makes the pager create the selected page's fragment before it is looked up.
		layout(a);
		ViewPager vp = (ViewPager) a.findViewById(R.id.vp_myOrder_);
		// The tag follows the format FragmentPagerAdapter gives its pages: pager id and position.
		return (ListView) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + vp.getId() + ":" + tab)
				.getView().findViewById(R.id.xlv_fragmenMyOrder_);
	}

	/** Writes a review with one picture in OrderCommentActivity and returns its result to the orders. */
	private static void review(MyOrderActivity orders, Intent intent, String text) throws Exception {
		OrderCommentActivity c = start(OrderCommentActivity.class, intent);
		c.findViewById(R.id.imgAdd).performClick();
		Intent pick = next(c);
		// The picked image is an in-memory PNG that the shadow content resolver serves for this
		// URI.
		Uri uri = Uri.parse("content://media/external/images/media/7");
		byte[] png = Server.class.getResourceAsStream("pic/buy_coupon.png").readAllBytes();
		shadowOf(c.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
		shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		((EditText) c.findViewById(R.id.edittext)).setText(text);
		c.findViewById(R.id.tv_sure).performClick();
		idleUntil(c::isFinishing);
		// Only after this result do the orders reload and show the new button text.
		shadowOf(orders).receiveResult(intent, Activity.RESULT_OK, null);
	}

	/**
	 * Fills the three fields, taps save and returns the latest toast, which is the refusal message
	 * when a check fails.
	 */
	private static String save(AddressAddActivity a, String name, String phone, String address) {
		((EditText) a.findViewById(R.id.et_addressAdd_name)).setText(name);
		((EditText) a.findViewById(R.id.et_addressAdd_phone)).setText(phone);
		((EditText) a.findViewById(R.id.et_addressAdd_address)).setText(address);
		a.findViewById(R.id.tv_save).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * The entry appended last to a server list, which is the most recent one the server added.
	 */
	private static JSONObject last(JSONArray a) throws Exception {
		return a.getJSONObject(a.length() - 1);
	}
}
