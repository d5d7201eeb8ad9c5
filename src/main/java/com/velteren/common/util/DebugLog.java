/*
 * Routes debug output to the Android log and does small file I/O under one storage root.
 * getRootPath finds that root and caches it in FilePathConfig.S_mSdRootPath, and the helpers that
 * write to or read from SD storage call it first and return early when it yields nothing. logToTxt
 * appends timestamped lines to an error log that is emptied once it grows past FILE_SIZE.
 * writeBDEToSD and readBDEFromSD overwrite and read back one file named from AcpConfig.S_agentId,
 * while readBDEFromAsset reads a bundled asset instead. Console output goes to the log only while
 * AcpConfig.S_debugFlag is set.
 */
package com.velteren.common.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.velteren.common.config.AcpConfig;
import com.velteren.common.config.FilePathConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.util.EncodingUtils;

public class DebugLog {
    /**
     * Byte limit (5 × 1024 × 1024 = 5,242,880) checked before each append in logToTxt; it is
     * public and not final, so other code can change it at runtime.
     */
    public static int FILE_SIZE = 5 * 1024 * 1024;

    /**
     * 控制台输出
     */
    public static void logInfo(String value) {
        if (AcpConfig.S_debugFlag) {
            Log.i("Acp.System.out", value);
        }
    }

    /**
     * 控制台输出
     */
    public static void logInfo(String tag, String value) {
        if (AcpConfig.S_debugFlag) {
            Log.d(tag, value);
        }
    }

    /**
     * Once a non-empty root is cached it is returned at once, so the storage check runs only until
     * a value is stored. With storage unmounted and a null context nothing is stored, and the old,
     * possibly empty value is returned, which callers treat as "no root".
     */
    public static String getRootPath(Context context){
        if(StringTool.isNotNull(FilePathConfig.S_mSdRootPath)){
            return FilePathConfig.S_mSdRootPath;
        }else {
            //判断SD卡是否已挂载
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                // External storage wins whenever it is mounted, even if a context is given.
                FilePathConfig.S_mSdRootPath = Environment.getExternalStorageDirectory().toString()+"/sinaacp";
            }else{
                //设备的缓存目录
                if(context != null){
                    FilePathConfig.S_mSdRootPath = context.getCacheDir().getPath()+"/sinaacp";
                }
            }
        }
        logInfo("S_mSdRootPath: "+FilePathConfig.S_mSdRootPath);
        return FilePathConfig.S_mSdRootPath;
    }

    /**
     * Output goes to the Android log only, not to a file: String.format runs and a separator line
     * plus timestamp are added only while S_debugFlag is set, so a bad format string throws only
     * then.
     */
    public static void logOnFile(String tag, String format, Object... args) {
        if (AcpConfig.S_debugFlag) {
            String result = String.format(format, args);
            Log.i(tag, "\r\n-------------------------\r\n" + tag + ":  "
                    + new SimpleDateFormat("yyyy-MM-dd   HH:mm:ss").format(new Date())
                    + "\r\n" + result);
        }
    }

    /**
     * Renders the stack trace into memory so it can be written as one text entry through
     * logToTxt(String).
     */
    public static void logToTxt(Exception e) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        e.printStackTrace(new PrintStream(out));
        logToTxt(out.toString());

        try {
            out.close();
        } catch (Exception e1) {
            // ignore
        }
    }

    /**
     * A null message becomes empty, so the entry then starts with a single space before the trace.
     */
    public static void logToTxt(Exception e, String string) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        e.printStackTrace(new PrintStream(out));
        logToTxt((string == null ? "" : string) + " " + out.toString());

        try {
            out.close();
        } catch (Exception e1) {
            // ignore
        }
    }

    public static void logToTxt(String s) {
        // logToTxt passes a null context, so it can write only when external storage is mounted or
        // an earlier call with a context has already cached a root.
        if (!StringTool.isNotNull(DebugLog.getRootPath(null))) {
            return;
        }
        PrintWriter pw = null;
        try {
            String dir = DebugLog.getRootPath(null) + "/" + "error";
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            File errorFile = new File(dir + "/" + "acp_net.log");
            if (!errorFile.exists()) {
                errorFile.createNewFile();
            }
            // Size is checked before this write, so the file can end up one message over
            // FILE_SIZE; at 5,242,881 bytes it is deleted and recreated empty, then the new line
            // is appended.
            if (errorFile.length() > FILE_SIZE) {
                errorFile.delete();
                errorFile.createNewFile();
            }
            // Append mode keeps earlier entries, and auto-flush makes println push each line to
            // the file at once.
            pw = new PrintWriter(new FileOutputStream(errorFile, true), true);
            pw.println(new Date().toLocaleString() + ": " + s);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pw != null) {
                try {
                    pw.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

    }

    /**
     * Synchronized on the DebugLog class, so two calls of this method cannot write the file at the
     * same time.
     */
    public synchronized static void writeBDEToSD(Context context,String s){
        if (!StringTool.isNotNull(DebugLog.getRootPath(context))) {
            return;
        }
        PrintWriter pw = null;
        try {
            String path =DebugLog.getRootPath(context) + File.separator + "bde" + File.separator;
            File locationFile = new File(path);
            if (!locationFile.exists()) {
                locationFile.mkdirs();
            }
            // Same directory and AcpConfig.S_agentId-based name as readBDEFromSD, so changing
            // S_agentId between a write and a read points the read at a different file.
            File agdFile = new File(path, AcpConfig.S_agentId + ".bde");
            if(!agdFile.exists()){
                agdFile.createNewFile();
            }
            // Append is false, so each call replaces the file, leaving only s plus one line
            // separator.
            pw = new PrintWriter(new FileOutputStream(agdFile, false), true);
            pw.println(s);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (pw != null) {
                try {
                    pw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Returns "" when no root is found or when any read step fails, such as a missing file,
     * because BDEInfo keeps its initial value; the elapsed milliseconds are logged either way.
     */
    public static String readBDEFromSD(Context context){
        long start = System.currentTimeMillis();
        if (!StringTool.isNotNull(DebugLog.getRootPath(context))) {
            return "";
        }
        FileInputStream inputStream = null;
        String BDEInfo = "";
        try {
            String path =DebugLog.getRootPath(context) + File.separator + "bde" + File.separator;
            File agdFile = new File(path, AcpConfig.S_agentId + ".bde");
            inputStream = new FileInputStream(agdFile);
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            // Bytes are decoded as UTF-8, and the line separator added by writeBDEToSD's println
            // stays in the result.
            BDEInfo = EncodingUtils.getString(bytes,"UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }finally{
            try {
                if(inputStream != null){
                    inputStream.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        logInfo("读取SD卡耗时:"+(System.currentTimeMillis()-start));
        return BDEInfo;
    }
    /**
     * Reads the bundled asset line by line and joins the lines with no separator, so multi-line
     * content comes back as one line; context must not be null, and an IOException leaves "".
     */
    public static String readBDEFromAsset(Context context){
        String result = "";
        InputStream bdeStream = null;
        try {
            bdeStream = context.getAssets().open("deskbde.bde");  
            InputStreamReader inputStreamReader = new InputStreamReader(bdeStream, "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuffer sb = new StringBuffer(); 
            String line = ""; 
            while ((line = reader.readLine()) != null) { 
                sb.append(line);  
            }  
            result = sb.toString();
        }
        catch (IOException e1) {
            e1.printStackTrace();
        }finally{

            try {
                if (bdeStream != null) {
                    bdeStream.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }  
        return result;
    }
}
