/*
 * Holds one track's metadata, built either from explicit values such as stored rows or from a
 * server JSON array. constractList first stores the music and lyric URL prefixes in two static
 * fields that every instance shares. It then calls the JSON constructor once per array element,
 * and that constructor prepends the prefixes to the relative paths it reads. The prefixes must
 * therefore be set before any JSON construction. They stay set for later calls, and Java
 * serialization skips them because they are static. Local paths, download state, position, size
 * and album bean are filled only by the full constructor or by setters.
 */
package com.jalterel.weichen.bean;

import com.jalterel.weichen.SystemException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicBean implements Serializable {

    private static final long serialVersionUID = -407019559793221713L;

    private int id;

    private int musicId;

    private String name;

    private String fileName;

    private String filePath;

    /**
     * Shared by every instance and replaced on each constractList call. The JSON constructor reads
     * it, so a bean built there keeps the prefix that was current at construction time.
     */
    private static String musicUrl;

    private String lyrics;

    private String composer;

    private String lrcPath;

    /**
     * Lyric counterpart of musicUrl, with the same sharing and overwrite behaviour.
     */
    private static String lyricUrl;

    private String tryFileName;

    private String tryFilePath;

    private String lyricVersion;

    private String tryTime;

    private String localMusicPath;

    private String localLyricPath;

    private int ablumId;
    private Integer fileSize;

    private MusicAblumBean mab;

    private Integer downloadState;

    private String downloadInfo;

    /**
     * No constructor or method in this class assigns musicList or result, so they stay null and 0
     * until a caller sets them.
     */
    public ArrayList<MusicBean> musicList;
    public int result;

    public MusicBean() {
        super();
    }

    private Integer position;

    /**
     * Copies each argument straight into its field. fileSize, mab and downloadInfo are not
     * parameters and stay null.
     */
    public MusicBean(int id, int musicId, int ablumId, String name,
            String fileName, String filePath,
            String lyrics, String composer, String lrcPath, String tryFileName,
            String tryFilePath, String lyricVersion, String tryTime,
            String localMusicPath, String localLyricPath, Integer downloadState,
            Integer position) {
        super();
        this.id = id;
        this.musicId = musicId;
        this.ablumId = ablumId;
        this.name = name;
        this.fileName = fileName;
        this.filePath = filePath;
        this.lyrics = lyrics;
        this.composer = composer;
        this.lrcPath = lrcPath;
        this.tryFileName = tryFileName;
        this.tryFilePath = tryFilePath;
        this.lyricVersion = lyricVersion;
        this.tryTime = tryTime;
        this.localMusicPath = localMusicPath;
        this.localLyricPath = localLyricPath;
        this.downloadState = downloadState;
        this.position = position;
    }

    /**
     * Every key read here is mandatory: org.json's getInt and getString throw JSONException when a
     * key is absent. If the static prefixes were never set, string concatenation inserts the text
     * "null" in front of the paths. id, the local paths, downloadState and position keep their
     * defaults.
     */
    public MusicBean(int ablumId, JSONObject jObj) throws JSONException {
        super();

            this.musicId = jObj.getInt("musicId");
            this.ablumId = ablumId;
            this.name = jObj.getString("name");
            this.fileName = jObj.getString("fileName");
            // The full path is prefix + relative path + file name. For example, prefix "M/",
            // filePath "a/" and fileName "b.mp3" give "M/a/b.mp3". fileName must be assigned
            // before this line.
            this.filePath = musicUrl + jObj.getString("filePath") + this.fileName;
            this.lyrics = jObj.getString("lyrics");
            this.composer = jObj.getString("composer");
            // Unlike filePath, no file name is appended; the lyric path is just the prefix plus
            // the JSON value.
            this.lrcPath = lyricUrl + jObj.getString("lrcPath");
            this.tryFileName = jObj.getString("tryFileName");
            // Built the same way as filePath, from tryFilePath and the tryFileName read just
            // above.
            this.tryFilePath = musicUrl + jObj.getString("tryFilePath") + this.tryFileName;

            this.lyricVersion = jObj.getString("lyricVersion");

            this.tryTime = jObj.getString("tryTime");

    }

    /**
     * The prefixes are stored before the loop because each constructor call reads them. Beans come
     * out in array order and all carry the given ablumId. An empty array gives an empty list. The
     * first malformed element aborts the whole call and rethrows only the message as
     * SystemException, and the prefixes stay replaced even then.
     */
    public static List<MusicBean> constractList(int ablumId,
            String musicPrefix, String lyricsPrefix, JSONArray jsonArray) throws SystemException {
        try {
            musicUrl = musicPrefix;
            lyricUrl = lyricsPrefix;
            List<MusicBean> mbList = new ArrayList<MusicBean>();
            for (int i = 0; i < jsonArray.length(); i++) {
                MusicBean mb = new MusicBean(ablumId, jsonArray.getJSONObject(i));
                mbList.add(mb);
            }
            return mbList;
        } catch (JSONException je) {
            throw new SystemException(je.getMessage());
        }
    }

    public int getMusicId() {
        return musicId;
    }

    public void setMusicId(int musicId) {
        this.musicId = musicId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }


    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public String getComposer() {
        return composer;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }

    public String getLrcPath() {
        return lrcPath;
    }

    public void setLrcPath(String lrcPath) {
        this.lrcPath = lrcPath;
    }

    public String getTryFileName() {
        return tryFileName;
    }

    public void setTryFileName(String tryFileName) {
        this.tryFileName = tryFileName;
    }

    public String getTryFilePath() {
        return tryFilePath;
    }

    public void setTryFilePath(String tryFilePath) {
        this.tryFilePath = tryFilePath;
    }

    public String getLyricVersion() {
        return lyricVersion;
    }

    public void setLyricVersion(String lyricVersion) {
        this.lyricVersion = lyricVersion;
    }

    public String getTryTime() {
        return tryTime;
    }

    public void setTryTime(String tryTime) {
        this.tryTime = tryTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAblumId() {
        return ablumId;
    }

    public void setAblumId(int ablumId) {
        this.ablumId = ablumId;
    }

    public String getLocalMusicPath() {
        return localMusicPath;
    }

    public void setLocalMusicPath(String localMusicPath) {
        this.localMusicPath = localMusicPath;
    }

    public String getLocalLyricPath() {
        return localLyricPath;
    }

    public void setLocalLyricPath(String localLyricPath) {
        this.localLyricPath = localLyricPath;
    }

    public MusicAblumBean getMab() {
        return mab;
    }

    public void setMab(MusicAblumBean mab) {
        this.mab = mab;
    }

    public Integer getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(Integer downloadState) {
        this.downloadState = downloadState;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getDownloadInfo() {
        return downloadInfo;
    }

    public void setDownloadInfo(String downloadInfo) {
        this.downloadInfo = downloadInfo;
    }

    public Integer getFileSize() {
        return fileSize;
    }

    public void setFileSize(Integer fileSize) {
        this.fileSize = fileSize;
    }
}
