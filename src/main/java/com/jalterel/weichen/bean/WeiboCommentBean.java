/*
 * Turns the JSON objects of a comment list into beans holding each comment's text, creation time
 * and author's screen name. constractList builds them in array order and wraps any JSON error as
 * SystemException, so one malformed entry fails the whole list.
 */
package com.jalterel.weichen.bean;

import com.jalterel.weichen.SystemException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 微博评论
 */
public class WeiboCommentBean {
	private String text;
	private String created_at;
	private String screen_name;

	/**
	 * text is required, so a comment without it throws JSONException; created_at and user are
	 * optional, and without a user object screen_name stays null.
	 */
	public WeiboCommentBean(JSONObject json) throws JSONException {
		text = json.getString("text");
		created_at = json.optString("created_at");
		JSONObject user = json.optJSONObject("user");
		if (user != null) {
			screen_name = user.optString("screen_name");
		}
	}

	public static List<WeiboCommentBean> constractList(JSONArray jsonArray) throws SystemException {
		List<WeiboCommentBean> list = new ArrayList<WeiboCommentBean>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(new WeiboCommentBean(jsonArray.getJSONObject(i)));
			}
		} catch (JSONException je) {
			throw new SystemException(je.getMessage());
		}
		return list;
	}

	public String getText() {
		return text;
	}

	public String getCreated_at() {
		return created_at;
	}

	public String getScreen_name() {
		return screen_name;
	}
}
