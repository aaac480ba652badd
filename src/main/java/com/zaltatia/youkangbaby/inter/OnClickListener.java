/*
 * A callback that receives one string value when a click is reported.
 */
package com.zaltatia.youkangbaby.inter;

public interface OnClickListener {
	public void onClick(String value);

}
