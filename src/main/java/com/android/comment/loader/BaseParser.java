/*
 * Callback base for HttpLoader. If onParse throws an Exception, the loader catches it and also
 * calls onError, with -102 for an InterruptedIOException and -100 for anything else.
 */
package com.android.comment.loader;

import com.android.comment.ErrorInfo;

import java.io.InputStream;

import org.apache.http.HttpResponse;

/**
 * Receives HttpLoader's outcome: onParse on the loader's worker thread with the body of an
 * HTTP 200 reply, onError on the main thread for every other outcome.
 */
public abstract class BaseParser {
	public abstract void onParse(HttpResponse response, InputStream in, String url,
			IMakeHttpRequest request);

	public abstract void onError(String url, IMakeHttpRequest request, ErrorInfo error);
}
