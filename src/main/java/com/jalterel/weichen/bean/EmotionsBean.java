/*
 * Parses an array of emoticons into a map from each phrase to its image URL and hot flag.
 */
package com.jalterel.weichen.bean;

import com.jalterel.weichen.SystemException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 微博表情
 */
public class EmotionsBean {
	private String url;
	private boolean hot;

	public EmotionsBean(JSONObject json) throws JSONException {
		url = json.getString("url");
		// optBoolean gives false when "hot" is absent.
		hot = json.optBoolean("hot");
	}

	/**
	 * Keyed by the emotion's phrase, e.g. "[哈哈]".
	 */
	public static Map<String, EmotionsBean> constractMap(JSONArray jsonArray) throws SystemException {
		Map<String, EmotionsBean> map = new HashMap<String, EmotionsBean>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				// A repeated phrase overwrites the earlier entry, so the last one in the array
				// wins; a missing phrase or url aborts the whole map.
				map.put(json.getString("phrase"), new EmotionsBean(json));
			}
		} catch (JSONException je) {
			throw new SystemException(je.getMessage());
		}
		return map;
	}

	public String getUrl() {
		return url;
	}

	public boolean isHot() {
		return hot;
	}
}
