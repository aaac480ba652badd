package com.zaltatia.youkangbaby.common;

import java.io.Serializable;

/**
 * Paging state of one article list.
 */
public class PagerInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts at 1; totalPage stays 0 until a reply sets it.
	 */
	public int pageNo = 1;
	public int totalPage;
}
