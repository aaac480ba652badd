/*
 * Collects device-level settings: folder paths on external storage, all derived from one root;
 * screen metrics read from the window manager; and a cached shared-preferences instance. getSp and
 * destroy both lock on the class. getSp returns the same object until destroy clears the field,
 * and the next call then loads it again. isNetworks is a public static flag that this class only
 * initializes to false.
 */
package com.zaltatia.youkangbaby.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ConfigPhone {
	public static final String IMAGE_SUFFIX = ".qz";
	public static final String myFolder = "QiZhuang";
	/**
	 * Computed once, when the class loads, so every path below shares this root; for example, the
	 * small-image folder is ROOT_DIRECTORY + "/image/small".
	 */
	public static final String ROOT_DIRECTORY = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/"
			+ myFolder;

	public static final String CACHE_ROOT_DIRECTORY = ROOT_DIRECTORY
			+ "/cache";

	public static final String APK_ROOT_DIRECTORY = ROOT_DIRECTORY + "/apk";
	public static final String IMAGE_ROOT_DIRECTORY = ROOT_DIRECTORY
			+ "/image";
	public static final String SMALL_IMAGE_ROOT_DIRECTORY = IMAGE_ROOT_DIRECTORY
			+ "/small";
	public static final String BIG_IMAGE_ROOT_DIRECTORY = IMAGE_ROOT_DIRECTORY
			+ "/big";
	/**
	 * Each of the three metric getters fills a fresh DisplayMetrics from the default display, so
	 * it returns the value at the time of the call.
	 */
	public static int getScreenWidth(Context ct) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) ct
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.widthPixels;
	}

	public static int getScreenHeight(Context ct) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) ct
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.heightPixels;
	}

	public static float getDensity(Context ct) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) ct
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.density;
	}

	private static SharedPreferences sp;

	/**
	 * The first caller's context loads the private "info" file; later calls return the cached
	 * object and ignore their argument.
	 */
	public static synchronized SharedPreferences getSp(Context ct) {
		if (sp == null) {
			sp = ct.getSharedPreferences("info", Context.MODE_PRIVATE);
		}
		return sp;
	}

	public static boolean isNetworks = false;

	public static synchronized void destroy() {
		sp = null;
	}

}
