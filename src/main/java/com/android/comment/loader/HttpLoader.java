/*
 * Sends one HTTP request per call and hands the outcome to a BaseParser. startLoad spawns a
 * thread, and load builds the request from the IMakeHttpRequest. It runs the request on a fresh
 * client and then either calls onParse inline or posts onError through postError. Each load builds
 * and closes its own client, so loads share no state.
 */
package com.android.comment.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.comment.ErrorInfo;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * Runs each request on its own worker thread: POST when the request gives an entity, else GET,
 * through the JVM's proxy setting (http.proxyHost/http.proxyPort) unless the request names a
 * proxy. An HTTP 200 body goes to parser.onParse on that worker; any other outcome goes to
 * parser.onError on the main thread: -102 timeout, -103 HTTP status other than 200, -100 any
 * other failure.
 */
public class HttpLoader {
	/**
	 * Milliseconds, used for both the connect and the socket read timeout, so a stalled reply
	 * fails after 30 s with code -102.
	 */
	private static final int TIMEOUT = 30000;

	public static void startLoad(Context context, final String url,
			final IMakeHttpRequest request, final BaseParser parser) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				load(url, request, parser);
			}
		}).start();
	}

	private static void load(String url, IMakeHttpRequest request, BaseParser parser) {
		HttpEntity entity = request.getHttpPost();
		HttpRequestBase httpRequest;
		if (entity != null) {
			HttpPost post = new HttpPost(url);
			post.setEntity(entity);
			httpRequest = post;
		} else {
			httpRequest = new HttpGet(url);
		}
		request.makeHttpHead(httpRequest);
		RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(TIMEOUT)
				.setSocketTimeout(TIMEOUT);
		HttpHost proxy = request.getProxy(url);
		if (proxy != null) {
			config.setProxy(proxy);
		}
		httpRequest.setConfig(config.build());
		// The pay URLs are plain http. Registering http alone keeps the client off its SSL classes,
		// which clash with the old org.apache.http classes that Android's own runtime still carries.
		BasicHttpClientConnectionManager connections = new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		// useSystemProperties is what makes the JVM proxy properties apply; a proxy set in the
		// RequestConfig above takes precedence for this one request.
		CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties()
				.setConnectionManager(connections).build();
		// InterruptedIOException is caught before the general Exception because it is a subclass
		// of it; socket and connect timeouts land there as -102.
		try {
			CloseableHttpResponse response = client.execute(httpRequest);
			int status = response.getStatusLine().getStatusCode();
			// Any status but 200 counts as failure, so even 204 or 206 reports -103, with a
			// description such as "HTTP 404".
			if (status != HttpStatus.SC_OK) {
				postError(url, request, parser, -103, "HTTP " + status, null);
				return;
			}
			// The stream is readable only while onParse runs, because the finally block closes the
			// client as soon as it returns; parsers must consume the body inside onParse.
			parser.onParse(response, response.getEntity().getContent(), url, request);
		} catch (InterruptedIOException e) {
			postError(url, request, parser, -102, e.getMessage(), e);
		} catch (Exception e) {
			postError(url, request, parser, -100, e.getMessage(), e);
		} finally {
			// Closing the client shuts its connection manager down, which closes the response.
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	private static void postError(final String url, final IMakeHttpRequest request,
			final BaseParser parser, int code, String description, Exception e) {
		final ErrorInfo error = new ErrorInfo();
		error.mErrorCode = code;
		error.mDescription = description;
		error.mException = e;
		// A Handler on the main Looper lets this worker thread, which has no Looper of its own,
		// run onError on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				parser.onError(url, request, error);
			}
		});
	}
}
