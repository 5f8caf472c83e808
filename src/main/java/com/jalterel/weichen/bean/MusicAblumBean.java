/*
 * Builds albums with their songs from a nested reply: each album object carries a musicList array,
 * which MusicBean.constractList turns into songs. The two URL prefixes are passed down, so covers
 * and song resources become full URLs while parsing.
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
 * A music album (a row of t_music_ablum) with its songs. albumPhoto is the full URL of the cover.
 */
public class MusicAblumBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int albumId;
	private String albumName;
	private String albumPhoto;
	/**
	 * setMusicBeanList replaces this list rather than adding to it.
	 */
	private List<MusicBean> musicBeanList = new ArrayList<MusicBean>();

	public MusicAblumBean(int id, int albumId, String albumName, String albumPhoto) {
		this.id = id;
		this.albumId = albumId;
		this.albumName = albumName;
		this.albumPhoto = albumPhoto;
	}

	/**
	 * The albums of a /music/mutiAlbum/list reply. Song files are under baseUrl, lyric files and
	 * covers under resUrl. A JSONException becomes a SystemException.
	 */
	public static List<MusicAblumBean> constractList(String baseUrl, String resUrl, JSONArray album)
			throws SystemException {
		List<MusicAblumBean> list = new ArrayList<MusicAblumBean>();
		try {
			for (int i = 0; i < album.length(); i++) {
				JSONObject json = album.getJSONObject(i);
				// Parsed albums get id 0; the server's key goes into albumId.
				MusicAblumBean mab = new MusicAblumBean(0, json.getInt("albumId"), json.getString("albumName"),
						resUrl + json.getString("albumPhoto"));
				// The songs receive this album's albumId; a missing musicList array throws and
				// fails the whole list.
				mab.setMusicBeanList(MusicBean.constractList(mab.albumId, baseUrl, resUrl, json.getJSONArray("musicList")));
				list.add(mab);
			}
		} catch (JSONException je) {
			throw new SystemException(je.getMessage());
		}
		return list;
	}

	public int getAlbumId() {
		return albumId;
	}

	public String getAlbumName() {
		return albumName;
	}

	public String getAlbumPhoto() {
		return albumPhoto;
	}

	/** Never null: empty until set. */
	public List<MusicBean> getMusicBeanList() {
		return musicBeanList;
	}

	public void setMusicBeanList(List<MusicBean> musicBeanList) {
		this.musicBeanList = musicBeanList;
	}
}
