/*
 * A callback pair that reports either a string result or an integer code with a message.
 */
package com.zaltatia.youkangbaby.itf;

public interface ResultInterface {
	public void success(String result);

	public void failed(int code, String msg);

}
