/*
 * Holds the logged-in user's profile. JsonTool fills the private fields by name, and ObjectTool
 * saves the String fields to preferences under this class's name and reads them back into an
 * instance. Most fields have setters. id, invitationCode and rongToken have only getters, so they
 * change only through those reflective copies.
 */
package com.zaltatia.youkangbaby.model;

import java.io.Serializable;

/**
 * The logged-in user as the server sends it in userInfo; field names follow the JSON keys.
 */
public class UserInfo implements Serializable {
	/**
	 * Static and final, so JsonTool's field lookup and ObjectTool's loops both skip it.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String nickName;
	private String phone;
	/**
	 * A plain String field like the rest, so ObjectTool writes it to preferences along with the
	 * others.
	 */
	private String password;
	private String picture;
	private String babyBirthdate;
	/**
	 * Text even when the server sends a number, because JsonTool copies a JSON 120 into a String
	 * field as "120".
	 */
	private String validScore;
	private String invitationCode;
	private String qqId;
	private String weiboId;
	private String weixinId;
	private String rongToken;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getBabyBirthdate() {
		return babyBirthdate;
	}

	public void setBabyBirthdate(String babyBirthdate) {
		this.babyBirthdate = babyBirthdate;
	}

	public String getValidScore() {
		return validScore;
	}

	public void setValidScore(String validScore) {
		this.validScore = validScore;
	}

	public String getInvitationCode() {
		return invitationCode;
	}

	public String getQqId() {
		return qqId;
	}

	public void setQqId(String qqId) {
		this.qqId = qqId;
	}

	public String getWeiboId() {
		return weiboId;
	}

	public void setWeiboId(String weiboId) {
		this.weiboId = weiboId;
	}

	public String getWeixinId() {
		return weixinId;
	}

	public void setWeixinId(String weixinId) {
		this.weixinId = weixinId;
	}

	public String getRongToken() {
		return rongToken;
	}
}
