// Stand-in for RongCloud IMKit's RongContext (chat SDK, can't be had here): only the instance the input
// providers are built with.
package io.rong.imkit;

public class RongContext {

	private static final RongContext instance = new RongContext();

	public static RongContext getInstance() {
		return instance;
	}
}
