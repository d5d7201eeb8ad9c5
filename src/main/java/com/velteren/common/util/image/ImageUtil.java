/*
 * Caches images from network addresses as files under a storage root, in a subdirectory picked by
 * an int flag through getSaveFilePath. The load methods build a file name from the address with
 * getFileName plus G_IMGFILE_SUFFIX and decode it as RGB_565 if it exists. Otherwise they queue a
 * download through NetConnect with a Handler that gives the bitmap to the callback and then writes
 * it to disk on a new thread. Every path is built by getStorageDirectory, so saving, lookup and
 * deletion agree on location. The clear methods delete files by last-modified age.
 */
package com.velteren.common.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Handler;
import android.os.Message;

import com.velteren.common.domain.BaseBean;
import com.velteren.common.util.DebugLog;
import com.velteren.common.util.StringTool;
import com.velteren.common.util.net.NetConnect;
import com.velteren.common.util.net.NetParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

/**
 * 图片工具类
 */
public class ImageUtil {

    // 图片缓存时间为5天
    public static final long G_MAX_SAVE_TIME = 5L * 24L * 60L * 60L * 1000L;

    // 缓存图片文件的后缀
    public static final String G_IMGFILE_SUFFIX = ".imgfile";

    /**
     * One day in milliseconds, multiplied by the day count in clearFileByPath; for example 3 days
     * gives 259,200,000 ms, and the int times long product is computed as long.
     */
    public static final long G_ONE_DAY_TIME = 24L * 60L * 60L * 1000L;

