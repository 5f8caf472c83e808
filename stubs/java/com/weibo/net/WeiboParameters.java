package com.weibo.net;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the social network SDK's request parameters: a plain key/value map that
 * Weibo's stand-in reads.
 */
public class WeiboParameters {
	private final Map<String, String> values = new HashMap<String, String>();

	public void add(String key, String value) {
		values.put(key, value);
	}

	String get(String key) {
		return values.get(key);
	}
}
