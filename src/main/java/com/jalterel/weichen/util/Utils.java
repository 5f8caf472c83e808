/*
 * Static helpers with no shared state: input checks, device and package queries, MD5-based request
 * signing and cache naming, date and size formatting, file and stream I/O, and bitmap conversion
 * and corner rounding. Several helpers chain: getHMac and createImageName both end in md5,
 * stringToDate and getNearTime both go through parseDate, and getJsonFromFile hands its stream to
 * readStream, which closes it.
 */
package com.jalterel.weichen.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;

import com.android.comment.util.DataUtils;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.internet.PostParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class Utils {
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isEmail(String s) {
		return s != null && Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", s);
	}

	/** A mainland mobile number: 11 digits starting with 1. */
	public static boolean isCellphone(String s) {
		// The second digit must be 3 to 9, so 12345678901 is refused.
		return s != null && Pattern.matches("^1[3-9]\\d{9}$", s);
	}

	/** Counts a CJK character as one and any other character as half. */
	public static boolean stringLengthIsOverByNum(String s, int num) {
		float length = 0;
		for (int i = 0; i < s.length(); i++) {
			// The test is char > 0xFF, so every character past Latin-1 weighs 1. "ab中" gives 0.5 +
			// 0.5 + 1 = 2, which is not over 2.
			length += s.charAt(i) > 0xff ? 1f : 0.5f;
		}
		return length > num;
	}

	public static boolean existSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 is returned when the package manager can't find this package.
			return 0;
		}
	}

	/** The UMENG_CHANNEL meta-data of the application, or "" when it has none. */
	public static String getChannelId(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
				return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "";
	}

	/** The device id, or null when it can't be read. */
	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The request signature: MD5 of the parameters as name=value pairs joined by '&'. */
	public static String getHMac(PostParameter[] params) {
		StringBuilder sb = new StringBuilder();
		for (PostParameter p : params) {
			// Pairs are joined in array order, unsorted and unencoded, so the same pairs in
			// another order give another digest. Two pairs give "a=1&b=2".
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(p.getName()).append('=').append(p.getValue());
		}
		return md5(sb.toString());
	}

	private static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask gives 0..255 and %02x pads to two digits, so the result is always 32
				// lowercase hex characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are required on every Java platform, so this branch is not expected to
			// run.
			throw new IllegalStateException(e);
		}
	}

	/** The cache file name of an image URL: the URL's MD5, keeping its extension. */
	public static String createImageName(String url) {
		int dot = url.lastIndexOf('.');
		String ext = dot > url.lastIndexOf('/') ? url.substring(dot) : "";
		return createImageName(url, ext);
	}

	public static String createImageName(String url, String ext) {
		return md5(url) + ext;
	}

	/** The last path segment of a URL without its extension. */
	public static String getFileNameFromUrl(String url) {
		String name = url.substring(url.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name like ".hidden" whole. "a/b/song.mp3" gives "song".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static String getExceptionInfo(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** Finishes every activity the application recorded and ends the process's work. */
	public static void exitApp(Activity activity) {
		((StarappApplication) activity.getApplicationContext()).exit();
	}

	public static void closeKeyBox(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (activity.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	/** The day of the month as two digits. */
	public static String transferDay(int day) {
		return day < 10 ? "0" + day : String.valueOf(day);
	}

	/** Milliseconds as "mm:ss". */
	public static String timeFormat(int ms) {
		// Integer division drops milliseconds, and minutes are not capped: 125500 ms gives
		// "02:05", and 3600000 ms gives "60:00".
		int seconds = ms / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	public static String formatFileSize(File file) {
		long size = file.length();
		// Steps are 1024-based: 1536 bytes gives "1.5K" and 3 MiB gives "3.0M". Nothing larger
		// than M is used.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return String.format(Locale.US, "%.1fK", size / 1024f);
		}
		return String.format(Locale.US, "%.1fM", size / (1024f * 1024f));
	}

	public static Date parseDate(String pattern, String text) {
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(text);
		} catch (ParseException e) {
			// An unreadable text yields the current time rather than null.
			return new Date();
		}
	}

	/** A "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" text as a date; now when it can't be read. */
	public static Date stringToDate(String text) {
		// Ten characters or fewer, the length of yyyy-MM-dd, selects the date-only pattern.
		if (text != null && text.length() <= 10) {
			return parseDate("yyyy-MM-dd", text);
		}
		return parseDate(DATE_TIME, text);
	}

	/** Whole days from one date to another, not less than 0. */
	public static int countDays(Date from, Date to) {
		// Truncates toward zero, so 47 hours count as 1 day. A negative span becomes 0.
		long days = (to.getTime() - from.getTime()) / (24L * 60 * 60 * 1000);
		return days < 0 ? 0 : (int) days;
	}

	/** A recent time as "刚刚", "N分钟前", "N小时前", or else the date and time as given. */
	public static String getNearTime(String time) {
		if (isBlank(time)) {
			return "";
		}
		// An unreadable time parses as now. A time in the future gives negative minutes, so both
		// land in the first branch.
		long minutes = (System.currentTimeMillis() - parseDate(DATE_TIME, time).getTime()) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 24 * 60) {
			return minutes / 60 + "小时前";
		}
		// Past a day, the text is cut to 16 characters, yyyy-MM-dd HH:mm, which drops the seconds.
		return time.length() > 16 ? time.substring(0, 16) : time;
	}

	public static String readStream(InputStream in) {
		try {
			// The bytes are decoded as UTF-8. The stream is closed only when reading succeeds; an
			// IOException yields "".
			String text = new String(DataUtils.getInStreamData(in, 4), "UTF-8");
			in.close();
			return text;
		} catch (IOException e) {
			return "";
		}
	}

	/** Reads <sdcard>/weichen/<subDir>/<fileName>; "" when it is missing. */
	public static String getJsonFromFile(String subDir, String fileName) {
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/weichen/" + subDir, fileName);
		if (!file.exists()) {
			return "";
		}
		try {
			return readStream(new FileInputStream(file));
		} catch (IOException e) {
			return "";
		}
	}

	public static void saveJsonToFile(String json, String dirPath, String fileName) {
		File dir = new File(dirPath);
		// Creates missing directories. Any IOException below ends the method without a signal to
		// the caller.
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			out.write(json.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
		}
	}

	/** Registers an image file with the system gallery (the media store takes no bare path since Android 10). */
	public static void addImageToGallery(Context context, String path) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}

	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so compress ignores the quality value 100.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static Bitmap Bytes2Bitmap(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		// decodeByteArray also returns null for bytes it cannot decode.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		// The opaque rounded mask is drawn first. SRC_IN then keeps bitmap pixels only inside it,
		// so the corners become transparent.
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** The drawable as a bitmap whose corner radius is the given share of its width. */
	public static Bitmap getRoundCornerBitmapWithPic(Drawable drawable, float ratio) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Drawables such as plain colors report -1 as their size. Clamping to 1 keeps
			// createBitmap from getting a non-positive size.
			int w = Math.max(1, drawable.getIntrinsicWidth());
			int h = Math.max(1, drawable.getIntrinsicHeight());
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, w, h);
			drawable.draw(canvas);
		}
		// For example, ratio 0.1 on a 200-pixel-wide bitmap gives a 20-pixel radius.
		return toRoundCorner(bitmap, (int) (bitmap.getWidth() * ratio));
	}
}
