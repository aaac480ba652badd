package com.zaltatia.youkangbaby.common;

import java.io.Serializable;

/**
 * A product's category; integral 1 means the product is paid in points.
 */
public class commodityType implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * A missing key or JSON null leaves 0, which is not the points value.
	 */
	public int integral;

	public int getIntegral() {
		return integral;
	}
}
