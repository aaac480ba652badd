package com.zaltatia.youkangbaby.common;

import java.io.Serializable;

/**
 * A product's promotion and its status.
 */
public class commodityPromotion implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id;
	/**
	 * 0 when the JSON has no status or it isn't a number.
	 */
	public int status;

	public int getStatus() {
		return status;
	}
}
