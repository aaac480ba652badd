/*
 * Carries one link from a product to another product, with the target's id, name, logo and prices
 * copied in as text.
 */
package com.zaltatia.youkangbaby.common;

import java.io.Serializable;

/**
 * A related product ("guess you like") of a product.
 */
public class commodityRelations implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id;
	public String toCommodityId;
	public String toCommodityName;
	public String toCommodityLogo;
	public String toCommodityPrice;
	public String toCommodityOriginalPrice;
	/**
	 * The only numeric field. A JSON number or numeric text is truncated to int (12.9 gives 12),
	 * and a missing or null key leaves 0.
	 */
	public int integral;

	public String getId() {
		return id;
	}

	public String getToCommodityId() {
		return toCommodityId;
	}

	public String getToCommodityName() {
		return toCommodityName;
	}

	public String getToCommodityLogo() {
		return toCommodityLogo;
	}

	public String getToCommodityPrice() {
		return toCommodityPrice;
	}

	public String getToCommodityOriginalPrice() {
		return toCommodityOriginalPrice;
	}

	public int getIntegral() {
		return integral;
	}
}
