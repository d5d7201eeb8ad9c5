/*
 * Returns a per-install identifier kept in two places: SharedPreferences "uuidShare" under key
 * "uuid", and log/init.ini under the DebugLog root. When that file has content it wins and is
 * copied into the preferences. Otherwise the preference value, or a newly generated random UUID,
 * is written to the file. When no root path is found, only the preferences are used, and the
 * returned value is trimmed.
 */
package com.velteren.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.CharBuffer;
import java.util.UUID;

public class UUIDTool {
    public static String getUUID(Context context) {
        String uuid = null;
        SharedPreferences share = context.getSharedPreferences("uuidShare",
                Context.MODE_PRIVATE);
        if (share != null) {
            uuid = share.getString("uuid", "");
        }

        // A null context means the file copy exists only when external storage is mounted or a
        // root was cached earlier.
        String path = DebugLog.getRootPath(null);
        if (StringTool.isNotNull(path)) {
            String dir = path + "/log";
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            String filePath = path + "/log/init.ini";
            // The text read here includes the line separator that writeToTxt's println wrote, and
            // it is stored in the preferences as is.
            String fileUuid = readFile(filePath);
            if (StringTool.isNotNull(fileUuid)) {
                uuid = fileUuid;
                SharedPreferences.Editor editor = share.edit();
                editor.putString("uuid", uuid);
                editor.commit();
            } else {
                if (!StringTool.isNotNull(uuid)) {
                    uuid = UUID.randomUUID().toString();
                    writeToTxt(uuid, filePath);

                    SharedPreferences.Editor editor = share.edit();
                    editor.putString("uuid", uuid);
                    editor.commit();
                } else {
                    // The preferences had a value but the file was empty or missing, so the file
                    // is recreated from the preferences.
                    writeToTxt(uuid, filePath);
                }

            }
        } else {
            // With no file storage, a new random UUID is made only when the preferences hold
            // nothing yet.
            if (!StringTool.isNotNull(uuid)) {
                uuid = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = share.edit();
                editor.putString("uuid", uuid);
                editor.commit();
            }
        }

        // Trimming removes the file's line separator, so every return path yields the bare
        // identifier.
        if (StringTool.isNotNull(uuid)) {
            uuid = uuid.trim();
        }

        return uuid;
    }

    /**
     * Returns null for a null path or a missing file; otherwise the whole file content, or null if
     * reading throws.
     */
    private static String readFile(String filePath) {

        if (filePath == null) {
            return null;
        }
        String resultString = null;

        File newFile = new File(filePath);
        if (!newFile.exists()) {
            // 文件不存在
            return resultString;
        }

        FileInputStream fi = null;

        InputStreamReader read = null;

        try {

            fi = new FileInputStream(newFile);
            // The buffer is sized by the stream's byte count, which for ASCII text such as a UUID
            // gives one char per byte.
            CharBuffer cb = CharBuffer.allocate(fi.available());

            read = new InputStreamReader(fi, "utf-8");
            if (cb != null) {
                read.read(cb); // 读出内容
            }

            resultString = new String(cb.array());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (read != null) {
                    read.close();
                }

                if (fi != null) {
                    fi.close();
                }
            } catch (Exception e) {
                Log.e("UUIDTool.readFile", e.getMessage());
            }
        }
        return resultString;

    }

    /**
     * Opens the file in append mode, so existing content is kept, and println adds a line
     * separator after s.
     */
    private static void writeToTxt(String s, String path) {
        if (!StringTool.isNotNull(path)) {
            return;
        }
        PrintWriter pw = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
            pw = new PrintWriter(new FileOutputStream(file, true), true);
            pw.println(s);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pw != null) {
                try {
                    pw.close();
                } catch (Exception e) {
                    Log.e("UUIDTool.readFile", e.getMessage());
                }
            }
        }
    }
}
