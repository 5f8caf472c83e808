/*
 * Reads a whole .lrc file once in the constructor into a time-sorted map, then fixes the sorted
 * keys in times. The query methods all use that array: getIndex binary-searches it, and getOffset
 * and getNextTime build on getIndex. A player can thus ask which line shows at a position, how far
 * into it the position is, and how long the line lasts.
 */
package com.jalterel.weichen.bean;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The lines of a local .lrc file (UTF-8), by start time in ms. A line may carry several time tags
 * ([mm:ss], [mm:ss.xx] or [mm:ss.xxx]); tags without a time ([ti:], [ar:], ...) are skipped, and a
 * later line with the same time replaces an earlier one. A missing or unreadable file gives an
 * empty lyric.
 */
public class SongLyric {
	/**
	 * The groups are minutes, seconds and an optional fraction after '.' or ':'; the fraction is
	 * turned into ms below.
	 */
	private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");

	private final TreeMap<Long, String> lines = new TreeMap<Long, String>();
	/**
	 * A snapshot of the keys of lines taken at the end of the constructor, ascending in the
	 * TreeMap's order.
	 */
	private final Long[] times;

	public SongLyric(String lrcPath) {
		if (lrcPath != null) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(lrcPath), "UTF-8"));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						// Removes a byte-order mark, which would otherwise stop the first line's
						// tag from matching at the start.
						line = line.replace("\uFEFF", "");
						List<Long> lineTimes = new ArrayList<Long>();
						Matcher m = TIME_TAG.matcher(line);
						// lookingAt matches only at the region start, so tags count only while
						// they lead the line; e.g. "[00:12.5][01:02]Hi" gives times 12500 and
						// 62000 with text "Hi".
						while (m.lookingAt()) {
							// The fraction is padded or cut to three digits: "5" gives 500, "50"
							// gives 500, "123" gives 123, "1234" gives 123.
							String fraction = m.group(3) == null ? "0" : (m.group(3) + "00").substring(0, 3);
							lineTimes.add(Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000
									+ Long.parseLong(fraction));
							// Moving the region past the tag lets the next lookingAt test the
							// following tag; after the loop regionStart marks where the text
							// begins.
							m.region(m.end(), line.length());
						}
						for (Long time : lineTimes) {
							// A line with no leading time tag adds nothing, as lineTimes is then
							// empty.
							lines.put(time, line.substring(m.regionStart()).trim());
						}
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				// The lyric keeps the lines read so far.
			}
		}
		// Assigned after reading, also when reading failed, so times is never null.
		times = lines.keySet().toArray(new Long[0]);
	}

	/** Start times in ms, ascending; empty when there is no lyric. */
	public Long[] getAllTimes() {
		return times;
	}

	/** The text of the line starting at time, "" for none. */
	public String get(Long time) {
		String text = lines.get(time);
		return text == null ? "" : text;
	}

	/** Index of the line showing at time: the last one started by then, 0 before the first. */
	public int getIndex(long time) {
		int i = Arrays.binarySearch(times, time);
		// On a miss binarySearch returns -(insertion point)-1, so -i-2 is the index before the
		// insertion point; e.g. times {1000,5000} and time 3000 give i=-2 and index 0, while time
		// 500 gives -1, raised to 0.
		return Math.max(i >= 0 ? i : -i - 2, 0);
	}

	/** ms since the line showing at time started, 0 before the first line. */
	public long getOffset(long time) {
		// Before the first line time - times[0] is negative, hence the clamp; e.g. times
		// {1000,5000} and time 6200 give 1200.
		return times.length == 0 ? 0 : Math.max(time - times[getIndex(time)], 0);
	}

	/** Length in ms of the line showing at time; the last line lasts for ever. */
	public long getNextTime(long time) {
		int i = getIndex(time);
		// E.g. times {1000,5000} and time 3000 give 4000; with no times getIndex returns 0 and the
		// result is Long.MAX_VALUE.
		return i + 1 < times.length ? times[i + 1] - times[i] : Long.MAX_VALUE;
	}
}
