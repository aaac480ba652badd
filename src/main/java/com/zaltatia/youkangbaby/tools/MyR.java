/*
 * Constant string keys grouped under Parameter; each value equals its field name.
 */
package com.zaltatia.youkangbaby.tools;

public class MyR {
	public static final class Parameter {
		public static final String phone = "phone";
		public static final String password = "password";
		public static final String remember = "remember";
		public static final String idCard = "idCard";
	}
}
