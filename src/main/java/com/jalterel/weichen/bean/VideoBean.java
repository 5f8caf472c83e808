/*
 * Holds one video's metadata parsed from a server JSON object, plus local-only state that is never
 * read from JSON: download state, list position, local file path and file size. The JSON
 * constructor fills the server fields, and constractList applies it to every element of an array,
 * turning any parse error into a SystemException. The full constructor and the setters let callers
 * rebuild or update a bean from other storage. Serializable lets whole instances be passed or
 * stored.
 */
package com.jalterel.weichen.bean;

import com.jalterel.weichen.SystemException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoBean implements Serializable{
	
	/**
	 * These are the values expected in isVip, but the JSON constructor copies the server's integer
	 * as-is without checking it is one of them.
	 */
	public static final int COMMON_USER = 0;// 普通用户
	public static final int VIP_USER = 1;// VIP用户

	/**
	 * Keeps serialized instances readable after compatible field changes; changing this value
	 * makes beans serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 6000144387839042761L;
	/**
	 * These are the values expected in isCollection; they are strings because the JSON constructor
	 * reads the flag with getString.
	 */
	public static final String NOTCOLLECTED = "0";// 未收藏
	public static final String COLLECTED = "1";// 已收藏
	
	/**
	 * Filled from the JSON key "id"; the separate id field below is never set from JSON.
	 */
	private int videoId;
	/**
	 * Set only by the full constructor or setId, so a bean built from JSON keeps 0 here.
	 */
	private int id;
	private int isVip;// vip:1表示VIP；0表示普通用户
	private String videoCovert;//缩略图
	private String bigVideoCovert;//大图
	private String subject;//标题
	private String pubTime;//时间
	private String videoPath;//视频路径
	private int replyCount;//评论量
	private int collectionCount;//收藏量
	private int shareCount;//分享量
	private String videoSize;//视频大小
	private String playTime;//视频时长
	private int width;//宽
	private int height;//高
	/**
	 * Not read from JSON and not taken by either constructor; only setFileSize fills it, otherwise
	 * it stays null.
	 */
	private Integer fileSize;//视频文件大小
	//不从JSON中读取
	private String localVideoPath;
	/**
	 * Boxed Integer, so it stays null on beans built from JSON until setDownloadState is called;
	 * unboxing it in that state throws NullPointerException.
	 */
	private Integer downloadState;
	private Integer position;//列表位置
	private String isCollection;//是否已收藏

	private String tgpVideoPath;//体验视频地址
	private String tgpVideoSize;//体验视频大小
	private int tgpWidth;//体验视频宽
	private int tgpHeight;//体验视频高
	
	public VideoBean() {}
	
	/**
	 * Takes id before videoId, the reverse of the field order, so callers must pass them in that
	 * order; fileSize is not a parameter and stays null.
	 */
	public VideoBean(int id, int videoId, int isVip, String videoCovert,
			String bigVideoCovert, String subject, String pubTime,
			String videoPath, int replyCount, int collectionCount,
			int shareCount, String videoSize, String playTime, int width,
			int height, String localVideoPath, Integer downloadState,
			Integer position, String isCollection,String tgpVideoPath,
			String tgpVideoSize,int tgpWidth,int tgpHeight)
	{
		super();
		this.id = id;
		this.videoId = videoId;
		this.isVip = isVip;
		this.videoCovert = videoCovert;
		this.bigVideoCovert = bigVideoCovert;
		this.subject = subject;
		this.pubTime = pubTime;
		this.videoPath = videoPath;
		this.replyCount = replyCount;
		this.collectionCount = collectionCount;
		this.shareCount = shareCount;
		this.videoSize = videoSize;
		this.playTime = playTime;
		this.width = width;
		this.height = height;
		this.localVideoPath = localVideoPath;
		this.downloadState = downloadState;
		this.position = position;
		this.isCollection = isCollection;
		this.tgpVideoPath = tgpVideoPath;
		this.tgpVideoSize = tgpVideoSize;
		this.tgpWidth = tgpWidth;
		this.tgpHeight = tgpHeight;
		
	}

	/**
	 * Every key read here is required, because getInt and getString throw JSONException when a key
	 * is missing, and the exception goes to the caller. id, fileSize, localVideoPath,
	 * downloadState and position keep their defaults of 0 or null.
	 */
	public VideoBean(JSONObject json) throws JSONException{
				
		// The server's "id" becomes videoId, not id.
		this.videoId = json.getInt("id");
		this.isVip = json.getInt("isVip");
		this.videoCovert = json.getString("videoCovert");
		this.bigVideoCovert = json.getString("bigVideoCovert");
		this.subject = json.getString("subject");
		this.pubTime = json.getString("pubTime");
		this.videoPath = json.getString("videoPath");
		this.replyCount = json.getInt("replyCount");
		this.collectionCount = json.getInt("collectionCount");
		this.shareCount = json.getInt("shareCount");
		this.videoSize = json.getString("videoSize");		
		this.playTime = json.getString("playTime");
		this.width = json.getInt("width");
		this.height = json.getInt("height");
		this.isCollection = json.getString("isCollection");//是否已收藏: 1:已收藏 0:未收藏	
		this.tgpVideoPath = json.getString("tgpVideoPath");
		this.tgpVideoSize = json.getString("tgpVideoSize");
		this.tgpWidth = json.getInt("tgpWidth");
		this.tgpHeight = json.getInt("tgpHeight");
	}
	
	
	/**
	 * Builds beans in array order, and an empty array gives an empty list. One element missing a
	 * required key aborts the whole call: no partial list is returned, and the JSONException's
	 * message is rethrown inside a SystemException.
	 */
	public static List<VideoBean> constractList(JSONArray jsonArray)	
			throws SystemException{
		
		try {
			List<VideoBean> list = new ArrayList<VideoBean>();
			for (int i = 0; i < jsonArray.length(); i++)
			{	
				list.add(new VideoBean( jsonArray.getJSONObject(i)));
			}

			return list;
		}
		catch (JSONException je)
		{
			throw new SystemException(je.getMessage());
		}
	}
	
	
	
	/**
	 * Returns the id set by the full constructor or setId; for beans built from JSON it is 0, and
	 * the server's identifier is in getVideoId.
	 */
	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public int getIsVip() {
		return isVip;
	}


	public void setIsVip(int isVip) {
		this.isVip = isVip;
	}


	public String getVideoCovert() {
		return videoCovert;
	}


	public void setVideoCovert(String videoCovert) {
		this.videoCovert = videoCovert;
	}


	public String getBigVideoCovert() {
		return bigVideoCovert;
	}


	public void setBigVideoCovert(String bigVideoCovert) {
		this.bigVideoCovert = bigVideoCovert;
	}


	public String getSubject() {
		return subject;
	}


	public void setSubject(String subject) {
		this.subject = subject;
	}


	public String getPubTime() {
		return pubTime;
	}


	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}


	public String getVideoPath() {
		return videoPath;
	}


	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}


	public int getReplyCount() {
		return replyCount;
	}


	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}


	public int getCollectionCount() {
		return collectionCount;
	}


	public void setCollectionCount(int collectionCount) {
		this.collectionCount = collectionCount;
	}


	public int getShareCount() {
		return shareCount;
	}


	public void setShareCount(int shareCount) {
		this.shareCount = shareCount;
	}


	public String getVideoSize() {
		return videoSize;
	}


	public void setVideoSize(String videoSize) {
		this.videoSize = videoSize;
	}


	public String getPlayTime() {
		return playTime;
	}


	public void setPlayTime(String playTime) {
		this.playTime = playTime;
	}


	public int getVideoId() {
		return videoId;
	}


	public void setVideoId(int videoId) {
		this.videoId = videoId;
	}


	public int getWidth() {
		return width;
	}


	public void setWidth(int width) {
		this.width = width;
	}


	public int getHeight() {
		return height;
	}


	public void setHeight(int height) {
		this.height = height;
	}


	public String getLocalVideoPath() {
		return localVideoPath;
	}


	public void setLocalVideoPath(String localVideoPath) {
		this.localVideoPath = localVideoPath;
	}


	/**
	 * May return null for beans built from JSON, since downloadState is never read there.
	 */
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


	public Integer getFileSize() {
		return fileSize;
	}


	public void setFileSize(Integer fileSize) {
		this.fileSize = fileSize;
	}


	public String getIsCollection() {
		return isCollection;
	}


	public void setIsCollection(String isCollection) {
		this.isCollection = isCollection;
	}

	public String getTgpVideoPath() {
		return tgpVideoPath;
	}

	public void setTgpVideoPath(String tgpVideoPath) {
		this.tgpVideoPath = tgpVideoPath;
	}

	public String getTgpVideoSize() {
		return tgpVideoSize;
	}

	public void setTgpVideoSize(String tgpVideoSize) {
		this.tgpVideoSize = tgpVideoSize;
	}

	public int getTgpWidth() {
		return tgpWidth;
	}

	public void setTgpWidth(int tgpWidth) {
		this.tgpWidth = tgpWidth;
	}

	public int getTgpHeight() {
		return tgpHeight;
	}

	public void setTgpHeight(int tgpHeight) {
		this.tgpHeight = tgpHeight;
	}	
}
