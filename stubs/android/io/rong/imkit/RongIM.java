// Stand-in for RongCloud IMKit's RongIM (customer service chat SDK, can't be had here). Nothing is
// rebuilt: connect answers at once, and startCustomerServiceChat only logs and keeps the last request
// in lastServiceId / lastServiceTitle for tests to read.
package io.rong.imkit;

import android.content.Context;

import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

public class RongIM {

	private static final RongIM instance = new RongIM();

	/** The id and title of the last startCustomerServiceChat call, null before any. */
	public static String lastServiceId;
	public static String lastServiceTitle;

	public static void init(Context context) {
	}

	public static RongIM getInstance() {
		return instance;
	}

	/** onSuccess with a user id for a non-empty token, else onTokenIncorrect. */
	public static void connect(String token, RongIMClient.ConnectCallback callback) {
		if (token != null && token.length() > 0) {
			callback.onSuccess("user-" + token);
		} else {
			callback.onTokenIncorrect();
		}
	}

	public static void resetInputExtensionProvider(Conversation.ConversationType type,
			InputProvider.ExtendProvider[] providers) {
	}

	public void startCustomerServiceChat(Context context, String id, String title) {
		System.out.println("RongIM.startCustomerServiceChat id:" + id + " title:" + title);
		lastServiceId = id;
		lastServiceTitle = title;
	}
}
