/*
 * Server stand-in: endpoints for events: lists, join and interest.
 * State, state.event (seed.json "event"):
 *   pageSize   the page size of the lists (the client sends none)
 *   types      [{id, name}]
 *   events     [{id, name, time, typeId, num, address, logo, detail, pics:[path]}]
 *   applies    [{activityId, userId}]    who joined which event
 *   interests  [{activityId, userId}]    who is interested in which event
 * applyNum and interestedNum are counted from applies and interests; an event is full when applyNum reaches num.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Server.Req;

class EventRoutes {

	static void register(final Server s) {
		s.routes.put("queryApplyActivity.do", r -> list(s, r, "applies"));
		s.routes.put("queryInterestActivity.do", r -> list(s, r, "interests"));
		s.routes.put("addApply.do", r -> add(s, r, "applies"));
		s.routes.put("delApply.do", r -> del(s, r, "applies"));
		s.routes.put("addInterest.do", r -> add(s, r, "interests"));
		s.routes.put("delInterest.do", r -> del(s, r, "interests"));
	}

	static JSONObject event(Server s) throws Exception {
		return s.state.getJSONObject("event");
	}

	/** The user's events of a set (applies or interests), newest first, one page as the client parses it. */
	static Object list(Server s, Req r, String set) throws Exception {
		if (AccountRoutes.user(s, r.get("userId"), "id") == null) {
			return Server.fail(0, "请先登录");
		}
		JSONArray all = new JSONArray();
		JSONArray marks = event(s).getJSONArray(set);
		for (int i = marks.length() - 1; i >= 0; i--) {
			JSONObject m = marks.getJSONObject(i);
			if (m.getString("userId").equals(r.get("userId"))) {
				all.put(item(s, Server.find(event(s).getJSONArray("events"), "id", m.getString("activityId"))));
			}
		}
		return Server.paging(Server.ok("查询成功"), "returnList", all, Server.num(r.get("pageNo"), 1),
				event(s).getInt("pageSize"));
	}

	/** An event as the list sends it: counts, activityType {id, name} and pic1..picN. */
	static JSONObject item(Server s, JSONObject e) throws Exception {
		String id = e.getString("id");
		JSONObject type = Server.find(event(s).getJSONArray("types"), "id", e.getString("typeId"));
		JSONObject o = new JSONObject().put("id", id).put("name", e.getString("name")).put("time", e.getString("time"))
				.put("num", e.getString("num")).put("address", e.getString("address")).put("logo", e.getString("logo"))
				.put("detail", e.getString("detail"))
				.put("applyNum", String.valueOf(Server.of(event(s).getJSONArray("applies"), "activityId", id).length()))
				.put("interestedNum", String.valueOf(Server.of(event(s).getJSONArray("interests"), "activityId", id).length()))
				.put("activityType", new JSONObject().put("id", type.getString("id")).put("name", type.getString("name")));
		JSONArray pics = e.getJSONArray("pics");
		for (int i = 0; i < pics.length(); i++) {
			o.put("pic" + (i + 1), pics.getString(i));
		}
		return o;
	}

	/** The index of the user's mark of the event in the set, or -1. */
	static int mark(Server s, String set, String activityId, String userId) throws Exception {
		return Server.indexOf(event(s).getJSONArray(set), "activityId", activityId, "userId", userId);
	}

	/** Why a change of the user's mark on the event is refused, or null. */
	static JSONObject refuse(Server s, Req r) throws Exception {
		if (AccountRoutes.user(s, r.get("userId"), "id") == null) {
			return Server.fail(0, "请先登录");
		}
		if (Server.find(event(s).getJSONArray("events"), "id", r.get("activity.id")) == null) {
			return Server.fail(0, "活动不存在");
		}
		return null;
	}

	static Object add(Server s, Req r, String set) throws Exception {
		JSONObject refused = refuse(s, r);
		if (refused != null) {
			return refused;
		}
		String id = r.get("activity.id");
		boolean apply = "applies".equals(set);
		if (mark(s, set, id, r.get("userId")) >= 0) {
			return Server.fail(0, apply ? "您已参加该活动" : "您已对该活动感兴趣");
		}
		JSONObject e = Server.find(event(s).getJSONArray("events"), "id", id);
		if (apply && Server.of(event(s).getJSONArray("applies"), "activityId", id).length() >= Server.num(e.getString("num"), 0)) {
			return Server.fail(0, "活动人数已满");
		}
		event(s).getJSONArray(set).put(new JSONObject().put("activityId", id).put("userId", r.get("userId")));
		return Server.ok(apply ? "参加成功" : "已添加到感兴趣的活动");
	}

	static Object del(Server s, Req r, String set) throws Exception {
		JSONObject refused = refuse(s, r);
		if (refused != null) {
			return refused;
		}
		boolean apply = "applies".equals(set);
		int i = mark(s, set, r.get("activity.id"), r.get("userId"));
		if (i < 0) {
			return Server.fail(0, apply ? "您未参加该活动" : "您未对该活动感兴趣");
		}
		event(s).getJSONArray(set).remove(i);
		return Server.ok(apply ? "已取消参加" : "已取消感兴趣");
	}
}
