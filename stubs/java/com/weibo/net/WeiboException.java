package com.weibo.net;

/**
 * Stand-in for the social network SDK's error: the API's error text and its error_code
 * (21301 for a missing or unknown token, 20019 for repeated content, ...).
 */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int statusCode;

	public WeiboException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
