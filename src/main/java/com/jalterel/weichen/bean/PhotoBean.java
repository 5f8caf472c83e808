/*
 * Represents one photo or a page of photos parsed from server JSON. The JSON constructor builds a
 * single photo, and constractList turns the "value" array into a plain list. constractObj builds a
 * header bean from paging and album fields and attaches the parsed photos as its photoList. For
 * VIP requests it can first add a synthetic album-entrance item, and it copies the header's
 * resource URL onto each photo. All parsing errors inside constractObj are swallowed, so callers
 * must check for null and for a missing list.
 */
package com.jalterel.weichen.bean;

import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoBean implements Serializable
{
    private static final long serialVersionUID = 2845053379528068219L;
    
    private String name;
    private String path;
    private String bigPicName;
    private String bigPicPath;
    private int width;
    private int height;
    private String isCollection;
    private int replyCount;
    private String commentPicPath;
    /**
     * Filled only by constractObj; beans from the constructor or constractList leave it null.
     */
    public ArrayList<PhotoBean> photoList;
    
    private String middleImgUrl;
    
    private String entrancePhoto;
    
    private String photoNum;
    
    private String albumId;
    
    private String resUrl;
    
    private String totalPage;
    
    /**
     * Not set by any parsing path here, so it starts false on every bean.
     */
    public boolean isCheck;
    
    private Integer id;
    
    private String bigImgUrl;
    
    private String smallImgUrl;
    
    private String collectionCount;
    
    private String result;
    
    private String shareCount;
    
    public static final String COLLECTED = "1";
    
    public PhotoBean()
    {
    	
    }

    /**
     * Seven keys are mandatory: id, name, path, bigPicName, bigPicPath, width and height. If any
     * is missing, JSONException is thrown. The last five keys are optional, and when absent their
     * fields stay 0 or null. resUrl and the three image-URL fields are never read here.
     */
    public PhotoBean(JSONObject jo) throws JSONException
    {
        super();
        this.id = jo.getInt("id");
        this.name = jo.getString("name");
        this.path = jo.getString("path");
        this.bigPicName = jo.getString("bigPicName");
        this.bigPicPath = jo.getString("bigPicPath");
        this.width = jo.getInt("width");
        this.height = jo.getInt("height");
        if (jo.has("replyCount"))
        {
            this.replyCount = jo.getInt("replyCount");
        }
        if (jo.has("commentPicPath"))
        {
            this.commentPicPath = jo.getString("commentPicPath");
        }
        if (jo.has("isCollection"))
        {
            this.isCollection = jo.getString("isCollection");
        }
        if (jo.has("collectionCount"))
        {
            this.collectionCount = jo.getString("collectionCount");
        }
        if (jo.has("shareCount"))
        {
            this.shareCount = jo.getString("shareCount");
        }
    }
    
    /**
     * Requires a "value" array; when it is missing, the JSONException becomes SystemException. An
     * empty array gives an empty list. One bad element fails the whole call, and no partial list
     * is returned.
     */
    public static List<PhotoBean> constractList(JSONObject jsonObject) throws SystemException
    {
        try
        {
            JSONArray jsonArray = jsonObject.getJSONArray("value");
            List<PhotoBean> photoList = new ArrayList<PhotoBean>();
            for (int i = 0; i < jsonArray.length(); i++)
            {
                PhotoBean photoBean = new PhotoBean(jsonArray.getJSONObject(i));
                photoList.add(photoBean);
            }
            return photoList;
            
        }
        catch (JSONException je)
        {
            throw new SystemException(je.getMessage());
        }
    }
    
    /**
     * Returns null when the argument is null or has no "result" key. Otherwise it returns the
     * header bean. If "value" is missing, or if any exception occurs after the header is created,
     * that bean comes back holding only the fields read so far and a null photoList.
     */
    public static PhotoBean constractObj(JSONObject jsonObject, boolean isVip)
    {
        PhotoBean bean = null;
        try
        {
            if (jsonObject != null && jsonObject.has("result"))
            {
                bean = new PhotoBean();
                
                bean.result = jsonObject.getString("result");
                
                if (jsonObject.has("resUrl"))
                {
                    bean.resUrl = jsonObject.getString("resUrl");
                }
                
                if (jsonObject.has("totalPage"))
                {
                    bean.totalPage = jsonObject.getString("totalPage");
                }
                
                if (jsonObject.has("entrancePhoto"))
                {
                    bean.entrancePhoto = jsonObject.getString("entrancePhoto");
                }
                
                if (jsonObject.has("photoNum"))
                {
                    bean.photoNum = jsonObject.getString("photoNum");
                }
                
                if (jsonObject.has("albumId"))
                {
                    bean.albumId = jsonObject.getString("albumId");
                }
                
                // Unlike the constructor, width and height arrive as strings here. A blank value
                // leaves 0. A non-numeric value throws NumberFormatException, which the catch
                // below swallows, so the bean is returned without its list.
                if (jsonObject.has("height"))
                {
                    String heightStr = jsonObject.getString("height");
                    if(Utils.isBlank(heightStr) == false)
                    {
                        bean.height = Integer.parseInt(heightStr);
                    }
                }
                
                if (jsonObject.has("width"))
                {
                    String widthStr = jsonObject.getString("width");
                    if(Utils.isBlank(widthStr) == false)
                    {
                        bean.width = Integer.parseInt(widthStr);
                    }
                }
                
                if (jsonObject.has("value"))
                {
                    JSONArray jsonArray = jsonObject.getJSONArray("value");
                    ArrayList<PhotoBean> photoList = new ArrayList<PhotoBean>();
                    // The entrance item goes first only when isVip is true and both entrancePhoto
                    // and albumId are non-blank. For example, with isVip true, entrancePhoto
                    // "e.jpg" and albumId "7", the list is [entrance item, photo 1, photo 2, …].
                    // If either field is blank, the list holds only the array photos.
                    if(isVip && Utils.isBlank(bean.entrancePhoto)==false && Utils.isBlank(bean.albumId)==false)
                    {
                        // Album entrance item shown ahead of the photos
                        PhotoBean pb = new PhotoBean();
                        pb.albumId = bean.albumId;
                        pb.photoNum = bean.photoNum;
                        pb.entrancePhoto = bean.entrancePhoto;
                        // Parsed photos keep photoType 0, so this value is the only thing that
                        // tells the entrance item apart in the list.
                        pb.photoType = 11;
                        pb.width = bean.width;
                        pb.height = bean.height;
                        photoList.add(pb);
                    }
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        PhotoBean photoBean = new PhotoBean(jsonArray.getJSONObject(i));
                        // The header's resUrl is copied only when non-blank. Otherwise each
                        // photo's resUrl stays null, because the constructor never reads that key.
                        if(!Utils.isBlank(bean.resUrl))
                        {
                            photoBean.resUrl = bean.resUrl;
                        }
                        photoList.add(photoBean);
                    }
                    bean.photoList = photoList;
                    return bean;
                }
            }
        }
        catch (Exception e)
        {
        }
        return bean;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getPath()
    {
        return path;
    }
    
    public void setPath(String path)
    {
        this.path = path;
    }
    
    public String getBigPicName()
    {
        return bigPicName;
    }
    
    public void setBigPicName(String bigPicName)
    {
        this.bigPicName = bigPicName;
    }
    
    public String getBigPicPath()
    {
        return bigPicPath;
    }
    
    public void setBigPicPath(String bigPicPath)
    {
        this.bigPicPath = bigPicPath;
    }
    
    public int getWidth()
    {
        return width;
    }
    
    public void setWidth(int width)
    {
        this.width = width;
    }
    
    public int getHeight()
    {
        return height;
    }
    
    public void setHeight(int height)
    {
        this.height = height;
    }
    
    public String getIsCollection()
    {
        return isCollection;
    }
    
    public void setIsCollection(String isCollection)
    {
        this.isCollection = isCollection;
    }

	public String getResUrl() {
		return resUrl;
	}

	public void setResUrl(String resUrl) {
		this.resUrl = resUrl;
	}

	public String getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(String totalPage) {
		this.totalPage = totalPage;
	}

	public String getEntrancePhoto() {
		return entrancePhoto;
	}

	public void setEntrancePhoto(String entrancePhoto) {
		this.entrancePhoto = entrancePhoto;
	}

	public String getPhotoNum() {
		return photoNum;
	}

	public void setPhotoNum(String photoNum) {
		this.photoNum = photoNum;
	}

	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public String getCommentPicPath() {
		return commentPicPath;
	}

	public void setCommentPicPath(String commentPicPath) {
		this.commentPicPath = commentPicPath;
	}

	public String getMiddleImgUrl() {
		return middleImgUrl;
	}

	public void setMiddleImgUrl(String middleImgUrl) {
		this.middleImgUrl = middleImgUrl;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getBigImgUrl() {
		return bigImgUrl;
	}

	public void setBigImgUrl(String bigImgUrl) {
		this.bigImgUrl = bigImgUrl;
	}

	public String getSmallImgUrl() {
		return smallImgUrl;
	}

	public void setSmallImgUrl(String smallImgUrl) {
		this.smallImgUrl = smallImgUrl;
	}

	public String getCollectionCount() {
		return collectionCount;
	}

	public void setCollectionCount(String collectionCount) {
		this.collectionCount = collectionCount;
	}

	public String getShareCount() {
		return shareCount;
	}

	public void setShareCount(String shareCount) {
		this.shareCount = shareCount;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	/**
	 * Left at 0 by both constructors and set to 11 only for the entrance item created in
	 * constractObj.
	 */
	private int photoType;

	public int getPhotoType() {
		return photoType;
	}

	public void setPhotoType(int photoType) {
		this.photoType = photoType;
	}
}
