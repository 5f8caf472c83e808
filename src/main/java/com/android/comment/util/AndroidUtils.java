/*
 * Static helpers for an Android app: set a file's mode bits through a reflective call to the
 * platform's FileUtils.setPermissions, show a short toast from any thread, strip characters listed
 * in illegal_chars from a string, and test whether a string contains any of several substrings.
 * The methods are independent and share only the TAG and illegal_chars fields.
 */
package com.android.comment.util;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.List;

public class AndroidUtils 
{
	public static final String TAG = "AndroidUtils";
	
	/**
	 * 非法字符
	 */
	public static String illegal_chars = "\\/:?*<>|\"";

	/**
	 * 
	 * @param mode == FileUtils==>setPermissions==>chmod命令==>第二个参数
	 * 
	 * @return FileUtils==>setPermissions==>chmod命令==>返回值：0或-1等值
	 */
	public static int setPermissions(String path, int mode, int uid, int gid)
	{
		Class<?>[] paraClass = { String.class, int.class, int.class, int.class};
		Object[] paraObj = { path, mode, uid, gid };
		// The platform method is looked up by name, so the four parameter types above must match
		// its signature exactly; the boxed result can be null, which is logged as fail.
		Integer result = (Integer) ReflectHelper.invokeStaticMethod("android.os.FileUtils", "setPermissions", paraClass, paraObj);
		
		Logger.w(TAG, "setPermissions " +
				"file=" + path + ", " +
				"mode=" + Integer.toOctalString(mode) + ", " +
				"ret=" + (result != null && result == 0 ? "success" : "fail") + ", " +
				"code=" + result);
		
		// A null result from the reflective call is reported as -1, so callers see the same
		// failure value whether the lookup failed or the platform method returned -1.
		return result != null ? result : -1;
	}
	
	public static void showToast(final Activity activity, final String message)
	{
		Logger.d(TAG, "showToast: " + activity + " " + message);
		
		if(message != null)
		{
			// Posting through runOnUiThread lets this be called from a background thread; a null
			// message shows nothing, while activity must be non-null.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() 
				{
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	/**
	 * 清除非法字符
	 */
	public static String clearIllegalChar(String string)
	{
		String result = null;
		if(string != null)
		{
			int length = string.length() ;
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<length; i++)
			{
				char c = string.charAt(i);
				// For example "a:b*c" becomes "abc"; a null input returns null rather than an
				// empty string.
				if(illegal_chars.indexOf(c) == -1)
				{
					sb.append(c);
				}
			}
			
			result = sb.toString();
		}
		
		return result;
	}

	public static boolean isContainsString(String referee, String[] array) {
		// An empty or null referee returns false at once; otherwise empty or null entries are
		// skipped, the first contained entry returns true, and the array itself must be non-null.
		if (!TextUtils.isEmpty(referee)) {
			for (String obj : array) {
				if (!TextUtils.isEmpty(obj) && referee.contains(obj)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static boolean isContainsString(String referee, List<String> arrayList) {
		if (!TextUtils.isEmpty(referee)) {
			for (String obj : arrayList) {
				if (!TextUtils.isEmpty(obj) && referee.contains(obj)) {
					return true;
				}
			}
		}
		
		return false;
	}
}
