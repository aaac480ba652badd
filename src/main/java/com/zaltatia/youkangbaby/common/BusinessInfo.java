package com.zaltatia.youkangbaby.common;

import java.io.Serializable;

/**
 * A promotion or brand with its picture and introduction.
 */
public class BusinessInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id;
	public String promotionName;
	public String promotionLogo;
	public String introduce;
	public String introPic;
	/**
	 * An int, so a missing key or JSON null leaves it 0.
	 */
	public int restDays;
}
