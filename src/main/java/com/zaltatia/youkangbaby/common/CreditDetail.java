package com.zaltatia.youkangbaby.common;

import java.io.Serializable;

/**
 * One change of the user's points: type 1 gained, 2 spent; from tells where they came from.
 */
public class CreditDetail implements Serializable {
	private static final long serialVersionUID = 1L;
	public String coltime;
	public String from;
	/**
	 * A String, so a JSON number arrives as its text, e.g. "20".
	 */
	public String score;
	public String type;
}
