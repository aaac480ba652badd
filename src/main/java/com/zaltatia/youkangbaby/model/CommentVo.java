/*
 * A Serializable holder for one comment: ids, type, the author's and addressee's names, ids and
 * pictures, time and text, plus nested ShowInfo and UserInfo objects.
 */
package com.zaltatia.youkangbaby.model;

import java.io.Serializable;

public class CommentVo implements Serializable {
	private static final long serialVersionUID = -4736492617619362843L;
	public String id;
	public String type;
	public ShowInfo showInfo;
	public String userId;
	public String userNickName;
	
	public String userPic;
	public String coltime;
	public String content;
	
	public String toUserNickName;
	public String toUserPic;
	public String toUserId;
	
	public UserInfo userInfo;
}
