/*
 * Turns music records into a Playlist of Track and Album pairs, choosing for each track between
 * the local file and the URL-encoded trial stream. Also checks whether a local copy of a song
 * exists.
 */
package com.jalterel.weichen.helper;

import com.jalterel.weichen.bean.MusicBean;
import com.jalterel.weichen.media.Album;
import com.jalterel.weichen.media.Playlist;
import com.jalterel.weichen.media.Track;
import com.jalterel.weichen.util.Utils;

import java.io.File;
import java.util.List;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;

public class ScanHelper {

	private final static String TAG = "ScanHelper";

	// 格式化歌曲列表
	public static Playlist formatMusicList(List<MusicBean> mbList) {
		Playlist mPlaylist = new Playlist();
		// Each track gets its own new Album built from the bean's album id and name, and tracks
		// are added in list order.
		for (int i = 0; i < mbList.size(); i++) {
			MusicBean musicBean = mbList.get(i);
			Album album = new Album();
			album.setId(musicBean.getAblumId());
			album.setName(musicBean.getMab().getAlbumName());
			Track track = new Track();
			track.setId(musicBean.getMusicId());
			track.setName(musicBean.getName());
			track.setUrl(musicBean.getLrcPath());
			/** 优先考虑已下载的歌曲 */
			if (!Utils.isBlank(musicBean.getLocalMusicPath())) {
				/** 判断文件是否存在 */
				File file = new File(musicBean.getLocalMusicPath());
				if (file.exists()) {
					track.setAudition(false);
					track.setStream(musicBean.getLocalMusicPath());
				} else {
					track.setAudition(true);
					// If encoding throws URIException, the stack trace is printed and the stream
					// stays unset, but the track is still added.
					try {
						track.setStream(URIUtil.encodePath(musicBean.getTryFilePath(), "UTF-8"));
					} catch (URIException e) {
						e.printStackTrace();
					}
				}
			} else {
				/** 默认设置为试听 */
				track.setAudition(true);
				try {
					track.setStream(URIUtil.encodePath(musicBean.getTryFilePath(), "UTF-8"));
				} catch (URIException e) {
					e.printStackTrace();
				}
			}
			// 设置优先显示的歌词
			if (!Utils.isBlank(musicBean.getLocalLyricPath())) {
				File file = new File(musicBean.getLocalLyricPath());
				if (file.exists())
					track.setLrcfile(musicBean.getLocalLyricPath());
			}
			// 设置默认显示的歌词
			track.setLrcwriter(musicBean.getLyrics());
			track.setCompose(musicBean.getComposer());
			mPlaylist.addTrack(track, album);
		}
		return mPlaylist;
	}

	// 格式化app音乐
	public static Playlist findAppMusic(List<MusicBean> mbList) {
		Playlist mPlaylist = new Playlist();
		Album album = new Album();
		album.setId(1);
		album.setName("寻找爱");
		for (int i = 0; i < mbList.size(); i++) {

		}
		return mPlaylist;
	}

	// 歌曲是否已下载到本地
	public static boolean isDownLoaded(String localMusicPath) {
		if (!Utils.isBlank(localMusicPath)) {
			File file = new File(localMusicPath);
			if (file.exists()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
