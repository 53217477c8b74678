/*
 * Holds static storage paths computed once when the class loads: the external storage root and a
 * log file path under an app folder.
 */
package app.storage;

import android.os.Environment;

import app.util.AppUtils;

import java.io.File;

public class StoragePaths {
    public static boolean initialized;
    public static boolean ready;
    public static String storageDir;
    public static String baseDir;
    public static String appFolder;
    public static String logFilePath;

    static {
        StoragePaths.storageDir = AppUtils.getExternalStoragePath();
        StoragePaths.baseDir = AppUtils.getExternalStoragePath();
        StoragePaths.appFolder = "zLink";
    }

    static {
        // Static blocks run in order, so both parts are already set here; unmounted storage leaves
        // baseDir null and makes the path start with "null".
        StoragePaths.logFilePath = StoragePaths.baseDir + File.separator + StoragePaths.appFolder + File.separator + "logs" + File.separator + "log.txt";
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
    }
}
