/*
 * Holds one photo album, built either through the seven-argument constructor or parsed from a JSON
 * object. constractList reads baseUrl and resUrl once from the response envelope. It then parses
 * each element of the "value" array with the JSON constructor and copies both URLs onto every
 * album.
 */
package com.jalterel.weichen.bean;

import com.jalterel.weichen.SystemException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryBean implements Serializable {
	private static final long serialVersionUID = -7741970295974167913L;

	private Integer id;
	private String ablumBelong;//相册归属
	private String ablumName;//相册名字
	/**
	 * Set only by the JSON constructor or the setter, so it stays 0 on beans built by hand.
	 */
	private int photoNum;
	private String covert;
	private String covert2;
	private String createDate;
	private Integer picCount;
	private String ablumImg;
	private Integer ablumType;
	private String baseUrl;
	private String resUrl;
	
	public GalleryBean() {
	}

	/**
	 * Leaves photoNum at 0 and covert, covert2, baseUrl and resUrl at null.
	 */
	public GalleryBean(Integer id, String ablumBelong, String ablumName,
			String createDate, Integer picCount, String ablumImg,
			Integer ablumType) {
		this.id = id;
		this.ablumBelong = ablumBelong;
		this.ablumName = ablumName;
		this.createDate = createDate;
		this.picCount = picCount;
		this.ablumImg = ablumImg;
		this.ablumType = ablumType;
	}



	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getAblumBelong() {
		return this.ablumBelong;
	}

	public void setAblumBelong(String ablumBelong) {
		this.ablumBelong = ablumBelong;
	}

	public String getAblumName() {
		return this.ablumName;
	}

	public void setAblumName(String ablumName) {
		this.ablumName = ablumName;
	}

	public String getCreateDate() {
		return this.createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public Integer getPicCount() {
		return this.picCount;
	}

	public void setPicCount(Integer picCount) {
		this.picCount = picCount;
	}

	public String getAblumImg() {
		return this.ablumImg;
	}

	public void setAblumImg(String ablumImg) {
		this.ablumImg = ablumImg;
	}

	public Integer getAblumType() {
		return this.ablumType;
	}

	public void setAblumType(Integer ablumType) {
		this.ablumType = ablumType;
	}
	/**
	 * Requires "id", "name", "photoNum" and "covert"; a missing key throws JSONException. The two
	 * numbers are read as strings and then parsed, so "7" and 7 both give 7. covert2 stays null
	 * when its key is absent.
	 */
	public GalleryBean(JSONObject json) throws JSONException{
		this.id = Integer.parseInt(json.getString("id"));
		this.ablumName = json.getString("name");
		this.photoNum = Integer.parseInt(json.getString("photoNum"));
		this.covert = json.getString("covert");
		if(json.has("covert2"))
			this.covert2 = json.getString("covert2");
	}
	public static List<GalleryBean> constractList(JSONObject json) throws SystemException {
		List<GalleryBean> list;
		try {
			// Both URLs default to empty strings, never null, when the envelope omits them.
			String baseUrl = "";
			String resUrl = "";
			if(json.has("baseUrl"))
				baseUrl = json.getString("baseUrl");
			if(json.has("resUrl"))
				resUrl = json.getString("resUrl");
			if(json.has("totalPage"))
				json.getString("totalPage");
			// A missing "value" throws, and the error reaches the caller as a SystemException
			// carrying only the message. An empty array gives an empty list.
			JSONArray jsonArray = json.getJSONArray("value");
			list = new ArrayList<GalleryBean>();
			for (int i = 0; i < jsonArray.length(); i++) {
				GalleryBean galleryBean = new GalleryBean(jsonArray.getJSONObject(i));
				// These are private fields assigned directly, since the JSON constructor does not
				// receive the envelope.
				galleryBean.baseUrl = baseUrl;
				galleryBean.resUrl = resUrl;
				list.add(galleryBean);
			}
		}
		catch (JSONException je) {
			throw new SystemException(je.getMessage());
		}
		return list;
	}
	public int getPhotoNum() {
		return photoNum;
	}
	public void setPhotoNum(int photoNum) {
		this.photoNum = photoNum;
	}
	public String getCovert() {
		return covert;
	}
	public void setCovert(String covert) {
		this.covert = covert;
	}
	public String getBaseUrl() {
		return baseUrl;
	}
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	public String getResUrl() {
		return resUrl;
	}
	public void setResUrl(String resUrl) {
		this.resUrl = resUrl;
	}
	public String getCovert2() {
		return covert2;
	}
	public void setCovert2(String covert2) {
		this.covert2 = covert2;
	}

}
