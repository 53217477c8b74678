/*
 * Reads and writes whole files and streams with java.io, creating missing parent directories
 * before a write. Write methods log through AppLog and report failure as false. Readers return
 * null, or an empty string for text, when the file is missing or reading fails.
 */
package app.util;

import android.util.Log;

import com.obsalix.commonlib.utils.log.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class FileUtil {
    //创建文件
    public static boolean createFileIfAbsent(final String filePath) {
        final File file = new File(filePath);
        // An existing file is left untouched and gives true; the mkdirs result is not checked, so
        // a directory that cannot be made shows up as an exception from createNewFile and a false
        // result.
        if (!file.exists()) {
            final File parentFile = file.getParentFile();
            parentFile.mkdirs();
        }

        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            return true;
        }
        catch (final Exception ex) {
            return false;
        }
    }
    public static boolean writeTextFile(final String path, final String content) {
        // The log line carries the whole content.
        AppLog.logInfoMessage("FileUtil", "saveCfgMap...content:" + content + ", path:" + path);
        final File file = new File(path);
        if (!file.exists()) {
            final File parentFile = file.getParentFile();
            parentFile.mkdirs();
        }
        FileWriter writer = null;
        try {
            // createNewFile returns false without error when the file exists, and FileWriter then
            // overwrites it from the start.
            file.createNewFile();
            // The owner-only flags give no other user or app access to the file.
            file.setReadable(true, true);
            file.setWritable(true, true);
            writer = new FileWriter(file);
            writer.write(content);
            writer.flush();
            writer.close();
        }
        catch (final Exception ex) {
            AppLog.logException("FileUtil", ex);
            return false;
        }
        return true;
    }

    public static boolean writeBytesFile(final String path, final byte[] content, final boolean isAppendData) {//isAppendData true 保存，保留原数据，否则重置原数据
        AppLog.logInfoMessage("FileUtil", "saveFile...content:" + content.length + ", path:" + path);
        final File file = new File(path);
        if (!file.exists()) {
            final File parentFile = file.getParentFile();
            parentFile.mkdirs();
        }

        try {
            // FileOutputStream truncates the file when append is false.
            if (!file.exists()) {
                file.createNewFile();
            }
            // With isAppendData true, bytes are added after the existing data.
            final FileOutputStream writer = new FileOutputStream(file, isAppendData);
            writer.write(content);
            writer.flush();
            writer.close();
        }
        catch (final Exception ex) {
            AppLog.logException("FileUtil", ex);
            return false;
        }
        return true;
    }

    public static byte[] readStreamBytes(InputStream is) {
        if (is == null) {
            return null;
        }
        byte[] result = null;
        try {
            byte[] data = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int ret = -1;
            // Reads 1 KB at a time until read returns 0 or -1; the stream is closed here on
            // success, so the caller must not reuse it.
            while ((ret = is.read(data)) > 0) {
                out.write(data, 0, ret);
            }
            result = out.toByteArray();
            is.close();
        } catch (Exception e) {
            // On failure only a log line is written and null is returned.
            Log.e("zj", "readFileStr Err! " + e.getMessage());
        }
        return result;
    }

    public static byte[] readFileBytes(final String path) {
        final File file = new File(path);
        // A missing file gives null; an empty file gives an empty array.
        if (!file.exists()) {
            return null;
        }

        try (FileInputStream reader = new FileInputStream(file)) {
            // The buffer holds exactly the count available() reports at open; more data than that
            // makes put throw, and the method then returns null.
            final ByteBuffer buffer = ByteBuffer.allocate(reader.available());
            buffer.clear();

            int ret;
            byte[] data = new byte[1024];
            while ((ret = reader.read(data)) > 0) {
                buffer.put(Arrays.copyOfRange(data, 0, ret));
            }

            // flip sets the limit to the bytes written, so the array below is sized to the data
            // read.
            buffer.flip();

            byte[] bytes = new byte[buffer.limit()];

            buffer.get(bytes);

            return bytes;
        }
        catch (final Exception ex) {
            return null;
        }
    }

    public static String readFileText(final String path) {
        final File file = new File(path);
        // A missing file and a read error both give an empty string, so callers cannot tell them
        // from an empty file.
        if (!file.exists()) {
            return "";
        }

        String result = "";
        try (FileInputStream reader = new FileInputStream(file)) {

            int ret;
            byte[] data = new byte[1024];

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((ret = reader.read(data)) > 0) {
                out.write(data, 0, ret);
            }
            // Decoded once, with the platform charset, so no character is split between reads.
            result = out.toString();

            return result;
        }
        catch (final Exception ex) {
            return result;
        }
    }
}
