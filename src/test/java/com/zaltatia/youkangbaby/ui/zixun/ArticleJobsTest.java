/*
 * Exercises the articles tab and the two web page screens it leads to, against the test server's
 * post state. j14 seeds extra type-1 articles, opens the tab, and follows paging, refresh, article
 * and banner clicks through the intents MainActivity starts. It reads the static
 * MainActivity.ziXunMapItem and listFragment to see what each type has loaded. j15 and j16 start
 * ZiXunInfoActivity and ZiXunAdInfoActivity directly with their extras, then check the page URL,
 * the reviews and, through shared(), the share chooser.
 */
package com.zaltatia.youkangbaby.ui.zixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatia.youkangbaby.AppTest;
import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.ZiXunInfo;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.ui.MainActivity;
import com.zaltatia.youkangbaby.ui.personal.PersonalActivity;
import com.zaltatia.youkangbaby.ui.personal.PhoneFragment;
import com.zaltatia.youkangbaby.view.XListView;
import com.zaltatia.youkangbaby.view.XZiXunInfoListView;

/** Articles (tab 1): J14-J16 and the short review. */
public class ArticleJobsTest extends AppTest {

	/** What the share chooser the activity opened offers. */
	static Intent shared(Activity a) {
		// Fails unless the next started intent is a chooser; the intent wrapped in EXTRA_INTENT is
		// returned so tests can compare its EXTRA_TEXT.
		Intent chooser = next(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void j14_typeTabsPagesMoreAndOpenings() throws Exception {
		JSONArray articles = state("post", "articles");
		// coltime "00:00:1" + i gives 10..19, so 旧文0 is the oldest and, newest first, ends up
		// last.
		for (int i = 0; i < 10; i++) {
			articles.put(new JSONObject().put("id", "90" + i).put("typeId", "1").put("title", "旧文" + i)
					.put("picture", "pic/post_article1.png").put("coltime", "2016-01-01 00:00:1" + i).put("body", "旧文"));
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tv_main_wenZhang).performClick();
		// A page holds 10 articles; the 育儿 entry of the static map is where the loaded page
		// appears.
		idleUntil(() -> MainActivity.ziXunMapItem.containsKey("育儿") && MainActivity.ziXunMapItem.get("育儿").size() == 10);
		LinearLayout tabs = main.findViewById(R.id.ll_fragmentWenZhang_);
		assertEquals(3, tabs.getChildCount());
		assertEquals("营养", ((TextView) tabs.getChildAt(1)).getText().toString());
		List<ZiXunInfo> items = MainActivity.ziXunMapItem.get("育儿");
		assertEquals("怎样哄宝宝睡觉", items.get(0).title);

		XListView xlv = MainActivity.listFragment.get(0).getView().findViewById(R.id.xlv_zixunOne_);
		xlv.getAdapter().getView(xlv.getAdapter().getCount() - 1, null, xlv).performClick();
		// items is the list held in the map and is changed in place, so the same reference grows
		// to 12 after the footer click: the two articles past the first page, ending with 旧文0.
		idleUntil(() -> items.size() == 12);
		assertEquals("旧文0", items.get(11).title);
		articles.put(new JSONObject().put("id", "999").put("typeId", "1").put("title", "新文章").put("picture", "")
				.put("coltime", "2030-01-01 00:00:00").put("body", "新"));
		xlv.setPullDownRefresh();
		// A refresh cuts the list back to the first 10, with the 2030 article first.
		idleUntil(() -> items.size() == 10 && items.get(0).title.equals("新文章"));

		// Header count plus one is the second article after the refresh; its extra must carry id 2
		// and a page containing the expected text.
		xlv.performItemClick(null, xlv.getHeaderViewsCount() + 1, 0);
		Intent info = next(main);
		assertEquals(ZiXunInfoActivity.class.getName(), info.getComponent().getClassName());
		ZiXunInfo article = (ZiXunInfo) info.getSerializableExtra("info");
		assertEquals("2", article.id);
		assertTrue(page(article.content).contains("每天同一时间洗澡"));

		ViewPager banner = null;
		// Walks adapter positions from 0 until getView yields a ViewPager, the banner among the
		// list's rows.
		for (int i = 0; banner == null; i++) {
			View v = xlv.getAdapter().getView(i, null, xlv);
			banner = v instanceof ViewPager ? (ViewPager) v : null;
		}
		assertEquals(2, banner.getAdapter().getCount());
		((View) banner.getAdapter().instantiateItem(banner, 0)).performClick();
		Intent ad = next(main);
		assertEquals(ZiXunAdInfoActivity.class.getName(), ad.getComponent().getClassName());
		assertEquals("1", ad.getStringExtra("bid"));

		tabs.getChildAt(1).performClick();
		idleUntil(() -> MainActivity.ziXunMapItem.get("营养").size() == 1);
		assertEquals("孕期营养清单", MainActivity.ziXunMapItem.get("营养").get(0).title);
	}

	@Test
	public void j14_noTypesNoPagesAndTheDialogCloses() throws Exception {
		server.state.getJSONObject("post").put("articleTypes", new JSONArray());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tv_main_wenZhang).performClick();
		// With no types the loading dialog must still close, and no tab views are added.
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, ((LinearLayout) main.findViewById(R.id.ll_fragmentWenZhang_)).getChildCount());
	}

