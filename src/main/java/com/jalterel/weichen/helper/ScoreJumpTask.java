/*
 * Runs ProtocolHelper.scoreJump for a type and resource id off the main thread, but only when
 * NetUtil.checkNet reports a connection. The result is null when offline or on SystemException,
 * and onPostExecute does nothing with it.
 */
package com.jalterel.weichen.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.util.NetUtil;

import org.json.JSONObject;

public class ScoreJumpTask extends AsyncTask<Void, Void, JSONObject> {

	Context mContext;

	int type, resId;

	public ScoreJumpTask(Context mContext, int type, int resId) {
		super();
		this.mContext = mContext;
		this.type = type;
		this.resId = resId;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		try {
			if (NetUtil.checkNet(mContext))
				return new ProtocolHelper(mContext).scoreJump(type, resId);
		} catch (SystemException e) {

		}
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);

	}

}
