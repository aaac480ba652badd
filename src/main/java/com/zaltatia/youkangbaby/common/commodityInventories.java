/*
 * Carries one spec of a product, which order lines and comments point to, holding only its id and
 * display name.
 */
package com.zaltatia.youkangbaby.common;

import java.io.Serializable;

/**
 * One spec (property) of a product.
 */
public class commodityInventories implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id;
	public String propertyName;

	public String getId() {
		return id;
	}

	public String getPropertyName() {
		return propertyName;
	}
}
