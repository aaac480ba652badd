/*
 * Carries one buyer comment, with its author and the spec that was bought held as nested models,
 * and with the two comment, answer and picture fields kept side by side.
 */
package com.zaltatia.youkangbaby.common;

import com.zaltatia.youkangbaby.model.UserInfo;

import java.io.Serializable;

/**
 * A buyer's comment on a product; commentPics and commentPics2 hold the text of a JSON array of
 * pictures.
 */
public class commodityComment implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id;
	/**
	 * JsonTool builds this from a nested JSON object through UserInfo's no-argument constructor,
	 * and UserInfo has to stay Serializable for a whole comment to serialize.
	 */
	public UserInfo userInfo;
	public String userComment;
	public String userComment2;
	public String merchantAnswer;
	public String merchantAnswer2;
	public String commentTime;
	public commodityInventories inventory;
	public String commentPics;
	public String commentPics2;

	public String getId() {
		return id;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public String getUserComment() {
		return userComment;
	}

	public String getUserComment2() {
		return userComment2;
	}

	public String getMerchantAnswer() {
		return merchantAnswer;
	}

	public String getMerchantAnswer2() {
		return merchantAnswer2;
	}

	public String getCommentTime() {
		return commentTime;
	}

	public commodityInventories getInventory() {
		return inventory;
	}

	public String getCommentPics() {
		return commentPics;
	}
}
