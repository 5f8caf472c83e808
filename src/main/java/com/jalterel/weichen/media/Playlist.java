/*
 * Keeps PlaylistEntry objects in insertion order, plus a selected index. size and select are
 * package-private, so outside the package only addTrack and the getters are available.
 */
package com.jalterel.weichen.media;

import java.util.ArrayList;
import java.util.List;

/** The ordered entries the player plays, with the selected one (the first until another is selected). */
public class Playlist {
	private final List<PlaylistEntry> entries = new ArrayList<PlaylistEntry>();
	private int selected = 0;

	public void addTrack(Track track, Album album) {
		entries.add(new PlaylistEntry(track, album));
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	int size() {
		return entries.size();
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0..size-1.
	 */
	public PlaylistEntry getTrack(int index) {
		return entries.get(index);
	}

	public int getSelectedIndex() {
		return selected;
	}

	/**
	 * No range check is made here; PlayerEngine.skipTo checks the index before it calls select.
	 */
	void select(int index) {
		selected = index;
	}

	/** The selected entry, or null when the playlist is empty. */
	public PlaylistEntry getSelectedTrack() {
		return entries.isEmpty() ? null : entries.get(selected);
	}
}
