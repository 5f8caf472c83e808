package com.weibo.net;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the social network SDK's entry point and for the social network behind it. No
 * network is used: request() answers the API URLs the app calls from in-memory state seeded from
 * weibo-seed.json, a classpath resource beside this class, and authorize() shows a sign-in page in
 * the app's WebView that grants a token to whoever confirms it. Reposts, comments and posts made
 * through request() change that state, so later answers show them; the state lasts as long as the
 * process, and so do the tokens it grants.
 */
public class Weibo {
	public static final String URL_OAUTH2_ACCESS_AUTHORIZE = "https://api.weibo.com/oauth2/authorize";
	private static final String API = "https://api.weibo.com/2/";
	/**
	 * Every grant gets this same expiry in seconds; the real sign-in takes expires_in from the
	 * server's reply.
	 */
	private static final String EXPIRES_IN = "86400";
	private static Weibo instance;
	private static String appKey;
	private AccessToken accessToken;

	/** Granted token to its expiry time in ms. Every grant signs in as the seed's account. */
	private final Map<String, Long> tokens = new HashMap<String, Long>();
	private String account;
	private JSONObject users;
	/** Newest first, as the API lists them. Reposts keep their original's id in "retweeted_id". */
	private List<JSONObject> statuses;
	private List<JSONObject> comments;
	private JSONArray emotions;
	private long nextId;

