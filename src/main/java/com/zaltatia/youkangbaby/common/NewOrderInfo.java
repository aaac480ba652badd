package com.zaltatia.youkangbaby.common;

import java.io.Serializable;

/**
 * One product line of an order: the order, the product, its quantity and spec.
 */
public class NewOrderInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public Order order;
	public ShangChengInfo commodity;
	/**
	 * An int: JSON null keeps it 0, and non-number text skips the key.
	 */
	public int num;
	/**
	 * The spec chosen for this line, one of the product's commodityInventories.
	 */
	public commodityInventories property;

	public Order getOrder() {
		return order;
	}

	public ShangChengInfo getCommodity() {
		return commodity;
	}

	public int getNum() {
		return num;
	}

	public commodityInventories getProperty() {
		return property;
	}

	/**
	 * The order itself; status 1 unpaid, 2 to ship, 3 shipped, 4 returned, 5 received.
	 */
	public static class Order implements Serializable {
		private static final long serialVersionUID = 1L;
		public String id;
		public String orderNo;
		public int status;
		/**
		 * Amounts stay text as the server sends them; a JSON 12.5 arrives as "12.5".
		 */
		public String money;
		public String expressPrice;
		public String expressName;
		public String expressNo;

		public String getId() {
			return id;
		}

		public String getOrderNo() {
			return orderNo;
		}

		public int getStatus() {
			return status;
		}

		public String getMoney() {
			return money;
		}

		public String getExpressPrice() {
			return expressPrice;
		}

		public String getExpressName() {
			return expressName;
		}
	}
}
