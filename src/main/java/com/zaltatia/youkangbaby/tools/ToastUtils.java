/*
 * Shows a short toast with the given text, using the application context from MyApp.
 */
package com.zaltatia.youkangbaby.tools;

import android.widget.Toast;

import com.zaltatia.youkangbaby.MyApp;

public class ToastUtils {

	public static void showMsg(String message) {
		Toast.makeText(MyApp.getApp(), message, Toast.LENGTH_SHORT).show();
	}
}
