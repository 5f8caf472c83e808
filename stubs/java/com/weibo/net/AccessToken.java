package com.weibo.net;

/**
 * Stand-in for the social network SDK's access token: it only carries the token string that
 * Weibo's own stand-in granted. The consumer secret and the expiry are not needed by the
 * stand-in, which keeps each token's expiry itself.
 */
public class AccessToken {
	private final String token;

	public AccessToken(String token, String secret) {
		this.token = token;
	}

	/**
	 * Ignores its argument, where the SDK's AccessToken keeps it as the token's expiry.
	 */
	public void setExpiresIn(String expiresIn) {
	}

	String getToken() {
		return token;
	}
}
