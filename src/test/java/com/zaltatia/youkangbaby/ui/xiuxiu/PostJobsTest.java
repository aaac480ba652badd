/*
 * Drives the posts tab of MainActivity, and the post screens it opens, through Robolectric against
 * the test server, then checks both the views and the server's post state. feed() builds
 * MainActivity and fills the controller and main fields, so each test calls it before touching
 * main. rowOf and header find views by text or id, find reads entries back from server state, and
 * addShow seeds shows into that state before a load or refresh fetches them. Most tests end by
 * stopping the server to check that refreshes, deletes and detail loads close their dialogs or
 * show the connection toast.
 */
package com.zaltatia.youkangbaby.ui.xiuxiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatia.youkangbaby.AppTest;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.ui.MainActivity;
import com.zaltatia.youkangbaby.ui.common.PhotoActivity;
import com.zaltatia.youkangbaby.view.XListView;

import server.Server;

/** Posts (tab 2): J17-J22 and the refusals they rest on. */
public class PostJobsTest extends AppTest {

	/**
	 * Filled by feed(); j18 pauses and resumes MainActivity through the controller so the feed
	 * picks up the new post.
	 */
	ActivityController<MainActivity> controller;
	MainActivity main;

	/** MainActivity on the posts tab, with the feed loaded. */
	XListView feed() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		main.findViewById(R.id.tv_main_xiuXiu).performClick();
		// Waiting for at least one row lets callers read row 0 as soon as feed() returns.
		idleUntil(() -> main.findViewById(R.id.lstData) != null && rows(main.findViewById(R.id.lstData)) > 0);
		return main.findViewById(R.id.lstData);
	}

	static View rowOf(ListView l, int id, String text) {
		for (int i = 0; i < rows(l); i++) {
			// The first match wins, so with duplicate texts the topmost row comes back; no match
			// fails the test with AssertionError instead of returning null.
			if (text(row(l, i), id).equals(text)) {
				return row(l, i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** A view of the list's header. */
	static View header(ListView l, int id) {
		for (int i = 0; i < l.getHeaderViewsCount(); i++) {
			// When a ListView has header views its adapter is a HeaderViewListAdapter, which
			// returns the header view itself for positions below getHeaderViewsCount(), so clicks
			// on the found view reach the live header.
			View v = l.getAdapter().getView(i, null, l).findViewById(id);
			if (v != null) {
				return v;
			}
		}
		throw new AssertionError("no header view");
	}

	/** The first entry of the server's post state whose fields have the given values. */
	JSONObject find(String key, String... fieldValues) {
		JSONArray a = state("post", key);
		// fieldValues are name/value pairs, as in find("praises", "showId", "101", "userId", "1");
		// the labelled continue drops an entry at its first mismatch. optString gives "" for a
		// missing field, so a missing field matches only an empty expected value. No match returns
		// null, which the tests use to assert a deletion.
		next: for (int i = 0; i < a.length(); i++) {
			for (int j = 0; j < fieldValues.length; j += 2) {
				if (!a.optJSONObject(i).optString(fieldValues[j]).equals(fieldValues[j + 1])) {
					continue next;
				}
			}
			return a.optJSONObject(i);
		}
		return null;
	}

	void addShow(String userId, String id, String content, String coltime) throws Exception {
		// Appends to the live server state, so the show appears only on the next feed load or
		// refresh.
		state("post", "shows").put(new JSONObject().put("id", id).put("userId", userId)
				.put("content", content).put("pictures", new JSONArray()).put("coltime", coltime));
	}

	@Test
	public void j17_feedNewestFirstMoreRefreshUnreadAndDelete() throws Exception {
		login("1");
		// Ids run 900..909 then 9010..9019 and times run 00:00:10..29, so 旧帖19 is the newest of
		// the twenty.
		for (int i = 0; i < 20; i++) {
			addShow("2", "90" + i, "旧帖" + i, "2016-01-01 00:00:" + (10 + i));
		}
		XListView list = feed();
		idleUntil(() -> rows(list) == 20 && "2条新消息".equals(text(main, R.id.txtMessage)));
		assertEquals("求推荐好用的奶瓶", text(row(list, 0), R.id.txtContent));
		// Newest first with a page of 20: 旧帖19 down to 旧帖3 fill 17 rows, so three other posts sit
		// above them.
		assertEquals("旧帖3", text(row(list, 19), R.id.txtContent));
		assertEquals("小丽妈妈", text(header(list, R.id.txtName), R.id.txtName));
		// Dropping 9019 (旧帖19) and refreshing shifts the page by one, so 旧帖2 reaches row 19 while
		// the count stays 20.
		Server.remove(state("post", "shows"), "id", "9019");
		list.setPullDownRefresh();
		idleUntil(() -> "旧帖2".equals(text(row(list, 19), R.id.txtContent)));
		assertEquals(20, rows(list));

		// Clicking the list's last adapter item loads the next page, which brings the remaining
		// 旧帖1 and 旧帖0 for 22 rows in all.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		idleUntil(() -> rows(list) == 22);
		assertEquals("旧帖0", text(row(list, 21), R.id.txtContent));

		addShow("2", "999", "刚发的", "2030-01-01 00:00:00");
		list.setPullDownRefresh();
		// A refresh replaces the list with the first page again, so 22 rows drop back to 20 with
		// the 2030 post on top.
		idleUntil(() -> rows(list) == 20 && text(row(list, 0), R.id.txtContent).equals("刚发的"));

		rowOf(list, R.id.txtContent, "求推荐好用的奶瓶").findViewById(R.id.txtDelete).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// The count goes from 20 to 19 rather than refilling to 20, so the row is removed without
		// a refetch, and the server no longer holds show 103.
		idleUntil(() -> rows(list) == 19);
		assertNull(find("shows", "id", "103"));
		assertEquals("刚发的", text(row(list, 0), R.id.txtContent));
		assertEquals("周末带孩子去公园", text(row(list, 1), R.id.txtContent));

		// two posts of the same second stay in the server's order, the later one first
		addShow("2", "801", "同秒先发", "2030-02-01 00:00:00");
		addShow("2", "802", "同秒后发", "2030-02-01 00:00:00");
		list.setPullDownRefresh();
		idleUntil(() -> rows(list) == 20);
		assertEquals("同秒后发", text(row(list, 0), R.id.txtContent));
		assertEquals("同秒先发", text(row(list, 1), R.id.txtContent));

		// without the server a refresh stops and says why; so does a delete, closing its dialog
		server.stop();
		list.setPullDownRefresh();
		idleUntil(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast()));
		// Row 0 is the pull-down header; after the failed refresh its first child must show the
		// idle label again.
		assertEquals("下拉刷新", ((TextView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0)).getText().toString());
		rowOf(list, R.id.txtContent, "宝宝今天会叫妈妈了").findViewById(R.id.txtDelete).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Robolectric answers MediaStore's getBitmap with a blank 100x100; this decodes the picked picture as a device does. */
	@Implements(MediaStore.Images.Media.class)
	public static class ShadowPickedPicture {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
			// openInputStream returns what the test registered for the URI (j18 registers PNG
			// bytes for each content URI), so the bitmap has the picture's real size.
			return BitmapFactory.decodeStream(cr.openInputStream(uri));
		}
	}

	/**
	 * NATIVE graphics makes BitmapFactory decode real pixels, and the shadow routes MediaStore
	 * through it, so the stored widths and heights come from the PNGs.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = ShadowPickedPicture.class)
	public void j18_publishTextWithFourPictures() throws Exception {
		login("1");
		ListView list = feed();
		main.findViewById(R.id.txtPublish).performClick();
		PublishActivity p = start(PublishActivity.class, next(main));
		for (int i = 0; i < 4; i++) {
			// i % 2 + 1 alternates post_show1.png for even i and post_show2.png for odd i; each
			// URI gets its own supplier before the pick result arrives.
			byte[] png = Server.class.getResourceAsStream("pic/post_show" + (i % 2 + 1) + ".png").readAllBytes();
			Uri uri = Uri.parse("content://pictures/" + i);
			shadowOf(p.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(png));
			p.findViewById(R.id.imgAdd).performClick();
			Intent pick = next(p);
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			// The pick result is handed back directly to PublishActivity as the answer to the
			// GET_CONTENT intent.
			shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		}
		p.findViewById(R.id.imgAdd).performClick();
		// A fifth add is refused once four pictures are held.
		assertEquals("最多只能选择4张图片!", ShadowToast.getTextOfLatestToast());
		((EditText) p.findViewById(R.id.edtContent)).setText("宝宝的新玩具");
		p.findViewById(R.id.txtPublish).performClick();
		idleUntil(p::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());

		JSONObject show = find("shows", "content", "宝宝的新玩具");
		assertEquals("1", show.getString("userId"));
		JSONArray pics = show.getJSONArray("pictures");
		assertEquals(4, pics.length());
		for (int i = 0; i < 4; i++) {
			// Even pictures are stored 120 wide by 90 high and odd ones 90 by 120, so each keeps
			// its own orientation; every stored pic name must also be among the server's uploads.
			assertEquals(i % 2 == 0 ? 120 : 90, pics.getJSONObject(i).getInt("width"));
			assertEquals(i % 2 == 0 ? 90 : 120, pics.getJSONObject(i).getInt("height"));
			assertNotNull(server.uploads.get(pics.getJSONObject(i).getString("pic")));
		}
		// Pausing and resuming MainActivity brings the new post to the top of the feed, with the
		// fourth picture slot visible.
		controller.pause().resume();
		idleUntil(() -> text(row(list, 0), R.id.txtContent).equals("宝宝的新玩具"));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imgContent4).getVisibility());
	}

	@Test
	public void j19_detailPraiseCommentReplyDelete() throws Exception {
		login("1");
		// Opens the detail of show 101, which is deleted at the end of this test.
		rowOf(feed(), R.id.txtContent, "宝宝今天会叫妈妈了").findViewById(R.id.imgComment).performClick();
		XiuxiuActivity a = start(XiuxiuActivity.class, next(main));
		ListView list = a.findViewById(R.id.lstComment);
		idleUntil(() -> rows(list) == 2);
		assertEquals("回复豆豆妈: 谢谢", text(row(list, 1), R.id.txtComment));
		// grdZan lists the praises; in the detail header imgComment toggles user 1's praise,
		// adding and then removing the server record.
		GridView zan = (GridView) header(list, R.id.grdZan);
		assertEquals(1, zan.getAdapter().getCount());

		header(list, R.id.imgComment).performClick();
		idleUntil(() -> zan.getAdapter().getCount() == 2);
		assertNotNull(find("praises", "showId", "101", "userId", "1"));
		header(list, R.id.imgComment).performClick();
		idleUntil(() -> zan.getAdapter().getCount() == 1);
		assertNull(find("praises", "showId", "101", "userId", "1"));

		EditText edt = a.findViewById(R.id.edtComment);
		edt.setText("宝宝真聪明");
		a.findViewById(R.id.btnPublish).performClick();
		idleUntil(() -> rows(list) == 3);
		rowOf(list, R.id.txtComment, "宝宝真聪明");

		// Positions count header views, so getHeaderViewsCount() is the first comment; clicking it
		// turns the next publish into a reply whose parentId is that comment's id, 1.
		list.performItemClick(row(list, 0), list.getHeaderViewsCount(), 0);
		assertEquals("回复:豆豆妈", edt.getHint().toString());
		edt.setText("谢谢夸奖");
		a.findViewById(R.id.btnPublish).performClick();
		idleUntil(() -> rows(list) == 4);
		rowOf(list, R.id.txtComment, "回复豆豆妈: 谢谢夸奖");
		assertEquals("1", find("comments", "content", "谢谢夸奖").getString("parentId"));

		header(list, R.id.txtDelete).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// Deleting from the header finishes the detail activity rather than only removing a row.
		idleUntil(a::isFinishing);
		assertNull(find("shows", "id", "101"));

		// without the server another post's detail closes its loading dialog and says why
		server.stop();
		// The detail activity is finishing, so the next post is reached through MainActivity's
		// list.
		rowOf(main.findViewById(R.id.lstData), R.id.txtContent, "周末带孩子去公园").findViewById(R.id.imgComment).performClick();
		start(XiuxiuActivity.class, next(main));
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("连接服务器失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j20_othersPostsFromAvatarThenMinePublishing() throws Exception {
		// No login yet: the avatar opens another user's posts, with the delete control hidden.
		ListView list = feed();
		rowOf(list, R.id.txtContent, "周末带孩子去公园").findViewById(R.id.imgPhoto).performClick();
		XiuxiuActivity other = start(XiuxiuActivity.class, next(main));
		ListView posts = other.findViewById(R.id.lstCommon);
		idleUntil(() -> rows(posts) == 1);
		assertEquals("豆豆妈", text(other, R.id.tv_title));
		assertEquals(View.INVISIBLE, row(posts, 0).findViewById(R.id.txtDelete).getVisibility());

		login("1");
		for (int i = 0; i < 20; i++) {
			addShow("1", "90" + i, "旧帖" + i, "2016-01-01 00:00:" + (10 + i));
		}
		header(list, R.id.imgUser).performClick();
		XiuxiuActivity mine = start(XiuxiuActivity.class, next(main));
		ListView my = mine.findViewById(R.id.lstCommon);
		// Twenty rows are one page of user 1's posts, and the title reads 我的 for one's own list.
		idleUntil(() -> rows(my) == 20);
		assertEquals("我的", text(mine, R.id.tv_title));
		mine.findViewById(R.id.tv_edit).performClick();
		Intent intent = next(mine);
		PublishActivity p = start(PublishActivity.class, intent);
		((EditText) p.findViewById(R.id.edtContent)).setText("我的新帖");
		p.findViewById(R.id.txtPublish).performClick();
		idleUntil(p::isFinishing);
		// PublishActivity was started directly, so its result code is passed back to the list
		// screen explicitly; the wait that follows expects 我的新帖 on top.
		shadowOf(mine).receiveResult(intent, shadowOf(p).getResultCode(), null);
		idleUntil(() -> "我的新帖".equals(text(row(my, 0), R.id.txtContent)));
		assertEquals(20, rows(my));
		my.getAdapter().getView(my.getAdapter().getCount() - 1, null, my).performClick();
		// The load-more footer adds the three posts past the first page of 20, giving 23.
		idleUntil(() -> rows(my) == 23);

		// a post already gone from the server: the refusal shows; without the server a refresh and a delete say why
		Server.remove(state("post", "shows"), "id", "901");
		rowOf(my, R.id.txtContent, "旧帖1").findViewById(R.id.txtDelete).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		idleUntil(() -> "该咻咻不存在".equals(ShadowToast.getTextOfLatestToast()));
		server.stop();
		((XListView) my).setPullDownRefresh();
		idleUntil(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast()));
		rowOf(my, R.id.txtContent, "旧帖2").findViewById(R.id.txtDelete).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void j21_unreadCommentsMarkedReadAndOpenPost() throws Exception {
		login("1");
		feed();
		idleUntil(() -> "2条新消息".equals(text(main, R.id.txtMessage)));
		main.findViewById(R.id.txtMessage).performClick();
		XiuxiuActivity a = start(XiuxiuActivity.class, next(main));
		ListView list = a.findViewById(R.id.lstCommon);
		// Both unread comments are there as soon as the screen opens, and opening it marks
		// comments 1 and 3 read on the server.
		assertEquals(2, rows(list));
		assertEquals("推荐玻璃奶瓶", text(row(list, 1), R.id.txtComment));
		idleUntil(() -> find("comments", "id", "3").optBoolean("read"));
		assertEquals(true, find("comments", "id", "1").optBoolean("read"));

		// Header count plus one is the second comment. Its post opens inside the same activity,
		// whose title switches and whose lstComment appears only then, hence the null check in the
		// wait.
		list.performItemClick(row(list, 1), list.getHeaderViewsCount() + 1, 0);
		idleUntil(() -> a.findViewById(R.id.lstComment) != null && rows(a.findViewById(R.id.lstComment)) == 1);
		assertEquals("详情", text(a, R.id.tv_title));
		assertEquals("求推荐好用的奶瓶", text(header(a.findViewById(R.id.lstComment), R.id.txtContent), R.id.txtContent));
	}

	@Test
	public void j22_photoViewerAtTappedPicture() {
		rowOf(feed(), R.id.txtContent, "周末带孩子去公园").findViewById(R.id.imgContent1).performClick();
		Intent intent = next(main);
		// The extra carries the post's picture names in order, and the pager starts at index 1,
		// matching the tapped imgContent1.
		assertEquals(Arrays.asList("pic/post_show2.png", "pic/post_show3.png"), intent.getSerializableExtra(PhotoActivity.class.getName()));
		ViewPager vp = start(PhotoActivity.class, intent).findViewById(R.id.vp_photo_);
		assertEquals(2, vp.getAdapter().getCount());
		assertEquals(1, vp.getCurrentItem());
	}

	@Test
	public void refusals_emptyPostAndOthersPost() throws Exception {
		login("1");
		ListView list = feed();
		// PublishActivity is built directly, without an intent from the feed, to reach the
		// empty-content check.
		PublishActivity p = Robolectric.buildActivity(PublishActivity.class).setup().get();
		p.findViewById(R.id.txtPublish).performClick();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());

		// another user's post offers no delete, and the server refuses to delete it for user 1
		assertEquals(View.INVISIBLE, rowOf(list, R.id.txtContent, "周末带孩子去公园").findViewById(R.id.txtDelete).getVisibility());
		HashMap<String, Object> map = new HashMap<>();
		// org.json accepts these unquoted keys. The params name user 1 and show 102, which belongs
		// to another user, so the server must refuse and keep 102.
		map.put("params", "{userInfo:{id:\"1\"},id:\"102\"}");
		String[] answer = new String[1];
		HttpTool.request(main, HttpTool.getHttpUriRequest("http://203.0.113.10/delShow.do", null, map, "post"), new ResultInterface() {
			public void success(String result) {
				answer[0] = result;
			}

			public void failed(int code, String msg) {
			}
		});
		idleUntil(() -> answer[0] != null);
		// The refusal arrives through success with a returnMsg, not through failed.
		assertEquals("只能删除自己的咻咻", new JSONObject(answer[0]).getString("returnMsg"));
		assertNotNull(find("shows", "id", "102"));
	}
}
