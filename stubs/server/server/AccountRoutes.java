/* Server stand-in: endpoints for login, SMS codes, register, profile saves, password change. */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Server.Req;

class AccountRoutes {

	// the fields a saveUser.do may set, sent as ui.<field>
	private static final String[] FIELDS = { "phone", "password", "nickName", "name", "invitationCode",
			"babyBirthdate", "qqId", "weiboId", "weixinId" };
	private static final String[] THIRD = { "qqId", "weiboId", "weixinId" };

	static void register(final Server s) {
		s.routes.put("mmlogin.do", r -> login(s, r));
		s.routes.put("sendSms.do", r -> sendSms(s, r));
		s.routes.put("saveUser.do", r -> saveUser(s, r));
		s.routes.put("changePassword.do", r -> changePassword(s, r));
	}

	/** The user whose value of one of the keys is the given one (empty values match nothing). */
	static JSONObject user(Server s, String value, String... keys) throws Exception {
		JSONArray users = s.state.getJSONArray("users");
		for (int i = 0; value != null && !value.isEmpty() && i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			for (String k : keys) {
				if (value.equals(u.optString(k))) {
					return u;
				}
			}
		}
		return null;
	}

	/** The user as the client reads it (userInfo): every field but the password. */
	static JSONObject info(JSONObject u) throws Exception {
		JSONObject o = new JSONObject(u.toString());
		o.remove("password");
		return o;
	}

	/** By phone and password, or by a QQ, Weibo or WeChat id (flag 2: no such user yet). */
	static Object login(Server s, Req r) throws Exception {
		if (r.get("phone") != null) {
			JSONObject u = user(s, r.get("phone"), "phone");
			if (u == null) {
				return Server.fail(0, "该手机号尚未注册");
			}
			if (!u.optString("password").equals(r.get("password"))) {
				return Server.fail(0, "密码错误");
			}
			return Server.ok("登录成功").put("userInfo", info(u));
		}
		JSONObject u = user(s, r.get("id"), THIRD);
		if (u == null) {
			return Server.fail(2, "用户不存在，请先注册");
		}
		return Server.ok("登录成功").put("userInfo", info(u));
	}

	/** tag=password: only for a registered phone; tag=login: any phone (register, bind, change password). */
	static Object sendSms(Server s, Req r) throws Exception {
		String phone = r.get("phone");
		if (phone == null || phone.isEmpty()) {
			return Server.fail(0, "请输入手机号");
		}
		if ("password".equals(r.get("tag")) && user(s, phone, "phone") == null) {
			return Server.fail(0, "该手机号尚未注册");
		}
		s.newSmsCode(phone);
		return Server.ok("验证码已发送");
	}

	/**
	 * Register (code + ui.phone, no id), third-party register (ui.qqId/ui.weiboId/ui.weixinId with a "pic"),
	 * or save fields of the user ui.id names (its id or a third-party id): avatar, nickname, phone and password
	 * (with code), baby birthdate.
	 */
	static Object saveUser(Server s, Req r) throws Exception {
		String phone = r.get("ui.phone");
		String code = r.get("code");
		if (code != null && !code.equals(s.smsCode(phone))) {
			return Server.fail(0, "验证码错误");
		}
		JSONObject u = null;
		if (r.get("ui.id") != null) {
			u = user(s, r.get("ui.id"), "id", "qqId", "weiboId", "weixinId");
			if (u == null) {
				return Server.fail(0, "用户不存在");
			}
		}
		for (int i = 0; u == null && i < THIRD.length; i++) {
			u = user(s, r.get("ui." + THIRD[i]), THIRD[i]);
		}
		JSONObject other = user(s, phone, "phone");
		if (other != null && other != u) {
			return Server.fail(0, "该手机号已被注册");
		}
		boolean created = u == null;
		if (created) {
			String id = s.newId();
			u = new JSONObject().put("id", id).put("picture", "").put("rongToken", "token-user-" + id)
					.put("validScore", String.valueOf(s.state.getJSONObject("account").getInt("registerScore")));
			for (String f : FIELDS) {
				u.put(f, "");
			}
			s.state.getJSONArray("users").put(u);
		}
		for (String f : FIELDS) {
			if (r.get("ui." + f) != null) {
				u.put(f, r.get("ui." + f));
			}
		}
		if (r.files.get("pic") != null) {
			u.put("picture", s.store(r.files.get("pic")));
		}
		if (code != null) {
			s.smsCodes.remove(phone);
		}
		return Server.ok(created ? "注册成功" : "保存成功").put("userInfo", info(u));
	}

	/** Forgot password: the SMS code of a registered phone sets its new password. */
	static Object changePassword(Server s, Req r) throws Exception {
		String phone = r.get("phone");
		JSONObject u = user(s, phone, "phone");
		if (u == null) {
			return Server.fail(0, "该手机号尚未注册");
		}
		if (r.get("code") == null || !r.get("code").equals(s.smsCode(phone))) {
			return Server.fail(0, "验证码错误");
		}
		u.put("password", r.get("password"));
		s.smsCodes.remove(phone);
		return Server.ok("密码修改成功，请重新登录");
	}
}
