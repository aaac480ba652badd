package com.zaltatia.youkangbaby.common;

import java.io.Serializable;

/**
 * An article type, one tab of the articles page.
 */
public class ZiXunTypeInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Both fields are text; a numeric JSON id arrives as its digits.
	 */
	public String id;
	public String name;
}
