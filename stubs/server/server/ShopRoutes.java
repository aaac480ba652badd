/*
 * Server stand-in: endpoints for shop home, hot list, product lookup and search, categories, brands, promotions,
 * overseas, product grids, favourites toggle, and the pages of products and article banners.
 *
 * State (state.shop), read by other routes too:
 *   products: [full product JSON as the app parses it (ShangChengInfo): id, name, logo, pic1-3, playPic, price,
 *     originalPrice, deductionPoints, accessPoints, integral "0"|"1", content ("page/<id>.html"), phone, inventory,
 *     shelf, type, coltime, num, commodityType {id, integral 0|1}, commodityPromotion {id, status},
 *     commodityInventories [{id, propertyName, commodityId}], commodityRelations [{id, toCommodityId, ...}],
 *     commodityComments [{id, userInfo {id, nickName, picture}, userComment, commentPics (JSON-array text of
 *     {pic, width, height}), merchantAnswer, userComment2, commentPics2, merchantAnswer2, commentTime,
 *     inventory {id, propertyName, commodityId}}]; plus sales, salesPromotionId, commodityBrand {id} and
 *     detail (the text of its page)]. enshrine is not stored: each answer sets it "0"/"1" from favorites.
 *   favorites: [{id, userId, commodityId, coltime}]
 *   types [{id, name, logo, desc, integral 0|1}] (integral 1: the points-goods category),
 *   brands [{id, typeId, intro, logo, details, detailsPic}],
 *   promotions [{id, name, picture, status (4 overseas, 1 outside coupons and free post), tile}] (all in the hot list),
 *   salesPromotions [{id, promotionId, promotionName, promotionLogo, introduce, introPic, endDate}],
 *   banners [{id, bannerType "1" article page | "2" product id in url | "3" coupon square, url, content, picture, text}]
 * Seed products name their type, promotion and brand by id, their relations by toCommodityId and their comments'
 * user and spec by userId and inventoryId; register() fills in the rest.
 */
