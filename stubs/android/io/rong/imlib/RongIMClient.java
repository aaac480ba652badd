// Stand-in for RongCloud IMLib's RongIMClient (chat SDK, can't be had here): the connect callback and
// its error code type that RongIM.connect answers through.
package io.rong.imlib;

public class RongIMClient {

	public abstract static class ConnectCallback {

		public abstract void onTokenIncorrect();

		public abstract void onSuccess(String userId);

		public abstract void onError(ErrorCode errorCode);
	}

	/** The stand-in never calls onError, so it has no codes. */
	public enum ErrorCode {
	}
}
