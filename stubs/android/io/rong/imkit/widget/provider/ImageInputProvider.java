// Stand-in for RongCloud IMKit's ImageInputProvider (chat SDK, can't be had here): the image input
// extension, with no behaviour.
package io.rong.imkit.widget.provider;

import io.rong.imkit.RongContext;

public class ImageInputProvider extends InputProvider.ExtendProvider {

	/**
	 * The context is ignored here; IMKit's constructor passes it on to the provider.
	 */
	public ImageInputProvider(RongContext context) {
	}
}
