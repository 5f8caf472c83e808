package com.weibo.net;

/**
 * Stand-in for the social network SDK's sign-in page error, the type WeiboDialogListener.onError
 * takes. The stand-in's sign-in page is built in memory and never fails to load, so it never
 * raises one.
 */
public class DialogError extends Exception {
	private static final long serialVersionUID = 1L;
}
