/*
 * Pairs a Track with the Album it was added under. Its package-private constructor is used by
 * Playlist.addTrack, and neither field changes afterwards.
 */
package com.jalterel.weichen.media;

/** A track of a playlist together with its album. */
public class PlaylistEntry {
	private final Track track;
	private final Album album;

	PlaylistEntry(Track track, Album album) {
		this.track = track;
		this.album = album;
	}

	public Track getTrack() {
		return track;
	}

	public Album getAlbum() {
		return album;
	}
}
