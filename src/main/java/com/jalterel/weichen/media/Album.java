/*
 * Plain holder for an album's id, name, albumID and song count. Only id and name can be read back;
 * the other two have setters only.
 */
package com.jalterel.weichen.media;

/**
 * An album as the player sees it. id is the album id of the music tables (t_music.ablumId).
 */
public class Album {
	private int id;
	private String name;
	private int albumID;
	private int numsongs;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAlbumID(int albumID) {
		this.albumID = albumID;
	}

	public void setNumsongs(int numsongs) {
		this.numsongs = numsongs;
	}
}
