package com.zaltatia.youkangbaby.tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * JSON text to objects, mapped by field name as JsonTool does.
 */
public class JsonUtil {

	/**
	 * The object json describes, or null when json is not an object.
	 */
	public static <T> T fromJson(String json, Class<T> cls) {
		try {
			// Text that is not an object, an array included, lands in the catch and gives null.
			return JsonTool.readJsonObject(new JSONObject(json), cls);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The elements of the array json describes; empty when json is not an array.
	 */
	public static <T> ArrayList<T> fromJsonArray(String json, Class<T> cls) {
		try {
			// Elements that fail to convert are dropped without a report.
			return JsonTool.readJsonArray(new JSONArray(json), cls);
		} catch (JSONException e) {
			e.printStackTrace();
			return new ArrayList<T>();
		}
	}
}
