/*
 * Drives a single MediaPlayer through load, prepare, play, pause and release for the selected
 * playlist entry. skipTo builds a new player and prepares it asynchronously; onPrepared starts it
 * through begin if playing is still set, and onCompletion moves to the next entry or stops. State
 * lives in player, prepared and playing. play and pause mostly flip playing, while begin and stop
 * turn it into start, release and the progress tick. stop runs before every new load, so at most
 * one player exists.
 */
package com.jalterel.weichen.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * The app-wide music player, held by the application so playback outlives the music screen. One
 * MediaPlayer plays the selected entry of the open playlist and goes on to the next entry when a
 * track ends; the end of the playlist stops it. Times are in ms, except the progress callback,
 * which reports the position in units of 100 ms about every 100 ms while playing. All calls and
 * callbacks are on the main thread.
 */
public class PlayerEngine {
	private static final int TICK_MS = 100;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Playlist playlist;
	private PlayerEngineListener listener;
	/** The loaded track's player; null when nothing is loaded. */
	private MediaPlayer player;
	private boolean prepared;
	/** Whether the loaded track should sound: it starts as soon as it is prepared. */
	private boolean playing;

	/**
	 * Reschedules itself every 100 ms until stop or pause removes it; a position of 2345 ms is
	 * reported as 23.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onTrackProgress(player.getCurrentPosition() / TICK_MS);
			}
			handler.postDelayed(this, TICK_MS);
		}
	};

	public PlayerEngine(Context context) {
	}

	public void setListener(PlayerEngineListener listener) {
		this.listener = listener;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Stops the loaded track and opens the playlist at its first entry without starting it. */
	public void openPlaylist(Playlist playlist) {
		// Releasing first means no track from the old playlist keeps sounding; play then starts
		// whatever entry the new playlist has selected.
		stop();
		this.playlist = playlist;
	}

	public boolean isPlaying() {
		return player != null && playing;
	}

	/** True when a track is loaded but held. */
	public boolean isPause() {
		return player != null && !playing;
	}

	/** Length of the loaded track in ms, 0 until it is prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : 0;
	}

	/** Resumes the held track, or loads and starts the selected entry when none is loaded. */
	public void play() {
		// With nothing loaded, play loads the selected entry; with an empty or missing playlist it
		// does nothing.
		if (player == null) {
			if (playlist != null && !playlist.isEmpty()) {
				skipTo(playlist.getSelectedIndex());
			}
		} else if (!playing) {
			playing = true;
			if (prepared) {
				begin();
			}
		}
	}

	public void pause() {
		if (isPlaying()) {
			playing = false;
			handler.removeCallbacks(tick);
			// Pausing before the track is prepared only clears playing, so onPrepared will not
			// start it.
			if (prepared) {
				player.pause();
			}
			if (listener != null) {
				listener.onTrackPause();
			}
		}
	}

	public void seekTo(int ms) {
		// A seek made before preparation is dropped, not queued.
		if (prepared) {
			player.seekTo(ms);
		}
	}

	/** Selects the entry at index, then loads and starts it. */
	public void skipTo(int index) {
		// An index outside the playlist leaves the current track untouched.
		if (playlist == null || index < 0 || index >= playlist.size()) {
			return;
		}
		// stop runs before select, so onTrackStop for the old track comes before onTrackChanged
		// for the new one.
		stop();
		playlist.select(index);
		final PlaylistEntry entry = playlist.getSelectedTrack();
		if (listener != null) {
			listener.onTrackChanged(entry);
		}
		player = new MediaPlayer();
		// playing is set before prepareAsync, so the track starts once it is prepared unless pause
		// runs in between.
		playing = true;
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				// The duration is stored on the Track, so it can be read from the playlist entry.
				entry.getTrack().setDuration(mp.getDuration());
				if (playing) {
					begin();
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// At the last entry the player is released instead of wrapping around: in a
				// playlist of 5, finishing index 3 loads index 4, and finishing index 4 stops.
				if (playlist.getSelectedIndex() + 1 < playlist.size()) {
					skipTo(playlist.getSelectedIndex() + 1);
				} else {
					stop();
				}
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (listener != null) {
					listener.onTrackBuffering(percent);
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so MediaPlayer does not also call
				// onCompletion, which would move to the next entry.
				streamError();
				return true;
			}
		});
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(entry.getTrack().getStream());
			player.prepareAsync();
		} catch (Exception e) {
			streamError();
		}
	}

	private void begin() {
		// A veto leaves the track prepared but held, so isPause is true and a later play calls
		// begin again.
		if (listener == null || listener.onTrackStart()) {
			player.start();
			// Removing before posting keeps a single tick running when begin is called twice.
			handler.removeCallbacks(tick);
			handler.post(tick);
		} else {
			playing = false;
		}
	}

	private void stop() {
		// The tick is removed even when nothing is loaded; onTrackStop is sent only when a player
		// was actually released.
		handler.removeCallbacks(tick);
		if (player != null) {
			player.release();
			player = null;
			prepared = false;
			playing = false;
			if (listener != null) {
				listener.onTrackStop();
			}
		}
	}

	private void streamError() {
		stop();
		if (listener != null) {
			listener.onTrackStreamError();
		}
	}
}
