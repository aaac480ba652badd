/*
 * Has the same fields as PicVo and even the same serialVersionUID value, and is marked by the
 * Table annotation with the name "pictures".
 */
package com.zaltatia.youkangbaby.model;

import com.zaltatia.youkangbaby.annotation.Table;

import java.io.Serializable;

@Table(name = "pictures")
public class PictureVo implements Serializable {
	private static final long serialVersionUID = -2252041201562141017L;
	public String pic;
	public int width;
	public int height;
}
