/*
 * A Serializable record of text, a pictures string, a time, and comment, praise and read counts,
 * plus a UserInfo.
 */
package com.zaltatia.youkangbaby.model;

import java.io.Serializable;

public class ItemVo implements Serializable {
	private static final long serialVersionUID = 4228440940814195571L;
	public String id;
	/**
	 * Starts as an empty UserInfo, so a newly built item never has a null userInfo.
	 */
	public UserInfo userInfo = new UserInfo();
	public String content;
	public String pictures;
	public String coltime;
	public int numComment;
	public int numPraise;
	public int read;

}
