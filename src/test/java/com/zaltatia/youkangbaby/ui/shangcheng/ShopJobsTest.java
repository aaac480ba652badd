/*
 * Drives the shop screens under Robolectric against the AppTest server. Tests edit the server's
 * data in place through state("shop", ...) before triggering a reload. home() builds MainActivity
 * and stores it in the main field, which later next(main) calls read, so it must run first in
 * tests that use main. Lists are driven through their adapters, performItemClick and synthetic
 * touch gestures. Waits poll row counts, toasts, or private refresh flags read by reflection.
 * Several tests end with the server stopped, to check that failed requests end the spinners and
 * show the connection toast.
 */
package com.zaltatia.youkangbaby.ui.shangcheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.zaltatia.youkangbaby.AppTest;
import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.ShangChengInfo;
import com.zaltatia.youkangbaby.common.ZiXunInfo;
import com.zaltatia.youkangbaby.ui.MainActivity;
import com.zaltatia.youkangbaby.ui.common.PhotoActivity;
import com.zaltatia.youkangbaby.ui.zixun.ZiXunInfoActivity;
import com.zaltatia.youkangbaby.view.XCreditSquareListView;
import com.zaltatia.youkangbaby.view.XShangChengListView;

import io.rong.imkit.RongIM;

/** Shop jobs J2-J9: home, banners, search, categories, promotions, product detail, favourites, customer service. */
public class ShopJobsTest extends AppTest {

	/**
	 * Set by home(); null until it runs.
	 */
	private MainActivity main;

	@Test
	public void j2_homeBannersTilesOverseasHotRefreshAndMore() throws Exception {
		XShangChengListView list = home();
		// Three banners, with the page indicator's private num and index fields read by reflection
		// to follow the pager.
		assertEquals(3, list.getViewPager().getAdapter().getCount());
		assertEquals(3, (int) ReflectionHelpers.getField(list.getTiShiView(), "num"));
		list.getViewPager().setCurrentItem(2);
		assertEquals(2, (int) ReflectionHelpers.getField(list.getTiShiView(), "index"));
		list.getPro4().performClick();
		// extras joins id, name and type with spaces, so "24 品牌团购 0" is id 24, name 品牌团购 and type
		// 0.
		assertEquals("24 品牌团购 0", extras(next(main), "id", "name", "type"));
		list.ivHaiWaiGou.performClick();
		assertEquals("25 海外直邮 2", extras(next(main), "id", "name", "type"));

		// The last adapter view is the load-more footer. Clicking it appends one more row to the
		// first ten.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		idleUntil(() -> rows(list) == 11);
		assertEquals("pic/shop_promo3.png", MainActivity.listHot.get(10).picture);

		// Renames promotion 0, takes promotion 3 off the tiles, and gives banner 2 a url field
		// without content. The pull below then loads this data.
		state("shop", "promotions").getJSONObject(0).put("name", "周末特惠");
		state("shop", "promotions").getJSONObject(3).put("tile", false);
		state("shop", "banners").getJSONObject(2).put("url", "content").remove("content");
		pull(list);
		// A refresh starts again from the first page of ten rows.
		idleUntil(() -> rows(list) == 10);
		assertEquals(3, list.getViewPager().getAdapter().getCount());
		list.getPro1().performClick();
		assertEquals("21 周末特惠 0", extras(next(main), "id", "name", "type"));
		list.getPro4().performClick();
		// With promotion 3 no longer a tile, the fourth tile opens nothing.
		assertNull(next(main));

		// replies missing a field and a failed request end the spinners; the lists show what is left
		state("shop", "banners").getJSONObject(0).remove("picture");
		pull(list);
		// A banner without a picture must still end the refresh. mPullRefreshing is the list's
		// private flag, read by name.
		idleUntil(() -> !busy(list, "mPullRefreshing"));
		assertEquals(list.getAdapter().getCount(), list.getCount());
		server.stop();
		// Load-more with the server stopped must show the toast and clear mPullLoading.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		idleUntil(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(busy(list, "mPullLoading"));
	}

	@Test
	public void j3_bannerClicksByType() throws Exception {
		ViewPager vp = home().getViewPager();
		// Banners act by position: 0 opens an article, 1 a product and 2 the coupon list.
		banner(vp, 0).performClick();
		Intent article = next(main);
		assertEquals(ZiXunInfoActivity.class.getName(), article.getComponent().getClassName());
		ZiXunInfo info = (ZiXunInfo) article.getSerializableExtra("info");
		assertEquals("新手妈妈喂养指南", info.title);
		assertTrue(page(info.content).contains("按需喂养"));
		banner(vp, 1).performClick();
		// The product banner fetches the product before starting the detail screen, so the test
		// waits for the intent.
		idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("美素佳儿金装婴儿配方奶粉 900g", info(next(main)).name);
		banner(vp, 2).performClick();
		assertEquals(CouponListActivity.class.getName(), next(main).getComponent().getClassName());
	}

