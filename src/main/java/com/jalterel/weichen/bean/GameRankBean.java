/*
 * Holds one music-game score and rank entry; as the top-level bean it also carries the ranking
 * list. The JSON constructor reads each field only when its key exists. constractGameRankList
 * turns a ranking response into a bean for the player's own entry with the list entries attached.
 * constractList maps a JSON array to RankBean objects.
 */
package com.jalterel.weichen.bean;

import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 音乐游戏得分与排名类
 */
public class GameRankBean implements Serializable{
	private static final long serialVersionUID = -694249432283230231L;
	
	/**
	 * 类型-1、排行榜自己排名
	 */
	private static final int TYPE_MY_RANK = 1;
	/**
	 * 类型-2、排行榜
	 */
	private static final int TYPE_RANK_ITEM = 2;
	
	public String result;
	public String rank;
	public String userName;
	public String headImage;
	public String userHeadName;
	public String percent;
	public String createdTime;
	public String score;
	public String path;
	/**
	 * Filled only on the bean returned by constractGameRankList, and only when "value" is present.
	 */
	public ArrayList<GameRankBean> rankBeans;

	public GameRankBean() {
	}
	/**
	 * A null object gives an empty bean. Absent keys leave their fields null.
	 */
	public GameRankBean(JSONObject json) throws JSONException {
		if (null != json) {
			if (json.has("result")) {
				this.result = json.getString("result");
			}
			if (json.has("rank")) {
				this.rank = json.getString("rank");
			}
			// The JSON key is the lowercase "username".
			if (json.has("username")) {
				this.userName = json.getString("username");
			}
			if (json.has("percent")) {
				this.percent = json.getString("percent");
			}
			if (json.has("createdTime")) {
				this.createdTime = json.getString("createdTime");
			}
			if (json.has("score")) {
				this.score = json.getString("score");
			}
			if (json.has("userHeadName")) {
				this.userHeadName = json.getString("userHeadName");
			}
			if (json.has("createdTime")) {
				this.createdTime = json.getString("createdTime");
			}
			if (json.has("path")) {
				this.path = json.getString("path");
			}
			// Built after both parts are read, and only when both are non-blank. For example, path
			// "p/" and userHeadName "a.png" give "p/a.png"; otherwise headImage stays null.
			if (!Utils.isBlank(userHeadName) && !Utils.isBlank(path)) {
				this.headImage = path + userHeadName;
			}
			// When present, "createdAt" overrides any "createdTime" value, because it is read
			// last.
			if (json.has("createdAt")) {
				this.createdTime = json.getString("createdAt");
			}
		} 
	}
	/**
	 * A failure on any element discards the whole list and is rethrown as a SystemException. An
	 * empty array gives an empty list.
	 */
	public static List<RankBean> constractList(JSONArray jsonArray) throws SystemException {
		List<RankBean> list;
		try {
			list = new ArrayList<RankBean>();
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(new RankBean(jsonArray.getJSONObject(i)));
			}
		}
		catch (JSONException je) {
			throw new SystemException(je.getMessage());
		}
		return list;
	}
	/**
	 * Returns null when "result" is missing or not 1, or when both "myscore" and "value" are missing.
	 * The "value" entries become rankBeans on the bean built from "myscore" (an empty bean when it is
	 * missing, as for a player who is not logged in), and an empty array gives an empty list.
	 */
	public static GameRankBean constractGameRankList(JSONObject obj) throws JSONException {
		GameRankBean gameRankBean = null;
		if (obj.has("result")) {
			// Only a result of exactly 1 leads to parsing; any other value returns null.
			int result = obj.getInt("result");
			if (result == 1) {//当返回结果为1时，正常获取排行
				if (obj.has("myscore")) {
					JSONObject object = obj.getJSONObject("myscore");
					gameRankBean = new GameRankBean(object);
				}
				if (obj.has("value")) {
					gameRankBean = gameRankBean == null ? new GameRankBean() : gameRankBean;
					ArrayList<GameRankBean> rankBeans = new ArrayList<GameRankBean>();
					GameRankBean childRankBean;
					JSONArray array = obj.getJSONArray("value");
					if (null != array && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject rankObject = array.getJSONObject(i);
							childRankBean = new GameRankBean(rankObject);
							rankBeans.add(childRankBean);
						}
					}
					gameRankBean.rankBeans = rankBeans;
				}
			}
		}
		return gameRankBean;
	}
}
