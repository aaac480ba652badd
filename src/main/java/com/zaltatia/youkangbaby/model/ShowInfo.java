/*
 * A Serializable record whose pictures field holds a JSON array string; getPic reads the first
 * picture's path out of it.
 */
package com.zaltatia.youkangbaby.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowInfo implements Serializable {
	private static final long serialVersionUID = -2954995855700570393L;
	public String id;
	public String content;
	public String pictures;
	public String coltime;
	public UserInfo userInfo;

	/**
	 * Returns the "pic" value of the array's first object. It returns null when pictures is null
	 * or empty, and also when parsing fails, the array is empty or the key is missing, because
	 * each of those throws a JSONException that is caught.
	 */
	public String getPic() {
		String pic = null;
		if (!TextUtils.isEmpty(pictures)) {
			try {
				JSONArray array = new JSONArray(pictures);
				JSONObject json = array.getJSONObject(0);
				pic = json.getString("pic");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return pic;
	}
}
