package com.zaltatia.youkangbaby.common;

import java.io.Serializable;

/**
 * A favourite of the user.
 */
public class FavoriteInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Filled from the nested JSON object under the key commodity.
	 */
	public ShangChengInfo commodity;
}
