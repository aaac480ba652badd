/*
 * Server stand-in: endpoints for cart, addresses, express fee, orders, coupons, favourites list, credit.
 * State, state.buy (seed.json "buy"):
 *   coupons    [{id, name, desc, value, standard, logo}]            value and standard are numbers
 *   myCoupons  [{id, userId, couponId, status}]                     status "1" unused, "3" used by an order
 *   express    {id, keyword, desc, type, value}                     the express fee
 *   postage    {id, keyword, desc, type, value}                     value: order sum from which the post is free
 *   addresses  [{id, userId, name, phone, address}]
 *   carts      [{userId, commodityId, propertyId, num, coltime}]    one line per product
 *   orders     [{id, orderNo, userId, status, addrId, idCard, myCouponId, expressName, expressNo, expressPrice,
 *                money, points, acquirePoints, coltime, lines:[{id, commodityId, propertyId, num, commentId}]}]
 *              status 1 unpaid, 2 paid (to send), 3 sent, 4 returned, 5 received (to review); money is what is paid
 *   scores     [{userId, from, type, score, coltime}]               from 1 register .. 5 purchase; type 1 earned, 2 spent
 * Points are spent when an order is stored and earned (accessPoints x num) when its receipt is confirmed; both
 * change the user's validScore (top-level "users"). Products, their comments and favourites are state.shop's.
 */
package server;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Server.Req;

class BuyRoutes {

	static void register(final Server s) {
		s.routes.put("queryCart.do", r -> cart(s, r));
		s.routes.put("saveCart.do", r -> saveCart(s, r));
		s.routes.put("queryAddress.do", r -> addresses(s, r));
		s.routes.put("saveAddress.do", r -> saveAddress(s, r));
		s.routes.put("delAddress.do", r -> delAddress(s, r));
		s.routes.put("queryExpress.do", r -> Server.ok("查询成功").put("express", buy(s).getJSONObject("express"))
				.put("postage", buy(s).getJSONObject("postage")));
		s.routes.put("queryCoupon.do", r -> coupons(s, r));
		s.routes.put("getCoupon.do", r -> getCoupon(s, r));
		s.routes.put("queryMyCoupon.do", r -> myCoupons(s, r));
		s.routes.put("saveOrder.do", r -> saveOrder(s, r));
		s.routes.put("queryOrder.do", r -> orders(s, r));
		s.routes.put("confirmReceipt.do", r -> confirmReceipt(s, r));
		s.routes.put("commentCommodity.do", r -> comment(s, r));
		s.routes.put("queryFavorite.do", r -> favorites(s, r));
		s.routes.put("queryScore.do", r -> scores(s, r));
	}

	static JSONObject buy(Server s) throws Exception {
		return s.state.getJSONObject("buy");
	}

	static JSONArray list(Server s, String key) throws Exception {
		return buy(s).getJSONArray(key);
	}

	/** A number as the client shows it: 12.50 -> "12.5", 10.0 -> "10". */
	static String money(double v) {
		return new BigDecimal(String.valueOf(v)).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros()
				.toPlainString();
	}

	static double dbl(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/** The product's spec with this id, else its first one (every product has one). */
	static JSONObject property(JSONObject product, String propertyId) throws Exception {
		JSONArray specs = product.getJSONArray("commodityInventories");
		JSONObject p = Server.find(specs, "id", propertyId);
		return p != null ? p : specs.getJSONObject(0);
	}

	/** Adds to (earned) or takes from (spent) the user's validScore and keeps it in the history. */
	static void score(Server s, String userId, String from, int type, int score) throws Exception {
		if (score <= 0) {
			return;
		}
		JSONObject u = AccountRoutes.user(s, userId, "id");
		u.put("validScore", String.valueOf(Server.num(u.optString("validScore"), 0) + (type == 1 ? score : -score)));
		list(s, "scores").put(new JSONObject().put("userId", userId).put("from", from).put("type", String.valueOf(type))
				.put("score", String.valueOf(score)).put("coltime", Server.now()));
	}

	// ---- cart

	static Object cart(Server s, Req r) throws Exception {
		String userId = r.get("userId");
		JSONArray out = new JSONArray();
		JSONArray lines = Server.of(list(s, "carts"), "userId", userId);
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			JSONObject p = ShopRoutes.product(s, line.getString("commodityId"), userId);
			out.put(new JSONObject().put("commodity", p).put("coltime", line.getString("coltime"))
					.put("num", line.getInt("num")).put("property", property(p, line.optString("propertyId"))));
		}
		return Server.ok("查询成功").put("returnList", Server.elements(out));
	}

