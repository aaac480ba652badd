/*
 * Carries one review, with its author's id, nickname and picture held flat beside the text.
 */
package com.zaltatia.youkangbaby.common;

import java.io.Serializable;

/**
 * A reader's review of an article.
 */
public class ZiXunReviewInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id;
	public String content;
	public String coltime;
	public String userId;
	public String userNickName;
	public String userPic;
}
