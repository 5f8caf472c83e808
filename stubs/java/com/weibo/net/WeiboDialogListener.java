package com.weibo.net;

import android.os.Bundle;

/**
 * Stand-in for the social network SDK's sign-in callback. onComplete receives "access_token",
 * "expires_in" (seconds) and "uid".
 */
public interface WeiboDialogListener {
	void onComplete(Bundle values);

	void onError(DialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