	/**
	 * The user's whole cart as it is to be: infos [{commodity:{id}, num, property:{id}}]. A line sent without a
	 * property keeps the spec it had in the cart.
	 */
	static Object saveCart(Server s, Req r) throws Exception {
		String userId = r.get("userId");
		if (AccountRoutes.user(s, userId, "id") == null) {
			return Server.fail(0, "请先登录");
		}
		JSONArray infos = new JSONArray(r.get("infos") == null ? "[]" : r.get("infos"));
		JSONArray carts = list(s, "carts");
		JSONArray old = Server.of(carts, "userId", userId);
		JSONArray lines = new JSONArray();
		for (int i = 0; i < infos.length(); i++) {
			JSONObject info = infos.getJSONObject(i);
			String id = info.getJSONObject("commodity").optString("id");
			JSONObject p = ShopRoutes.product(s, id, userId);
			if (p == null) {
				return Server.fail(0, "商品不存在");
			}
			JSONObject was = Server.find(old, "commodityId", id);
			String propertyId = info.has("property") ? info.getJSONObject("property").optString("id")
					: was != null ? was.optString("propertyId") : "";
			lines.put(new JSONObject().put("userId", userId).put("commodityId", id)
					.put("propertyId", property(p, propertyId).getString("id"))
					.put("num", Math.max(1, info.optInt("num", 1)))
					.put("coltime", was != null ? was.getString("coltime") : Server.now()));
		}
		Server.remove(carts, "userId", userId);
		for (int i = 0; i < lines.length(); i++) {
			carts.put(lines.get(i));
		}
		return Server.ok(lines.length() > old.length() ? "已加入购物车" : "购物车已更新");
	}

	// ---- addresses

	static Object addresses(Server s, Req r) throws Exception {
		return Server.ok("查询成功").put("allAddress", Server.elements(Server.of(list(s, "addresses"), "userId", r.get("userId"))));
	}

	/** A new address, or (ua.id) a change of one of the user's. */
	static Object saveAddress(Server s, Req r) throws Exception {
		String userId = r.get("ua.userInfo.id");
		String name = r.get("ua.name") == null ? "" : r.get("ua.name").trim();
		String phone = r.get("ua.phone") == null ? "" : r.get("ua.phone").trim();
		String address = r.get("ua.address") == null ? "" : r.get("ua.address").trim();
		if (AccountRoutes.user(s, userId, "id") == null) {
			return Server.fail(0, "请先登录");
		}
		if (name.length() < 2 || !phone.matches("[0-9]{11}") || address.length() < 6) {
			return Server.fail(0, "收货人、电话或地址不正确");
		}
		JSONObject a;
		if (r.get("ua.id") != null) {
			a = Server.find(list(s, "addresses"), "userId", userId, "id", r.get("ua.id"));
			if (a == null) {
				return Server.fail(0, "地址不存在");
			}
		} else {
			a = new JSONObject().put("id", s.newId()).put("userId", userId);
			list(s, "addresses").put(a);
		}
		a.put("name", name).put("phone", phone).put("address", address);
		return Server.ok("保存成功");
	}

	static Object delAddress(Server s, Req r) throws Exception {
		int i = Server.indexOf(list(s, "addresses"), "id", r.get("id"));
		if (i < 0) {
			return Server.fail(0, "地址不存在");
		}
		list(s, "addresses").remove(i);
		return Server.ok("删除成功");
	}

	// ---- coupons

	/** All coupons; with userId, each says whether the user has claimed it (userHave). */
	static Object coupons(Server s, Req r) throws Exception {
		JSONArray all = new JSONArray();
		JSONArray mine = Server.of(list(s, "myCoupons"), "userId", r.get("userId"));
		for (int i = 0; i < list(s, "coupons").length(); i++) {
			JSONObject c = new JSONObject(list(s, "coupons").getJSONObject(i).toString());
			all.put(c.put("userHave", Server.find(mine, "couponId", c.getString("id")) != null));
		}
		return Server.ok("查询成功").put("returnList",
				Server.paging(new JSONObject(), "items", all, Server.num(r.get("pageNo"), 1), 10));
	}

