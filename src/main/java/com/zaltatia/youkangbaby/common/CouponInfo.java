package com.zaltatia.youkangbaby.common;

import java.io.Serializable;

/**
 * A coupon the user owns.
 */
public class CouponInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id;
	/**
	 * Filled from a nested JSON object, or from text holding one.
	 */
	public CouponDetail coupon;
}
