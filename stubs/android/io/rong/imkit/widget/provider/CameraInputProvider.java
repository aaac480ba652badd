// Stand-in for RongCloud IMKit's CameraInputProvider (chat SDK, can't be had here): the camera input
// extension, with no behaviour.
package io.rong.imkit.widget.provider;

import io.rong.imkit.RongContext;

public class CameraInputProvider extends InputProvider.ExtendProvider {

	/**
	 * The context is ignored here; IMKit's constructor passes it on to the provider.
	 */
	public CameraInputProvider(RongContext context) {
	}
}
