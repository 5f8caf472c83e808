/*
 * Keeps the signed-in user's profile, third-party login tokens and several one-way flags in the
 * app's default SharedPreferences, under the key constants declared here. setUserBean writes a
 * UserBean's fields and getUserBean rebuilds one. A stored uid is what makes getUserBean return a
 * bean, and checkLogin relies on that. The Weibo and QQ setters store tokens as strings, and the
 * check methods parse them to decide whether the token is still inside its lifetime. Every write
 * uses commit, which writes synchronously on the calling thread; its boolean result is ignored
 * throughout.
 */
package com.jalterel.weichen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.jalterel.weichen.bean.UserBean;

public class SharedPref {

    /**
     * Read by getUpdateInterval, which falls back to 300000 when nothing is stored under this key.
     */
    public static final String CHECK_UPDATE_TIME_KEY = "check_update_time_key";
	
	/**
	 * In this class only setClear writes this flag, and it always writes true.
	 */
	public static final String IS_CLEAR = "isclear";
    public static final String UID = "uid";
    public static final String TOKEN = "token";
    public static final String USERNAME = "username";
    
    /**
     * Profile keys written by setUserBean and read back by getUserBean; the key strings are what
     * is on disk, so changing one leaves previously saved values unreachable.
     */
    public static final String NICK = "nick";
    public static final String SEX = "sex";
    public static final String EMAIL = "email";
    public static final String CELLPHONE = "cellphone";
    public static final String HEAD_IMAGE = "head_image";
    public static final String BIRTHDAY = "birthday";
    public static final String SIGNATURE = "signature";
    public static final String APPSORCE = "AppSorce";
    public static final String RANKING = "ranking";
    /**
     * Stored as an int; isVip treats exactly 1 as VIP and any other value, including the missing
     * default 0, as not VIP.
     */
    public static final String ISVIP = "isVip";
    public static final String BALANCE = "balance";
    public static final String EXPIRE = "expire";
    public static final String ISDN_READED = "isdn_readed";
    public static final String USER_ID = "user_id";


    /**
     * Weibo token data is kept as strings. The access-time key string is spelled as it is on disk,
     * so it must stay unchanged to keep finding saved values.
     */
    public static final String WEIBO_ACCESS_TOKEN = "weibo_access_token";
    public static final String WEIBO_EXPIRES_IN = "weibo_expires_in";
    public static final String WEIBO_ACCESS_CURR_TIME = "weibo_sccess_curr_time";

    public static final String QQ_ACCESS_TOKEN = "qq_access_token";
    public static final String QQ_EXPIRES_IN = "qq_expires_in";
    public static final String QQ_OPENID = "qq_openid";

    /**
     * The QQ access-time key follows the same on-disk spelling as the Weibo one and must likewise
     * stay unchanged.
     */
    public static final String QQ_ACCESS_CURR_TIME = "qq_sccess_curr_time";
    
    public static final String GAME_RANK = "game_rank";
    public static final String GAME_PERCENT = "game_percent";
    public static final String GAME_USE_TIME = "game_use_time";
    public static final String IS_FIRST_LOGIN = "is_first_login";

    /**
     * Returns null if no token was ever stored or after clearUserBean removed it.
     */
    public static String getToken(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return preferences.getString(TOKEN, null);
    }

    /**
     * userBean must not be null. Null fields are skipped, so their previously stored values
     * survive and a partial bean merges into what is saved.
     */
    public static void setUserBean(Context context, UserBean userBean) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor writer = preferences.edit();
        if (null != userBean.getUid())
            writer.putString(UID, userBean.getUid());
        if (null != userBean.getToken())
            writer.putString(TOKEN, userBean.getToken());
        if (null != userBean.getUsername())
            writer.putString(USERNAME, userBean.getUsername());
        if (null != userBean.getNick())
            writer.putString(NICK, userBean.getNick());
        if (null != userBean.getSex())
            writer.putString(SEX, userBean.getSex());
        if (null != userBean.getEmail())
            writer.putString(EMAIL, userBean.getEmail());
        if (null != userBean.getCellphone())
            writer.putString(CELLPHONE, userBean.getCellphone());
        if (null != userBean.getHeadImage())
            writer.putString(HEAD_IMAGE, userBean.getHeadImage());
        if (null != userBean.getBirthday())
            writer.putString(BIRTHDAY, userBean.getBirthday());
        if (null != userBean.getSignature())
            writer.putString(SIGNATURE, userBean.getSignature());
        if (null != userBean.getAppSorce())
            writer.putString(APPSORCE, userBean.getAppSorce());
        if (null != userBean.getRanking())
            writer.putString(RANKING, userBean.getRanking());
        // The VIP flag is an int and is written every time, overwriting any earlier setVip call.
        writer.putInt(ISVIP, userBean.getIsVip());
        if(null != userBean.getBalance())
        	writer.putString(BALANCE,userBean.getBalance());
        if(null != userBean.getExpire())
        	writer.putString(EXPIRE,userBean.getExpire());