    /**
     * 从SDCard读取图片 没有图片时下载
     * 
     * @param url
     * @param flag
     *            savePath {1:match-赛事;2:find-发现}
     * @param sdcImageCallback
     */
    public static Bitmap loadSDBitmapEx(final Context con, final String url,
            final int flag, final SDCImageCallback sdcImageCallback) {
        // With no storage root it returns null at once, and the callback is never called, so the
        // caller gets no later result.
        if (!StringTool.isNotNull(DebugLog.getRootPath(con))) {
            return null;// SDCard不存在
        }
        final String saveFilePath = getSaveFilePath(flag);
        final String fileName = getFileName(url).toLowerCase();
        final String imageFileName = fileName + G_IMGFILE_SUFFIX;
        // On a cache hit this variant only returns the bitmap and does not call the callback. A
        // null return means either no storage root or a download still pending.
        if (isFileExists(imageFileName, saveFilePath)) {// 文件存在:返回图片流
            Bitmap bmp = getBitmap(imageFileName, saveFilePath);
            return bmp;
        } else {// 下载图片,并返回
            // A Handler built with no Looper binds to the calling thread's Looper, so this method
            // must run on a thread that has one, such as the main thread.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    // A what of 1 means success, and msg.obj is then a BaseBean whose getObj holds
                    // the Bitmap. Any other value is treated as a failed download.
                    if (msg.what == 1) {
                        final Bitmap bitmap = (Bitmap) ((BaseBean) msg.obj)
                                .getObj();

                        if (sdcImageCallback != null) {
                            sdcImageCallback.imageLoad(bitmap);
                        }

                        // The callback gets the bitmap first, and the PNG or JPEG compression and
                        // file write then run off the handler's thread.
                        new Thread() {
                            @Override
                            public void run() {
                                // saveBitmapForUrl derives the name from the same url, so the
                                // saved file is the one isFileExists finds on the next call.
                                saveBitmapForUrl(url, saveFilePath, bitmap);
                            }
                        }.start();
                    } else {
                        DebugLog.logInfo("图片:" + fileName + " 下载--失败");
                        if (sdcImageCallback != null) {
                            sdcImageCallback.imageLoad(null);
                        }
                    }
                }
            };
            NetParam netParam = new NetParam(con, url, handler, 1);
            new NetConnect().addNet(netParam);
            // The download is only queued here, so the result always reaches the caller through
            // the callback.
            return null;
        }
    }

    /**
     * 从SDCard读取图片 没有图片时下载
     * 
     * @param url
     * @param flag
     *            savePath
     * @param sdcImageCallback
     */
    public static Bitmap loadSDBitmap(final Context con, final String url,
            final int flag, final SDCImageCallback sdcImageCallback) {
        if (!StringTool.isNotNull(DebugLog.getRootPath(con))) {
            return null;// SDCard不存在
        }
        final String saveFilePath = getSaveFilePath(flag);
        final String fileName = getFileName(url).toLowerCase();
        final String imageFileName = fileName + G_IMGFILE_SUFFIX;
        if (isFileExists(imageFileName, saveFilePath)) {// 文件存在:返回图片流
            Bitmap bmp = getBitmap(imageFileName, saveFilePath);
            // Unlike loadSDBitmapEx, this variant calls the callback on a hit as well and never
            // checks it for null, so callers must pass a non-null callback.
            sdcImageCallback.imageLoad(bmp);
            return bmp;
        } else {// 下载图片,并返回
            Handler handler = new Handler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    if (msg.what == 1) {
                        final Bitmap bitmap = (Bitmap) ((BaseBean) msg.obj)
                                .getObj();
                        sdcImageCallback.imageLoad(bitmap);
                        new Thread() {
                            @Override
                            public void run() {
                                saveBitmapForUrl(url, saveFilePath, bitmap);
                            }
                        }.start();
                    } else {
                        DebugLog.logInfo("图片:" + fileName + " 下载--失败");
                        sdcImageCallback.imageLoad(null);
                    }
                }
            };
            NetParam netParam = new NetParam(con, url, handler, 1);
            new NetConnect().addNet(netParam);

            return null;
        }
    }

    /**
     * 保存图片
     */
    public static void saveBitmapForUrl(String url, String saveFilePath,
            Bitmap bitmap) {
        String fileName = getFileName(url).toLowerCase();
        String imageFileName = fileName + G_IMGFILE_SUFFIX;
        try {
            // The format follows the name's ending. For example, "…_logo.png" is saved as PNG
            // (flag 0) and "…_photo.jpeg" as JPEG (flag 1). Names like "icon.gif" or "a.jpg?x=1"
            // are not saved, so every load of such an address downloads again.
            if (fileName.endsWith("png")) {
                savaBitmap(imageFileName, saveFilePath, bitmap, 0);
            } else if (fileName.endsWith("jpg") || fileName.endsWith("jpeg")) {
                savaBitmap(imageFileName, saveFilePath, bitmap, 1);
            } else {
                DebugLog.logInfo("该格式的图片:" + fileName + " 不保存");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取网络地址图片名称
     * 
     * @param filePath
     */
    public static String getFileName(String filePath) {
        if (StringTool.isNull(filePath)) {
            return "";
        }
        // The name-based UUID of the whole address, then its last segment: addresses that share the
        // last segment, or differ only in case, keep files of their own.
        return UUID.nameUUIDFromBytes(filePath.getBytes()) + "_" + filePath.substring(filePath.lastIndexOf("/") + 1);
    }

    /**
     * 获取存储图片的目录
     * 
     */
    public static String getStorageDirectory(String file) {
        // For example "matchimage" gives root + "/matchimage/". The trailing separator lets
        // callers append a file name directly, and an empty subdirectory falls back to "adimage".
        if (StringTool.isNotNull(file)) {// 指定了子目录
            return DebugLog.getRootPath(null) + File.separator + file
                    + File.separator;
        } else {
            return DebugLog.getRootPath(null) + File.separator + "adimage"
                    + File.separator;
        }

    }

    /**
     * 保存图片 图片保存格式：png, jpg or jpeg,
     */
    public static boolean savaBitmap(String fileName, String file,
            Bitmap bitmap, int flag) {
        if (bitmap == null) {
            return false;
        }
        File storeDirectory = new File(getStorageDirectory(file));
        // The result of mkdirs is not checked; a failure shows up as an IOException when the
        // stream is opened.
        if (!storeDirectory.exists()) {
            storeDirectory.mkdirs();
        }
        File imgFile = new File(getStorageDirectory(file) + fileName);
        boolean isSuccess = false;
        FileOutputStream fos = null;
        try {
            // If the file already exists it is reused, and FileOutputStream then truncates it
            // before the new image is written.
            imgFile.createNewFile();
            fos = new FileOutputStream(imgFile);
            // A flag other than 0 or 1 writes nothing and leaves isSuccess false, so the empty
            // file is removed in the finally block.
            if (flag == 0) {
                isSuccess = bitmap.compress(CompressFormat.PNG, 100, fos);
            } else if (flag == 1) {
                isSuccess = bitmap.compress(CompressFormat.JPEG, 100, fos);
            }
        } catch (IOException e) {
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
                // Removing a failed or partial write matters because isFileExists only checks
                // existence; a broken file would otherwise count as a cache hit on every later
                // load.
                if (!isSuccess && isFileExists(fileName, file)) {
                    // isSuccess=false,但是文件还是保存了，则删除该文件
                    deleterFile(fileName, file);
                }
            } catch (IOException e) {
            }
        }
        return isSuccess;
    }

    /**
     * 返回原图，未缩放（会占用大量内存）
     */
    private static Bitmap getOriginBitmap(String fileName, String file) {
        Bitmap bitmap = null;
        bitmap = BitmapFactory.decodeFile(getStorageDirectory(file) + fileName);
        return bitmap;
    }

    /**
     * 以RGB_565格式读取SD卡中的图片
     */
    public static Bitmap getBitmap(String fileName, String file) {
        // RGB_565 takes 2 bytes per pixel instead of 4, so a 1000x1000 image needs about 2 MB
        // instead of 4 MB. It has no alpha channel, so transparent PNG areas are not kept.
        // decodeFile returns null if the file is missing or can't be decoded.
        Options bfoptions = new Options();
        bfoptions.inPreferredConfig = Config.RGB_565;// 表示16位位图
        bfoptions.inPurgeable = true;// 设置位图可以被回收
        bfoptions.inInputShareable = true;// 设置位图可以分享一个参考输入
        Bitmap bitmap = BitmapFactory.decodeFile(getStorageDirectory(file)
                + fileName, bfoptions);
        return bitmap;
    }

    /**
     * Changes the caller's Options in place. Resetting inJustDecodeBounds lets the same object
     * that measured an image's bounds then decode its pixels.
     */
    public static void setBitmapFactoryOptions(Options bfoptions) {
        bfoptions.inJustDecodeBounds = false;
        bfoptions.inPreferredConfig = Config.RGB_565;// 表示16位位图
        // 565代表对应三原色占的位数
        bfoptions.inPurgeable = true;// 设置位图可以被回收
        bfoptions.inInputShareable = true;// 设置位图可以分享一个参考输入
    }

    /**
     * 判斷磁盤上是否存在該文件
     */
    public static boolean isFileExists(String name, String file) {
        File imgFile = new File(getStorageDirectory(file) + name);
        return imgFile.exists();
    }

    /**
     * 返回流的长度对应于文件大小
     */
    public static long getFileSize(String name, String file) {
        // File.length gives 0 when the file does not exist, so 0 is returned for both a missing
        // and an empty file.
        File imgFile = new File(getStorageDirectory(file) + name);
        return imgFile.length();
    }

    /**
     * 删除文件
     * 
     */
    public static void deleterFile(String imageFileName, String file) {
        // Builds the same path as the other methods, since the directory string already ends with
        // a separator.
        File imgFile = new File(getStorageDirectory(file), imageFileName);
        imgFile.delete();
    }

    /**
     * 删除目录及其中的文件
     */
    public static void deleteFile(String fileName) {
        // Removes only the direct children and then the directory itself. The final delete
        // succeeds only if every child could be deleted, so a non-empty subdirectory keeps the
        // directory in place.
        File file = new File(getStorageDirectory(fileName));
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            String[] children = file.list();
            File imgfile;
            for (int i = 0; i < children.length; i++) {
                imgfile = new File(file, children[i]);
                imgfile.delete();
            }
        }
        file.delete();
    }

    /**
     * 清除5天前的图片
     */
    public static void clearOldAdImg(String key) {
        // The key is used directly as the subdirectory name, unlike clearFileByPath, which maps a
        // flag through getSaveFilePath.
        File file = new File(getStorageDirectory(key));
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            File imgfile;
            long time = new Date().getTime();
            for (int i = 0; i < children.length; i++) {
                imgfile = children[i];
                // The age comes from lastModified and the comparison is strict. A file modified 6
                // days ago (518,400,000 ms) exceeds 432,000,000 ms and is deleted, while one
                // exactly 5 days old is kept.
                if (time - imgfile.lastModified() > G_MAX_SAVE_TIME) {
                    imgfile.delete();
                }
            }
        }
    }

    /**
     * 清除存储在SD卡中对应天数的文件
     * 
     * @param flag
     * @param days
     */
    public static void clearFileByPath(int flag, int days) {
        String path = getSaveFilePath(flag);
        File file = new File(getStorageDirectory(path));
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            File imgfile;
            long time = new Date().getTime();
            for (int i = 0; i < children.length; i++) {
                imgfile = children[i];
                // With days = 0, every file modified before the current time is deleted. With days
                // = 2, only files older than 172,800,000 ms are deleted.
                if (time - imgfile.lastModified() > days * G_ONE_DAY_TIME) {
                    imgfile.delete();
                }
            }
        } else {
            // If the path is a plain file and not a directory, that file itself is removed.
            file.delete();
        }

    }

    /**
     * 图片转byte数组
     * 
     * @param bitmap
     * @param needRecycle
     */
    public static byte[] bmpToByteArray(final Bitmap bitmap,
            final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(CompressFormat.PNG, 100, output);
        // Recycling comes after compress, so the bytes are already in the stream. The caller must
        // not use the bitmap afterwards when needRecycle is true.
        if (needRecycle) {
            bitmap.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 图片转byte数组（PNG格式），指定压缩质量参数
     * 
     * @param bitmap
     * @param needRecycle
     * @param qulity
     */
    public static byte[] bmpToByteArray(final Bitmap bitmap,
            final boolean needRecycle, int qulity) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, and Android ignores the quality value for it, so the output does not
        // depend on qulity.
        bitmap.compress(CompressFormat.PNG, qulity, output);
        if (needRecycle) {
            bitmap.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Passes msg.obj to the callback as a Bitmap directly, not wrapped in a BaseBean like the
     * download handlers receive it.
     */
    static class ImageHandler extends Handler {
        private SDCImageCallback sdcImageCallback;

        public ImageHandler(SDCImageCallback sdcImage) {
            this.sdcImageCallback = sdcImage;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            sdcImageCallback.imageLoad((Bitmap) msg.obj);
        }
    }

    /**
     * SD卡异步读取图片的接口
     * 
     */
    public interface SDCImageCallback {
        /**
         * Receives null when a download fails, so implementations must handle a null bitmap.
         */
        public void imageLoad(Bitmap bi);
    }

    /** 获取图片保存目录 */
    public static String getSaveFilePath(int flag) {
        // Flags 1 to 4 each pick their own subdirectory. Any other value, for example 0 or 5,
        // shares "adimage" with the empty-name fallback in getStorageDirectory.
        if (flag == 1) {
            return "matchimage";// 比赛
        } else if (flag == 2) {
            return "findimage";// 发现
        } else if (flag == 3) {
            return "userimage";// 用户
        } else if (flag == 4) {
            return "findimagelist";// 发现
        }
        return "adimage";// 广告
    }
}
