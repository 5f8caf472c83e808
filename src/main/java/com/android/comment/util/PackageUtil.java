/*
 * Wraps PackageManager, Intent and StatFs calls for working with installed apps and storage.
 * installPackage hands an archive file to the system installer through a VIEW intent, startPackage
 * finds a launcher activity of a given package and starts it, and achievePackageInfo reads an
 * archive's metadata without installing it. The storage methods resolve a platform directory, then
 * delegate to getStatFsAvailableSize or getStatFsTotalSize, which turn a path into a byte count
 * from block size times block count; hasEnoughAvailableSize builds its check on the available-size
 * path.
 */
package com.android.comment.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class PackageUtil 
{
	public static final String TAG = "PackageUtil";

	/**
	 * 安装包
	 */
	public static void installPackage(Context context, String filePath) throws FileNotFoundException, Exception
	{
		File file = new File(filePath);
		installPackage(context, file);
	}
	
	/**
	 * 安装包
	 * @throws FileNotFoundException if the file does not exist
	 */
	public static void installPackage(Context context, File file) throws FileNotFoundException, Exception
	{
		Logger.d(TAG, "installPackage: " + context + " " + file);
		
		// The existence check runs before any intent is built, so a missing file fails with
		// FileNotFoundException instead of an installer screen that cannot open it.
		if(file.exists() == false)
		{
			throw new FileNotFoundException("File is not exists filePath = " + file.getAbsolutePath());
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is needed because context may be an Application or Service, where startActivity
		// without it throws.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//应用被实例化在一个新的activity里面
		// The archive MIME type makes the system route this VIEW intent to the package installer.
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * 打开包
	 * @return true if a launcher activity of the package was started
	 */
	public static boolean startPackage(Context context, String packageName)
	{
		// Query all launcher activities
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		if (list != null)
		{
			int size = list.size();
			// Find the activity of package
			for (int i = 0; i < size; i++)
			{
				ResolveInfo info = list.get(i);
				ActivityInfo aInfo = info.activityInfo;
				// packageName must be non-null; the first launcher activity of the package in
				// query order is started, and false means no launcher activity of that package was
				// found.
				if (packageName.equals(aInfo.packageName))
				{
					Logger.i(TAG, "startPackage: " + packageName + " & " + aInfo.name);
					
					// Create intent to start new activity
					ComponentName cn = new ComponentName(packageName, aInfo.name);
					Intent mIntent = new Intent(Intent.ACTION_MAIN);
					mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					mIntent.setComponent(cn);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Invoke the specified package
					context.startActivity(mIntent);
					return true;
				}
			}
		}

		return false;

	}
	
	/**
	 * Context getFilesDir()
	 */
	public static String getPackageFilesDir(Context context)
	{
		return context.getFilesDir().getAbsolutePath();
	}
	
	/**
	 * Context getCacheDir()
	 */
	public static String getPackageCacheDir(Context context)
	{
		return context.getCacheDir().getAbsolutePath();
	}
	
	/**
	 * Environment.getExternalStorageDirectory()
	 */
	public static String getExternalStorageDir()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	/**
	 * Environment.getExternalStorageState()
	 */
	public static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		Logger.d(TAG, "getExternalStorageState = " + state);
		
		return state.equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * @return StatFs.getAvailableBlocks() * StatFs.getBlockSize()
	 */
	public static long getStatFsAvailableSize(String path)
	{
		File f = new File(path);
		// StatFs needs a directory, so a file path is replaced by its parent directory; for
		// "/sdcard/a.apk" the parent "/sdcard" is queried.
		if(f.isDirectory() == false)
		{
			path = f.getParent();
		}
		
		Logger.i(TAG, "getStatFsAvailableSize: path = " + path);
		StatFs statFs = new StatFs(path);
		int blockSize = statFs.getBlockSize();
		int availableBlocks = statFs.getAvailableBlocks();
		// Widening to long before multiplying avoids int overflow: 4096 bytes times 1,000,000
		// blocks is 4,096,000,000, above Integer.MAX_VALUE.
		long availableSize = (long) blockSize * availableBlocks;
		Logger.d(TAG, "getStatFsAvailableSize: " + availableSize);
		
		return availableSize;
	}
	
	/**
	 * @return StatFs.getBlockCount() * StatFs.getBlockSize()
	 */
	public static long getStatFsTotalSize(String path)
	{
		File f = new File(path);
		if(f.isDirectory() == false)
		{
			path = f.getParent();
		}
		
		Logger.i(TAG, "getStatFsTotalSize: path = " + path);
		StatFs statFs = new StatFs(path);
		int blockSize = statFs.getBlockSize();
		int totalBlocks = statFs.getBlockCount();
		long totalSize = (long) blockSize * totalBlocks;
		Logger.d(TAG, "getStatFsTotalSize: " + totalSize);
		
		return totalSize;
	}
	
	//--------------------获取可用容量--------------------//
	
	/**
	 * Environment.getRootDirectory()
	 */
	public static long getRootStorageAvailableSize()
	{
		File file = Environment.getRootDirectory();
	
		// Every available-size and total-size method below follows this same pattern, passing one
		// platform directory's path to the shared StatFs helper.
		return getStatFsAvailableSize(file.getPath());
	}
	
	/**
	 * Environment.getDownloadCacheDirectory()
	 */
	public static long getDownloadCacheAvailableSize()
	{
		File file = Environment.getDownloadCacheDirectory();
	
		return getStatFsAvailableSize(file.getPath());
	}
	
	/**
	 * Environment.getExternalStorageDirectory()
	 */
	public static long getExternalStoragetAvailableSize()
	{
		File file = Environment.getExternalStorageDirectory();
	
		return getStatFsAvailableSize(file.getPath());
	}
	
	/**
	 * Environment.getDataDirectory()
	 */
	public static long getDataStorageAvailableSize()
	{
		File file = Environment.getDataDirectory();
		
		return getStatFsAvailableSize(file.getPath());
	}
	
	//--------------------获取总容量--------------------//
	
	/**
	 * Environment.getRootDirectory()
	 */
	public static long getRootStorageTotalSize()
	{
		File file = Environment.getRootDirectory();
	
		return getStatFsTotalSize(file.getPath());
	}
	
	/**
	 * Environment.getDownloadCacheDirectory()
	 */
	public static long getDownloadCacheTotalSize()
	{
		File file = Environment.getDownloadCacheDirectory();
	
		return getStatFsTotalSize(file.getPath());
	}
	
	/**
	 * Environment.getExternalStorageDirectory()
	 */
	public static long getExternalStoragetTotalSize()
	{
		File file = Environment.getExternalStorageDirectory();
	
		return getStatFsTotalSize(file.getPath());
	}
	
	/**
	 * Environment.getDataDirectory()
	 */
	public static long getDataStorageTotalSize()
	{
		File file = Environment.getDataDirectory();
	
		return getStatFsTotalSize(file.getPath());
	}
	
	
	/**
	 * 检查路径所在磁盘是否有足够的可用长度
	 */
	public static boolean hasEnoughAvailableSize(String path, long length)
	{
		Logger.v(TAG, "hasEnoughAvailableSize: " + path + " " + length);
		// A null or empty path and a zero or negative length are rejected with
		// IllegalArgumentException before the disk is queried.
		if(TextUtils.isEmpty(path))
		{
			throw new IllegalArgumentException("path = " + path);
		}
		else if(length <= 0)
		{
			throw new IllegalArgumentException("length = " + length);
		}
		
		// The comparison is strict, so a length exactly equal to the free bytes returns false,
		// leaving at least one byte spare.
		return length < getStatFsAvailableSize(path);
	}

  /** 
   * 获取安装包
   * 
   * @param file path of the package archive
   */  
public static synchronized PackageInfo achievePackageInfo(Context ctx, String file) throws Exception {  
        PackageManager pm = ctx.getPackageManager();  
        // GET_ACTIVITIES fills the activities array of the result; the archive is parsed from the
        // path without being installed, and the result can be null when it cannot be parsed.
        PackageInfo info = pm.getPackageArchiveInfo(file, PackageManager.GET_ACTIVITIES);  
        return info;  
    }  	
	
}
