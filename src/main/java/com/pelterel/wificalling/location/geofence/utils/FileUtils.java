/*
 * Appends one line per call to the named file in a wificalling directory on external storage,
 * prefixed with the local time. Any failure is logged and swallowed, so callers never see an
 * exception.
 */
package com.pelterel.wificalling.location.geofence.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug log files on the external storage, one time-stamped line per event.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";
    private static final String LOG_DIR = "wificalling";

    //在檔案末尾加上一行帶時間的記錄
    public static void writeFileWithTime(String file, String line) {
        File dir = new File(Environment.getExternalStorageDirectory(), LOG_DIR);
        // Locale.US keeps the digits ASCII whatever the phone's language; the time is in the
        // device's time zone.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try {
            // mkdirs returns false when the directory already exists, so its result is ignored and
            // any real failure surfaces at the FileWriter.
            dir.mkdirs();
            // The true argument opens the file for appending, so earlier lines are kept.
            FileWriter writer = new FileWriter(new File(dir, file), true);
            writer.write(time + " " + line + "\n");
            writer.close();
        } catch (Exception e) {
            Log.e(TAG, "writeFileWithTime " + file + ": " + e.getMessage());
        }
    }
}
