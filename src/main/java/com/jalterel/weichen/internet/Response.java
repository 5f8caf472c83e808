/*
 * Holds a response body as bytes and decodes it on each call, so asString and asJSONObject can be
 * called repeatedly and asStream gives a fresh stream each time.
 */
package com.jalterel.weichen.internet;

import com.jalterel.weichen.SystemException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a finished request, kept in memory so that it can be read as text, JSON or a stream.
 */
public class Response {
	private final byte[] body;

	Response(byte[] body) {
		this.body = body;
	}

	public String asString() {
		try {
			return new String(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(body);
		}
	}

	public JSONObject asJSONObject() throws SystemException {
		try {
			return new JSONObject(asString());
		} catch (JSONException e) {
			// The message carries the whole body text, so a reply that is not JSON can be seen in
			// the error.
			throw new SystemException(e.getMessage() + ": " + asString());
		}
	}

	public InputStream asStream() {
		return new ByteArrayInputStream(body);
	}
}
