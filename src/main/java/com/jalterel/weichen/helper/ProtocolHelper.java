/*
 * Builds signed form requests for a passport service, a content service and a push service, sends
 * them through one shared HttpClient, and hands back the parsed JSON replies. The constructor
 * reads the channel id, the IMEI and any saved user's uid, token and username once. Every later
 * request reuses those fields, and nothing here reassigns them, so a helper built while no user is
 * saved keeps sending null credentials. Most methods follow one path: fill a PostParameter array,
 * sign it with Utils.getHMac, copy it into an array one slot longer with the hmac last, then post
 * and parse the Response. Some methods also write the raw JSON to external storage, and the
 * matching fromLocal methods parse that text later without a request.
 */
package com.jalterel.weichen.helper;

import android.content.Context;
import android.os.Environment;

import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.bean.GalleryBean;
import com.jalterel.weichen.bean.PhotoBean;
import com.jalterel.weichen.bean.UserBean;
import com.jalterel.weichen.bean.VersionBean;
import com.jalterel.weichen.internet.HttpClient;
import com.jalterel.weichen.internet.PostParameter;
import com.jalterel.weichen.internet.Response;
import com.jalterel.weichen.media.Album;
import com.jalterel.weichen.util.SharedPref;
import com.jalterel.weichen.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.util.URIUtil;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state beyond the values fixed in the constructor, so one instance can serve many calls
 * as long as the stored login stays the same.
 */
public class ProtocolHelper {
    /**
     * Base address for the content endpoints; the passport and push methods build their requests
     * from their own local base address instead.
     */
    public static final String BASE_URL = "http://dpi.service.example";
    public static final String RES_URL = "http://203.0.113.10";
    /**
     * Sent as clientType only by register, login, getRanks and getOwnerRank.
     */
    public static final int CLIENT_TYPE = 2;

    /**
     * One client instance shared by every request this helper makes.
     */
    HttpClient httpClient = null;
    /**
     * Read from Utils in the constructor and sent as unionId; never refreshed afterwards.
     */
    private String channelId;
    /**
     * May be null; register replaces null with an empty string, but getMessage sends it as is.
     */
    private String imei;
    /**
     * This and the next two fields stay null when no UserBean was saved, because the constructor
     * only assigns them inside the null check.
     */
    private String uid;
    private String token;
    private String username;

    /**
     * Captures device and login state once; after login or logout a new instance is needed so that
     * requests carry the new credentials.
     */
    public ProtocolHelper(Context ctx) {
        this.httpClient = new HttpClient();
        channelId = Utils.getChannelId(ctx);
        imei = Utils.getIMEI(ctx);
        UserBean ub = SharedPref.getUserBean(ctx);
        // With no saved user, token, uid and username stay null; only getRanks and scoreJump check
        // for that case, and every other method passes them on unchanged.
        if (ub != null) {
            uid = ub.getUid();
            token = ub.getToken();
            username = ub.getUsername();
        }

    }

    /**
     * Signs eight registration fields and posts them to the register path; regIp is always empty
     * and a null IMEI becomes an empty string so the signature never sees null.
     */
    public JSONObject register(String userName, String password, String nickname)
            throws SystemException {
        String baseUrl = "http://passport.service.example";
        PostParameter params[] = new PostParameter[8];
        params[0] = new PostParameter("unionId", channelId);
        params[1] = new PostParameter("username", userName);
        params[2] = new PostParameter("password", password);
        params[3] = new PostParameter("nick", nickname);
        params[4] = new PostParameter("regIp", "");
        params[5] = new PostParameter("imei", imei == null ? "" : imei);
        params[6] = new PostParameter("clientType", CLIENT_TYPE);
        params[7] = new PostParameter("prodCode", "9004");

        // The signature is computed before the hmac entry exists, so it covers only the eight
        // business fields in the order they were placed.
        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[9];
        // The copy keeps that order and leaves index 8 for the hmac, so the server receives the
        // signed fields followed by their signature.
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[8] = new PostParameter("hmac", hmac);

        Response clientRes = httpClient.post(baseUrl + "/auth/register",
                params_all);
        JSONObject jsonObject = clientRes.asJSONObject();
        return jsonObject;
    }

