package com.zaltatia.youkangbaby.common;

import java.io.Serializable;

/**
 * The express fee; postage, when set, is the order value from which delivery is free.
 */
public class ExpressTypeInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id;
	public String keyword;
	public String desc;
	public String type;
	public String value;
	/**
	 * The same class nested; JSON null leaves it null.
	 */
	public ExpressTypeInfo postage;
}
