/*
 * Maps one comment object of a server reply to a serializable value, and a JSON array to a list of
 * them. Every field is read once in the constructor and exposed only through getters, so an
 * instance does not change after parsing.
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
 * A comment (leaveword) of any type: murmur, photo, schedule, fan wall or video. The avatar URL is
 * path + headImage, joined with no separator.
 */
public class CommentBean implements Serializable {
	/**
	 * Fixed, so a serialized instance reads back as long as the field list is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String author;
	private String content;
	private String createdAt;
	private String path;
	private String headImage;
	private String replyCount;

	/**
	 * Every key is required: getInt and getString throw JSONException when one is missing, so a
	 * partial object yields no bean.
	 */
	public CommentBean(JSONObject json) throws JSONException {
		this.id = json.getInt("id");
		this.author = json.getString("author");
		this.content = json.getString("content");
		this.createdAt = json.getString("createdAt");
		this.path = json.getString("path");
		// The reply's userHeadName key is stored as headImage.
		this.headImage = json.getString("userHeadName");
		// getString returns the count as text even when the reply sends a number.
		this.replyCount = json.getString("replyCount");
	}

	/**
	 * An empty array gives an empty list, never null. A JSONException becomes a SystemException.
	 */
	public static List<CommentBean> constractList(JSONArray jsonArray) throws SystemException {
		List<CommentBean> list = new ArrayList<CommentBean>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				// One bad element aborts the whole list, and the items parsed before it are
				// dropped.
				list.add(new CommentBean(jsonArray.getJSONObject(i)));
			}
		} catch (JSONException je) {
			// Only the message of the JSONException is carried over.
			throw new SystemException(je.getMessage());
		}
		return list;
	}

	public int getId() {
		return id;
	}

	public String getAuthor() {
		return author;
	}

	public String getContent() {
		return content;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getPath() {
		return path;
	}

	public String getHeadImage() {
		return headImage;
	}

	public String getReplyCount() {
		return replyCount;
	}
}
