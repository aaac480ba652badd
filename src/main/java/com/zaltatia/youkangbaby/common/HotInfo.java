package com.zaltatia.youkangbaby.common;

import java.io.Serializable;

/**
 * A hot product, a promotion tile or the overseas banner of the shop home.
 */
public class HotInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Every field is a String; JSON numbers arrive as their text.
	 */
	public String id;
	public String name;
	public String picture;
}