    /**
     * Same signing pattern as register, with seven fields; signonIp and serverIp are always sent
     * empty.
     */
    public JSONObject login(String loginname, String password)
            throws SystemException {
        String baseUrl = "http://passport.service.example";
        PostParameter params[] = new PostParameter[7];
        params[0] = new PostParameter("unionId", channelId);
        params[1] = new PostParameter("username", loginname);
        params[2] = new PostParameter("password", password);
        params[3] = new PostParameter("signonIp", "");
        params[4] = new PostParameter("serverIp", "");
        params[5] = new PostParameter("prodCode", "9004");
        params[6] = new PostParameter("clientType", CLIENT_TYPE);

        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[8];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[7] = new PostParameter("hmac", hmac);

        Response clientRes = httpClient.post(baseUrl + "/auth/login",
                params_all);
        JSONObject jsonObject = clientRes.asJSONObject();
        return jsonObject;
    }

    /**
     * Sends only the stored credentials, so the reply depends on the constructor having found a
     * saved user.
     */
    public JSONObject getUserInfo() throws SystemException {
        String baseUrl = "http://passport.service.example";
        PostParameter params[] = new PostParameter[4];
        params[0] = new PostParameter("token", token);
        params[1] = new PostParameter("uid", uid);
        params[2] = new PostParameter("username", username);
        params[3] = new PostParameter("prodCode", "9004");

        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[5];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[4] = new PostParameter("hmac", hmac);

        Response clientRes = httpClient.post(baseUrl + "/auth/getUserDetails",
                params_all);
        JSONObject jsonObject = clientRes.asJSONObject();
        return jsonObject;
    }

    /**
     * Sends the stored credentials plus six profile fields from user; each null field becomes an
     * empty string before signing, so the hmac is never computed over null.
     */
    public JSONObject fullFillInfo(UserBean user, File file)
            throws SystemException {
        String baseUrl = "http://passport.service.example";
        PostParameter params[] = new PostParameter[10];
        params[0] = new PostParameter("token", token);
        params[1] = new PostParameter("uid", uid);
        params[2] = new PostParameter("username", username);
        params[3] = new PostParameter("prodCode", "9004");
        params[4] = new PostParameter("nick",
                user.getNick() == null ? "" : user.getNick());
        params[5] = new PostParameter("cellphone",
                user.getCellphone() == null ? "" : user.getCellphone());
        params[6] = new PostParameter("email",
                user.getEmail() == null ? "" : user.getEmail());
        params[7] = new PostParameter("sex",
                user.getSex() == null ? "" : user.getSex());
        // A non-null birthday has the fixed time " 00:00:00" appended, so a value B is sent as "B
        // 00:00:00".
        params[8] = new PostParameter(
                "birthday",
                user.getBirthday() == null ? "" : user.getBirthday() + " 00:00:00");
        params[9] = new PostParameter("signature",
                user.getSignature() == null ? "" : user.getSignature());
        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[11];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[10] = new PostParameter("hmac", hmac);
        Response clientRes;
        // Both branches send the same signed parameters; with a file the request becomes multipart
        // and the file goes under the field name userHeadName.
        if (file != null) {
            clientRes = httpClient.multPartURL("userHeadName", baseUrl
                    + "/auth/fullFillInfo", params_all, file);
        } else {
            clientRes = httpClient.post(baseUrl + "/auth/fullFillInfo",
                    params_all);
        }
        JSONObject jsonObject = clientRes.asJSONObject();
        return jsonObject;
    }

    /**
     * All three password values are sent unchanged; this method never compares newPwd with
     * confirmPwd itself.
     */
    public JSONObject resetPassword(String oldPwd, String newPwd,
            String confirmPwd) throws SystemException {
        String baseUrl = "http://passport.service.example";
        PostParameter params[] = new PostParameter[7];
        params[0] = new PostParameter("token", token);
        params[1] = new PostParameter("username", username);
        params[2] = new PostParameter("uid", uid);
        params[3] = new PostParameter("prodCode", "9004");
        params[4] = new PostParameter("oldPwd", oldPwd);
        params[5] = new PostParameter("newPwd", newPwd);
        params[6] = new PostParameter("confirmPwd", confirmPwd);

        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[8];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[7] = new PostParameter("hmac", hmac);

        Response clientRes = httpClient.post(baseUrl + "/auth/changePwd",
                params_all);
        JSONObject jsonObject = clientRes.asJSONObject();
        return jsonObject;
    }

