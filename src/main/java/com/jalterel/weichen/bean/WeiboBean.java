/*
 * Parses a microblog status, with its author and any reposted original, into a serializable value.
 * The constructor calls itself for retweeted_status, so a repost becomes a nested bean, and
 * constractList applies the constructor to every element of an array. headImg is never read from
 * JSON and is filled later through setHeadImg.
 */
package com.jalterel.weichen.bean;

import com.jalterel.weichen.SystemException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 微博
 */
public class WeiboBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private long id;
	private String text;
	private String created_at;
	private int reposts_count;
	private int comments_count;
	private String thumbnail_pic;
	private String bmiddle_pic;
	private String original_pic;
	private String screen_name;
	private String profile_image_url;
	private WeiboBean retweeted_status;
	/**
	 * Raw avatar bytes attached after parsing; null until setHeadImg is called.
	 */
	private byte[] headImg;

	/**
	 * The author comes from the nested "user", which a deleted original lacks; a repost carries
	 * its original as "retweeted_status". Absent pictures stay null.
	 */
	public WeiboBean(JSONObject json) throws JSONException {
		// id is the only required key; getLong throws when it is missing, which fails this status
		// and, through constractList, the whole list.
		id = json.getLong("id");
		// An absent text or date becomes an empty string, not null.
		text = json.optString("text");
		created_at = json.optString("created_at");
		// Absent counts read as 0.
		reposts_count = json.optInt("reposts_count");
		comments_count = json.optInt("comments_count");
		// The null fallback keeps an absent picture null, so callers test for null rather than for
		// an empty string.
		thumbnail_pic = json.optString("thumbnail_pic", null);
		bmiddle_pic = json.optString("bmiddle_pic", null);
		original_pic = json.optString("original_pic", null);
		JSONObject user = json.optJSONObject("user");
		// Without a user object, screen_name and profile_image_url stay null.
		if (user != null) {
			screen_name = user.optString("screen_name");
			profile_image_url = user.optString("profile_image_url");
		}
		JSONObject retweeted = json.optJSONObject("retweeted_status");
		if (retweeted != null) {
			// The recursion stops at the first object without retweeted_status; a plain status
			// leaves this field null.
			retweeted_status = new WeiboBean(retweeted);
		}
	}

	public static List<WeiboBean> constractList(JSONArray jsonArray) throws SystemException {
		List<WeiboBean> list = new ArrayList<WeiboBean>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(new WeiboBean(jsonArray.getJSONObject(i)));
			}
		} catch (JSONException je) {
			throw new SystemException(je.getMessage());
		}
		return list;
	}

	public long getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getCreated_at() {
		return created_at;
	}

	public int getReposts_count() {
		return reposts_count;
	}

	public int getComments_count() {
		return comments_count;
	}

	public String getThumbnail_pic() {
		return thumbnail_pic;
	}

	public String getBmiddle_pic() {
		return bmiddle_pic;
	}

	public String getOriginal_pic() {
		return original_pic;
	}

	public String getScreen_name() {
		return screen_name;
	}

	public String getProfile_image_url() {
		return profile_image_url;
	}

	public WeiboBean getRetweeted_status() {
		return retweeted_status;
	}

	public byte[] getHeadImg() {
		return headImg;
	}

	public void setHeadImg(byte[] headImg) {
		this.headImg = headImg;
	}
}
