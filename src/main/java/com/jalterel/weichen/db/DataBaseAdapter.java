/*
 * Stores and reads the app's music albums, songs, videos, per-thread download positions and game
 * music in one local SQLite database, mapping rows to and from bean objects. The private open
 * helper creates all five tables on first use; open() must run before any other method, because
 * every query and update goes through the shared db field it sets. batchMusic and batchVideo
 * upsert server lists inside transactions, while the find methods rebuild beans by column position
 * and fill in local file paths on external storage. The download-log methods record and restore
 * how far each download thread got, and updatePosition writes the overall state back to the music
 * or video row.
 */
package com.jalterel.weichen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.jalterel.weichen.bean.GameMusicBean;
import com.jalterel.weichen.bean.MusicAblumBean;
import com.jalterel.weichen.bean.MusicBean;
import com.jalterel.weichen.bean.VideoBean;
import com.jalterel.weichen.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataBaseAdapter {

	/**
	 * File name passed to SQLiteOpenHelper; the database is created under this name in the app's
	 * private database directory on first open.
	 */
	private static final String DATABASE_NAME = "weichen.db";

	/**
	 * SQLiteOpenHelper compares this with the version stored in the file to decide whether
	 * onCreate or onUpgrade runs.
	 */
	private static final int DATABASE_VERSION = 1;

	public static final String MUSIC_ABLUM_TABLE_NAME = "t_music_ablum";

	public static final String MUSIC_TABLE_NAME = "t_music";
	
	public static final String VIDEO_TABLE_NAME = "t_video";
	
	public static final String DOWNLOAD_TABLE_NAME = "t_download_log";
	
	public static final String GAME_BGMUSIC_TABLE_NAME = "t_bgmusic";
	
	/**
	 * Primary-key column shared by every table; cursorToGameMusicBean looks it up by this name.
	 */
	public static final String RECORD_ID = "_id";

	/**
	 * Created once in the constructor and closed in close(); open() asks it for the database.
	 */
	private ReaderDbOpenHelper dbOpenHelper;

	public static Object dbLock = new Object();

	/**
	 * Column order here must match the positional getInt/getString indexes used when building
	 * MusicAblumBean, for example index 1 is albumId and index 3 is albumPhoto.
	 */
	public static final String[] MUSIC_ABLUM_PROJECTION = { "_id", "albumId",
			"albumName", "albumPhoto" };

	/**
	 * Positional contract with the MusicBean constructor calls: indexes 0 to 2 are read as ints, 3
	 * to 14 as strings, 15 (down_load_state) and 16 (position) as ints; reordering these names
	 * silently shifts every field.
	 */
	public static final String[] MUSIC_CONTENT_PROJECTION = { "_id", "musicId",
			"ablumId", "name", "fileName", "filePath", "lyrics", "composer",
			"lrcPath", "tryFileName", "tryFilePath", "lyricVersion", "tryTime",
			"localMusicPath", "localLyricPath", "down_load_state", "position" };

	/**
	 * Lists the download-log columns, but getDownloadLogByFileID reads them by name, so this order
	 * is not relied on by position.
	 */
	public static final String[] DOWNLOAD_CONTENT_PROJECTION = { "_id",
			"file_id", "file_type", "thread_num", "position" };

	/**
	 * Positional contract with the VideoBean constructor calls, for example index 15 is
	 * localVideoPath and index 16 is down_load_state; adding or moving a name here requires
	 * updating every constructor call that reads it.
	 */
	public static final String[] VIDEO_CONTENT_PROJECTION = { "_id", "videoId",
			"isVip", "videoCovert", "bigVideoCovert", "subject", "pubTime",
			"videoPath", "replyCount", "collectionCount", "shareCount",
			"videoSize", "playTime", "width", "height", "localVideoPath",
			"down_load_state", "position", "isCollection", "tgpVideoPath",
			"tgpVideoSize", "tgpWidth", "tgpHeight" };

	/** 专辑表字段 */
	public interface MusicAlbumColumns {
		public static final String ALBUM_ID = "albumId";

		public static final String ALBUM_NAME = "albumName";

		public static final String ALBUM_PHOTO = "albumPhoto";
	}
	
	
	/** 音乐表字段 */
	public interface MusicColumns {
		public static final String MUSIC_ID = "musicId";

		/**
		 * Spelled "ablumId" in the music table while the album table uses "albumId"; these strings
		 * are the stored column names, so queries on each table must use its own spelling.
		 */
		public static final String ABLUM_ID = "ablumId";

		public static final String NAME = "name";

		public static final String FILE_NAME = "fileName";

		public static final String FILE_PATH = "filePath";

		public static final String LYRICS = "lyrics";

		public static final String COMPOSER = "composer";

		public static final String LRC_PATH = "lrcPath";

		public static final String TRY_FILE_NAME = "tryFileName";

		public static final String TRY_FILE_PATH = "tryFilePath";

		public static final String LYRIC_VERSION = "lyricVersion";

		public static final String TRY_TIME = "tryTime";

		public static final String LOCAL_MUSIC_PATH = "localMusicPath";

		public static final String LOCAL_LYRIC_PATH = "localLyricPath";

		public static final String DOWN_LOAD_STATE = "down_load_state";

		public static final String POSITION = "position";
	}
	
	/**
	 * Column names of the per-thread download log, where each row holds one thread's byte position
	 * for one file.
	 */
	public interface DownloadColumns {
		
		public static final String FILE_ID = "file_id";
		
		public static final String FILE_TYPE = "file_type";
		
		public static final String THREAD_NUM = "thread_num";
		
		/**
		 * In the log table this is a single thread's position, distinct from the overall position
		 * kept in the music and video tables.
		 */
		public static final String POSITION = "position";
		
		/**
		 * updatePosition compares fileType against FILE_MUSIC; any other value, not only
		 * FILE_VIDEO, updates the video table.
		 */
		public static final int   FILE_MUSIC = 1;
		
		public static final int   FILE_VIDEO = 2;
	}
	
	/** 视频字段 */
	public interface VideoColumns {
		
		public static final String VIDEO_ID = "videoId";

		public static final String IS_VIP = "isVip";

		public static final String VIDEOCOVERT = "videoCovert";

		public static final String BIGVIDEOCOVERT = "bigVideoCovert";

		public static final String SUBJECT = "subject";

		public static final String PUBTIME = "pubTime";

		public static final String VIDEOPATH = "videoPath";

		public static final String REPLYCOUNT = "replyCount";
		
		public static final String COLLECTIONCOUNT = "collectionCount";
		
		public static final String SHARECOUNT = "shareCount";

		public static final String VIDEOSIZE = "videoSize";

		public static final String PLAYTIME = "playTime";

		public static final String WIDTH = "width";

		public static final String HEIGHT = "height";

		public static final String LOCAL_VIDEO_PATH = "localVideoPath";
		
		public static final String DOWN_LOAD_STATE = "down_load_state";

		public static final String POSITION = "position";
  
		public static final String ISCOLLECTION = "isCollection";
		
		public static final String TGPVIDEOPATH = "tgpVideoPath";
		
		public static final String TGPVIDEOSIZE = "tgpVideoSize";
		
		public static final String TGPWIDTH = "tgpWidth";
		
		public static final String TGPHEIGHT = "tgpHeight";
		
	}
	
	/** 游戏配音表 字段*/
	public interface BgMusicColumns {
		
		public static final String BGMUSIC_BASE_URL = "base_url";
		
		public static final String BGMUSIC_RES_URL = "res_url";
		
		public static final String BGMUSIC_FILE_NAME = "file_name";
		
		public static final String BGMUSIC_FILE_PATH = "file_path";
		
		public static final String BGMUSIC_SIZE = "size";
		
		public static final String BGMUSIC_CADENCE_FILE1 = "cadence_file1";
		
		public static final String BGMUSIC_CADENCE_FILE2 = "cadence_file2";
		
		public static final String BGMUSIC_CADENCE_FILE3 = "cadence_file3";
		
		public static final String BGMUSIC_NAME = "name";
		
		public static final String BGMUSIC_MUSIC_PHOTO = "music_photo";
		
		public static final String BGMUSIC_LOAD_POSITION = "load_position";
		
		public static final String BGMUSIC_SCORE = "score";

		public static final String BGMUSIC_DOWN_LOAD_STATE = "down_load_state";
	}

	/**
	 * The schema declares no unique constraint on albumId, musicId or videoId; batchMusic and
	 * batchVideo avoid duplicates by looking a row up before choosing insert or update.
	 */
	public static final String CREATE_TABLE_MUSIC_ABLUM = "create table "
			+ MUSIC_ABLUM_TABLE_NAME
			+ " (_id integer primary key autoincrement,"
			+ "albumId integer,"
			+ "albumName text, " + "albumPhoto text " + ");";

	public static final String CREATE_TABLE_MUSIC = "create table "
			+ MUSIC_TABLE_NAME + " (_id integer primary key autoincrement,"
			+ "musicId integer," + "ablumId integer," + "name text, "
			+ "fileName text, " + "filePath text, " + "lyrics text, "
			+ "composer text, " + "lrcPath text, " + "tryFileName text, "
			+ "tryFilePath text, " + "lyricVersion text, "
			+ "tryTime text, " + "localMusicPath text, "
			+ "localLyricPath text, " + "down_load_state integer, "
			+ "position integer " + ");";
	
	/**
	 * One row per (file_id, file_type, thread_num); nothing in the schema enforces that, so
	 * insertDownloadLog deletes old rows before inserting.
	 */
	public static final String CREATE_TABLE_DOWNLOAD = "create table "
			+ DOWNLOAD_TABLE_NAME + " (_id integer primary key autoincrement,"
			+ "file_id integer," + "file_type integer," + "thread_num integer, "
			+ "position integer " + ");";
	
	public static final String CREATE_TABLE_VIDEO = "create table "
			+ VIDEO_TABLE_NAME + " (_id integer primary key autoincrement,"
			+ "videoId integer," + "isVip integer," + "videoCovert text, "
			+ "bigVideoCovert text, " + "subject text, " + "pubTime text, "
			+ "videoPath text, " + "replyCount integer, "
			+ "collectionCount integer, " + "shareCount integer, "
			+ "videoSize text, " + "playTime text, " + "width integer, "
			+ "height integer, " + "localVideoPath text, "
			+ "down_load_state integer, " + "position integer, "
			+ "isCollection text, " + "tgpVideoPath text, " + "tgpVideoSize text, " + "tgpWidth integer, " + "tgpHeight integer " 
			+ ");";
	
	public static final String CREATE_TABLE_BG_MUSIC = "create table "
			+ GAME_BGMUSIC_TABLE_NAME + " (_id integer primary key autoincrement,"
			+ "base_url text,"
			+ "res_url text,"
			+ "file_name text, "
			+ "file_path text, "
			+ "size text, "
			+ "cadence_file1 text, "
			+ "cadence_file2 text, "
			+ "cadence_file3 text, "
			+ "name text, "
			+ "music_photo text, "
			+ "load_position integer, "
			+ "score integer, "
			+ "down_load_state integer"
			+ ");";
	
	
	

	/**
	 * Null until open() runs; every query and update method dereferences it directly.
	 */
	private SQLiteDatabase db;

	/**
	 * Inner class so it can reach the adapter's CREATE statements; SQLiteOpenHelper calls onCreate
	 * only when the database file does not exist yet.
	 */
	private class ReaderDbOpenHelper extends SQLiteOpenHelper {

		public ReaderDbOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates the album, music, download-log, video and game music tables.
			db.execSQL(CREATE_TABLE_MUSIC_ABLUM);
			db.execSQL(CREATE_TABLE_MUSIC);
			db.execSQL(CREATE_TABLE_DOWNLOAD);
			db.execSQL(CREATE_TABLE_VIDEO);
			db.execSQL(CREATE_TABLE_BG_MUSIC);
		}

		/**
		 * Left empty, so with a version bump the existing tables are kept as they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}

	/**
	 * Building the helper does not touch the disk; the file is opened or created later, in open().
	 */
	public DataBaseAdapter(Context context) {
		dbOpenHelper = new ReaderDbOpenHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	/**
	 * The first call creates the database file and runs onCreate; later calls return the cached
	 * connection held by the helper.
	 */
	public void open() {
		db = dbOpenHelper.getWritableDatabase();
	}

	/**
	 * Closes the connection first, then the helper; both checks allow close() to be called when
	 * open() never ran.
	 */
	public void close() {
		if (db != null) {
			db.close();
		}
		if (dbOpenHelper != null) {
			dbOpenHelper.close();
		}
	}

	/**
	 * Upserts each album by albumId and each of its songs by musicId, all inside one transaction,
	 * so an exception anywhere rolls back the whole batch; synchronized on this adapter, so two
	 * batch calls on the same instance cannot interleave.
	 */
	public synchronized void batchMusic(List<MusicAblumBean> mabList) {
		SQLiteDatabase writableDatabase = db;
		try {
			// Begun inside try so the finally block always ends it; without
			// setTransactionSuccessful being reached, endTransaction rolls back.
			writableDatabase.beginTransaction();
			for (MusicAblumBean mab : mabList) {
				String sql = "";
				// The lookup runs on the same connection inside the open transaction, so it sees
				// rows inserted earlier in this batch; if the list holds albumId 7 twice, the
				// first is inserted and the second becomes an update.
				MusicAblumBean musicAlbum = findMusicAblumById(mab
						.getAlbumId());
				if (musicAlbum == null) {
					sql = "insert into t_music_ablum "
							+ "(albumId,albumName,albumPhoto) "
							+ "values(?,?,?)";
					writableDatabase.execSQL(sql, new Object[] {
							mab.getAlbumId(), mab.getAlbumName(),
							mab.getAlbumPhoto() });
				} else {
					sql = "update t_music_ablum set albumName=?,albumPhoto=? where albumId=?";
					writableDatabase.execSQL(sql, new Object[] {
							mab.getAlbumName(), mab.getAlbumPhoto(),
							mab.getAlbumId()});
				}

				List<MusicBean> musicList = mab.getMusicBeanList();
				// getMusicBeanList must not return null, or the loop throws and the whole batch is
				// rolled back.
				for (MusicBean music : musicList) {
					MusicBean musicBean = findMusicById(music
							.getMusicId());
					if (musicBean == null) {
						// For a new song, down_load_state starts as 1 if a file named after the
						// musicId already exists in the music folder, otherwise 0; for musicId 42
						// the file checked is weichen/music/42.mp3 under external storage.
						int isload = 0;
						int musicId = music.getMusicId();
						String musicPath = "";
						// When there is no card musicPath stays empty and the exists() check below
						// is made against a name with no folder.
						if (Utils.existSdcard()) {
							File sdFile = Environment
									.getExternalStorageDirectory();
							musicPath = sdFile.getAbsolutePath() + "/"
									+ "weichen/music/";
						}
						String musicName = musicId + ".mp3";
						File file = new File(musicPath, musicName);
						if (file.exists()) {
							isload = 1;
						}
						// The position column is not listed, so new rows leave it null.
						sql = "insert into t_music "
								+ "(musicId,ablumId,name,fileName,filePath,lyrics,composer,"
								+ "lrcPath,tryFileName,tryFilePath,lyricVersion,tryTime,localMusicPath,"
								+ "localLyricPath,down_load_state) "
								+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
						writableDatabase
								.execSQL(
										sql,
										new Object[] {
												music.getMusicId(),
												music.getAblumId(),
												music.getName(),
												music.getFileName(),
												music.getFilePath(),
												music.getLyrics(),
												music.getComposer(),
												music.getLrcPath(),
												music.getTryFileName(),
												music.getTryFilePath(),
												music.getLyricVersion(),
												music.getTryTime(),
												music.getLocalMusicPath(),
												music.getLocalLyricPath(),
												isload });
					} else {
						// Updates only the server-supplied fields; localMusicPath, localLyricPath,
						// down_load_state and position keep their values, so a refresh does not
						// reset download progress.
						sql = "update t_music "
								+ "set ablumId=?,name=?,fileName=?,filePath=?,lyrics=?,composer=?,"
								+ "lrcPath=?,tryFileName=?,tryFilePath=?,lyricVersion=?,tryTime=? "
								+ "where musicId=?";
						writableDatabase
								.execSQL(
										sql,
										new Object[] {
												music.getAblumId(),
												music.getName(),
												music.getFileName(),
												music.getFilePath(),
												music.getLyrics(),
												music.getComposer(),
												music.getLrcPath(),
												music.getTryFileName(),
												music.getTryFilePath(),
												music.getLyricVersion(),
												music.getTryTime(),
												music.getMusicId() });
					}
				}
			}
			// Marks the batch for commit; reached only if every statement above succeeded.
			writableDatabase.setTransactionSuccessful();
		} finally {
			writableDatabase.endTransaction();
		}
	}

	/**
	 * Returns every song ordered by musicId, each with local paths recomputed when storage is
	 * mounted and with its album attached; an empty table yields an empty list.
	 */
	public List<MusicBean> findAllMusics() {
		List<MusicBean> musicList = new ArrayList<MusicBean>();
		Cursor c = db.query(MUSIC_TABLE_NAME, MUSIC_CONTENT_PROJECTION,
				null, null, null, null, MusicColumns.MUSIC_ID);
		// Caches the last album so consecutive songs of the same album share one lookup; for rows
		// with ablumId 3, 3, 5, 3 it queries three times, because the cache holds only the
		// previous id.
		int lastAblumId = -1;
		MusicAblumBean mab = null;
		MusicBean musicBean;
		while (c.moveToNext()) {
			musicBean = new MusicBean(c.getInt(0), c.getInt(1), c.getInt(2),
					c.getString(3), c.getString(4), c.getString(5),
					c.getString(6), c.getString(7), c.getString(8),
					c.getString(9), c.getString(10), c.getString(11),
					c.getString(12), c.getString(13), c.getString(14),
					c.getInt(15), c.getInt(16));
			// When storage is mounted, the stored local paths are replaced by paths derived from
			// musicId, for example musicId 42 gives .../weichen/music/42.mp3 and
			// .../weichen/lrc/42.lrc; otherwise the stored values are kept.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File path = Environment.getExternalStorageDirectory();
				String musicPathName = path.getAbsolutePath() + "/"
						+ "weichen/music/";
				String lyricPathName = path.getAbsolutePath() + "/"
						+ "weichen/lrc/";
				String str = String.valueOf(musicBean.getMusicId());
				musicBean.setLocalMusicPath(musicPathName + str + ".mp3");
				musicBean.setLocalLyricPath(lyricPathName + str + ".lrc");
			}
			int ablumId = musicBean.getAblumId();
			// A song whose album row is missing gets a null album, since findMusicAblumById
			// returns null on no match.
			if (ablumId != lastAblumId) {
				mab = findMusicAblumById(ablumId);
				lastAblumId = ablumId;
			}
			musicBean.setMab(mab);
			musicList.add(musicBean);
		}
		c.close();
		return musicList;
	}

	/**
	 * Same mapping as findAllMusics but limited to one album; the album is looked up again for
	 * every row even though all rows share the same ablumId.
	 */
	public List<MusicBean> findMusics(int ablumId) {
		List<MusicBean> musicList = new ArrayList<MusicBean>();
		// 1、表名
		// 2、要查询的字段名
		// 3、where 子句
		// 4、where 条件
		// 5、group by 子句
		// 6、having 子句
		// 7、order by 子句
		Cursor c = db.query(MUSIC_TABLE_NAME, MUSIC_CONTENT_PROJECTION,
				"ablumId=?", new String[] { "" + ablumId }, null, null,
				MusicColumns.MUSIC_ID);
		MusicBean musicBean;
		while (c.moveToNext()) {
			musicBean = new MusicBean(c.getInt(0), c.getInt(1), c.getInt(2),
					c.getString(3), c.getString(4), c.getString(5),
					c.getString(6), c.getString(7), c.getString(8),
					c.getString(9), c.getString(10), c.getString(11),
					c.getString(12), c.getString(13), c.getString(14),
					c.getInt(15), c.getInt(16));
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File path = Environment.getExternalStorageDirectory();
				String musicPathName = path.getAbsolutePath() + "/"
						+ "weichen/music/";
				String lyricPathName = path.getAbsolutePath() + "/"
						+ "weichen/lrc/";
				String str = String.valueOf(musicBean.getMusicId());
				musicBean.setLocalMusicPath(musicPathName + str + ".mp3");
				musicBean.setLocalLyricPath(lyricPathName + str + ".lrc");
			}
			int albumId = musicBean.getAblumId();
			musicBean.setMab(findMusicAblumById(albumId));
			musicList.add(musicBean);
		}
		c.close();
		return musicList;
	}

	/**
	 * Selects songs whose down_load_state is 1, ordered by musicId; only localMusicPath is
	 * recomputed, and no album is attached because setMab is not called.
	 */
	public List<MusicBean> findAllMusicDownloaded() {
		List<MusicBean> musicList = new ArrayList<MusicBean>();
		Cursor c = db.query(MUSIC_TABLE_NAME,
				MUSIC_CONTENT_PROJECTION, "down_load_state=?",
				new String[] { "1" }, null, null, MusicColumns.MUSIC_ID);
		MusicBean musicBean;
		while (c.moveToNext()) {
			musicBean = new MusicBean(c.getInt(0), c.getInt(1), c.getInt(2),
					c.getString(3), c.getString(4), c.getString(5),
					c.getString(6), c.getString(7), c.getString(8),
					c.getString(9), c.getString(10), c.getString(11),
					c.getString(12), c.getString(13), c.getString(14),
					c.getInt(15), c.getInt(16));
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File path = Environment.getExternalStorageDirectory();
				String musicPathName = path.getAbsolutePath() + "/"
						+ "weichen/music/";
				String str = String.valueOf(musicBean.getMusicId());
				musicBean.setLocalMusicPath(musicPathName + str + ".mp3");
			}
			musicList.add(musicBean);
		}
		c.close();
		return musicList;
	}

	/**
	 * Mirror of findAllMusicDownloaded for down_load_state 0; rows whose state is null or any
	 * other value appear in neither list.
	 */
	public List<MusicBean> findAllMusicUnload() {
		List<MusicBean> musicList = new ArrayList<MusicBean>();
		Cursor c = db.query(MUSIC_TABLE_NAME,
				MUSIC_CONTENT_PROJECTION, "down_load_state=?",
				new String[] { "0" }, null, null, MusicColumns.MUSIC_ID);
		MusicBean musicBean;
		while (c.moveToNext()) {
			musicBean = new MusicBean(c.getInt(0), c.getInt(1), c.getInt(2),
					c.getString(3), c.getString(4), c.getString(5),
					c.getString(6), c.getString(7), c.getString(8),
					c.getString(9), c.getString(10), c.getString(11),
					c.getString(12), c.getString(13), c.getString(14),
					c.getInt(15), c.getInt(16));
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File path = Environment.getExternalStorageDirectory();
				String musicPathName = path.getAbsolutePath() + "/"
						+ "weichen/music/";
				String str = String.valueOf(musicBean.getMusicId());
				musicBean.setLocalMusicPath(musicPathName + str + ".mp3");
			}
			musicList.add(musicBean);
		}
		c.close();
		return musicList;
	}

	/**
	 * Returns the first row matching musicId, or null when there is none; callers such as
	 * batchMusic use the null to decide between insert and update.
	 */
	public MusicBean findMusicById(int musicId) {
		MusicBean musicBean = null;
		Cursor c = db.query(MUSIC_TABLE_NAME, MUSIC_CONTENT_PROJECTION,
				"musicId=?", new String[] { "" + musicId }, null, null, null);
		// Only the first row is read, so if duplicates of a musicId existed the rest would be
		// ignored.
		if (c.moveToFirst()) {
			musicBean = new MusicBean(c.getInt(0), c.getInt(1), c.getInt(2),
					c.getString(3), c.getString(4), c.getString(5),
					c.getString(6), c.getString(7), c.getString(8),
					c.getString(9), c.getString(10), c.getString(11),
					c.getString(12), c.getString(13), c.getString(14),
					c.getInt(15), c.getInt(16));
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File path = Environment.getExternalStorageDirectory();
				String musicPathName = path.getAbsolutePath() + "/"
						+ "weichen/music/";
				String lyricPathName = path.getAbsolutePath() + "/"
						+ "weichen/lrc/";
				String str = String.valueOf(musicBean.getMusicId());
				musicBean.setLocalMusicPath(musicPathName + str + ".mp3");
				musicBean.setLocalLyricPath(lyricPathName + str + ".lrc");
			}
		}
		c.close();
		return musicBean;

	}

	/**
	 * Marks each selected song as not downloaded; it neither deletes the row nor removes any file,
	 * and each update runs on its own without a shared transaction.
	 */
	public void deleteMusics(List<MusicBean> selectedMusics) {
		for (MusicBean mb : selectedMusics) {
			ContentValues values = new ContentValues();
			values.put(MusicColumns.DOWN_LOAD_STATE, 0);
			String whereClause = MusicColumns.MUSIC_ID + "=?";
			String[] whereArgs = new String[] { "" + mb.getMusicId() };
			// Matches by musicId, so a bean whose id has no row is skipped silently.
			db.update(MUSIC_TABLE_NAME, values, whereClause, whereArgs);
		}
	}

	/**
	 * Returns the number of rows changed, 0 when no song has this musicId.
	 */
	public int updateLocalMusicPath(int musicId, String localMusicPath) {
		ContentValues values = new ContentValues();
		values.put(MusicColumns.LOCAL_MUSIC_PATH, localMusicPath);
		String whereClause = "musicId = ?";
		String[] whereArgs = { musicId + "" };
		int count = db.update(MUSIC_TABLE_NAME, values, whereClause, whereArgs);
		return count;
	}
	
	public int updateLocalLyricPath(int musicId, String localLyricPath) {
		ContentValues values = new ContentValues();
		values.put(MusicColumns.LOCAL_LYRIC_PATH, localLyricPath);
		String whereClause = "musicId = ?";
		String[] whereArgs = { musicId + "" };
		int count = db.update(MUSIC_TABLE_NAME, values, whereClause, whereArgs);
		return count;
	}

	/**
	 * Albums only, newest albumId first, with no song lists filled in.
	 */
	public List<MusicAblumBean> findAllMusicAblums() {
		List<MusicAblumBean> mabList = new ArrayList<MusicAblumBean>();
		Cursor c = db.query(MUSIC_ABLUM_TABLE_NAME,
				MUSIC_ABLUM_PROJECTION, null, null, null, null,
				MusicAlbumColumns.ALBUM_ID + " desc");
		MusicAblumBean mab;
		while (c.moveToNext()) {
			mab = new MusicAblumBean(c.getInt(0), c.getInt(1), c.getString(2),
					c.getString(3));
			mabList.add(mab);
		}
		c.close();
		return mabList;
	}

	/**
	 * Like findAllMusicAblums but attaches each album's songs, so one album query is followed by
	 * one song query per album, plus one album lookup per song inside findMusics.
	 */
	public List<MusicAblumBean> findAllAblums() {
		List<MusicAblumBean> mabList = new ArrayList<MusicAblumBean>();
		Cursor c = db.query(MUSIC_ABLUM_TABLE_NAME,
				MUSIC_ABLUM_PROJECTION, null, null, null, null,
				MusicAlbumColumns.ALBUM_ID + " desc");
		MusicAblumBean mab;
		while (c.moveToNext()) {
			mab = new MusicAblumBean(c.getInt(0), c.getInt(1), c.getString(2),
					c.getString(3));
			// Keyed by albumId from the album row, which findMusics matches against the music
			// table's ablumId column.
			mab.setMusicBeanList(findMusics(mab.getAlbumId()));
			mabList.add(mab);
		}
		c.close();
		return mabList;
	}

	/**
	 * Returns null when no album has this id; used by batchMusic for the insert-or-update choice
	 * and by the song finders to attach albums.
	 */
	public MusicAblumBean findMusicAblumById(int ablumId) {
		MusicAblumBean musicAblumBean = null;
		Cursor c = db.query(MUSIC_ABLUM_TABLE_NAME,
				MUSIC_ABLUM_PROJECTION, "albumId=?",
				new String[] { "" + ablumId }, null, null, null);
		if (c.moveToFirst()) {
			musicAblumBean = new MusicAblumBean(c.getInt(0), c.getInt(1),
					c.getString(2), c.getString(3));
		}
		c.close();
		return musicAblumBean;
	}
	
	/**
	 * 根据文件ID查找所有线程下载的位置数据
	 */
	public Map<Integer, Integer> getDownloadLogByFileID(Context context, int fileId, int fileType) {
		// Keys are thread numbers and values are positions; a file with no log rows yields an
		// empty map, and a repeated thread_num keeps the value of the last row read.
		Map<Integer, Integer> loadRecordMap = new HashMap<Integer, Integer>();

        String selection = DownloadColumns.FILE_ID + " = ?" + " and " + DownloadColumns.FILE_TYPE + "=?";
        String[] selectionArgs = {String.valueOf(fileId), String.valueOf(fileType)};

		Cursor cursor = db.query(DOWNLOAD_TABLE_NAME, DOWNLOAD_CONTENT_PROJECTION, selection, selectionArgs, null, null, null);
		while (cursor.moveToNext()) {
			//map的第一个key为ThreadID   第二个参数为Position
			loadRecordMap.put(cursor.getInt(cursor.getColumnIndexOrThrow(DownloadColumns.THREAD_NUM)), cursor.getInt(cursor.getColumnIndexOrThrow(DownloadColumns.POSITION)));
		}
		cursor.close();
		
		return loadRecordMap;
	}
	
	 /**
	 * 插入或覆盖下载记录，每次均会将原有记录删除重新插入
	 * @param map
	 * @param fileId
	 * @param fileType
	 */
    public void insertDownloadLog(Map<Integer, Integer> map, int fileId, int fileType){

    	// Delete and inserts share one transaction so a reader never sees the file with its old
    	// rows removed and new ones not yet written.
    	db.beginTransaction();
    	
    	//删除原有下载记录
        String whereClause = DownloadColumns.FILE_ID + " = ?" + " and " + DownloadColumns.FILE_TYPE + "=?";
        String[] whereArgs = {String.valueOf(fileId), String.valueOf(fileType)};
        // Clears every thread row for this file and type first; with an empty map the method
        // leaves the file with no log rows at all.
        db.delete(DOWNLOAD_TABLE_NAME, whereClause, whereArgs);
        
		// Each entry becomes one row: key as thread_num, value as position, for example {0=1024,
		// 1=2048} yields two rows.
		for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
			String sql = "insert into t_download_log (file_id,file_type,thread_num,position) values(?,?,?,?)";
			db.execSQL(sql, new Object[]{fileId, fileType, entry.getKey(), entry.getValue()});
		}
		db.setTransactionSuccessful();
		db.endTransaction();
    }

    

    /**
     * 批量更新下载记录
     * @param map
     * @param fileId
     * @param fileType
     */
     public void batchUpdateDownloadLog(Map<Integer, Integer> map, int fileId, int fileType){

		// Updates only rows that already exist; a thread number with no row is skipped without
		// error, so insertDownloadLog must have created the rows first.
		db.beginTransaction();
		for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
			// The row is identified by all three of file_id, file_type and thread_num, so
			// positions of other files or types are never touched.
			String sql = "update t_download_log set position = ? " + " where file_id = ? and file_type=? and thread_num = ?";
			db.execSQL(sql, new Object[]{entry.getValue(), fileId, fileType, entry.getKey()});
		}
		db.setTransactionSuccessful();
		db.endTransaction();
    }
    
    /**
     * Writes the overall download state and position into the music row (matched by musicId) or
     * the video row (matched by videoId) and returns how many rows changed, 0 if the id is
     * unknown.
     */
    public int updatePosition(int position , int downState , int fileID , int fileType){

        int count = 0;
        if(fileType == DownloadColumns.FILE_MUSIC){
        	ContentValues values = new ContentValues();
        	values.put(MusicColumns.DOWN_LOAD_STATE, downState);
        	values.put(MusicColumns.POSITION, position);
        	String whereClause = "musicId = ?";
            String[] whereArgs = {fileID+""};
            count = db.update(MUSIC_TABLE_NAME, values, whereClause, whereArgs);
        }else{
        	ContentValues values = new ContentValues();
        	values.put(VideoColumns.DOWN_LOAD_STATE, downState);
        	values.put(VideoColumns.POSITION, position);
        	String whereClause = "videoId = ?";
            String[] whereArgs = {fileID+""};
            count = db.update(VIDEO_TABLE_NAME, values, whereClause, whereArgs);
        }
                  

        return count;
    }

    

	/**
	 * Same upsert scheme as batchMusic, keyed by videoId in one all-or-nothing transaction. The
	 * update branch leaves localVideoPath, down_load_state and position untouched.
	 */
	public synchronized void batchVideo(List<VideoBean> vbList) {
		
		// Keeps a local reference so begin and end act on the same connection even if db is
		// reassigned.
		SQLiteDatabase writableDatabase = db;
		try {
			writableDatabase.beginTransaction();
			for (VideoBean video : vbList) {
				String sql = "";
				// Reads through the same connection inside the open transaction, so a videoId
				// repeated in the list is inserted once and then updated.
				VideoBean videoBean = findVideoById(
						video.getVideoId());

				if (videoBean == null) {
					int isload = 0;
					int videoId = video.getVideoId();
					String videoDir = "";
					if (Utils.existSdcard()) {
						File sdFile = Environment
								.getExternalStorageDirectory();
						videoDir = sdFile.getAbsolutePath() + "/"
								+ "weichen/video/";
					}
					// Video files are checked under the .tmp4 extension, for example videoId 9
					// checks weichen/video/9.tmp4; the same name is used by findVideoById.
					String videoName = videoId + ".tmp4";
					File file = new File(videoDir, videoName);
					if (file.exists()) {
						isload = 1;
					}
					// Twenty placeholders match the twenty listed columns, ending with
					// down_load_state; localVideoPath and position are not set here.
					sql = "insert into t_video "
							+ "(videoId,isVip,videoCovert,bigVideoCovert,subject,"
							+ "pubTime,videoPath,replyCount,collectionCount,shareCount,videoSize,playTime,"
							+ "width,height,isCollection,tgpVideoPath,tgpVideoSize,tgpWidth,tgpHeight,down_load_state) "
							+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
					writableDatabase
							.execSQL(
									sql,
									new Object[] { video.getVideoId(),
											video.getIsVip(),
											video.getVideoCovert(),
											video.getBigVideoCovert(),
											video.getSubject(),
											video.getPubTime(),
											video.getVideoPath(),
											video.getReplyCount(),
											video.getCollectionCount(),
											video.getShareCount(),
											video.getVideoSize(),
											video.getPlayTime(),
											video.getWidth(),
											video.getHeight(),
											video.getIsCollection(),
											video.getTgpVideoPath(),
											video.getTgpVideoSize(),
											video.getTgpWidth(),
											video.getTgpHeight(), isload });
				} else {
					sql = "update t_video "
							+ "set isVip=?,videoCovert=?,bigVideoCovert=?,subject=?,"
							+ "pubTime=?,videoPath=?,replyCount=?,collectionCount=?,shareCount=?,"
							+ "videoSize=?,playTime=?,width=?,height=?," + "isCollection=?,"
							+ "tgpVideoPath=?,tgpVideoSize=?,tgpWidth=?,tgpHeight=?"
							+ " where videoId=?";
					writableDatabase
							.execSQL(
									sql,
									new Object[] { video.getIsVip(),
											video.getVideoCovert(),
											video.getBigVideoCovert(),
											video.getSubject(),
											video.getPubTime(),
											video.getVideoPath(),
											video.getReplyCount(),
											video.getCollectionCount(),
											video.getShareCount(),
											video.getVideoSize(),
											video.getPlayTime(),
											video.getWidth(),
											video.getHeight(),
											video.getIsCollection(), video.getTgpVideoPath(), 
											video.getTgpVideoSize(), video.getTgpWidth(),
											video.getTgpHeight(),
											video.getVideoId() });
				}
			}
			writableDatabase.setTransactionSuccessful();
		} finally {
			writableDatabase.endTransaction();
		}
	}
	
	
	/**
	 * Returns the first row for videoId or null; batchVideo relies on the null to choose insert.
	 */
	public VideoBean findVideoById(int videoId) {
		VideoBean videoBean = null;
		Cursor c = db.query(VIDEO_TABLE_NAME, VIDEO_CONTENT_PROJECTION,
				"videoId=?", new String[] { "" + videoId }, null, null, null);
		if (c.moveToFirst()) {
			// Arguments follow VIDEO_CONTENT_PROJECTION by index, so getString(18) is
			// isCollection, stored as text, and 21 and 22 are the tgp width and height.
			videoBean = new VideoBean(c.getInt(0),c.getInt(1),c.getInt(2),c.getString(3),c.getString(4),
					c.getString(5),c.getString(6),c.getString(7),c.getInt(8),c.getInt(9),c.getInt(10),c.getString(11),
					c.getString(12),c.getInt(13),c.getInt(14),c.getString(15),c.getInt(16),c.getInt(17),c.getString(18),
					c.getString(19),c.getString(20),c.getInt(21),c.getInt(22));
			// With storage mounted, the stored localVideoPath is replaced by one derived from
			// videoId; otherwise the column value is kept.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File path = Environment.getExternalStorageDirectory();
				String videoPathName = path.getAbsolutePath() + "/"
						+ "weichen/video/";
				String str = String.valueOf(videoBean.getVideoId());
				videoBean.setLocalVideoPath(videoPathName + str + ".tmp4");
			}
		}
		c.close();
		return videoBean;
	}
    
	
	
	/**
	 * Selects videos whose down_load_state is 1, ordered by videoId; an empty result gives an
	 * empty list.
	 */
	public List<VideoBean> findAllVideoDownloaded() {
		List<VideoBean> videoList = new ArrayList<VideoBean>();
		Cursor c = db.query(VIDEO_TABLE_NAME,VIDEO_CONTENT_PROJECTION,"down_load_state=?", 
				new String[]{"1"}, null,null,VideoColumns.VIDEO_ID);
		VideoBean videoBean;
		while (c.moveToNext()){
			videoBean = new VideoBean(c.getInt(0),c.getInt(1),c.getInt(2),c.getString(3),c.getString(4),
					c.getString(5),c.getString(6),c.getString(7),c.getInt(8),c.getInt(9),c.getInt(10),c.getString(11),
					c.getString(12),c.getInt(13),c.getInt(14),c.getString(15),c.getInt(16),c.getInt(17),c.getString(18),
					c.getString(19),c.getString(20),c.getInt(21),c.getInt(22));
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File path = Environment.getExternalStorageDirectory();
				String videoPathName = path.getAbsolutePath() + "/"
						+ "weichen/video/";
				String str = String.valueOf(videoBean.getVideoId());
				videoBean.setLocalVideoPath(videoPathName + "/" + str + ".tmp4");
			}
			videoList.add(videoBean);
		}
		c.close();
		return videoList;
	}
	
	/**
	 * Reads each field by column name rather than position, so it works with the all-columns
	 * projection used by findAllGameMusic whatever the column order.
	 */
	private GameMusicBean cursorToGameMusicBean(Cursor cursor) {
		
		GameMusicBean gameMusicBean = new GameMusicBean();
		
		// The cursor must already be positioned on a row; the caller advances it.
		gameMusicBean.id = cursor.getInt(cursor.getColumnIndex(RECORD_ID));
		gameMusicBean.baseUrl = cursor.getString(cursor
				.getColumnIndex(BgMusicColumns.BGMUSIC_BASE_URL));
		gameMusicBean.resUrl = cursor.getString(cursor
				.getColumnIndex(BgMusicColumns.BGMUSIC_RES_URL));
		gameMusicBean.fileName = cursor.getString(cursor
				.getColumnIndex(BgMusicColumns.BGMUSIC_FILE_NAME));
		gameMusicBean.filePath = cursor.getString(cursor
				.getColumnIndex(BgMusicColumns.BGMUSIC_FILE_PATH));
		gameMusicBean.size = cursor.getString(cursor
				.getColumnIndex(BgMusicColumns.BGMUSIC_SIZE));
		gameMusicBean.cadenceFile1 = cursor.getString(cursor
				.getColumnIndex(BgMusicColumns.BGMUSIC_CADENCE_FILE1));
		gameMusicBean.cadenceFile2 = cursor.getString(cursor
				.getColumnIndex(BgMusicColumns.BGMUSIC_CADENCE_FILE2));
		gameMusicBean.cadenceFile3 = cursor.getString(cursor
				.getColumnIndex(BgMusicColumns.BGMUSIC_CADENCE_FILE3));
		gameMusicBean.name = cursor.getString(cursor
				.getColumnIndex(BgMusicColumns.BGMUSIC_NAME));
		gameMusicBean.musicPhoto = cursor.getString(cursor
				.getColumnIndex(BgMusicColumns.BGMUSIC_MUSIC_PHOTO));
		gameMusicBean.loadPosition = cursor.getInt(cursor
				.getColumnIndex(BgMusicColumns.BGMUSIC_LOAD_POSITION));
		gameMusicBean.score = cursor.getInt(cursor
				.getColumnIndex(BgMusicColumns.BGMUSIC_SCORE));
		gameMusicBean.downloadState = cursor.getInt(cursor
				.getColumnIndex(BgMusicColumns.BGMUSIC_DOWN_LOAD_STATE));
		return gameMusicBean;
	}
	

	/**
	 * Like deleteMusics: only down_load_state is reset to 0, rows and files remain, and each video
	 * is updated separately.
	 */
	public void deleteVideos(List<VideoBean> selectedVideos) {
		for (VideoBean videoBean : selectedVideos) {
			ContentValues values = new ContentValues();
			values.put(VideoColumns.DOWN_LOAD_STATE, 0);
			String whereClause = VideoColumns.VIDEO_ID + "=?";
			String[] whereArgs = new String[] { "" + videoBean.getVideoId() };
			db.update(VIDEO_TABLE_NAME, values, whereClause, whereArgs);
		}
	}
	
	/**
	 * Returns every game music row mapped through cursorToGameMusicBean.
	 */
	public ArrayList<GameMusicBean> findAllGameMusic() {
		ArrayList<GameMusicBean> musicList = new ArrayList<GameMusicBean>();
		// A null projection selects all columns and no order-by is given, so row order is whatever
		// SQLite returns.
		Cursor c = db.query(GAME_BGMUSIC_TABLE_NAME,
				null, null, null, null, null, null);
		while (c.moveToNext()) {
			GameMusicBean bean = cursorToGameMusicBean(c);
			musicList.add(bean);
		}
		c.close();
		return musicList;
	}
	
	
	/**
	 * Stores the flag as text in isCollection and returns the number of rows changed, 0 for an
	 * unknown videoId.
	 */
	public  int  updateCollection(String isCollection, int videoId){
		
		ContentValues values = new ContentValues();
		values.put(VideoColumns.ISCOLLECTION, isCollection);
		String whereClause = "videoId = ?";
		String[] whereArgs = { videoId + "" };
		int count = db.update(VIDEO_TABLE_NAME, values, whereClause, whereArgs);
		return count;
	}


	
	/**
	 * Runs raw statements as one unit: if any statement throws, setTransactionSuccessful is
	 * skipped and endTransaction rolls back the ones already run; an empty list commits an empty
	 * transaction.
	 */
	public synchronized void execSQLsInTransaction(List<String> sqls) {
	    SQLiteDatabase wdb = db;
	    try {
	        wdb.beginTransaction();
	        // Statements run in list order, so later ones can depend on changes made by earlier
	        // ones in the same call.
	        for (String sql : sqls) {
	            wdb.execSQL(sql);
	        }
	        wdb.setTransactionSuccessful();
	    } finally {
	        wdb.endTransaction();
	    }
	}
    
    
}