    // *****************************************************************
    // dpi urls*****************************************************/
    public JSONObject addOpinion(String comment, String contract)
            throws SystemException {
        // Signs only comment and contract, so feedback is posted without any user credentials.
        PostParameter params[] = new PostParameter[2];
        params[0] = new PostParameter("comment", comment);
        params[1] = new PostParameter("contract", contract);
        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[3];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[2] = new PostParameter("hmac", hmac);

        Response clientRes = httpClient.post(BASE_URL + "/opinion/addOpinion",
                params_all);
        JSONObject jsonObject = clientRes.asJSONObject();
        return jsonObject;
    }

    /**
     * Requests one page of the journey list; pageIndex is passed through unchanged as pageNo.
     */
    public JSONObject getSchedules(int pageIndex) throws SystemException {
        PostParameter params[] = new PostParameter[5];
        params[0] = new PostParameter("pageNo", pageIndex);
        params[1] = new PostParameter("token", token);
        params[2] = new PostParameter("uid", uid);
        params[3] = new PostParameter("username", username);
        params[4] = new PostParameter("prodCode",
                "9004");

        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[6];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[5] = new PostParameter("hmac", hmac);

        JSONObject jsonObject = httpClient.post(BASE_URL + "/journey/list",
                params_all).asJSONObject();
        return jsonObject;

    }

    /**
     * The type field is always 0 here; only journeyId varies between calls.
     */
    public JSONObject addStatistics(int journeyId) throws SystemException {
        PostParameter params[] = new PostParameter[6];
        params[0] = new PostParameter("token", token);
        params[1] = new PostParameter("username", username);
        params[2] = new PostParameter("uid", uid);
        params[3] = new PostParameter("prodCode", "9004");
        params[4] = new PostParameter("type", 0);
        params[5] = new PostParameter("journeyId", journeyId);

        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[7];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[6] = new PostParameter("hmac", hmac);

        JSONObject jsonObject = httpClient.post(BASE_URL + "/journey/addStatistics",
                params_all).asJSONObject();
        return jsonObject;
    }

    /**
     * Always sends empty credentials whatever the login state, so every user receives the same
     * gallery list.
     */
    public List<GalleryBean> getGallerysAndSaveLocal(String savedFileName)
            throws SystemException {
        PostParameter params[] = new PostParameter[4];
        params[0] = new PostParameter("token", "");
        params[1] = new PostParameter("uid", "");
        params[2] = new PostParameter("username", "");
        params[3] = new PostParameter("prodCode", "9004");

        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[5];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[4] = new PostParameter("hmac", hmac);
        Response response = httpClient.post(BASE_URL + "/gallery/list",
                params_all);
        // The raw body is kept as text so it can be saved exactly as received for
        // getGallerysFromLocal.
        String jsonData = response.asString();
        // With no external storage nothing is saved, but the list is still built and returned from
        // the live response.
        if (Utils.existSdcard()) {
            File sdFile = Environment.getExternalStorageDirectory();
            String filePath = sdFile.getAbsolutePath() + "/" + "weichen" + "/" + "gallery";
            Utils.saveJsonToFile(jsonData, filePath, savedFileName);
        }
        return GalleryBean.constractList(response.asJSONObject());
    }

    /**
     * Rebuilds the same list as getGallerysAndSaveLocal from text saved earlier; malformed text
     * raises JSONException from the JSONObject constructor.
     */
    public List<GalleryBean> getGallerysFromLocal(String jsondata)
            throws SystemException, JSONException {
        JSONObject jsonObject = new JSONObject(jsondata);
        return GalleryBean.constractList(jsonObject);
    }

    /**
     * Unboxes galleryId, so a null id throws before any request is sent; the id goes out under the
     * key ablumId.
     */
    public JSONObject getPhotosAndSaveToLocal(Integer galleryId, int pageNo)
            throws SystemException {
        PostParameter params[] = new PostParameter[6];
        params[0] = new PostParameter("token", token);
        params[1] = new PostParameter("uid", uid);
        params[2] = new PostParameter("username", username);
        params[3] = new PostParameter("prodCode", "9004");
        params[4] = new PostParameter("ablumId", galleryId.intValue());
        params[5] = new PostParameter("pageNo", pageNo);

        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[7];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[6] = new PostParameter("hmac", hmac);

        Response response = httpClient.post(BASE_URL + "/photo/list",
                params_all);


        String savedFileName;
        String jsonData = response.asString();
        if (Utils.existSdcard()) {
            File sdFile = Environment.getExternalStorageDirectory();

            String filePath = sdFile.getAbsolutePath() + "/" + "weichen" + "/" + "gallery";

            // The cache name is derived from the id, for example gallery 12 is saved as photo12 in
            // the gallery folder.
            savedFileName = "photo" + galleryId;
            Utils.saveJsonToFile(jsonData, filePath, savedFileName);
        }
        // Returns the JSON object rather than beans; getPhotosFromLocal turns saved text into
        // PhotoBean lists.
        return response.asJSONObject();
    }

