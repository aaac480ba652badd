/* Server stand-in: endpoints for articles, reviews, ads, posts, comments, praises, unread messages. */
package server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class PostRoutes {

	static void register(final Server s) {
		// 资讯
		s.routes.put("queryArticleType.do", r -> Server.ok("查询成功").put("allTypes", post(s).getJSONArray("articleTypes")));
		s.routes.put("queryArticle.do", r -> articles(s, r));
		s.routes.put("articleInfo.do", r -> page(find(s, "articles", r.get("id"))));
		s.routes.put("adInfo.do", r -> page(find(s, "ads", r.get("id"))));
		s.routes.put("queryReview.do", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject v : list(s, "reviews")) {
				if (v.getString("artId").equals(r.get("artId"))) {
					JSONObject u = userInfo(s, v.getString("userId"));
					out.put(new JSONObject().put("id", v.get("id")).put("content", v.get("content")).put("coltime", v.get("coltime"))
							.put("userId", u.get("id")).put("userNickName", u.get("nickName")).put("userPic", u.get("picture")));
				}
			}
			return Server.ok("查询成功").put("returnData", out);
		});
		s.routes.put("saveReview.do", r -> {
			if (AccountRoutes.user(s, r.get("userId"), "id") == null) {
				return Server.fail(0, "请先登录");
			}
			if (find(s, "articles", r.get("artId")) == null) {
				return Server.fail(0, "没有这篇文章");
			}
			post(s).getJSONArray("reviews").put(new JSONObject().put("id", s.newId()).put("artId", r.get("artId"))
					.put("userId", r.get("userId")).put("content", r.get("content")).put("coltime", Server.now()));
			return Server.ok("评论成功");
		});

		// 咻咻
		s.routes.put("allShow.do", r -> shows(s, r, null));
		s.routes.put("myShow.do", r -> shows(s, r, r.id("userInfo")));
		s.routes.put("saveShow.do", r -> {
			String uid = r.id("userInfo");
			if (AccountRoutes.user(s, uid, "id") == null) {
				return Server.fail(0, "请先登录");
			}
			if (r.params.optString("content").trim().isEmpty()) {
				return Server.fail(0, "内容不能为空");
			}
			JSONArray pics = new JSONArray();
			for (int i = 0; r.files.containsKey("" + i); i++) {
				pics.put(s.storePicture(r.files.get("" + i)));
			}
			post(s).getJSONArray("shows").put(new JSONObject().put("id", s.newId()).put("userId", uid)
					.put("content", r.params.getString("content")).put("pictures", pics).put("coltime", Server.now()));
			return Server.ok("发表成功");
		});
		s.routes.put("delShow.do", r -> {
			JSONObject show = find(s, "shows", r.params.optString("id"));
			if (show == null) {
				return Server.fail(0, "该咻咻不存在");
			}
			if (!show.getString("userId").equals(r.id("userInfo"))) {
				return Server.fail(0, "只能删除自己的咻咻");
			}
			Server.remove(post(s).getJSONArray("shows"), "id", show.getString("id"));
			Server.remove(post(s).getJSONArray("comments"), "showId", show.getString("id"));
			Server.remove(post(s).getJSONArray("praises"), "showId", show.getString("id"));
			return Server.ok("删除成功");
		});
		s.routes.put("commentPraise.do", r -> {
			String uid = r.id("userInfo");
			String sid = r.id("showInfo");
			if (AccountRoutes.user(s, uid, "id") == null) {
				return Server.fail(0, "请先登录");
			}
			if (find(s, "shows", sid) == null) {
				return Server.fail(0, "该咻咻不存在");
			}
			JSONArray praises = post(s).getJSONArray("praises");
			int i = Server.indexOf(praises, "showId", sid, "userId", uid);
			if (i >= 0) {
				praises.remove(i);
				return Server.ok("已取消点赞");
			}
			praises.put(new JSONObject().put("showId", sid).put("userId", uid));
			return Server.ok("点赞成功");
		});
		s.routes.put("showComment.do", r -> {
			String sid = r.id("showInfo");
			if (find(s, "shows", sid) == null) {
				return Server.fail(0, "该咻咻不存在");
			}
			JSONArray comments = new JSONArray();
			for (JSONObject c : list(s, "comments")) {
				if (c.getString("showId").equals(sid) && c.getString("parentId").isEmpty()) {
					JSONArray children = new JSONArray();
					for (JSONObject d : list(s, "comments")) {
						if (d != c && root(s, d) == c) {
							children.put(comment(s, d));
						}
					}
					comments.put(comment(s, c).put("children", children));
				}
			}
			JSONArray praises = new JSONArray();
			for (JSONObject p : list(s, "praises")) {
				if (p.getString("showId").equals(sid)) {
					praises.put(new JSONObject().put("userInfo", userInfo(s, p.getString("userId"))));
				}
			}
			return Server.ok("查询成功").put("dataComment", comments).put("dataPraise", Server.elements(praises));
		});
		s.routes.put("commentContent.do", r -> {
			String uid = r.id("userInfo");
			JSONObject show = find(s, "shows", r.id("showInfo"));
			JSONObject parent = find(s, "comments", r.id("parent"));
			if (AccountRoutes.user(s, uid, "id") == null) {
				return Server.fail(0, "请先登录");
			}
			if (show == null) {
				return Server.fail(0, "该咻咻不存在");
			}
			if (r.params.optString("content").trim().isEmpty()) {
				return Server.fail(0, "评论内容不能为空");
			}
			String to = parent != null ? parent.getString("userId") : show.getString("userId");
			post(s).getJSONArray("comments").put(new JSONObject().put("id", s.newId()).put("showId", show.getString("id"))
					.put("userId", uid).put("content", r.params.getString("content")).put("parentId", parent != null ? parent.getString("id") : "")
					.put("toUserId", to).put("read", to.equals(uid)).put("coltime", Server.now()));
			return Server.ok("评论成功");
		});
		s.routes.put("noReadMsg.do", r -> {
			JSONArray data = new JSONArray();
			for (JSONObject c : unread(s, r)) {
				data.put(comment(s, c));
			}
			return Server.ok("查询成功").put("num", data.length()).put("data", Server.elements(data));
		});
		s.routes.put("readMsg.do", r -> {
			for (JSONObject c : unread(s, r)) {
				c.put("read", true);
			}
			return Server.ok("已读");
		});
	}

	static JSONObject post(Server s) throws Exception {
		return s.state.getJSONObject("post");
	}

	static List<JSONObject> list(Server s, String key) throws Exception {
		JSONArray a = post(s).getJSONArray(key);
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			out.add(a.getJSONObject(i));
		}
		return out;
	}

	/** The element of a list of state.post with this id, or null. */
	static JSONObject find(Server s, String key, String id) throws Exception {
		return Server.find(post(s).getJSONArray(key), "id", id);
	}

	/** What others may see of a user. */
	static JSONObject userInfo(Server s, String id) throws Exception {
		JSONObject u = AccountRoutes.user(s, id, "id");
		return new JSONObject().put("id", id).put("name", u.optString("name")).put("nickName", u.optString("nickName"))
				.put("picture", u.optString("picture"));
	}

	/** An article or ad as its HTML page. */
	static String page(JSONObject v) throws Exception {
		if (v == null) {
			return "<html><body><p>页面不存在</p></body></html>";
		}
		return Server.html(v.getString("title"), v.getString("body"), v.getString("picture"));
	}

	/** One page of articles of a type, with the type's ad banners. */
	static JSONObject articles(Server s, Server.Req r) throws Exception {
		String type = r.get("articleType.id");
		int pageNo = Server.num(r.get("pageNo"), 1), pageSize = Server.num(r.get("pageSize"), 10);
		JSONArray banners = new JSONArray(), all = new JSONArray();
		for (JSONObject v : list(s, "ads")) {
			if (v.getString("typeId").equals(type)) {
				banners.put(new JSONObject().put("id", v.get("id")).put("title", v.get("title")).put("picture", v.get("picture")).put("type", "ad"));
			}
		}
		List<JSONObject> items = new ArrayList<>();
		for (JSONObject v : list(s, "articles")) {
			if (v.getString("typeId").equals(type)) {
				items.add(0, v);
			}
		}
		items.sort((a, b) -> b.optString("coltime").compareTo(a.optString("coltime")));
		for (JSONObject v : items) {
			JSONObject a = new JSONObject().put("id", v.get("id")).put("title", v.get("title")).put("picture", v.get("picture"))
					.put("coltime", v.get("coltime")).put("content", "articleInfo.do?id=" + v.get("id"));
			all.put(a);
			if (v.optBoolean("banner")) {
				banners.put(new JSONObject(a.toString()).put("type", "article"));
			}
		}
		return Server.paging(Server.ok("查询成功").put("banners", banners), "returnList", all, pageNo, pageSize);
	}

	/** One page of posts, newest first; all users' or one user's. */
	static JSONObject shows(Server s, Server.Req r, String uid) throws Exception {
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject v : list(s, "shows")) {
			if (uid == null || uid.equals(v.getString("userId"))) {
				all.add(0, v);
			}
		}
		all.sort((a, b) -> b.optString("coltime").compareTo(a.optString("coltime")));
		JSONArray items = new JSONArray();
		JSONArray page = Server.page(new JSONArray(all), r.params.optInt("pageNo", 1), r.params.optInt("pageSize", 20));
		for (int i = 0; i < page.length(); i++) {
			items.put(show(s, page.getJSONObject(i)));
		}
		return Server.ok("查询成功").put("data", new JSONObject().put("items", items));
	}

	/** A post as ItemVo / ShowInfo: pictures as the text of a JSON array. */
	static JSONObject show(Server s, JSONObject v) throws Exception {
		String id = v.getString("id");
		return new JSONObject().put("id", id).put("userInfo", userInfo(s, v.getString("userId"))).put("content", v.get("content"))
				.put("pictures", v.getJSONArray("pictures").toString()).put("coltime", v.get("coltime"))
				.put("numComment", Server.of(post(s).getJSONArray("comments"), "showId", id).length())
				.put("numPraise", Server.of(post(s).getJSONArray("praises"), "showId", id).length());
	}

	/** A comment as CommentVo: its author, the post, and for a reply the one replied to. */
	static JSONObject comment(Server s, JSONObject c) throws Exception {
		JSONObject u = userInfo(s, c.getString("userId"));
		JSONObject out = new JSONObject().put("id", c.get("id")).put("type", "1").put("content", c.get("content"))
				.put("coltime", c.get("coltime")).put("userId", u.get("id")).put("userNickName", u.get("nickName"))
				.put("userPic", u.get("picture")).put("userInfo", u).put("showInfo", show(s, find(s, "shows", c.getString("showId"))));
		if (!c.getString("parentId").isEmpty()) {
			JSONObject to = userInfo(s, c.getString("toUserId"));
			out.put("toUserId", to.get("id")).put("toUserNickName", to.get("nickName")).put("toUserPic", to.get("picture"));
		}
		return out;
	}

	/** The top comment a reply belongs to. */
	static JSONObject root(Server s, JSONObject c) throws Exception {
		return c.getString("parentId").isEmpty() ? c : root(s, find(s, "comments", c.getString("parentId")));
	}

	/** Others' comments on the user's posts and replies to the user, not yet read. */
	static List<JSONObject> unread(Server s, Server.Req r) throws Exception {
		String uid = r.id("userInfo");
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject c : list(s, "comments")) {
			if (!c.optBoolean("read") && c.getString("toUserId").equals(uid) && !c.getString("userId").equals(uid)) {
				out.add(c);
			}
		}
		return out;
	}
}
