/*
 * Holds the user's account and profile fields, filled from a server reply or one by one. The JSON
 * constructor requires uid and leaves other absent fields null. The constructor taking every field
 * lets ProfileEditActivity build an edited copy from a stored bean plus form values. Only
 * username, nick, isVip, balance and expire have setters, so the other fields change only by
 * building a new bean.
 */
package com.jalterel.weichen.bean;

import com.jalterel.weichen.SystemException;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The signed-in user, as the login and user-details replies describe it and SharedPref stores it.
 */
public class UserBean implements Serializable {
	/**
	 * Fixed, so a stored instance deserializes as long as the field list is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String uid;
	private String token;
	private String username;
	private String nick;
	private String sex;
	private String cellphone;
	private String email;
	private String birthday;
	private String signature;
	private String headImage;
	private String appSorce;
	private String ranking;
	/**
	 * The only primitive field: when it is absent from JSON it reads as 0 rather than null.
	 */
	private int isVip;
	private String balance;
	private String expire;

	public UserBean() {
	}

	/**
	 * Reads the top-level fields of a login or user-details reply; the avatar URL is path +
	 * userHeadName. A field the reply lacks stays null, so SharedPref keeps its stored value.
	 */
	public UserBean(JSONObject json) throws SystemException {
		// uid is the one required key; without it the whole reply is rejected, and the message
		// carries the JSON text.
		if (!json.has("uid")) {
			throw new SystemException("no uid: " + json);
		}
		// optString with a null fallback keeps absent keys null rather than the empty string.
		this.uid = json.optString("uid", null);
		this.token = json.optString("token", null);
		this.username = json.optString("username", null);
		this.nick = json.optString("nick", null);
		this.sex = json.optString("sex", null);
		this.cellphone = json.optString("cellphone", null);
		this.email = json.optString("email", null);
		this.birthday = json.optString("birthday", null);
		this.signature = json.optString("signature", null);
		// The avatar needs path; with path but no userHeadName the value is path alone, since
		// optString then gives an empty string.
		this.headImage = json.has("path") ? json.optString("path") + json.optString("userHeadName") : null;
		this.appSorce = json.optString("appSorce", null);
		this.ranking = json.optString("ranking", null);
		// optInt gives 0 when isVip is missing or not a number.
		this.isVip = json.optInt("isVip");
		this.balance = json.optString("balance", null);
		this.expire = json.optString("expire", null);
	}

	/**
	 * Takes every field in declaration order; callers must keep that order, since most arguments
	 * are Strings and a swap still compiles.
	 */
	public UserBean(String uid, String token, String username, String nick, String sex,
			String cellphone, String email, String birthday, String signature, String headImage,
			String appSorce, String ranking, int isVip, String balance, String expire) {
		this.uid = uid;
		this.token = token;
		this.username = username;
		this.nick = nick;
		this.sex = sex;
		this.cellphone = cellphone;
		this.email = email;
		this.birthday = birthday;
		this.signature = signature;
		this.headImage = headImage;
		this.appSorce = appSorce;
		this.ranking = ranking;
		this.isVip = isVip;
		this.balance = balance;
		this.expire = expire;
	}

	public String getUid() {
		return uid;
	}

	public String getToken() {
		return token;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getSex() {
		return sex;
	}

	public String getCellphone() {
		return cellphone;
	}

	public String getEmail() {
		return email;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getSignature() {
		return signature;
	}

	public String getHeadImage() {
		return headImage;
	}

	public String getAppSorce() {
		return appSorce;
	}

	public String getRanking() {
		return ranking;
	}

	public int getIsVip() {
		return isVip;
	}

	public void setIsVip(int isVip) {
		this.isVip = isVip;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getExpire() {
		return expire;
	}

	public void setExpire(String expire) {
		this.expire = expire;
	}
}
