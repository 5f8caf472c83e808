/*
 * Callbacks that PlayerEngine sends as a track moves through load, start, progress, pause, stop
 * and error. onTrackStart is the only one whose return value changes what the player does.
 */
package com.jalterel.weichen.media;

/** What the player reports; every call comes on the main thread. */
public interface PlayerEngineListener {
	/** A new entry was loaded. */
	void onTrackChanged(PlaylistEntry entry);

	/** Asked before the prepared track starts; false keeps it from starting. */
	boolean onTrackStart();

	/** About every 100 ms while playing: the position in units of 100 ms. */
	void onTrackProgress(int currentPosition);

	/** How much of a streamed track is buffered, in percent. */
	void onTrackBuffering(int percent);

	/** The loaded track was stopped and released. */
	void onTrackStop();

	/**
	 * Sent only when a playing track is paused, not when pause is called on a held or empty
	 * player.
	 */
	void onTrackPause();

	/** The track could not be loaded or played. */
	void onTrackStreamError();
}
