/*
 * Collects log4j settings, with defaults, and applies them to the root logger. configure first
 * resets the logger repository, then sets the root level, then adds a file appender whose kind
 * depends on appenderType. The setters must be called before configure, because nothing changes
 * after it runs. configure returns true only when it added an appender.
 */
package com.obsalix.commonlib.utils.log;

import android.util.Log;

import java.io.IOException;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggerRepository;

public class Configurator {
    /**
     * Each entry holds the time of day with milliseconds, the milliseconds since start, the
     * calling method and the message.
     */
    private String pattern = "%d{HH:mm:ss.SSS} %r : %M: %m%n";
    private String fileName = "android-log4j.log";
    private Level level = Level.DEBUG;
    /**
     * Has no default. If it is left null, configure adds no file appender and returns false.
     */
    private AppenderType appenderType;
    /**
     * Gives rolled daily files a suffix of a dot followed by month and day.
     */
    private String datePattern = "'.'MM-dd";
    /**
     * Used only by the SIZE appender, which keeps at most 5 backups of 512 * 1024 = 524288 bytes
     * each.
     */
    private int maxBackupIndex = 5;
    private long maxFileSize = 512 * 1024;
    private boolean immediateFlush = true;
    private boolean fileLogEnabled = true;
    /**
     * Resetting drops appenders from any earlier configuration, so calling configure again does
     * not add the same file appender twice.
     */
    private boolean resetRepository = true;
    private boolean internalDebugging = false;

    public enum AppenderType {
        SIZE, DAILY
    }

    public void setAppenderType(AppenderType appenderType) {
        this.appenderType = appenderType;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setFileLogEnabled(boolean fileLogEnabled) {
        this.fileLogEnabled = fileLogEnabled;
    }

    public boolean configure() {
        Logger rootLogger = Logger.getRootLogger();
        if (resetRepository) {
            LoggerRepository hierarchy = LogManager.getLoggerRepository();
            hierarchy.resetConfiguration();
        }
        // Keeps log4j's own diagnostic output off unless internalDebugging is changed.
        LogLog.setInternalDebugging(internalDebugging);
        rootLogger.setLevel(level);
        if (fileLogEnabled) {
            return addFileAppender();
        }
        // The root level has still been set even when false is returned here.
        return false;
    }

    private boolean addFileAppender() {
        String errorInfo;

        Logger rootLogger = Logger.getRootLogger();
        PatternLayout layout = new PatternLayout(pattern);
        // Checked before the switch, because switching on a null enum would throw.
        if (appenderType == null) {
            return false;
        }
        switch (appenderType) {
            case SIZE:
                errorInfo = "creat rollingFileAppender error";
                try {
                    RollingFileAppender rollingFileAppender =
                            new RollingFileAppender(layout, fileName);
                    rollingFileAppender.setMaxBackupIndex(maxBackupIndex);
                    rollingFileAppender.setMaximumFileSize(maxFileSize);
                    rollingFileAppender.setImmediateFlush(immediateFlush);
                    rootLogger.addAppender(rollingFileAppender);
                    return true;
                } catch (IOException e) {
                    Log.e("Configurator", errorInfo, e);
                    return false;
                }
            case DAILY:
                errorInfo = "creat dailAppender error";
                try {
                    DailyRollingFileAppender rollingFileAppender =
                            new DailyRollingFileAppender(layout, fileName, datePattern);
                    rollingFileAppender.setImmediateFlush(immediateFlush);
                    // Only the daily appender sets an explicit encoding; the size appender uses
                    // log4j's default. The file, opened by the constructor, is opened again with it.
                    rollingFileAppender.setEncoding("UTF-8");
                    rollingFileAppender.activateOptions();
                    // Loggers fetched by tag inherit root appenders, so AppLog's per-tag loggers
                    // write to this file.
                    rootLogger.addAppender(rollingFileAppender);
                    return true;
                } catch (IOException e) {
                    Log.e("Configurator", errorInfo, e);
                    return false;
                }
            default:
                // Both enum constants are handled above, so this only falls through to return
                // false.
                break;
        }
        return false;
    }
}