        writer.commit();
    }

    /**
     * uid defaults to null and works as the logged-in marker; every other string defaults to "",
     * so missing fields come back empty rather than null. When uid is absent the whole result is
     * null.
     */
    public static UserBean getUserBean(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String uid = preferences.getString(UID, null);
        String token = preferences.getString(TOKEN, "");
        String username = preferences.getString(USERNAME, "");


        String nick = preferences.getString(NICK, "");
        String sex = preferences.getString(SEX, "");
        String cellphone = preferences.getString(CELLPHONE, "");
        String email = preferences.getString(EMAIL, "");
        String birthday = preferences.getString(BIRTHDAY, "");
        String signature = preferences.getString(SIGNATURE, "");
        String headImage = preferences.getString(HEAD_IMAGE, "");

        String appSorce = preferences.getString(APPSORCE, "");
        String ranking = preferences.getString(RANKING, "");
        int isvip = preferences.getInt(ISVIP, 0);
        String banlance = preferences.getString(BALANCE,"");
        String expire = preferences.getString(EXPIRE,"");

        if (null != uid) {
            return new UserBean(uid, token, username, nick, sex, cellphone,
                    email, birthday, signature, headImage, appSorce, ranking, isvip,banlance,expire);
        }
        return null;
    }

    public static boolean isVip(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        int isvip = preferences.getInt(ISVIP, 0);
        if (1 == isvip) {
            return true;
        } else
            return false;
    }

    /**
     * Sets the VIP int to 1 directly, so isVip returns true afterwards until setUserBean writes a
     * different value.
     */
    public static void setVip(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putInt(ISVIP, 1).commit();
    }

    public static String getLoginName(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Can return a name even after logout, because clearUserBean does not remove this key.
        return preferences.getString(USERNAME, null);
    }

    /**
     * Only UID, TOKEN and HEAD_IMAGE are removed. Losing UID makes getUserBean return null and
     * checkLogin false, while nick, email and the other profile fields stay stored.
     */
    public static void clearUserBean(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        preferences.edit().remove(UID).remove(TOKEN)
                .remove(HEAD_IMAGE).commit();
    }

    /**
     * expires_in and access_curr_time must be decimal strings, because checkWeiboBind parses both
     * with Long.parseLong and a non-numeric value throws NumberFormatException there.
     */
    public static void setWeiboInfo(Context context, String access_token, String expires_in, String access_curr_time) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Editor writer = preferences.edit();
        writer.putString(WEIBO_ACCESS_TOKEN, access_token);
        writer.putString(WEIBO_EXPIRES_IN, expires_in);
        writer.putString(WEIBO_ACCESS_CURR_TIME, access_curr_time);
        writer.commit();
    }

    public static void clearWeiboBind(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The access-time key is left in place, but checkWeiboBind still returns false because the
        // token is now missing.
        preferences.edit().remove(WEIBO_ACCESS_TOKEN).remove(WEIBO_EXPIRES_IN).commit();
    }

    public static String getWeiboAccessToken(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(WEIBO_ACCESS_TOKEN, null);
    }

    public static String getWeiboExpiresIn(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(WEIBO_EXPIRES_IN, null);
    }

    public static String getWeiboAccessCurrTime(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(WEIBO_ACCESS_CURR_TIME, null);
    }

    /**
     * Rank and percent are stored as ints and the time as a float.
     */
    public static void setGameRankInfo(Context context, int rank, int percent, float time) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Editor writer = preferences.edit();
        writer.putInt(GAME_RANK, rank);
        writer.putInt(GAME_PERCENT, percent);
        writer.putFloat(GAME_USE_TIME, time);
        writer.commit();
    }

    /**
     * Reads true until setFirstLogined stores false.
     */
    public static boolean isFirstLogin(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(IS_FIRST_LOGIN, true);
    }

    public static void setFirstLogined(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Editor writer = preferences.edit();
        writer.putBoolean(IS_FIRST_LOGIN,false);
        writer.commit();
    }

    public static long getUpdateInterval(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getLong(CHECK_UPDATE_TIME_KEY, 300000);
    }
    /**
     * Returns true only when token, expires_in and access time are all stored and the elapsed time
     * is within the lifetime. Elapsed seconds are (now minus stored time) / 1000 with integer
     * division, compared against expires_in in seconds. For example, with a stored time of 1000000
     * and expires_in 7200, a now of 7201000 gives 7200, which is not greater, so true; 7202000
     * gives 7201, so false.
     */
    public static boolean checkWeiboBind(Context context) {
        String WeiboAccessToken = getWeiboAccessToken(context);
        String WeiboExpiresIn = getWeiboExpiresIn(context);
        String weiboAccessCurrTime = getWeiboAccessCurrTime(context);
        long currTime = System.currentTimeMillis();
        boolean res = false;
        if (null != WeiboAccessToken && null != WeiboExpiresIn && null != weiboAccessCurrTime) {
            long accessCurrTime = Long.parseLong(weiboAccessCurrTime);
            long expiresIn = Long.parseLong(WeiboExpiresIn);
            if ((currTime - accessCurrTime) / 1000 > expiresIn) {
                res = false;
            } else {
                res = true;
            }
        }
        return res;
    }

    /**
     * Same storage as setWeiboInfo plus the openid; expires_in and access_curr_time must also
     * parse as longs for checkQQBind.
     */
    public static void setQQInfo(Context context, String access_token, String expires_in, String openid, String access_curr_time) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Editor writer = preferences.edit();
        writer.putString(QQ_ACCESS_TOKEN, access_token);
        writer.putString(QQ_EXPIRES_IN, expires_in);
        writer.putString(QQ_OPENID, openid);
        writer.putString(QQ_ACCESS_CURR_TIME, access_curr_time);
        writer.commit();
    }


    public static String getQQAccessToken(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(QQ_ACCESS_TOKEN, null);
    }
    public static String getQQExpiresIn(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(QQ_EXPIRES_IN, null);
    }
    public static String getQQOpenid(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(QQ_OPENID, null);
    }
    public static String getQQAccessCurrTime(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(QQ_ACCESS_CURR_TIME, null);
    }
    public static void clearQQBind(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike clearWeiboBind, this removes all four QQ keys, including the access time.
        preferences.edit().remove(QQ_ACCESS_TOKEN).remove(QQ_EXPIRES_IN)
                .remove(QQ_OPENID).remove(QQ_ACCESS_CURR_TIME).commit();
    }
    /**
     * Same expiry arithmetic as checkWeiboBind; the openid plays no part in the result.
     */
    public static boolean checkQQBind(Context context) {
        String qqAccessToken = getQQAccessToken(context);
        String qqExpiresIn = getQQExpiresIn(context);
        String qqAccessCurrTime = getQQAccessCurrTime(context);
        long currTime = System.currentTimeMillis();
        boolean res = false;
        if (null != qqAccessToken && null != qqExpiresIn && null != qqAccessCurrTime) {
            long accessCurrTime = Long.parseLong(qqAccessCurrTime);
            long expiresIn = Long.parseLong(qqExpiresIn);
            if ((currTime - accessCurrTime) / 1000 > expiresIn) {
                res = false;
            } else {
                res = true;
            }
        }
        return res;
    }

    /**
     * True exactly when getUserBean finds a stored uid, so it turns false after clearUserBean.
     */
    public static boolean checkLogin(Context context){
        UserBean userbean = getUserBean(context);
        return (null != userbean);
    }

    public static boolean checkIsdn(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads false until setIsdn stores true; nothing in this class sets it back.
        return preferences.getBoolean(ISDN_READED, false);
    }

    public static void setIsdn(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(ISDN_READED, true).commit();
    }

	public static boolean isClear(Context context) {
		
		boolean isClear = false;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Reads false until setClear stores true.
		isClear = preferences.getBoolean(IS_CLEAR, false);
		
		return isClear;
		
	}

	public static void setClear(Context context) {
		
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        preferences.edit().putBoolean(IS_CLEAR, true).commit();
		
	}

}
