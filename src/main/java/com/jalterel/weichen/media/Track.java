/*
 * Mutable holder for one song's fields. PlayerEngine plays getStream and writes the prepared
 * length back through the package-private setDuration.
 */
package com.jalterel.weichen.media;

/**
 * One song as the player sees it. id is the musicId, url the lyric (.lrc) URL, stream what is
 * played (the local mp3 path, or the URL of the audition file when audition is true) and
 * lrcfile the local lyric file.
 */
public class Track {
	private int id;
	private String name;
	private String url;
	private String stream;
	private boolean audition;
	private String lrcfile;
	/**
	 * lrcwriter and compose have setters but no getters.
	 */
	private String lrcwriter;
	private String compose;
	/** Length in ms, known once the player has prepared the track. */
	private int duration;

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStream() {
		return stream;
	}

	public void setStream(String stream) {
		this.stream = stream;
	}

	public boolean isAudition() {
		return audition;
	}

	public void setAudition(boolean audition) {
		this.audition = audition;
	}

	public String getLrcfile() {
		return lrcfile;
	}

	public void setLrcfile(String lrcfile) {
		this.lrcfile = lrcfile;
	}

	public void setLrcwriter(String lrcwriter) {
		this.lrcwriter = lrcwriter;
	}

	public void setCompose(String compose) {
		this.compose = compose;
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * Package-private, so the duration comes from the player, which sets it from
	 * MediaPlayer.getDuration once the track is prepared; until then it stays 0.
	 */
	void setDuration(int duration) {
		this.duration = duration;
	}
}
