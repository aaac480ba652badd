package com.zaltatia.youkangbaby.common;

import java.io.Serializable;

/**
 * A delivery address of the user.
 */
public class AddressInfo implements Serializable {
	/**
	 * A fixed id keeps serialized copies readable when fields are added.
	 */
	private static final long serialVersionUID = 1L;
	public String id;
	public String name;
	public String phone;
	public String address;
}
