/*
 * A static logging facade writes each message to Android's Log and, once storage is ready, also to
 * log4j. Every public method does nothing at all, not even logcat, until StoragePaths.initialized
 * is true. After that each call first runs initLogging, which configures a daily log4j file
 * appender the first time external storage is mounted and StoragePaths.ready is true.
 */
package com.obsalix.commonlib.utils.log;

import android.util.Log;

import app.storage.StoragePaths;
import app.util.AppUtils;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AppLog {

    /**
     * Becomes true only once the file appender is configured, so until storage is ready every log
     * call retries initLogging.
     */
    private static boolean initialized = false;

    public static void logDebug(String tag, String message) {
        if (!StoragePaths.initialized) {
            return;
        }
        ensureInitialized();
        Log.d(tag, message);
        // ready is checked separately from initialized, so a message can reach log4j before
        // initLogging has added its file appender, for example while external storage is not
        // mounted.
        if (StoragePaths.ready) {
            Logger.getLogger(tag).debug(message);
        }
    }

    private static void ensureInitialized() {
        if (!initialized) {
            initLogging();
        }
    }

    public static void logException(String tag, Exception ex) {
        if (!StoragePaths.initialized) {
            return;
        }
        ensureInitialized();
        // Logs with an empty message and only the exception.
        logError(tag, "", ex);
    }

    public static void logError(String tag, String message, Exception ex) {
        if (!StoragePaths.initialized) {
            return;
        }
        ensureInitialized();
        Log.e(tag, message, ex);
        if (StoragePaths.ready) {
            Logger.getLogger(tag).error(message, ex);
        }
    }

    public static void logInfo(String tag, String message, Object obj) {
        if (!StoragePaths.initialized) {
            return;
        }
        ensureInitialized();
        // Logcat receives message and obj joined together, while log4j receives obj alone.
        Log.i(tag, message + obj.toString());
        if (StoragePaths.ready) {
            Logger.getLogger(tag).info(obj);
        }
    }

    public static void initLogging() {
        if (!StoragePaths.initialized) {
            return;
        }
        if (initialized) {
            return;
        }
        // Set only once storage is ready, so a first call before the storage is mounted leaves
        // file logging to a later call.
        if (AppUtils.isExternalStorageMounted()
                && StoragePaths.ready) {
            // The flag is set before configure runs, so a configure that fails is not retried.
            initialized = true;
            Configurator logConfigurator = new Configurator();
            logConfigurator.setFileLogEnabled(true);
            // The file rolls over daily, at the path given by StoragePaths.logFilePath.
            logConfigurator.setAppenderType(Configurator.AppenderType.DAILY);
            logConfigurator.setFileName(StoragePaths.logFilePath);
            logConfigurator.setLevel(Level.DEBUG);
            logConfigurator.configure();
        }
    }

    public static void logErrorMessage(String tag, String message) {
        if (!StoragePaths.initialized) {
            return;
        }
        ensureInitialized();
        Log.e(tag, message);
        if (StoragePaths.ready) {
            Logger.getLogger(tag).error(message);
        }
    }

    public static void logInfoMessage(String tag, String message) {
        if (!StoragePaths.initialized) {
            return;
        }
        ensureInitialized();
        Log.i(tag, message);
        if (StoragePaths.ready) {
            Logger.getLogger(tag).info(message);
        }
    }

}
