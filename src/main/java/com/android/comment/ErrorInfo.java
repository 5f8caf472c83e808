/*
 * Plain data holder; HttpLoader fills all three fields before BaseParser.onError receives it.
 */
package com.android.comment;

/**
 * 请求失败的信息: 错误码, 描述和引起失败的异常(没有时为null).
 */
public class ErrorInfo {
	public int mErrorCode;
	public String mDescription;
	public Exception mException;
}
