package com.zaltatia.youkangbaby.tools;

import android.text.TextUtils;

/**
 * Checks of what the user typed; each check that refuses says why in a toast.
 */
public class StringUtils {

	/**
	 * A mobile number: 11 digits starting with 1.
	 */
	public static boolean isPhone(String phone) {
		// TextUtils.isEmpty covers both null and "", so the match below never sees null.
		if (TextUtils.isEmpty(phone)) {
			ToastUtils.showMsg("请输入手机号码");
			return false;
		}
		// matches needs the whole string to fit, so ten digits or a trailing space are refused.
		if (!phone.matches("1[0-9]{10}")) {
			ToastUtils.showMsg("手机号码格式不正确");
			return false;
		}
		return true;
	}

	/**
	 * An SMS code: 6 digits.
	 */
	public static boolean isCode(String code) {
		if (TextUtils.isEmpty(code)) {
			ToastUtils.showMsg("请输入验证码");
			return false;
		}
		if (!code.matches("[0-9]{6}")) {
			ToastUtils.showMsg("验证码为6位数字");
			return false;
		}
		return true;
	}

	/**
	 * A password: 6 to 16 letters or digits.
	 */
	public static boolean isPassword(String password) {
		if (TextUtils.isEmpty(password)) {
			ToastUtils.showMsg("请输入密码");
			return false;
		}
		if (!password.matches("[0-9a-zA-Z]{6,16}")) {
			ToastUtils.showMsg("密码为6-16位字母或数字");
			return false;
		}
		return true;
	}

	/**
	 * A nickname: not blank, at most 16 characters.
	 */
	public static boolean isName(String name) {
		if (TextUtils.isEmpty(name) || name.trim().length() == 0) {
			ToastUtils.showMsg("请输入昵称");
			return false;
		}
		if (name.length() > 16) {
			ToastUtils.showMsg("昵称不能超过16个字");
			return false;
		}
		return true;
	}

	/**
	 * Drops the zeros after the decimal point and then a bare point: "12.50" gives "12.5", "12.00"
	 * gives "12".
	 */
	public static String subZeroAndDot(String s) {
		// Only strings with a point after the first character are trimmed, so "120" keeps its zero
		// and ".50" is left as it is.
		if (s.indexOf(".") > 0) {
			// Anchored at the end, the lazy quantifier still takes every trailing zero: "12.500"
			// gives "12.5".
			s = s.replaceAll("0+?$", "");
			s = s.replaceAll("[.]$", "");
		}
		return s;
	}
}