	@Test
	public void j4_searchByKeywordOpensDetail() throws Exception {
		home();
		main.findViewById(R.id.ll_fragmentShangCheng_search).performClick();
		ShangPinListViewActivity a = open(next(main));
		// Adds products so the keyword search has more than one page; the load-more below relies
		// on that to reach eleven rows.
		addMilk(8);
		search(a, "奶粉");
		ListView list = a.findViewById(R.id.xlv_shangpinlistview_);
		idleUntil(() -> rows(list) == 10);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("美素佳儿金装婴儿配方奶粉 900g ￥268.00", text(row, R.id.tv_itemShangChengXsclv_title) + " "
				+ text(row, R.id.tv_itemShangChengXsclv_xianjia));
		list.performItemClick(null, 3, 0);
		assertEquals("112", info(next(a)).id);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		idleUntil(() -> rows(list) == 11);

		// a failed search and a failed product list end the spinner and show why
		ShangChengInfo milk = product("112");
		server.stop();
		search(a, "奶粉");
		idleUntil(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(busy(list, "mPullRefreshing"));
		// Reset so the wait below sees a toast raised by the new screen, not the search's.
		ShadowToast.reset();
		ShangPinListViewActivity type = open(new Intent(app(), ShangPinListViewActivity.class).putExtra("info", milk));
		idleUntil(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(busy(type.findViewById(R.id.xlv_shangpinlistview_), "mPullRefreshing"));
	}

	@Test
	public void j5_categoriesBrandsProductsBySalesAndPrice() throws Exception {
		home().getCate().performClick();
		GoodCateListActivity cates = open(next(main));
		GridView types = ((XCreditSquareListView) cates.findViewById(R.id.xlv_coupon_)).getGridView();
		idleUntil(() -> types.getAdapter().getCount() == 5);
		types.performItemClick(null, 0, 0);
		BusinessInfoActivity brands = open(next(cates));
		ListView list = brands.findViewById(R.id.xlv_businessInfo_);
		idleUntil(() -> rows(list) == 2);
		assertEquals("爱他美", text(list.getAdapter().getView(2, null, list), R.id.tv_itemBusinessInfo_));
		list.performItemClick(null, 1, 0);
		CreditSquareListActivity goods = open(next(brands));
		assertEquals("101,102", ids(grid(goods)));
		goods.findViewById(R.id.tv_creditSquare_jiage).performClick();
		// Sorting by price reverses the two products; sorting by sales restores the first order.
		idleUntil(() -> ids(grid(goods)).equals("102,101"));
		goods.findViewById(R.id.tv_creditSquare_xiaoliang).performClick();
		idleUntil(() -> ids(grid(goods)).equals("101,102"));

		// a reply missing a field, then a failed request: the refresh ends, the grid shows what is left
		XCreditSquareListView cl = cates.findViewById(R.id.xlv_coupon_);
		// After type 1 loses its desc, the grid keeps one type: only the types before the bad
		// entry are shown.
		state("shop", "types").getJSONObject(1).remove("desc");
		pull(cl);
		idleUntil(() -> !busy(cl, "mPullRefreshing"));
		assertEquals(1, types.getCount());
		server.stop();
		pull(cl);
		idleUntil(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(busy(cl, "mPullRefreshing"));
	}

	@Test
	public void j6_promotionOverseasHotAndPointsGrids() throws Exception {
		XShangChengListView home = home();
		home.getPro1().performClick();
		// Each tile opens a brands list. brand taps its first row, and the grid it opens lists the
		// promotion's products.
		assertEquals("105", ids(grid(open(next(brand(next(main)))))));
		home.ivHaiWaiGou.performClick();
		assertEquals("112", ids(grid(open(next(brand(next(main)))))));
		// Position 2 of the home list opens the hot product grid.
		home.performItemClick(null, 2, 0);
		assertEquals("105", ids(grid(open(next(main)))));
		home.getCreditExchange().performClick();
		GridView points = grid(open(next(main)));
		assertEquals("110,111", ids(points));
		// Points products show their price as points.
		assertEquals("50积分", text(points.getAdapter().getView(0, null, points), R.id.item_hotgood_price));
	}

	@Test
	public void j7_productDetailPicturesPricePageRelatedAndComments() throws Exception {
		GoodsDetailActivity d = detail("101");
		ViewGroup slider = d.findViewById(R.id.infinite_anim_circle);
		// The slider's first child is its pager, holding three pictures.
		assertEquals(3, ((ViewPager) slider.getChildAt(0)).getAdapter().getCount());
		assertEquals("¥268.00 原价：¥298.00 购买可获得27积分", text(d, R.id.jiage) + " " + text(d, R.id.yuanjia) + " " + text(d, R.id.jifen));
		String url = shadowOf((WebView) d.findViewById(R.id.wb_zixuninfo_)).getLastLoadedUrl();
		// The product page is loaded from the server URL set in the system property plus
		// page/<id>.html.
		assertEquals(System.getProperty("server.url") + "page/101.html", url);
		assertTrue(page(url).contains("乳铁蛋白"));
		GridView related = d.findViewById(R.id.detail_good_favorite);
		// Related item 2 is a points product, whose detail shows points in place of a price and
		// hides the earn-points line.
		related.performItemClick(null, 2, 0);
		idleUntil(() -> shadowOf(d).peekNextStartedActivity() != null);
		GoodsDetailActivity points = open(next(d));
		assertEquals("50积分", text(points, R.id.jiage));
		assertEquals(View.GONE, points.findViewById(R.id.jifen).getVisibility());

		d.findViewById(R.id.btn_good_comment).performClick();
		ListView comments = d.findViewById(R.id.listview_comments);
		assertEquals(2, comments.getAdapter().getCount());
		View row = comments.getAdapter().getView(0, null, comments);
		assertEquals("[掌柜回复]：谢谢亲的支持！", text(row, R.id.item_comment_bossreply1));
		ViewGroup pics = row.findViewById(R.id.ll_itemListComment_bitmap1);
		assertEquals(2, pics.getChildCount());
		// Tapping the second comment picture opens the photo viewer on index 1, with both pictures
		// passed as the list.
		pics.getChildAt(1).performClick();
		Intent photo = next(d);
		assertEquals("[pic/shop_comment.png, pic/shop_goods1.png]", photo.getSerializableExtra(PhotoActivity.class.getName()).toString());
		assertEquals(1, ((ViewPager) open(photo).findViewById(R.id.vp_photo_)).getCurrentItem());

		// a tel: link in the page opens the dialer; a product whose related list is absent still shows
		WebView web = d.findViewById(R.id.wb_zixuninfo_);
		// The web client is called directly, since Robolectric's WebView follows no links.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:4001234567");
		assertEquals(Intent.ACTION_DIAL, next(d).getAction());
		// Removes product 104's related list so its detail loads without it.
		find(state("shop", "products"), "id", "104").remove("commodityRelations");
		GoodsDetailActivity lone = detail("104");
		WebView page = lone.findViewById(R.id.wb_zixuninfo_);
		// onPageFinished is called by hand because no page really loads; the guess section must
		// then be hidden.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		assertEquals(View.GONE, lone.findViewById(R.id.good_detail_guess).getVisibility());
	}

	@Test
	public void j8_favouriteOnAndOffOnTheServer() throws Exception {
		login("1");
		// type 1 with id 11 opens the grid for one brand.
		Intent brand = new Intent(app(), CreditSquareListActivity.class).putExtra("id", "11").putExtra("type", 1);
		GoodsDetailActivity d = fromGrid(brand);
		// R.drawable.favorite means not yet favourited; addfavorite means favourited.
		assertEquals(R.drawable.favorite, star(d));
		d.findViewById(R.id.goodsdetail_favorite).performClick();
		idleUntil(() -> "成功加入收藏".equals(ShadowToast.getTextOfLatestToast()));
		// favorites reports only the first server record as "userId commodityId".
		assertEquals("1 101", favorites());
		assertEquals(R.drawable.addfavorite, star(d));
		GoodsDetailActivity again = fromGrid(brand);
		assertEquals(R.drawable.addfavorite, star(again));
		again.findViewById(R.id.goodsdetail_favorite).performClick();
		idleUntil(() -> "成功取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", favorites());
		again.findViewById(R.id.goodsdetail_favorite).performClick();
		idleUntil(() -> "成功加入收藏".equals(ShadowToast.getTextOfLatestToast()));
		// A detail reached through search must also show the favourited state.
		ShangPinListViewActivity a = open(new Intent(app(), ShangPinListViewActivity.class).putExtra("isSearch", true));
		search(a, "金装");
		ListView list = a.findViewById(R.id.xlv_shangpinlistview_);
		idleUntil(() -> rows(list) == 1);
		list.performItemClick(null, 1, 0);
		assertEquals(R.drawable.addfavorite, star(open(next(a))));
		// With the login flag cleared, the same button must lead to the login screen.
		MyApp.isLogin = false;
		again.findViewById(R.id.goodsdetail_favorite).performClick();
		assertLogin(next(again));
	}

	@Test
	public void j9_customerServiceFromHomeAndDetail() throws Exception {
		home().getClientService().performClick();
		assertLogin(next(main));
		GoodsDetailActivity d = detail("101");
		d.findViewById(R.id.goodsdetail_clientservice).performClick();
		assertLogin(next(d));
		login("1");
		home().getClientService().performClick();
		// RongIM keeps the last service id and title it was asked to open. The home page and the
		// detail use different ids.
		assertEquals("YOUR_CUSTOMER_SERVICE_ID 客服", RongIM.lastServiceId + " " + RongIM.lastServiceTitle);
		detail("101").findViewById(R.id.goodsdetail_clientservice).performClick();
		assertEquals("YOUR_KEFU_ID 客服", RongIM.lastServiceId + " " + RongIM.lastServiceTitle);
	}

	@Test
	public void emptyKeywordAndEmptyListsRefused() throws Exception {
		ShangPinListViewActivity a = open(new Intent(app(), ShangPinListViewActivity.class).putExtra("isSearch", true));
		// A keyword of only spaces is refused with a toast.
		search(a, "  ");
		assertEquals("请输入搜素的内容", ShadowToast.getTextOfLatestToast());
		// With brand entry 6 removed, category 5 has no brands, so the screen shows "暂无商品" and
		// finishes.
		state("shop", "brands").remove(6);
		BusinessInfoActivity brands = open(new Intent(app(), BusinessInfoActivity.class).putExtra("id", "5")
				.putExtra("name", "喂养洗护").putExtra("type", 1));
		idleUntil(brands::isFinishing);
		assertEquals("暂无商品", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		open(new Intent(app(), CreditSquareListActivity.class).putExtra("id", "46").putExtra("type", 0));
		idleUntil(() -> "暂无商品".equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---- helpers

	/** MainActivity on the shop tab with the home loaded. */
	private XShangChengListView home() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		XShangChengListView list = main.findViewById(R.id.xsclv_shangcheng_);
		// The home is ready once its list shows the first ten rows.
		idleUntil(() -> rows(list) == 10);
		return list;
	}

	/** A pull-down gesture on a list. */
	private static void pull(ListView list) {
		// Down at y 10, a move to y 600, then up at 600, at 0, 10 and 20 ms. The list handles the
		// gesture as a pull-down refresh.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 600, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	private static View banner(ViewPager vp, int i) {
		// instantiateItem builds the page view for that position directly, without scrolling the
		// pager.
		return (View) vp.getAdapter().instantiateItem((View) vp, i);
	}

	private static void search(ShangPinListViewActivity a, String keyword) {
		EditText et = a.findViewById(R.id.et_shangpinlistview_search);
		et.setText(keyword);
		// Sends the IME search action, which runs the field's editor-action listener as the
		// keyboard would.
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The brands screen a tile or the overseas banner opens, with its first row tapped. */
	private static BusinessInfoActivity brand(Intent intent) throws Exception {
		BusinessInfoActivity a = open(intent);
		ListView list = a.findViewById(R.id.xlv_businessInfo_);
		idleUntil(() -> rows(list) > 0);
		// Position 1 taps the first row, as the method's comment says.
		list.performItemClick(null, 1, 0);
		return a;
	}

	/** The product grid of a CreditSquareListActivity, once loaded. */
	private static GridView grid(CreditSquareListActivity a) {
		GridView grid = a.findViewById(R.id.gv_includeCreditSquareXlvHead_);
		idleUntil(() -> grid.getAdapter().getCount() > 0);
		return grid;
	}

	/** The product detail the first product of a grid opens. */
	private static GoodsDetailActivity fromGrid(Intent intent) throws Exception {
		CreditSquareListActivity a = open(intent);
		grid(a).performItemClick(null, 0, 0);
		return open(next(a));
	}

	private static int star(GoodsDetailActivity d) {
		// getCreatedFromResId gives the drawable resource id the star's background was created
		// from.
		return shadowOf(d.findViewById(R.id.goodsdetail_star).getBackground()).getCreatedFromResId();
	}

	private static String ids(AdapterView<?> grid) {
		ArrayList<String> ids = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ids.add(((ShangChengInfo) grid.getAdapter().getItem(i)).id);
		}
		return String.join(",", ids);
	}

	private String favorites() throws Exception {
		JSONArray all = state("shop", "favorites");
		return all.length() == 0 ? "" : all.getJSONObject(0).getString("userId") + " " + all.getJSONObject(0).getString("commodityId");
	}

	private static String extras(Intent intent, String... keys) {
		ArrayList<String> values = new ArrayList<String>();
		for (String key : keys) {
			// String.valueOf turns a missing extra into "null" rather than throwing.
			values.add(String.valueOf(intent.getExtras().get(key)));
		}
		return String.join(" ", values);
	}
}