    /**
     * Parses text saved by getPhotosAndSaveToLocal; bad text raises JSONException.
     */
    public List<PhotoBean> getPhotosFromLocal(String jsonData)
            throws SystemException, JSONException {
        JSONObject jsonObject = new JSONObject(jsonData);
        return PhotoBean.constractList(jsonObject);
    }

    /**
     * Makes no request; returns a one-element list built in memory with id 1, album id 1 and five
     * songs.
     */
    public List<Album> getAlbums() throws SystemException {
        List<Album> albums = new ArrayList<Album>();
        Album album = new Album();
        album.setId(1);
        album.setAlbumID(1);
        album.setNumsongs(5);

        albums.add(album);

        return albums;
    }

    /**
     * Like the gallery list, this sends empty credentials whatever the login state.
     */
    public JSONObject getMusics() throws SystemException {
        String baseUrl = "http://dpi.service.example";
        PostParameter params[] = new PostParameter[4];
        params[0] = new PostParameter("token", "");
        params[1] = new PostParameter("uid", "");
        params[2] = new PostParameter("username", "");
        params[3] = new PostParameter("prodCode", "9004");

        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[5];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[4] = new PostParameter("hmac", hmac);
        Response clientRes = httpClient.post(baseUrl + "/music/mutiAlbum/list",
                params_all);
        JSONObject jsonObject = clientRes.asJSONObject();
        return jsonObject;
    }

    /**
     * Signs only prodCode and saves the raw list to the bgmusic folder as bgmusic_list, but only
     * when the reply's result field equals "1" and external storage exists.
     */
    public JSONObject getMusicList() throws SystemException, JSONException {
        PostParameter params[] = new PostParameter[1];
        params[0] = new PostParameter("prodCode", "9004");

        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[2];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[1] = new PostParameter("hmac", hmac);
        Response clientRes = httpClient.post(BASE_URL + "/gameMusic/list",
                params_all);
        String jsonData = clientRes.asString();
        // A blank body skips the save checks entirely rather than failing here.
        if (!Utils.isBlank(jsonData)) {
            JSONObject jsonObject = new JSONObject(jsonData);
            if (jsonObject != null && jsonObject.has("result")) {
                String result = jsonObject.getString("result");
                if ("1".equals(result)) {// 如果响应成功则保存音乐json到文件
                    if (Utils.existSdcard()) {
                        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        filePath += "/" + "weichen" + "/" + "bgmusic/";
                        Utils.saveJsonToFile(jsonData, filePath, "bgmusic_list");
                    }
                }
            }
        }
        // The body is parsed again whatever happened above, so a blank or non-JSON body that
        // skipped saving still fails here with JSONException.
        return new JSONObject(jsonData);
    }

