package com.zaltatia.youkangbaby.common;

import java.io.Serializable;

/**
 * A coupon: worth value when the order reaches standard; userHave when the user has claimed it.
 */
public class CouponDetail implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id;
	public String name;
	public String desc;
	public String logo;
	public float value;
	public float standard;
	/**
	 * JSON true, "true" or "1" sets it; any other value clears it.
	 */
	public boolean userHave;
}
