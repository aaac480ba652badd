package com.zaltatia.youkangbaby.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.ui.personal.LoginFragment;
import com.zaltatia.youkangbaby.ui.personal.PersonalActivity;
import com.zaltatia.youkangbaby.ui.personal.PhoneFragment;

/**
 * Small helpers the screens share: network state, soft keyboard, sharing, calling, and opening the
 * login or phone binding screen.
 */
public class SmallTools {

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, or one still connecting, counts as offline.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void hideInput(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Hides the keyboard of whatever view has the focus.
	 */
	public static void hideInput(Activity activity) {
		View view = activity.getCurrentFocus();
		// The decor view stands in when nothing has focus, so hideInput never gets null.
		hideInput(activity, view != null ? view : activity.getWindow().getDecorView());
	}

	public static void showInput(Activity activity, View view) {
		// Focus comes first, because showSoftInput acts only on the focused view.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Offers title and text to the apps that can send text.
	 */
	public static void oneKeyShare(Context context, String title, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		Intent chooser = Intent.createChooser(intent, "分享");
		// A context that is not an Activity can start an activity only in a new task.
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}

	/**
	 * Opens the dialler with phone.
	 */
	public static void call(Context context, String phone) {
		// ACTION_DIAL only fills in the number and the user places the call, so no call permission
		// is needed.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void startLogin(Activity activity) {
		Intent intent = new Intent(activity, PersonalActivity.class);
		// The extra key is PersonalActivity's class name; the value is a Class, which is
		// Serializable.
		intent.putExtra(PersonalActivity.class.getName(), LoginFragment.class);
		activity.startActivity(intent);
		// Must follow startActivity directly to apply to this transition.
		activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * Opens PhoneFragment to bind a phone, with the arguments the profile screen gives it; the id
	 * is the user's own id, which the server updates.
	 */
	public static void startPhoneBinding(Activity activity) {
		Intent intent = new Intent(activity, PersonalActivity.class);
		intent.putExtra(PersonalActivity.class.getName(), PhoneFragment.class);
		// Needs a logged-in user: getUserInfo() must not be null here.
		intent.putExtra(PhoneFragment.class.getName(), MyApp.getUserInfo().getId());
		// Keyed by String's class name, the same key the profile screen uses.
		intent.putExtra(String.class.getName(), "绑定手机");
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
