/*
 * Models leaderboard entries parsed from JSON, either as a flat list or as a game ranking.
 * constractList uses the one-argument constructor, whose rank, nick and score keys are mandatory.
 * constractGameRankList uses the typed constructor, in which every key is optional. It builds the
 * caller's own entry from "myscore" and the ranking rows from "value", then attaches the rows to
 * the caller's entry as rankBeans. The type argument selects which timestamp key is read and
 * whether avatar parts are kept.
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

public class RankBean implements Serializable
{
    private static final long serialVersionUID = -6942494322837730231L;
    private int rank;
    private String nick;
    private String score;
    private String headImage;
    private float percent;
    private String createTime;
    private String path;
    private String userHeadName;
    /**
     * Set only by constractGameRankList. It is null on beans from either constructor and stays
     * null when "value" is absent.
     */
    private ArrayList<RankBean> rankBeans;
    private int result;
    
    /**
     * Private, so they are chosen only inside this class: 1 for the "myscore" object and 2 for
     * each "value" row. Any other type reads just the shared keys.
     */
    private static final int TYPE_MY_RANK = 1;
    private static final int TYPE_RANK_ITEM = 2;
    
    public RankBean()
    {
    }
    
    /**
     * rank, nick and score are mandatory here (getInt and getString throw when absent). headImage
     * is the plain concatenation whenever both keys exist, even if either is empty. For example,
     * "h/" and "u.png" give "h/u.png". percent, createTime, path and userHeadName stay unset.
     */
    public RankBean(JSONObject jsonObject) throws JSONException
    {
        super();
        this.rank = jsonObject.getInt("rank");
        this.nick = jsonObject.getString("nick");
        this.score = jsonObject.getString("score");
        if (jsonObject.has("path") && jsonObject.has("userHeadName"))
        {
            this.headImage = jsonObject.getString("path") + jsonObject.getString("userHeadName");
        }
    }
    
    /**
     * Every key is optional, so missing keys leave 0 or null. The name comes from "username", not
     * from the "nick" key used by the other constructor.
     */
    public RankBean(JSONObject jsonObject, int type) throws JSONException
    {
        super();
        if (jsonObject.has("rank"))
        {
            // An empty string gives rank 0, and "12" gives 12. A non-numeric string throws
            // NumberFormatException, which is unchecked and passes out of constractGameRankList
            // because it declares only JSONException.
            String rankStr = jsonObject.getString("rank");
            if (rankStr == null || "".equals(rankStr))
            {
                this.rank = 0;
            }
            else
            {
                this.rank = Integer.parseInt(rankStr);
            }
        }
        if (jsonObject.has("username"))
        {
            this.nick = jsonObject.getString("username");
        }
        if (jsonObject.has("percent"))
        {
            // Parsed the same way as rank: "" gives 0 and "3.5" gives 3.5f.
            String percentStr = jsonObject.getString("percent");
            if (percentStr == null || "".equals(percentStr))
            {
                this.percent = 0;
            }
            else
            {
                this.percent = Float.parseFloat(percentStr);
            }
        }
        if (jsonObject.has("score"))
        {
            this.score = jsonObject.getString("score");
        }
        // For the caller's own entry, path and userHeadName are kept separately as well. headImage
        // is built only when both are non-blank, which is stricter than the one-argument
        // constructor.
        if (type == TYPE_MY_RANK)
        {
            if (jsonObject.has("userHeadName"))
            {
                this.userHeadName = jsonObject.getString("userHeadName");
            }
            if (jsonObject.has("createdTime"))
            {
                this.createTime = jsonObject.getString("createdTime");
            }
            if (jsonObject.has("path"))
            {
                this.path = jsonObject.getString("path");
            }
            if (Utils.isBlank(this.userHeadName) == false && Utils.isBlank(this.path) == false)
            {
                this.headImage = this.path + this.userHeadName;
            }
        }
        if (type == TYPE_RANK_ITEM)
        {
            // Ranking rows read "createdAt", while the own entry reads "createdTime"; both end up
            // in createTime.
            if (jsonObject.has("createdAt"))
            {
                this.createTime = jsonObject.getString("createdAt");
            }
        }
    }
    
    /**
     * Builds one bean per element in array order, each with mandatory rank, nick and score. An
     * empty array gives an empty list. The first bad element aborts the call, and its
     * JSONException is wrapped as SystemException.
     */
    public static List<RankBean> constractList(JSONArray ja) throws SystemException
    {
        try
        {
            List<RankBean> rankList = new ArrayList<RankBean>();
            for (int i = 0; i < ja.length(); i++)
            {
                rankList.add(new RankBean(ja.getJSONObject(i)));
            }
            return rankList;
        }
        catch (JSONException je)
        {
            throw new SystemException(je.getMessage());
        }
    }
    
    /**
     * Returns null unless "result" is 1 and "myscore" or "value" is present. The "value" list is
     * attached to the bean built from "myscore" (an empty bean when it is missing).
     */
    public static RankBean constractGameRankList(JSONObject jsonObject) throws JSONException
    {
        RankBean gameRank = null;
        // A missing "result" key, or any result other than 1, gives null even when "myscore" or
        // "value" is present.
        if (jsonObject.has("result"))
        {
            int result = jsonObject.getInt("result");
            if (result == 1)
            {
                if (jsonObject.has("myscore"))
                {
                    JSONObject myScoreObj = jsonObject.getJSONObject("myscore");
                    gameRank = new RankBean(myScoreObj, TYPE_MY_RANK);
                    gameRank.result = result;
                }
                if (jsonObject.has("value"))
                {
                    ArrayList<RankBean> rankList = new ArrayList<RankBean>();
                    JSONArray ja = jsonObject.getJSONArray("value");
                    // An empty or null array still yields an empty list, so rankBeans is non-null
                    // whenever "value" exists.
                    if (ja != null && ja.length() > 0)
                    {
                        for (int i = 0; i < ja.length(); i++)
                        {
                            JSONObject itemObj = ja.getJSONObject(i);
                            RankBean rankItem = new RankBean(itemObj, TYPE_RANK_ITEM);
                            rankList.add(rankItem);
                        }
                    }
                    // When only "value" is present, this bare bean carries just result and the
                    // list; its own rank fields stay at their defaults.
                    if (gameRank == null)
                    {
                        gameRank = new RankBean();
                        gameRank.result = result;
                    }
                    gameRank.rankBeans = rankList;
                }
            }
        }
        return gameRank;
    }
    
    public int getRank()
    {
        return rank;
    }
    
    public void setRank(int rank)
    {
        this.rank = rank;
    }
    
    public String getNick()
    {
        return nick;
    }
    
    public void setNick(String nick)
    {
        this.nick = nick;
    }
    
    public String getScore()
    {
        return score;
    }
    
    public void setScore(String score)
    {
        this.score = score;
    }
    
    public String getHeadImage()
    {
        return headImage;
    }
    
    public void setHeadImage(String headImage)
    {
        this.headImage = headImage;
    }
    
    public float getPercent()
    {
        return percent;
    }
    
    public void setPercent(float percent)
    {
        this.percent = percent;
    }
    
    public String getCreateTime()
    {
        return createTime;
    }
    
    public void setCreateTime(String createTime)
    {
        this.createTime = createTime;
    }
    
    public String getPath()
    {
        return path;
    }
    
    public void setPath(String path)
    {
        this.path = path;
    }
    
    public String getUserHeadName()
    {
        return userHeadName;
    }
    
    public void setUserHeadName(String userHeadName)
    {
        this.userHeadName = userHeadName;
    }
    
    public ArrayList<RankBean> getRankBeans()
    {
        return rankBeans;
    }
    
    public void setRankBeans(ArrayList<RankBean> rankBeans)
    {
        this.rankBeans = rankBeans;
    }
    
    public int getResult()
    {
        return result;
    }
    
    public void setResult(int result)
    {
        this.result = result;
    }
}
