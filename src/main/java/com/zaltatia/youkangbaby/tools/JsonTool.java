package com.zaltatia.youkangbaby.tools;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Copies JSON into objects by field name: nested objects and List fields by their declared type,
 * numbers into int and float fields, and a JSON array or object into a String field as
 * its text. Keys without a field, and values that don't fit, are skipped.
 */
public class JsonTool {

	/**
	 * A new object of cls filled from json, or null when cls can't be made.
	 */
	public static <T> T readJsonObject(JSONObject json, Class<T> cls) {
		// A null json also gives null.
		if (json == null) {
			return null;
		}
		try {
			// Needs a no-argument constructor, which may be private; nested member classes must be
			// static to have one.
			Constructor<T> c = cls.getDeclaredConstructor();
			c.setAccessible(true);
			T obj = c.newInstance();
			writeJson(json, obj);
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies the keys of src into the fields of the same names of target.
	 */
	public static void writeJson(JSONObject src, Object target) {
		Iterator<String> keys = src.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Searches up the class chain, so inherited fields are filled too.
			Field field = findField(target.getClass(), key);
			if (field == null) {
				continue;
			}
			try {
				Object value = convert(src.get(key), field.getType(), field.getGenericType());
				// null for a primitive field is skipped and its default stays, e.g. num stays 1 on
				// JSON null.
				if (value != null || !field.getType().isPrimitive()) {
					field.setAccessible(true);
					field.set(target, value);
				}
			} catch (Exception e) {
				// A bad value skips only its key; the other keys are still copied.
				Out.println("JsonTool.skip:" + key + " " + e);
			}
		}
	}

	/**
	 * The elements of array as objects of cls; never null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> readJsonArray(JSONArray array, Class<T> cls) {
		ArrayList<T> list = new ArrayList<T>();
		if (array == null) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			try {
				// Null and unconvertible elements are left out, so [a, null, b] gives two items.
				Object item = convert(array.get(i), cls, cls);
				if (item != null) {
					list.add((T) item);
				}
			} catch (Exception e) {
				Out.println("JsonTool.skip:" + i + " " + e);
			}
		}
		return list;
	}

	private static Field findField(Class<?> cls, String name) {
		// Stops at Object; the first class that declares the name decides.
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					return f;
				}
				// A static or final field of that name hides any superclass field, and the key is
				// skipped.
				return null;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	/**
	 * value as an object of type, or null.
	 */
	private static Object convert(Object value, Class<?> type, Type generic) throws Exception {
		// JSONObject.NULL is the JSON null and counts as missing.
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (type == String.class) {
			// Any JSON value becomes text: 12 gives "12", and an array gives its JSON text.
			return value.toString();
		}
		if (type == int.class || type == Integer.class) {
			// Numeric text is parsed as a double and truncated, e.g. "3.9" gives 3; non-numbers
			// throw and the key is skipped.
			return value instanceof Number ? ((Number) value).intValue() : (int) Double.parseDouble(value.toString().trim());
		}
		if (type == float.class || type == Float.class) {
			return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString().trim());
		}
		if (type == boolean.class || type == Boolean.class) {
			if (value instanceof Boolean) {
				return value;
			}
			String s = value.toString().trim();
			// Only "true" in any case, or "1", is true; any other text is false.
			return "true".equalsIgnoreCase(s) || "1".equals(s);
		}
		if (List.class.isAssignableFrom(type)) {
			// Takes a JSON array or text holding one.
			JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray(value.toString());
			// every List field of the models names its element class
			return readJsonArray(array, (Class<?>) ((ParameterizedType) generic).getActualTypeArguments()[0]);
		}
		// Any other value must be an object or text of one; other field types such as long or
		// double also land here and fail.
		JSONObject json = value instanceof JSONObject ? (JSONObject) value : new JSONObject(value.toString());
		return readJsonObject(json, type);
	}
}