	static Object getCoupon(Server s, Req r) throws Exception {
		String userId = r.params.optString("userInfo");
		String couponId = r.params.optString("couponId");
		if (AccountRoutes.user(s, userId, "id") == null) {
			return Server.fail(0, "请先登录");
		}
		if (Server.find(list(s, "coupons"), "id", couponId) == null) {
			return Server.fail(0, "优惠券不存在");
		}
		if (Server.find(list(s, "myCoupons"), "userId", userId, "couponId", couponId) != null) {
			return Server.fail(0, "您已领取过该优惠券");
		}
		list(s, "myCoupons").put(new JSONObject().put("id", s.newId()).put("userId", userId).put("couponId", couponId)
				.put("status", "1"));
		return Server.ok("领取成功");
	}

	/** The user's coupons whose status is one of statuses ("1,2"): {id, status, coupon:{..}}. */
	static Object myCoupons(Server s, Req r) throws Exception {
		String statuses = "," + r.params.optString("statuses", "1") + ",";
		JSONArray mine = Server.of(list(s, "myCoupons"), "userId", r.params.optString("userInfo"));
		JSONArray out = new JSONArray();
		for (int i = 0; i < mine.length(); i++) {
			JSONObject m = mine.getJSONObject(i);
			if (statuses.contains("," + m.getString("status") + ",")) {
				out.put(new JSONObject().put("id", m.getString("id")).put("status", m.getString("status"))
						.put("coupon", Server.find(list(s, "coupons"), "id", m.getString("couponId"))));
			}
		}
		return Server.ok("查询成功").put("returnList",
				Server.paging(new JSONObject(), "items", out, Server.num(r.params.optString("pageNo"), 1), 10));
	}

	// ---- orders

	/**
	 * Stores an order of infos [{commodity:{id}, num, property:{id}}] to the address addrId, with the coupon
	 * myCouponId and the ID card idCard (needed for overseas goods, promotion status 4). Money = goods + express
	 * - coupon, the express free when the goods of promotions other than status 1 reach the postage value; the
	 * points of points goods are spent now. The ordered goods leave the cart.
	 */
	static Object saveOrder(Server s, Req r) throws Exception {
		String userId = r.get("userId");
		JSONObject user = AccountRoutes.user(s, userId, "id");
		if (user == null) {
			return Server.fail(0, "请先登录");
		}
		JSONObject addr = Server.find(list(s, "addresses"), "userId", userId, "id", r.get("addrId"));
		if (addr == null) {
			return Server.fail(0, "请选择收货地址");
		}
		JSONArray infos = new JSONArray(r.get("infos") == null ? "[]" : r.get("infos"));
		if (infos.length() == 0) {
			return Server.fail(0, "请选择商品");
		}
		double goods = 0, base = 0;
		int points = 0, acquire = 0;
		boolean overseas = false;
		JSONArray lines = new JSONArray();
		for (int i = 0; i < infos.length(); i++) {
			JSONObject info = infos.getJSONObject(i);
			JSONObject p = ShopRoutes.product(s, info.getJSONObject("commodity").optString("id"), userId);
			if (p == null) {
				return Server.fail(0, "商品不存在");
			}
			int num = Math.max(1, info.optInt("num", 1));
			JSONObject spec = property(p, info.optJSONObject("property") == null ? "" : info.getJSONObject("property").optString("id"));
			int status = p.getJSONObject("commodityPromotion").getInt("status");
			if (ShopRoutes.points(p)) {
				points += (int) Math.round(dbl(p.optString("deductionPoints")) * num);
			} else {
				goods += dbl(p.optString("price")) * num;
				acquire += (int) Math.round(dbl(p.optString("accessPoints")) * num);
				if (status != 1) {
					base += dbl(p.optString("price")) * num;
				}
			}
			overseas |= status == 4;
			lines.put(new JSONObject().put("id", s.newId()).put("commodityId", p.getString("id"))
					.put("propertyId", spec.getString("id")).put("num", num));
		}
		String idCard = r.get("idCard") == null ? "" : r.get("idCard").trim();
		if (overseas && idCard.length() < 1) {
			return Server.fail(0, "请添加身份证信息");
		}
		JSONObject express = buy(s).getJSONObject("express");
		double fee = base >= dbl(buy(s).getJSONObject("postage").optString("value")) ? 0 : dbl(express.optString("value"));
		double off = 0;
		JSONObject myCoupon = null;
		if (r.get("myCouponId") != null) {
			myCoupon = Server.find(list(s, "myCoupons"), "userId", userId, "id", r.get("myCouponId"));
			JSONObject c = myCoupon == null ? null : Server.find(list(s, "coupons"), "id", myCoupon.getString("couponId"));
			if (c == null || !"1".equals(myCoupon.getString("status")) || c.optDouble("standard") > base) {
				return Server.fail(0, "优惠券不可用");
			}
			off = c.optDouble("value");
		}
		int valid = Server.num(user.optString("validScore"), 0);
		if (points > valid) {
			return Server.fail(0, "积分不足，您目前的可用积分：" + valid);
		}
		double pay = Math.max(0, goods + fee - off);
		String id = s.newId();
		JSONObject order = new JSONObject().put("id", id).put("orderNo", "YK" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + id)
				.put("userId", userId).put("status", pay > 0 ? 1 : 2).put("addrId", addr.getString("id"))
				.put("idCard", idCard).put("myCouponId", myCoupon == null ? "" : myCoupon.getString("id"))
				.put("expressName", express.optString("desc")).put("expressNo", "").put("expressPrice", money(fee))
				.put("money", money(pay)).put("points", points).put("acquirePoints", acquire).put("coltime", Server.now())
				.put("lines", lines);
		list(s, "orders").put(order);
		if (myCoupon != null) {
			myCoupon.put("status", "3");
		}
		score(s, userId, "5", 2, points);
		JSONArray carts = list(s, "carts");
		for (int i = carts.length() - 1; i >= 0; i--) {
			JSONObject c = carts.getJSONObject(i);
			if (userId.equals(c.optString("userId")) && Server.find(lines, "commodityId", c.optString("commodityId")) != null) {
				carts.remove(i);
			}
		}
		return Server.ok("下单成功").put("orderNo", order.getString("orderNo"))
				.put("validPoints", user.getString("validScore")).put("needPoints", String.valueOf(points))
				.put("acquirePoints", String.valueOf(acquire)).put("needMoney", money(pay))
				.put("finishOrderUrl", "finishOrder.do?orderNo=" + order.getString("orderNo"));
	}

