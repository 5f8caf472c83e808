package com.android.comment.loader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Builds one request for HttpLoader.
 */
public interface IMakeHttpRequest {
	/** Adds this request's headers. */
	void makeHttpHead(HttpRequestBase httpRequest);

	/** The proxy for targetUrl, or null to take the system's proxy setting. */
	HttpHost getProxy(String targetUrl);

	/** The body to POST, or null to send a GET. */
	HttpEntity getHttpPost();
}
