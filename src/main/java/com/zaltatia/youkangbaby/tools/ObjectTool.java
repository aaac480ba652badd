package com.zaltatia.youkangbaby.tools;

import android.content.SharedPreferences;

import com.zaltatia.youkangbaby.MyApp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Saves an object's String, int and boolean fields in the app's preferences and reads them back.
 * Each key is the full class name, a dot and the field name, so "...model.UserInfo.phone" never
 * meets the remembered login's "phone".
 */
public class ObjectTool {

	public static void putObject(Object o) {
		SharedPreferences.Editor editor = ConfigPhone.getSp(MyApp.getApp()).edit();
		try {
			// Only fields declared on o's own class; inherited fields are neither saved nor read.
			for (Field f : o.getClass().getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				f.setAccessible(true);
				String key = o.getClass().getName() + "." + f.getName();
				// Fields of other types, e.g. float or objects, are not saved.
				if (f.getType() == String.class) {
					// A null String removes the key, so getObject later leaves that field as it
					// is.
					editor.putString(key, (String) f.get(o));
				} else if (f.getType() == int.class) {
					editor.putInt(key, f.getInt(o));
				} else if (f.getType() == boolean.class) {
					editor.putBoolean(key, f.getBoolean(o));
				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// commit writes synchronously, so every field is stored before this returns.
		editor.commit();
	}

	/**
	 * Fills o in place from what putObject saved; fields with nothing saved keep their value.
	 */
	public static void getObject(Object o) {
		SharedPreferences sp = ConfigPhone.getSp(MyApp.getApp());
		try {
			for (Field f : o.getClass().getDeclaredFields()) {
				String key = o.getClass().getName() + "." + f.getName();
				if (Modifier.isStatic(f.getModifiers()) || !sp.contains(key)) {
					continue;
				}
				f.setAccessible(true);
				if (f.getType() == String.class) {
					// The saved type must match the field, or the getter throws
					// ClassCastException, which isn't caught here.
					f.set(o, sp.getString(key, null));
				} else if (f.getType() == int.class) {
					f.setInt(o, sp.getInt(key, 0));
				} else if (f.getType() == boolean.class) {
					f.setBoolean(o, sp.getBoolean(key, false));
				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}
