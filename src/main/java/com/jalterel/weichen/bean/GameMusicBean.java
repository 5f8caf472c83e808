/*
 * Describes one background music track for the music game, and also serves as the container for a
 * whole track list. constractMusicBean parses a response envelope: it checks "result", takes
 * "resUrl" and "baseUrl", and builds one child bean per "value" element with the JSON constructor.
 * Each child receives the envelope's two URLs. The three getCadenceFileNName methods derive
 * cadence file names from fileName.
 */
package com.jalterel.weichen.bean;

import com.jalterel.weichen.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 音乐游戏背景类
 */
public class GameMusicBean implements Serializable{
	private static final long serialVersionUID = -4301656914259180845L;
	/**
	 * 载入位置
	 */
	public int loadPosition;
	/**
	 * 游戏文件id
	 */
	public int resFileId;
	public Integer id;//Entity id
	public String musicPhoto;
	public String fileName;
	public String filePath;
	/** 音乐文件大小*/
	public String size;
	/** 1号节奏文件*/
	public String cadenceFile1;
	/** 2号节奏文件*/
	public String cadenceFile2;
	/** 3号节奏文件*/
	public String cadenceFile3;
	/** 1号节奏文件*/
	public int rhythmFile1;
	/** 2号节奏文件*/
	public int rhythmFile2;
	/** 3号节奏文件*/
	public int rhythmFile3;
	public String name;
	/** 类型*/
	public Integer gameBgMusicType;
	/** 下载状态*/
	public Integer downloadState = 0;
	/** 分数*/
	public int score;
	/** 返回结果，"1"表示成功*/
	public String result;
    /**
     * Set only on the container bean returned by constractMusicBean, and only when "value" is
     * present. It is null otherwise.
     */
    public ArrayList<GameMusicBean> gameMusicBeans;
	public String baseUrl;
	public String resUrl;
	
	public GameMusicBean() {
	}
	/**
	 * A null object gives an empty bean, and every key is optional. The id, score, type, rhythm
	 * and position fields are never read from the JSON here.
	 */
	public GameMusicBean(JSONObject obj) throws JSONException {
		if (null != obj) {
			if (obj.has("fileName")) {
				this.fileName = obj.getString("fileName");
			}
			if (obj.has("filePath")) {
				this.filePath = obj.getString("filePath");
			}
			if (obj.has("size")) {
				this.size = obj.getString("size");
			}
			if (obj.has("cadenceFile1")) {
				this.cadenceFile1 = obj.getString("cadenceFile1");
			}
			if (obj.has("cadenceFile2")) {
				this.cadenceFile2 = obj.getString("cadenceFile2");
			}
			if (obj.has("cadenceFile3")) {
				this.cadenceFile3 = obj.getString("cadenceFile3");
			}
			if (obj.has("name")) {
				this.name = obj.getString("name");
			}
			if (obj.has("musicPhoto")) {
				this.musicPhoto = obj.getString("musicPhoto");
			}
		} 
	}
	public static GameMusicBean constractMusicBean(JSONObject obj) throws JSONException {
		GameMusicBean gameMusicBean = new GameMusicBean();
		// Without "result" the returned bean is entirely empty, including a null track list.
		if (obj.has("result")) {
            gameMusicBean.result = obj.getString("result");
            // Any result other than "1" returns a bean holding only result, so callers can inspect
            // what failed.
            if (Utils.isBlank(gameMusicBean.result) || !"1".equals(gameMusicBean.result)) {
                return gameMusicBean;
            }
            if (obj.has("resUrl")) {
            	gameMusicBean.resUrl = obj.getString("resUrl");
            }
            if (obj.has("baseUrl")) {
            	gameMusicBean.baseUrl = obj.getString("baseUrl");
            }
            if (obj.has("value")) {
            	JSONArray musics = obj.getJSONArray("value");
                if (null != musics) {
                	ArrayList<GameMusicBean> gameMusicBeans = new ArrayList<GameMusicBean>();
                	GameMusicBean musicBean;
                    for (int i = 0, length = musics.length(); i < length; i++) {
                        musicBean = new GameMusicBean(musics.getJSONObject(i));
                        // Copied from the container, so each child holds null for a URL that the
                        // envelope lacks.
                        musicBean.baseUrl = gameMusicBean.baseUrl;
                        musicBean.resUrl = gameMusicBean.resUrl;
                        gameMusicBeans.add(musicBean);
                    }
                    gameMusicBean.gameMusicBeans = gameMusicBeans;
                }
            }
		}
		return gameMusicBean;
	}
	
	/**
	 * Keeps fileName up to its first dot and appends the suffix. For example, "song.mp3" gives
	 * "song_cadence_1" and "a.b.mp3" gives "a_cadence_1". A blank name gives the bare suffix.
	 */
	public String getCadenceFile1Name(){
		if (Utils.isBlank(fileName)) {
			return "_cadence_1";
		}
		return fileName.substring(0, fileName.indexOf(".")) + "_cadence_1";
	}
	/**
	 * Same derivation as getCadenceFile1Name, with the suffix "_cadence_2".
	 */
	public String getCadenceFile2Name(){
		if (Utils.isBlank(fileName)) {
			return "_cadence_2";
		}
		return fileName.substring(0, fileName.indexOf(".")) + "_cadence_2";
	}
	/**
	 * Same derivation as getCadenceFile1Name, with the suffix "_cadence_3".
	 */
	public String getCadenceFile3Name(){
		if (Utils.isBlank(fileName)) {
			return "_cadence_3";
		}
		return fileName.substring(0, fileName.indexOf(".")) + "_cadence_3";
	}
}