	/**
	 * The user's order lines, oldest order first: [{id, num, order:{..}, property, commodity}]. The commodity is the
	 * product as ordered: its num and commodityInventories are the line's, its commodityComments the line's review.
	 */
	static Object orders(Server s, Req r) throws Exception {
		String userId = r.get("userId");
		JSONArray orders = Server.of(list(s, "orders"), "userId", userId);
		JSONArray items = new JSONArray();
		for (int i = 0; i < orders.length(); i++) {
			JSONObject o = orders.getJSONObject(i);
			JSONObject order = new JSONObject(o.toString());
			order.remove("lines");
			JSONArray lines = o.getJSONArray("lines");
			for (int j = 0; j < lines.length(); j++) {
				JSONObject line = lines.getJSONObject(j);
				JSONObject p = ShopRoutes.product(s, line.getString("commodityId"), userId);
				JSONObject spec = property(p, line.optString("propertyId"));
				JSONArray comments = new JSONArray();
				JSONObject comment = Server.find(p.getJSONArray("commodityComments"), "id", line.optString("commentId", "-"));
				if (comment != null) {
					comments.put(comment);
				}
				p.put("num", line.getInt("num")).put("commodityInventories", new JSONArray().put(spec))
						.put("commodityComments", comments);
				items.put(new JSONObject().put("id", line.getString("id")).put("num", line.getInt("num"))
						.put("order", order).put("property", spec).put("commodity", p));
			}
		}
		int pageSize = Server.num(r.get("pageSize"), -1);
		return Server.ok("查询成功").put("returnList",
				Server.paging(new JSONObject(), "items", items, Server.num(r.get("pageNo"), 1), pageSize));
	}

	/** A sent order (status 3) is received (5); the points its goods give are earned now. */
	static Object confirmReceipt(Server s, Req r) throws Exception {
		JSONObject o = Server.find(list(s, "orders"), "userId", r.get("userId"), "id", r.get("orderId"));
		if (o == null) {
			return Server.fail(0, "订单不存在");
		}
		if (o.getInt("status") != 3) {
			return Server.fail(0, "该订单不是待收货订单");
		}
		o.put("status", 5);
		score(s, o.getString("userId"), "5", 1, o.optInt("acquirePoints"));
		return Server.ok("确认收货成功");
	}

