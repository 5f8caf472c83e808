/*
 * Sends HTTP requests and buffers the whole response body into a Response. get appends URL-encoded
 * parameters to the query, and post sends them as a form body. multPartURL builds a multipart body
 * in memory, fields first and the file last. All three go through request, which opens one
 * connection, writes the body if there is one, and disconnects whether the request succeeds or
 * fails.
 */
package com.jalterel.weichen.internet;

import com.android.comment.util.DataUtils;
import com.jalterel.weichen.SystemException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Form POST, GET and multipart POST over HttpURLConnection, which follows the JVM's
 * http.proxyHost/http.proxyPort setting. Any failure or a status other than 200 throws
 * SystemException.
 */
public class HttpClient {
	private static final int TIMEOUT = 30000;
	private static final String BOUNDARY = "----weichenFormBoundary";

	public Response get(String url) throws SystemException {
		return request(url, null, null);
	}

	public Response get(String url, PostParameter[] params) throws SystemException {
		// Parameters are joined with & when the URL already has a query, and with ? otherwise:
		// "a?x=1" with b=2 becomes "a?x=1&b=2".
		return request(url + (url.contains("?") ? "&" : "?") + encode(params), null, null);
	}

	public Response post(String url, PostParameter[] params) throws SystemException {
		try {
			return request(url, "application/x-www-form-urlencoded", encode(params).getBytes("UTF-8"));
		} catch (IOException e) {
			throw new SystemException(e);
		}
	}

	public Response multPartURL(String fileParamName, String url, PostParameter[] params, File file)
			throws SystemException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Each part is the boundary line, a Content-Disposition header, a blank line, the
			// value and a CRLF.
			for (PostParameter p : params) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + p.name
						+ "\"\r\n\r\n" + p.value + "\r\n").getBytes("UTF-8"));
			}
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileParamName
					+ "\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			// The whole file is copied into the in-memory body before request opens the
			// connection.
			InputStream in = new FileInputStream(file);
			try {
				DataUtils.writeInStreamDataToOutStream(in, out, 8);
			} finally {
				in.close();
			}
			// The leading CRLF ends the file part, and the two trailing dashes mark the closing
			// boundary.
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			return request(url, "multipart/form-data; boundary=" + BOUNDARY, out.toByteArray());
		} catch (IOException e) {
			throw new SystemException(e);
		}
	}

	private Response request(String url, String contentType, byte[] body) throws SystemException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// A null body means GET; any body, even an empty one, makes the request a POST with
			// the given content type.
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new SystemException("HTTP " + code + " " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				// The body is read in full before the finally block disconnects, so the Response
				// no longer depends on the connection.
				return new Response(DataUtils.getInStreamData(in, 8));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new SystemException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Names and values are percent-encoded as UTF-8, with + for spaces: name "a b" with value
	 * "x&y" gives "a+b=x%26y". An empty array gives an empty string.
	 */
	private static String encode(PostParameter[] params) throws SystemException {
		StringBuilder sb = new StringBuilder();
		try {
			for (PostParameter p : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(p.name, "UTF-8")).append('=')
						.append(URLEncoder.encode(p.value, "UTF-8"));
			}
		} catch (IOException e) {
			throw new SystemException(e);
		}
		return sb.toString();
	}
}
