/*
 * Builds app folder paths under the external storage root and copies one file to another,
 * reporting the outcome as one of the int result codes below. The four path getters each return an
 * absolute path ending in a slash, or an empty string when Utils.existSdcard() is false. The
 * String overload of copyFile rejects blank paths and hands off to the File overload. That
 * overload does the checks, creates the parent directories, copies the bytes and, when asked,
 * deletes the source, which turns the copy into a move.
 */
package com.jalterel.weichen.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtil {
    public static final int COPY_FILE_RESULT_TYPE_SDCARD_NOT_EXIST = 101;
    public static final int COPY_FILE_RESULT_TYPE_COPY_SUCCESS = 102;
    public static final int COPY_FILE_RESULT_TYPE_COPY_FAILD = 103;
    public static final int COPY_FILE_RESULT_TYPE_DIR_ERROR = 104;
    public static final int COPY_FILE_RESULT_TYPE_SOURCE_FILE_NOT_EXIST = 105;

    /**
     * Callers must check for the empty result before appending a file name, because "" plus a name
     * gives a relative path rather than one under external storage.
     */
    public static String getVideoTmpDir() {
        String dir = "";
        if (Utils.existSdcard()) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "weichen/tmp/video/";
        }
        return dir;
    }

    public static String getHeadTmpDir() {
        String dir = "";
        if (Utils.existSdcard()) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "weichen/tmp/head/";
        }
        return dir;
    }

    public static String getPhotoDir() {
        String dir = "";
        if (Utils.existSdcard()) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "weichen/photo/";
        }
        return dir;
    }

    public static String getDownloadDir() {
        String dir = "";
        if (Utils.existSdcard()) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "weichen/download/";
        }
        return dir;
    }

    public static int copyFile(Context mContext, String from, String to, boolean isDeleteOldFile) {
        if (Utils.isBlank(from) || Utils.isBlank(to)) {
            return COPY_FILE_RESULT_TYPE_DIR_ERROR;
        }
        File fromFile = new File(from);
        File toFile = new File(to);

        return copyFile(mContext, fromFile, toFile, isDeleteOldFile);
    }

    /**
     * Checks run in a fixed order: null File gives DIR_ERROR, then a false existSdcard() gives
     * SDCARD_NOT_EXIST even for internal paths, then a missing source gives SOURCE_FILE_NOT_EXIST.
     * Any exception after that gives COPY_FAILD.
     */
    public static int copyFile(Context context, File fromFile, File toFile, boolean isDeleteOldFile) {
        if (fromFile == null || toFile == null) {
            return COPY_FILE_RESULT_TYPE_DIR_ERROR;
        }
        if (!Utils.existSdcard()) {
            return COPY_FILE_RESULT_TYPE_SDCARD_NOT_EXIST;
        }
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            if (!fromFile.exists()) {
                return COPY_FILE_RESULT_TYPE_SOURCE_FILE_NOT_EXIST;
            }
            String toPath = toFile.getAbsolutePath();
            // The parent directory is everything before the last slash, e.g.
            // "/sdcard/weichen/photo/a.jpg" gives "/sdcard/weichen/photo". The result of mkdirs is
            // ignored, so a failure only shows up as an exception when the output stream opens.
            String toDir = toPath.substring(0, toPath.lastIndexOf("/"));
            File file = new File(toDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            if (!toFile.exists()) {
                toFile.createNewFile();
            }

            input = new FileInputStream(fromFile);
            // FileOutputStream truncates an existing destination, so the copy overwrites it.
            output = new FileOutputStream(toFile);

            byte[] buf = new byte[1024];
            int len = -1;
            // read returns -1 at end of file, which ends the loop; a 2500-byte file is written as
            // 1024, 1024 and 452 bytes.
            while ((len = input.read(buf)) > 0) {
                output.write(buf, 0, len);
            }
            output.close();
            input.close();

            // The source is deleted only after both streams are closed. The delete result is
            // ignored, so a move can still report success with the source left in place.
            if (isDeleteOldFile) {
                if (fromFile.exists()) {
                    fromFile.delete();
                }
            }
            // Success is judged only by the destination existing. Otherwise control falls through
            // to the COPY_FAILD return below.
            if (toFile.exists()) {
                return COPY_FILE_RESULT_TYPE_COPY_SUCCESS;
            }

        } catch (Exception ex) {

        } finally {
            // Closing again after a finished copy does nothing; after a failure it frees the files.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (Exception ex) {
            }
        }
        return COPY_FILE_RESULT_TYPE_COPY_FAILD;
    }


}