	/**
	 * A review of a received order line (userComment), or the follow-up of the review id (userComment2), with the
	 * uploaded pictures "0", "1", ..; stored in the product's commodityComments, newest first.
	 */
	static Object comment(Server s, Req r) throws Exception {
		JSONObject u = AccountRoutes.user(s, r.id("userInfo"), "id");
		if (u == null) {
			return Server.fail(0, "请先登录");
		}
		JSONObject p = ShopRoutes.stored(s, r.params.optString("commodity"));
		if (p == null) {
			return Server.fail(0, "商品不存在");
		}
		JSONArray pics = new JSONArray();
		for (int i = 0; r.files.containsKey(String.valueOf(i)); i++) {
			pics.put(s.storePicture(r.files.get(String.valueOf(i))));
		}
		if (r.params.has("userComment2")) {
			JSONObject c = Server.find(p.getJSONArray("commodityComments"), "id", r.params.optString("id"));
			if (c == null || !u.getString("id").equals(c.getJSONObject("userInfo").optString("id"))) {
				return Server.fail(0, "评价不存在");
			}
			if (!c.optString("userComment2").isEmpty()) {
				return Server.fail(0, "已追加过评价");
			}
			c.put("userComment2", r.params.getString("userComment2")).put("commentPics2", pics.toString());
			return Server.ok("追加评价成功");
		}
		String propertyId = r.id("inventory");
		JSONObject line = null;
		JSONArray orders = Server.of(list(s, "orders"), "userId", u.getString("id"));
		for (int i = 0; line == null && i < orders.length(); i++) {
			JSONArray lines = orders.getJSONObject(i).getJSONArray("lines");
			for (int j = 0; line == null && j < lines.length(); j++) {
				JSONObject l = lines.getJSONObject(j);
				if (orders.getJSONObject(i).getInt("status") == 5 && !l.has("commentId")
						&& l.getString("commodityId").equals(p.getString("id")) && l.optString("propertyId").equals(propertyId)) {
					line = l;
				}
			}
		}
		if (line == null) {
			return Server.fail(0, "没有待评价的订单");
		}
		JSONObject c = new JSONObject().put("id", s.newId())
				.put("userInfo", new JSONObject().put("id", u.getString("id")).put("picture", u.optString("picture"))
						.put("nickName", u.optString("nickName")))
				.put("userComment", r.params.optString("userComment")).put("merchantAnswer", "").put("merchantAnswer2", "")
				.put("commentTime", Server.now()).put("inventory", property(p, propertyId)).put("commentPics", pics.toString());
		JSONArray all = p.getJSONArray("commodityComments");
		for (int i = all.length(); i > 0; i--) {
			all.put(i, all.get(i - 1));
		}
		all.put(0, c);
		line.put("commentId", c.getString("id"));
		return Server.ok("评价成功");
	}

	// ---- favourites, credit

	/** The user's favourite products (state.shop.favorites), newest first, 10 a page: {id, commodity, coltime}. */
	static Object favorites(Server s, Req r) throws Exception {
		String userId = r.get("userId");
		JSONArray out = new JSONArray();
		JSONArray favs = Server.of(ShopRoutes.shop(s).getJSONArray("favorites"), "userId", userId);
		for (int i = favs.length() - 1; i >= 0; i--) {
			JSONObject f = favs.getJSONObject(i);
			JSONObject p = ShopRoutes.product(s, f.getString("commodityId"), userId);
			out.put(new JSONObject().put("id", f.getString("id")).put("commodity", p).put("coltime", f.getString("coltime")));
		}
		return Server.ok("查询成功").put("returnList",
				Server.paging(new JSONObject(), "items", out, Server.num(r.get("pageNo"), 1), 10));
	}

	/** The user's validScore and score history, newest first, 10 a page. */
	static Object scores(Server s, Req r) throws Exception {
		JSONObject u = AccountRoutes.user(s, r.get("userId"), "id");
		if (u == null) {
			return Server.fail(0, "请先登录");
		}
		JSONArray mine = Server.of(list(s, "scores"), "userId", u.getString("id"));
		JSONArray out = new JSONArray();
		for (int i = mine.length() - 1; i >= 0; i--) {
			out.put(mine.get(i));
		}
		return Server.ok("查询成功").put("validScore", u.optString("validScore", "0"))
				.put("data", Server.paging(new JSONObject(), "items", out, Server.num(r.get("pageNo"), 1), 10));
	}
}
