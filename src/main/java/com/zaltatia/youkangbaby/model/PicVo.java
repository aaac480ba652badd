/*
 * A Serializable picture path with its pixel width and height, which ViewTool reads to size image
 * views.
 */
package com.zaltatia.youkangbaby.model;

import java.io.Serializable;

public class PicVo implements Serializable {
	private static final long serialVersionUID = -2252041201562141017L;
	public String pic;
	public int width;
	public int height;
}
