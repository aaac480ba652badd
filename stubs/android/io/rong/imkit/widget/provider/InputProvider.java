// Stand-in for RongCloud IMKit's InputProvider (chat SDK, can't be had here): just the types the app
// builds its customer service input extensions from.
package io.rong.imkit.widget.provider;

public abstract class InputProvider {

	public abstract static class ExtendProvider extends InputProvider {
	}
}
