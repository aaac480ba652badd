/*
 * A Throwable that carries only a message; HttpUtil passes it to failure callbacks when the device
 * is offline.
 */
package com.zaltatia.youkangbaby.exception;

public class NotNetwrokException extends Throwable {
 
	public NotNetwrokException(String message) {
		super(message);
	}
}