	public static synchronized Weibo getInstance() {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	/**
	 * The secret is dropped here; the SDK keeps it beside the key.
	 */
	public void setupConsumerConfig(String key, String secret) {
		appKey = key;
	}

	public static String getAppKey() {
		return appKey;
	}

	public void setAccessToken(AccessToken token) {
		accessToken = token;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	/**
	 * Shows the sign-in page in the given WebView. Following its confirm link (the authorize URL
	 * with action=submit) grants a new token and calls onComplete; its cancel link (action=cancel)
	 * calls onCancel.
	 */
	public void authorize(WebView view, final WeiboDialogListener listener) {
		String url = URL_OAUTH2_ACCESS_AUTHORIZE + "?client_id=" + appKey + "&response_type=token&display=mobile";
		view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView v, String to) {
				// Only onComplete and onCancel are ever called; the SDK's sign-in dialog also
				// reports page load failures through onError and error replies through
				// onWeiboException.
				String action = to.startsWith(URL_OAUTH2_ACCESS_AUTHORIZE) ? Uri.parse(to).getQueryParameter("action") : null;
				if ("submit".equals(action)) {
					listener.onComplete(grant());
				} else if ("cancel".equals(action)) {
					listener.onCancel();
				}
				return action != null;
			}
		});
		view.loadDataWithBaseURL(url, "<html><body><p>" + appKey + " 请求访问你的微博帐号</p><p><a href=\"" + url
				+ "&action=submit\">授权</a></p><p><a href=\"" + url + "&action=cancel\">取消</a></p></body></html>",
				"text/html", "utf-8", null);
	}

	private synchronized Bundle grant() {
		load();
		String token = "2.00" + UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, System.currentTimeMillis() + Long.parseLong(EXPIRES_IN) * 1000);
		Bundle values = new Bundle();
		values.putString("access_token", token);
		values.putString("expires_in", EXPIRES_IN);
		values.putString("uid", account);
		return values;
	}

	/**
	 * Answers one API call with the JSON text the API would send. A missing, unknown or expired
	 * token fails with error code 21301, as the API does.
	 */
	public synchronized String request(Context context, String url, WeiboParameters params, String httpMethod,
			AccessToken token) throws WeiboException {
		load();
		Long expiry = token == null || token.getToken() == null ? null : tokens.get(token.getToken());
		if (expiry == null || expiry < System.currentTimeMillis()) {
			throw new WeiboException("auth faild!", 21301);
		}
		String path = url.startsWith(API) ? url.substring(API.length()) : url;
		boolean write = path.equals("statuses/repost.json") || path.equals("comments/create.json")
				|| path.equals("statuses/update.json") || path.equals("statuses/upload.json");
		if (write != "POST".equals(httpMethod)) {
			throw new WeiboException("HTTP method is not suported for this request!", 10021);
		}
		try {
			switch (path) {
			case "statuses/user_timeline.json":
				return timeline(params);
			case "comments/show.json":
				return commentList(params);
			case "emotions.json":
				return emotions(params);
			case "statuses/repost.json":
				return repost(params);
			case "comments/create.json":
				return comment(params);
			case "statuses/update.json":
				return status(post(required(params, "status"), null)).toString();
			case "statuses/upload.json":
				String pic = picture(params);
				JSONObject s = post(required(params, "status"), null);
				s.put("thumbnail_pic", pic).put("bmiddle_pic", pic).put("original_pic", pic);
				return status(s).toString();
			default:
				throw new WeiboException("Request Api not found!", 10020);
			}
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage(), 10001);
		}
	}

	private String timeline(WeiboParameters p) throws JSONException, WeiboException {
		// Only uid picks the user; the API also accepts screen_name, which this stub ignores,
		// answering 20003 when uid is absent.
		String uid = p.get("uid");
		if (uid == null || !users.has(uid)) {
			throw new WeiboException("User does not exists!", 20003);
		}
		List<JSONObject> own = new ArrayList<JSONObject>();
		for (JSONObject s : statuses) {
			if (uid.equals(s.getString("uid"))) {
				own.add(s);
			}
		}
		JSONArray page = new JSONArray();
		for (JSONObject s : page(own, p, 20)) {
			page.put(status(s));
		}
		return new JSONObject().put("statuses", page).put("total_number", own.size()).toString();
	}

	private String commentList(WeiboParameters p) throws JSONException, WeiboException {
		String id = target(p).getString("id");
		List<JSONObject> on = new ArrayList<JSONObject>();
		for (JSONObject c : comments) {
			if (id.equals(c.getString("status_id"))) {
				on.add(c);
			}
		}
		JSONArray page = new JSONArray();
		for (JSONObject c : page(on, p, 50)) {
			page.put(withUser(c));
		}
		return new JSONObject().put("comments", page).put("total_number", on.size()).toString();
	}

	private String emotions(WeiboParameters p) throws JSONException {
		String type = p.get("type") == null ? "face" : p.get("type");
		JSONArray list = new JSONArray();
		for (int i = 0; i < emotions.length(); i++) {
			if (type.equals(emotions.getJSONObject(i).getString("type"))) {
				list.put(emotions.getJSONObject(i));
			}
		}
		return list.toString();
	}

	/** A repost of a repost points at the first original, and both count it. */
	private String repost(WeiboParameters p) throws JSONException, WeiboException {
		JSONObject target = target(p);
		JSONObject original = find(statuses, target.optString("retweeted_id"));
		String text = p.get("status") == null || p.get("status").trim().length() == 0 ? "转发微博" : p.get("status");
		JSONObject s = post(text, (original == null ? target : original).getString("id"));
		count(target, "reposts_count");
		if (original != null) {
			count(original, "reposts_count");
		}
		return status(s).toString();
	}

	private String comment(WeiboParameters p) throws JSONException, WeiboException {
		JSONObject target = target(p);
		JSONObject c = new JSONObject().put("id", nextId++).put("status_id", target.getString("id"))
				.put("uid", account).put("text", required(p, "comment")).put("created_at", now());
		comments.add(0, c);
		count(target, "comments_count");
		return withUser(c).toString();
	}

	/** Adds a status of the signed-in account; the same text on the same original is refused. */
	private JSONObject post(String text, String retweetedId) throws JSONException, WeiboException {
		for (JSONObject s : statuses) {
			if (account.equals(s.getString("uid")) && text.equals(s.getString("text"))
					&& s.optString("retweeted_id").equals(retweetedId == null ? "" : retweetedId)) {
				throw new WeiboException("repeated weibo text!", 20019);
			}
		}
		JSONObject s = new JSONObject().put("id", nextId++).put("uid", account).put("text", text)
				.put("created_at", now()).put("reposts_count", 0).put("comments_count", 0);
		if (retweetedId != null) {
			s.put("retweeted_id", retweetedId);
		}
		statuses.add(0, s);
		return s;
	}

	private String picture(WeiboParameters p) throws WeiboException {
		File file = new File(required(p, "pic"));
		if (!file.isFile()) {
			throw new WeiboException("miss required parameter (pic)", 10016);
		}
		// The API answers with links on its own image hosts; this stub puts the local file's file:
		// URI in all three picture fields.
		return Uri.fromFile(file).toString();
	}

	private static String required(WeiboParameters p, String key) throws WeiboException {
		String value = p.get(key);
		if (value == null || value.trim().length() == 0) {
			throw new WeiboException("miss required parameter (" + key + ")", 10016);
		}
		return value;
	}

	private JSONObject target(WeiboParameters p) throws WeiboException {
		JSONObject s = find(statuses, p.get("id"));
		if (s == null) {
			throw new WeiboException("Target weibo does not exist!", 20101);
		}
		return s;
	}

	private static JSONObject find(List<JSONObject> list, String id) {
		for (JSONObject o : list) {
			if (o.optString("id").equals(id)) {
				return o;
			}
		}
		return null;
	}

	private static void count(JSONObject s, String key) throws JSONException {
		s.put(key, s.optInt(key) + 1);
	}

	/**
	 * Pages only by page and count; the API's since_id and max_id, which also narrow these lists,
	 * are never read here.
	 */
	private static List<JSONObject> page(List<JSONObject> all, WeiboParameters p, int defaultCount) {
		int count = Math.max(1, number(p.get("count"), defaultCount));
		int from = Math.min(all.size(), (Math.max(1, number(p.get("page"), 1)) - 1) * count);
		return all.subList(from, Math.min(all.size(), from + count));
	}

	private static int number(String value, int fallback) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** The stored record with its author as "user" and, for a repost, the original as "retweeted_status". */
	private JSONObject status(JSONObject s) throws JSONException {
		JSONObject o = withUser(s);
		Object retweetedId = o.remove("retweeted_id");
		JSONObject original = retweetedId == null ? null : find(statuses, retweetedId.toString());
		if (original != null) {
			o.put("retweeted_status", status(original));
		}
		return o;
	}

	private JSONObject withUser(JSONObject record) throws JSONException {
		JSONObject o = new JSONObject(record.toString());
		o.put("user", users.getJSONObject(String.valueOf(o.remove("uid"))));
		return o;
	}

	private static String now() {
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
	}

	private void load() {
		if (users != null) {
			return;
		}
		try {
			InputStream in = Weibo.class.getResourceAsStream("weibo-seed.json");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			JSONObject seed = new JSONObject(bytes.toString("UTF-8"));
			account = seed.getString("account");
			JSONObject byId = new JSONObject();
			JSONArray list = seed.getJSONArray("users");
			for (int i = 0; i < list.length(); i++) {
				byId.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
			}
			statuses = records(seed.getJSONArray("statuses"));
			comments = records(seed.getJSONArray("comments"));
			emotions = seed.getJSONArray("emotions");
			users = byId;
		} catch (Exception e) {
			throw new IllegalStateException("com/weibo/net/weibo-seed.json is not readable", e);
		}
	}

	private List<JSONObject> records(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
			nextId = Math.max(nextId, array.getJSONObject(i).getLong("id") + 1);
		}
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("id"), a.optLong("id"));
			}
		});
		return list;
	}
}