	@Test
	public void j15_articlePageReviewsLoginPhoneShortAndShare() throws Exception {
		ZiXunInfo info = new ZiXunInfo();
		info.id = "1";
		info.title = "宝宝辅食添加的顺序";
		info.content = "http://203.0.113.10/articleInfo.do?id=1";
		ZiXunInfoActivity a = open(new Intent(app(), ZiXunInfoActivity.class).putExtra("info", info));
		XZiXunInfoListView xlv = a.findViewById(R.id.xlv_ziXunReview_);
		WebView web = xlv.getWebView();
		// The loaded URL is the test server's base followed by the article path.
		assertEquals(System.getProperty("server.url") + "articleInfo.do?id=1", shadowOf(web).getLastLoadedUrl());
		assertTrue(page(info.content).contains("六个月起先加米粉"));
		// onPageFinished is called by hand; after it the review list fills with one row.
		shadowOf(web).getWebViewClient().onPageFinished(web, info.content);
		idleUntil(() -> rows(xlv) == 1);
		// a telephone link opens the dialler, it does not call
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:4000000001");
		assertEquals(Intent.ACTION_DIAL, next(a).getAction());

		EditText et = a.findViewById(R.id.et_zixuninfo_content);
		View send = a.findViewById(R.id.tv_zixuninfo_send);
		et.setText("写得真好");
		send.performClick();
		// Sending is diverted three ways in turn: to login when signed out, to the phone page when
		// the phone is empty, and to a toast for a two-character review.
		assertLogin(next(a));
		login("1");
		MyApp.user.setPhone("");
		send.performClick();
		assertEquals(PhoneFragment.class, next(a).getSerializableExtra(PersonalActivity.class.getName()));

		MyApp.user.setPhone("13800000001");
		et.setText("好的");
		send.performClick();
		assertEquals("评论长度不能少于三个字。", ShadowToast.getTextOfLatestToast());
		et.setText("写得真好");
		send.performClick();
		// The new review is inserted at row 0 under the logged-in user's name.
		idleUntil(() -> rows(xlv) == 2);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		View top = row(xlv, 0);
		assertEquals("写得真好", text(top, R.id.tv_itemXlvZiXunReview_content));
		assertEquals("小丽妈妈", text(top, R.id.tv_itemXlvZiXunReview_name));

		a.findViewById(R.id.iv_share).performClick();
		assertEquals(info.content, shared(a).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void j16_adPageBackAndShare() throws Exception {
		ZiXunAdInfoActivity a = open(new Intent(app(), ZiXunAdInfoActivity.class).putExtra("bid", "1"));
		WebView web = ((XZiXunInfoListView) a.findViewById(R.id.xlv_ziXunReview_)).getWebView();
		// The page comes from the bid extra; share sends HttpTool.GET_AD plus the bid, and back
		// finishes the activity.
		assertEquals(System.getProperty("server.url") + "adInfo.do?id=1", shadowOf(web).getLastLoadedUrl());
		assertTrue(page(HttpTool.GET_AD + "1").contains("新生儿用品节"));
		a.findViewById(R.id.iv_share).performClick();
		assertEquals(HttpTool.GET_AD + "1", shared(a).getStringExtra(Intent.EXTRA_TEXT));
		a.findViewById(R.id.iv_back).performClick();
		assertTrue(a.isFinishing());
	}
}