    /**
     * 下载歌词文件
     *
     * @param musicId 歌曲ID，用作文件名
     * @param lrcUrl  歌词地址
     * @return 保存的歌词文件路径，失败时返回null
     * @throws SystemException
     */
    public String downloadLyric(int musicId, String lrcUrl)
            throws SystemException {
        InputStream is = null;
        FileOutputStream fs = null;
        try {
            // Percent-encodes the path part of the URL, for example turning spaces into %20,
            // before the GET is issued.
            lrcUrl = URIUtil.encodePath(lrcUrl, "UTF-8");
            Response clientRes = httpClient.get(lrcUrl);
            is = clientRes.asStream();
            // Creates the lrc folder on first use; unlike the other save paths this method does
            // not call Utils.existSdcard first.
            File lrcDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "weichen/lrc/");
            if (!lrcDir.exists()) {
                lrcDir.mkdirs();
            }
            // Files are named by the numeric id, for example musicId 42 becomes 42.lrc;
            // FileOutputStream truncates any earlier file with that name.
            File lrcFile = new File(lrcDir.getPath() + "/" + musicId + ".lrc");
            fs = new FileOutputStream(lrcFile);
            int byteread = 0; // 读取的字节数
            byte[] buffer = new byte[1204];
            // Copies the body in chunks until read returns -1, writing only the byteread bytes
            // each pass so a short last chunk is not padded.
            while ((byteread = is.read(buffer)) != -1) {
                fs.write(buffer, 0, byteread);
            }
            fs.flush();
            // The finally block still runs and closes both streams before this path reaches the
            // caller.
            return lrcFile.getPath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The output stream is closed before the input stream; either may be null if the
            // failure happened before it was opened.
            try {
                if (fs != null) {
                    fs.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;

    }

    public boolean updateAlbumInfoToLocalDB(Context ctx) {
        return false;
    }

    /**
     * Requests one page of messages; pageIndex is passed through unchanged as pageNo.
     */
    public JSONObject getMurmurs(int pageIndex) throws SystemException {
        PostParameter params[] = new PostParameter[5];
        params[0] = new PostParameter("pageNo", pageIndex);
        params[1] = new PostParameter("token", token);
        params[2] = new PostParameter("uid", uid);
        params[3] = new PostParameter("username", username);
        params[4] = new PostParameter("prodCode",
                "9004");

        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[6];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[5] = new PostParameter("hmac", hmac);

        JSONObject jsonObject = httpClient.post(BASE_URL + "/msg/list", params_all)
                .asJSONObject();
        return jsonObject;
    }

    /**
     * Both arguments are unboxed, so a null id or page throws before any request is sent.
     */
    public JSONObject getMurmurComments(Integer murmurId, Integer pageIndex)
            throws SystemException {
        PostParameter params[] = new PostParameter[6];
        params[0] = new PostParameter("token", token);
        params[1] = new PostParameter("uid", uid);
        params[2] = new PostParameter("username", username);
        params[3] = new PostParameter("prodCode",
                "9004");
        params[4] = new PostParameter("msgId", murmurId.intValue());
        params[5] = new PostParameter("pageNo", pageIndex.intValue());

        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[7];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[6] = new PostParameter("hmac", hmac);

        JSONObject jsonObject = httpClient.post(BASE_URL + "/leaveword/list",
                params_all).asJSONObject();
        return jsonObject;
    }

    /**
     * Posts a comment on message murmurId; parentId is always 0 here, and addByType is the method
     * that accepts a parentId.
     */
    public JSONObject addMurmurComment(Integer murmurId, String comment)
            throws SystemException {
        PostParameter params[] = new PostParameter[7];
        params[0] = new PostParameter("token", token);
        params[1] = new PostParameter("uid", uid);
        params[2] = new PostParameter("username", username);
        params[3] = new PostParameter("prodCode",
                "9004");
        params[4] = new PostParameter("msgId", murmurId.intValue());
        params[5] = new PostParameter("parentId", 0);
        params[6] = new PostParameter("content", comment);

        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[8];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[7] = new PostParameter("hmac", hmac);

        JSONObject jsonObject = httpClient.post(BASE_URL + "/leaveword/add",
                params_all).asJSONObject();
        return jsonObject;

    }

    /**
     * Uses local copies of the credentials so the fields themselves are never changed.
     */
    public JSONObject getRanks() throws SystemException, JSONException {
        PostParameter params[] = new PostParameter[6];
        String token = this.token, uid = this.uid, username = this.username;
        // When uid is null or empty all three credentials are sent as empty strings, so a caller
        // who is not logged in still gets a signed request instead of null values.
        if (uid == null || "".equals(uid)) {
            token = "";
            uid = "";
            username = "";
        }
        params[0] = new PostParameter("token", token);
        params[1] = new PostParameter("uid", uid);
        params[2] = new PostParameter("username", username);
        params[3] = new PostParameter("prodCode",
                "9004");
        params[4] = new PostParameter("clientType", CLIENT_TYPE);
        params[5] = new PostParameter("unionId", channelId);
        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[7];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[6] = new PostParameter("hmac", hmac);

        // Reads the body as text and parses it here, which is why JSONException is declared on
        // this method.
        String jsonData = httpClient.post(BASE_URL + "/game/order/list",
                params_all).asString();
        JSONObject jsonObject = new JSONObject(jsonData);
        return jsonObject;
    }

    /**
     * Despite the name, this submits score and percent to the order add path and returns that
     * reply; the float score goes straight into the PostParameter.
     */
    public JSONObject getOwnerRank(float score, int percent) throws SystemException {
        PostParameter params[] = new PostParameter[8];
        params[0] = new PostParameter("token", token);
        params[1] = new PostParameter("uid", uid);
        params[2] = new PostParameter("username", username);
        params[3] = new PostParameter("prodCode",
                "9004");
        params[4] = new PostParameter("score", score);
        params[5] = new PostParameter("percent", percent);
        params[6] = new PostParameter("clientType", CLIENT_TYPE);
        params[7] = new PostParameter("unionId", channelId);
        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[9];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[8] = new PostParameter("hmac", hmac);

        JSONObject jsonObject = httpClient.post(BASE_URL + "/game/order/add",
                params_all).asJSONObject();
        return jsonObject;
    }

    /**
     * Uses GET rather than POST; the three signed fields and the hmac go to the push path, and
     * imei may be null here.
     */
    public JSONObject getMessage() throws SystemException {
        String baseUrl = "http://push.service.example";

        PostParameter params[] = new PostParameter[3];
        params[0] = new PostParameter("prodCode", "9004");
        params[1] = new PostParameter("unionId", channelId);
        params[2] = new PostParameter("imei", imei);

        String hmac = Utils.getHMac(params);
        PostParameter params_hmac[] = new PostParameter[4];
        System.arraycopy(params, 0, params_hmac, 0, params.length);
        params_hmac[3] = new PostParameter("hmac", hmac);

        Response response = httpClient.get(baseUrl + "/push/get", params_hmac);
        JSONObject jsonObject = response.asJSONObject();
        return jsonObject;
    }

    /**
     * 检测最新版本信息
     *
     * @param pCode   产品代码
     * @param verCode 版本号
     * @return VersionBean
     * @throws JSONException
     * @throws SystemException
     */
    public VersionBean getVersionInfo(String pCode, int verCode)
            throws JSONException, SystemException {
        // Unlike the other calls, no hmac is added and prodCode comes from the caller instead of
        // being fixed; the reply is wrapped directly in a VersionBean.
        VersionBean bean;
        Response response = httpClient.get(BASE_URL + "/version/check",
                new PostParameter[]{
                        new PostParameter("prodCode", pCode),
                        new PostParameter("version", verCode),
                        new PostParameter("unionId", channelId)
                });
        JSONObject obj = response.asJSONObject();
        bean = new VersionBean(obj);
        return bean;
    }

    /**
     * Sends the same signed fields as getReplyOfMyLeaveWord and differs only in the path it posts
     * to.
     */
    public JSONObject getMyLeaveWord(int pageNo, int type) throws SystemException {
        PostParameter params[] = new PostParameter[6];
        params[0] = new PostParameter("token", token);
        params[1] = new PostParameter("uid", uid);
        params[2] = new PostParameter("username", username);
        params[3] = new PostParameter("prodCode",
                "9004");
        params[4] = new PostParameter("pageNo", pageNo);
        params[5] = new PostParameter("type", type);
        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[7];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[6] = new PostParameter("hmac", hmac);

        Response response = httpClient.post(BASE_URL + "/leaveword/getMyLeaveWord", params_all);

        JSONObject jsonObject = response.asJSONObject();
        return jsonObject;
    }

    /**
     * Same fields as getMyLeaveWord; only the path differs.
     */
    public JSONObject getReplyOfMyLeaveWord(int pageNo, int type) throws SystemException {
        PostParameter params[] = new PostParameter[6];
        params[0] = new PostParameter("token", token);
        params[1] = new PostParameter("uid", uid);
        params[2] = new PostParameter("username", username);
        params[3] = new PostParameter("prodCode",
                "9004");
        params[4] = new PostParameter("pageNo", pageNo);
        params[5] = new PostParameter("type", type);
        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[7];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[6] = new PostParameter("hmac", hmac);

        Response response = httpClient.post(BASE_URL + "/leaveword/getReplyOfMyLeaveWord", params_all);

        JSONObject jsonObject = response.asJSONObject();
        return jsonObject;
    }

    /**
     * msgIds is sent as one string under ids; splitting or joining several ids is left to the
     * caller and the server.
     */
    public JSONObject deleteLeaveWord(String msgIds) throws SystemException {
        PostParameter params[] = new PostParameter[5];
        params[0] = new PostParameter("token", token);
        params[1] = new PostParameter("uid", uid);
        params[2] = new PostParameter("username", username);
        params[3] = new PostParameter("prodCode", "9004");
        params[4] = new PostParameter("ids", msgIds);
        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[6];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[5] = new PostParameter("hmac", hmac);

        Response response = httpClient.post(BASE_URL + "/leaveword/deleteLeaveWord", params_all);

        JSONObject jsonObject = response.asJSONObject();
        return jsonObject;
    }

    /**
     * Places username before uid, as the collection methods all do; the list kind is chosen by
     * res_type.
     */
    public JSONObject getMyCollection(int res_type, int pageNo) throws SystemException {
        PostParameter params[] = new PostParameter[6];
        params[0] = new PostParameter("token", token);
        params[1] = new PostParameter("username", username);
        params[2] = new PostParameter("uid", uid);
        params[3] = new PostParameter("prodCode",
                "9004");
        params[4] = new PostParameter("res_type", res_type);
        params[5] = new PostParameter("pageNo", pageNo);
        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[7];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[6] = new PostParameter("hmac", hmac);

        Response response = httpClient.post(BASE_URL + "/collection/getMyCollection", params_all);

        JSONObject jsonObject = response.asJSONObject();
        return jsonObject;
    }

    /**
     * Adds one resource, identified by res_id and res_type, to the user's collection.
     */
    public JSONObject addCollection(int res_type, int res_id) throws SystemException {
        PostParameter params[] = new PostParameter[6];
        params[0] = new PostParameter("token", token);
        params[1] = new PostParameter("username", username);
        params[2] = new PostParameter("uid", uid);
        params[3] = new PostParameter("prodCode",
                "9004");
        params[4] = new PostParameter("res_id", res_id);
        params[5] = new PostParameter("res_type", res_type);
        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[7];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[6] = new PostParameter("hmac", hmac);

        Response response = httpClient.post(BASE_URL + "/collection/addCollection", params_all);

        JSONObject jsonObject = response.asJSONObject();
        return jsonObject;
    }

    /**
     * res_id is a string sent under the plural key res_ids, so one call can carry any id text the
     * caller builds.
     */
    public JSONObject deleteCollection(int res_type, String res_id)
            throws SystemException {
        PostParameter params[] = new PostParameter[6];
        params[0] = new PostParameter("token", token);
        params[1] = new PostParameter("username", username);
        params[2] = new PostParameter("uid", uid);
        params[3] = new PostParameter("prodCode",
                "9004");
        params[4] = new PostParameter("res_ids", res_id);
        params[5] = new PostParameter("res_type", res_type);
        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[7];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[6] = new PostParameter("hmac", hmac);

        Response response = httpClient.post(BASE_URL + "/collection/deleteCollection", params_all);

        JSONObject jsonObject = response.asJSONObject();
        return jsonObject;
    }

    public JSONObject listLeaveWord(int msgId, int pageNo, int type) throws SystemException {
        PostParameter params[] = new PostParameter[7];
        params[0] = new PostParameter("token", token);
        params[1] = new PostParameter("uid", uid);
        params[2] = new PostParameter("username", username);
        params[3] = new PostParameter("prodCode",
                "9004");
        // -1 marks no message; for example listLeaveWord(-1, 1, t) sends msgId as an empty string
        // instead of the number.
        if (msgId == -1) {
            params[4] = new PostParameter("msgId", "");
        } else {
            params[4] = new PostParameter("msgId", msgId);
        }

        params[5] = new PostParameter("pageNo", pageNo);
        params[6] = new PostParameter("type", type);
        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[8];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[7] = new PostParameter("hmac", hmac);

        Response response = httpClient.post(BASE_URL + "/leaveword/listLeaveWord", params_all);
        JSONObject jsonObject = response.asJSONObject();
        return jsonObject;
    }

    public JSONObject addByType(int parentId, String content, int msgId, int type) throws SystemException {
        PostParameter params[] = new PostParameter[8];
        params[0] = new PostParameter("token", token);
        params[1] = new PostParameter("uid", uid);
        params[2] = new PostParameter("username", username);
        params[3] = new PostParameter("prodCode", "9004");
        params[4] = new PostParameter("parentId", parentId);
        params[5] = new PostParameter("content", content);
        // When type is 4 the msgId argument is ignored and an empty msgId is sent; every other
        // type sends it as given.
        if (type == 4) {
            params[6] = new PostParameter("msgId", "");
        } else {
            params[6] = new PostParameter("msgId", msgId);
        }
        params[7] = new PostParameter("type", type);
        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[9];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[8] = new PostParameter("hmac", hmac);

        Response response = httpClient.post(BASE_URL + "/leaveword/addByType", params_all);
        JSONObject jsonObject = response.asJSONObject();
        return jsonObject;
    }

    /**
     * Lists replies under a parent leave word one page at a time; no type is sent.
     */
    public JSONObject listLeaveWordByParent(int parentId, int pageNo) throws SystemException {
        PostParameter params[] = new PostParameter[6];
        params[0] = new PostParameter("token", token);
        params[1] = new PostParameter("uid", uid);
        params[2] = new PostParameter("username", username);
        params[3] = new PostParameter("prodCode",
                "9004");
        params[4] = new PostParameter("parentId", parentId);
        params[5] = new PostParameter("pageNo", pageNo);
        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[7];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[6] = new PostParameter("hmac", hmac);

        Response response = httpClient.post(BASE_URL + "/leaveword/listLeaveWordByParent", params_all);
        JSONObject jsonObject = response.asJSONObject();
        return jsonObject;
    }

    /**
     * Signs only prodCode, type and pageNo, so the ranking is requested without user credentials.
     */
    public JSONObject listScoreRanking(int type, int pageNo) throws SystemException {
        PostParameter params[] = new PostParameter[3];
        params[0] = new PostParameter("prodCode",
                "9004");
        params[1] = new PostParameter("type", type);
        params[2] = new PostParameter("pageNo", pageNo);
        String hmac = Utils.getHMac(params);

        PostParameter params_all[] = new PostParameter[4];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[3] = new PostParameter("hmac", hmac);

        Response response = httpClient.post(BASE_URL + "/scoreRanking/listScoreRanking", params_all);
        JSONObject jsonObject = response.asJSONObject();
        return jsonObject;
    }

    /**
     * @param isVip  video.isVip
     * @param pageNo int 页码
     * @throws SystemException
     */
    public JSONObject listVideo(int isVip, int pageNo) throws SystemException {
        // Same signing pattern as the other paged lists, with isVip added as the last signed
        // field.
        PostParameter[] params = new PostParameter[6];
        params[0] = new PostParameter("pageNo", pageNo);
        params[1] = new PostParameter("token", token);
        params[2] = new PostParameter("uid", uid);
        params[3] = new PostParameter("username", username);
        params[4] = new PostParameter("prodCode", "9004");
        params[5] = new PostParameter("isVip", isVip);

        String hmac = Utils.getHMac(params);
        PostParameter params_all[] = new PostParameter[7];
        System.arraycopy(params, 0, params_all, 0, params.length);
        params_all[6] = new PostParameter("hmac", hmac);

        JSONObject jsonObject = httpClient.post(BASE_URL + "/video/list", params_all)
                .asJSONObject();
        return jsonObject;
    }

    public JSONObject scoreJump(int type, int resId) throws SystemException {
        JSONObject jsonObject = null;
        // When any stored credential is null no request is made and null is returned, so callers
        // must handle a null result; empty strings still pass this check.
        if (token != null && uid != null && username != null) {
            PostParameter[] params = new PostParameter[6];
            params[0] = new PostParameter("token", token);
            params[1] = new PostParameter("uid", uid);
            params[2] = new PostParameter("username", username);
            params[3] = new PostParameter("prodCode", "9004");
            params[4] = new PostParameter("type", type);
            params[5] = new PostParameter("resId", resId);

            String hmac = Utils.getHMac(params);
            PostParameter params_all[] = new PostParameter[7];
            System.arraycopy(params, 0, params_all, 0, params.length);
            params_all[6] = new PostParameter("hmac", hmac);

            jsonObject = httpClient.post(BASE_URL + "/score/jump", params_all)
                    .asJSONObject();
        }

        return jsonObject;
    }
}