package server;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class ShopRoutes {

	/** Query fields that select products by equal value (the "commodity." prefix is dropped for the lookup). */
	private static final String[] FILTERS = { "commodity.id", "commodity.salesPromotionId", "commodity.commodityPromotion.id",
			"commodityPromotion.id", "commodity.commodityType.id", "commodityType.id", "commodity.commodityBrand.id" };

	static void register(final Server s) throws Exception {
		complete(s);

		// home: banners, overseas, four promotion tiles, first page of the hot list, the points category
		s.routes.put("queryHome.do", r -> {
			JSONObject shop = shop(s);
			JSONArray overseas = new JSONArray();
			JSONArray promotions = new JSONArray();
			JSONArray all = shop.getJSONArray("promotions");
			for (int i = 0; i < all.length(); i++) {
				JSONObject p = all.getJSONObject(i);
				if (p.getInt("status") == 4) {
					overseas.put(entry(p));
				}
				if (p.optBoolean("tile")) {
					promotions.put(entry(p));
				}
			}
			return Server.ok("查询成功").put("banners", shop.getJSONArray("banners")).put("overseas", overseas)
					.put("promotions", promotions).put("hot", Server.paging(new JSONObject(), "returnList", hot(s), 1, 10))
					.put("integralId", Server.find(shop.getJSONArray("types"), "integral", "1").getString("id"));
		});

		s.routes.put("queryHot.do", r -> Server.paging(Server.ok("查询成功"), "returnList", hot(s), Server.num(r.get("pageNo"), 1),
				Server.num(r.get("pageSize"), 10)));

		// products: by id, by keyword (commodity.name), by category, promotion, sales promotion or brand
		Server.Route list = r -> {
			JSONArray out = new JSONArray();
			String userId = r.get("userId") != null ? r.get("userId") : r.get("userid");
			for (JSONObject p : products(s, r)) {
				out.put(product(s, p.getString("id"), userId));
			}
			String pageSize = r.get("pageSize") != null ? r.get("pageSize") : r.get("PageSize");
			return Server.paging(Server.ok("查询成功"), "returnList", out, Server.num(r.get("pageNo"), 1), Server.num(pageSize, 10));
		};
		s.routes.put("queryCommodity.do", list);
		s.routes.put("queryOrderList.do", list);
		s.routes.put("queryTypeCommodity.do", list);
		s.routes.put("queryPromotionCommodity.do", list);

		s.routes.put("queryCommodityType.do", r -> Server.ok("查询成功").put("allTypes", Server.paging(new JSONObject(), "items",
				shop(s).getJSONArray("types"), Server.num(r.get("pageNo"), 1), Server.num(r.get("pageSize"), 10))));

		// brands of a category
		s.routes.put("queryCommodityBrand.do", r -> {
			String typeId = r.id("commodityType");
			JSONArray out = new JSONArray();
			JSONArray all = shop(s).getJSONArray("brands");
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getString("typeId").equals(typeId)) {
					out.put(brand(all.getJSONObject(i)));
				}
			}
			return brands(r, out);
		});

		// brands of the products of the overseas promotion
		s.routes.put("queryOverSeaBrand.do", r -> {
			String promotionId = r.id("commodityPromotion");
			JSONArray out = new JSONArray();
			JSONArray all = shop(s).getJSONArray("brands");
			JSONArray products = shop(s).getJSONArray("products");
			for (int i = 0; i < all.length(); i++) {
				for (int j = 0; j < products.length(); j++) {
					JSONObject p = products.getJSONObject(j);
					if (at(p, "commodityPromotion.id").equals(promotionId) && at(p, "commodityBrand.id").equals(all.getJSONObject(i).getString("id"))) {
						out.put(brand(all.getJSONObject(i)));
						break;
					}
				}
			}
			return brands(r, out);
		});

		// the entries of a promotion tile, with the days left
		s.routes.put("querySalesPromotion.do", r -> {
			String promotionId = r.id("commodityPromotion");
			JSONArray out = new JSONArray();
			JSONArray all = shop(s).getJSONArray("salesPromotions");
			for (int i = 0; i < all.length(); i++) {
				JSONObject e = all.getJSONObject(i);
				if (e.getString("promotionId").equals(promotionId)) {
					long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(e.getString("endDate")));
					out.put(new JSONObject(e.toString()).put("restDays", Math.max(0, days)));
				}
			}
			return brands(r, out);
		});

		s.routes.put("addFavorite.do", r -> {
			String userId = r.params.optString("userId");
			String commodityId = r.id("commodity");
			JSONObject refused = refuse(s, userId, commodityId);
			if (refused != null) {
				return refused;
			}
			if (favorite(s, userId, commodityId) >= 0) {
				return Server.fail(0, "该商品已在收藏夹中");
			}
			shop(s).getJSONArray("favorites").put(new JSONObject().put("id", s.newId()).put("userId", userId)
					.put("commodityId", commodityId).put("coltime", Server.now()));
			return Server.ok("收藏成功");
		});

		s.routes.put("delFavorite.do", r -> {
			String userId = r.params.optString("userId");
			String commodityId = r.id("commodity");
			JSONObject refused = refuse(s, userId, commodityId);
			if (refused != null) {
				return refused;
			}
			int i = favorite(s, userId, commodityId);
			if (i < 0) {
				return Server.fail(0, "该商品不在收藏夹中");
			}
			shop(s).getJSONArray("favorites").remove(i);
			return Server.ok("已取消收藏");
		});

		// the page each product's content and each article banner's url point at
		JSONArray products = shop(s).getJSONArray("products");
		for (int i = 0; i < products.length(); i++) {
			final String id = products.getJSONObject(i).getString("id");
			s.routes.put(products.getJSONObject(i).getString("content"), r -> {
				JSONObject p = stored(s, id);
				return Server.html(p.getString("name"), p.getString("detail"), p.getString("pic1"));
			});
		}
		JSONArray banners = shop(s).getJSONArray("banners");
		for (int i = 0; i < banners.length(); i++) {
			final String id = banners.getJSONObject(i).getString("id");
			if ("1".equals(banners.getJSONObject(i).getString("bannerType"))) {
				s.routes.put(banners.getJSONObject(i).getString("url"), r -> {
					JSONObject b = Server.find(shop(s).getJSONArray("banners"), "id", id);
					return Server.html(b.getString("content"), b.getString("text"), b.getString("picture"));
				});
			}
		}
	}

	static JSONObject shop(Server s) {
		return s.state.optJSONObject("shop");
	}

	/** The stored product (state.shop.products) with this id, or null. */
	static JSONObject stored(Server s, String id) throws Exception {
		return Server.find(shop(s).getJSONArray("products"), "id", id);
	}

	/** A copy of the product as it is served to this user (enshrine "0"/"1"), or null. */
	static JSONObject product(Server s, String id, String userId) throws Exception {
		JSONObject p = stored(s, id);
		return p == null ? null : new JSONObject(p.toString()).put("enshrine", favorite(s, userId, id) < 0 ? "0" : "1");
	}

	/** The index of the user's favourite of a product in state.shop.favorites, or -1. */
	static int favorite(Server s, String userId, String commodityId) throws Exception {
		return Server.indexOf(shop(s).getJSONArray("favorites"), "userId", userId, "commodityId", commodityId);
	}

	/** Whether the product is a points product (its category's integral 1). */
	static boolean points(JSONObject product) {
		return "1".equals(product.optString("integral"));
	}

	/** The value at a dotted path, e.g. "commodityType.id", or "". */
	static String at(JSONObject o, String path) {
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1 && o != null; i++) {
			o = o.optJSONObject(keys[i]);
		}
		return o == null ? "" : o.optString(keys[keys.length - 1]);
	}

	/** BRANDS: {returnFlag, returnMsg, allBrands:{paging, items}}, paged by the params JSON. */
	private static JSONObject brands(Server.Req r, JSONArray items) throws Exception {
		return Server.ok("查询成功").put("allBrands", Server.paging(new JSONObject(), "items", items,
				Server.num(r.params.optString("pageNo"), 1), Server.num(r.params.optString("pageSize"), 10)));
	}

	private static JSONObject brand(JSONObject b) throws Exception {
		return new JSONObject().put("id", b.getString("id")).put("intro", b.getString("intro")).put("logo", b.getString("logo"))
				.put("details", b.getString("details")).put("detailsPic", b.getString("detailsPic"));
	}

	private static JSONObject entry(JSONObject promotion) throws Exception {
		return new JSONObject().put("id", promotion.getString("id")).put("name", promotion.getString("name"))
				.put("picture", promotion.getString("picture"));
	}

	/** The hot list: every promotion. */
	private static JSONArray hot(Server s) throws Exception {
		JSONArray out = new JSONArray();
		JSONArray all = shop(s).getJSONArray("promotions");
		for (int i = 0; i < all.length(); i++) {
			out.put(entry(all.getJSONObject(i)));
		}
		return out;
	}

	/** The products the request's fields select, sorted by order=sales (most sold first) or realprice (cheapest first). */
	private static List<JSONObject> products(Server s, Server.Req r) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		JSONArray all = shop(s).getJSONArray("products");
		String name = r.get("commodity.name");
		for (int i = 0; i < all.length(); i++) {
			JSONObject p = all.getJSONObject(i);
			boolean match = name == null || p.getString("name").toLowerCase().contains(name.trim().toLowerCase());
			for (String key : FILTERS) {
				if (r.get(key) != null && !r.get(key).equals(at(p, key.replaceFirst("^commodity\\.", "")))) {
					match = false;
				}
			}
			if (match) {
				out.add(p);
			}
		}
		if ("sales".equals(r.get("order"))) {
			out.sort(Comparator.comparingInt((JSONObject p) -> -p.optInt("sales")));
		} else if ("realprice".equals(r.get("order"))) {
			out.sort(Comparator.comparingDouble((JSONObject p) -> points(p) ? p.optDouble("deductionPoints") : p.optDouble("price")));
		}
		return out;
	}

	/** Why a favourite change is refused, or null. */
	private static JSONObject refuse(Server s, String userId, String commodityId) throws Exception {
		if (AccountRoutes.user(s, userId, "id") == null) {
			return Server.fail(0, "请先登录");
		}
		if (stored(s, commodityId) == null) {
			return Server.fail(0, "商品不存在");
		}
		return null;
	}

	/** Fills in the seed products' type, promotion, relations and comments from the ids they name. */
	private static void complete(Server s) throws Exception {
		JSONObject shop = shop(s);
		JSONArray products = shop.getJSONArray("products");
		for (int i = 0; i < products.length(); i++) {
			JSONObject p = products.getJSONObject(i);
			JSONObject type = Server.find(shop.getJSONArray("types"), "id", at(p, "commodityType.id"));
			JSONObject promotion = Server.find(shop.getJSONArray("promotions"), "id", at(p, "commodityPromotion.id"));
			p.getJSONObject("commodityType").put("integral", type.getInt("integral"));
			p.put("integral", String.valueOf(type.getInt("integral")));
			p.getJSONObject("commodityPromotion").put("status", promotion.getInt("status"));
			JSONArray inventories = p.getJSONArray("commodityInventories");
			for (int j = 0; j < inventories.length(); j++) {
				inventories.getJSONObject(j).put("commodityId", p.getString("id"));
			}
		}
		for (int i = 0; i < products.length(); i++) {
			JSONObject p = products.getJSONObject(i);
			JSONArray relations = p.getJSONArray("commodityRelations");
			for (int j = 0; j < relations.length(); j++) {
				JSONObject rel = relations.getJSONObject(j);
				JSONObject to = Server.find(products, "id", rel.getString("toCommodityId"));
				int integral = points(to) ? 1 : 0;
				rel.put("toCommodityName", to.getString("name")).put("toCommodityLogo", to.getString("logo"))
						.put("toCommodityPrice", to.getString(integral == 1 ? "deductionPoints" : "price"))
						.put("toCommodityOriginalPrice", to.getString("originalPrice")).put("integral", integral);
			}
			JSONArray comments = p.getJSONArray("commodityComments");
			for (int j = 0; j < comments.length(); j++) {
				JSONObject c = comments.getJSONObject(j);
				JSONObject user = AccountRoutes.user(s, c.getString("userId"), "id");
				c.put("userInfo", new JSONObject().put("id", user.getString("id")).put("nickName", user.getString("nickName"))
						.put("picture", user.getString("picture")));
				c.put("inventory", Server.find(p.getJSONArray("commodityInventories"), "id", c.getString("inventoryId")));
			}
		}
	}
}
