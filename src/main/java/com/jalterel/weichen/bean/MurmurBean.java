/*
 * Turns the voice-note array of a reply into beans and attaches the reply-level baseUrl that the
 * items themselves lack. The constructor reads only the item's own keys and constractList then
 * sets baseUrl, so a bean built directly from JSON has a null baseUrl until setBaseUrl is called.
 */
package com.jalterel.weichen.bean;

import com.jalterel.weichen.SystemException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the singer's voice notes. audioPath is kept as sent: the audio URL is
 * baseUrl + audioPath + audioName. isVip is 1 for a note only VIP members may play.
 */
public class MurmurBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String content;
	private String audioPath;
	private String audioName;
	private int audioTime;
	private String createdTime;
	private int replyCount;
	private int isVip;
	private String baseUrl;

	/**
	 * All eight keys are required; a missing one, or a count that is not numeric, throws
	 * JSONException.
	 */
	public MurmurBean(JSONObject json) throws JSONException {
		this.id = json.getInt("id");
		this.content = json.getString("content");
		this.audioPath = json.getString("audioPath");
		this.audioName = json.getString("audioName");
		this.audioTime = json.getInt("audioTime");
		this.createdTime = json.getString("createdTime");
		this.replyCount = json.getInt("replyCount");
		this.isVip = json.getInt("isVip");
	}

	/**
	 * Every item gets the reply's baseUrl. An empty array gives an empty list, never null. A
	 * JSONException becomes a SystemException.
	 */
	public static List<MurmurBean> constractList(String baseUrl, JSONArray jsonArray) throws SystemException {
		List<MurmurBean> list = new ArrayList<MurmurBean>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				MurmurBean murmurBean = new MurmurBean(jsonArray.getJSONObject(i));
				// Set after construction, because the constructor reads only the item's own
				// object.
				murmurBean.baseUrl = baseUrl;
				list.add(murmurBean);
			}
		} catch (JSONException je) {
			throw new SystemException(je.getMessage());
		}
		return list;
	}

	public int getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public String getAudioPath() {
		return audioPath;
	}

	public String getAudioName() {
		return audioName;
	}

	public int getAudioTime() {
		return audioTime;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public int getReplyCount() {
		return replyCount;
	}

	/**
	 * The only count with a setter, so callers can update the shown number in place.
	 */
	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public int getIsVip() {
		return isVip;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Gives a bean built by the constructor alone the base that its audio URL starts with.
	 */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
}
