// Stand-in for RongCloud IMLib's Conversation (chat SDK, can't be had here): only the conversation type
// the app uses.
package io.rong.imlib.model;

public class Conversation {

	public enum ConversationType {
		/**
		 * Only this type exists here; IMKit's enum also has PRIVATE, GROUP and others.
		 */
		CUSTOMER_SERVICE
	}
}
