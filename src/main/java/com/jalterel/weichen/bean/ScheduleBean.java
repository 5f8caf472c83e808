/*
 * Parses the schedule entries of a reply into serializable beans, one for each array element, with
 * every field read once and then read-only.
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
 * A schedule entry. startTime is "yyyy-MM-dd HH:mm:ss". The two counts are kept as text, because
 * the screens show them with setText and add to them with Integer.parseInt.
 */
public class ScheduleBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String subject;
	private String startTime;
	private String address;
	private String wantToCount;
	private String shareCount;

	/**
	 * All six keys are required; a missing one throws JSONException.
	 */
	public ScheduleBean(JSONObject json) throws JSONException {
		this.id = json.getInt("id");
		this.subject = json.getString("subject");
		this.startTime = json.getString("startTime");
		this.address = json.getString("address");
		// getString turns a numeric count into its text, e.g. 12 becomes "12".
		this.wantToCount = json.getString("wantToCount");
		this.shareCount = json.getString("shareCount");
	}

	/**
	 * An empty array gives an empty list, never null. A JSONException becomes a SystemException.
	 */
	public static List<ScheduleBean> constractList(JSONArray jsonArray) throws SystemException {
		List<ScheduleBean> list = new ArrayList<ScheduleBean>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				// Any bad element fails the whole list, rethrown as SystemException with its
				// message.
				list.add(new ScheduleBean(jsonArray.getJSONObject(i)));
			}
		} catch (JSONException je) {
			throw new SystemException(je.getMessage());
		}
		return list;
	}

	public int getId() {
		return id;
	}

	public String getSubject() {
		return subject;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getAddress() {
		return address;
	}

	public String getWantToCount() {
		return wantToCount;
	}

	public String getShareCount() {
		return shareCount;
	}
}
