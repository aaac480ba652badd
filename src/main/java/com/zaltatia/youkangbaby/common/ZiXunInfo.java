package com.zaltatia.youkangbaby.common;

import java.io.Serializable;

/**
 * An article, or an ad banner of the article list (type "ad"); content is the address of its
 * page.
 */
public class ZiXunInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id;
	public String title;
	public String content;
	public String picture;
	/**
	 * Text as the server sends it; a JSON number arrives as its digits.
	 */
	public String coltime;
	public String type;
}
