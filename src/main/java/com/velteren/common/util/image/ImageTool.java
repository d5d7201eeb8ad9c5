/*
 * Keeps a file cache of downloaded images in an "adimage" folder under DebugLog's root path. Each
 * file is the url-derived name plus G_IMGFILE_SUFFIX. loadSDBitmap answers from the cache when it
 * can. Otherwise it sends a NetConnect request whose Handler passes the downloaded bitmap to the
 * callback, then saves it on a new thread through saveBitmapForUrl and savaBitmap. Lookup, save
 * and delete all build paths from getStorageDirectory, so a name written by one is found by the
 * others.
 */
package com.velteren.common.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

/**
 * 本类用于将bitmap与本地sd卡交互
 */
@Deprecated
public class ImageTool {
    /**
     * 5 x 24 x 60 x 60 x 1000 = 432,000,000 ms, which still fits in int arithmetic.
     */
    public static final long G_MAX_SAVE_TIME = 5 * 24 * 60 * 60 * 1000;//5天时间
    /**
     * Appended after the name's own ending, so a name ending in "png" is stored as
     * "...png.imgfile". saveBitmapForUrl therefore tests the ending before the suffix is added.
     */
    public static final String G_IMGFILE_SUFFIX = ".imgfile";

    /**
     * 回调类，用于返回读取的图片
     */
    public static interface SDCImageCallback {
        public void imageLoad(Bitmap bitmap);
    }

    /*
    同时包含从sdc中获取bitmap,和从网络上异步下载
     */
    public static void loadSDBitmap(Context con, final String url, final SDCImageCallback sdcImageCallback) {
        // With no usable root path, the method returns without calling the callback at all.
        if (!StringTool.isNotNull(DebugLog.getRootPath(con))) {
            return;
        }
        //先判断sdc中是否已存在
        final String fileName = getFileName(url).toLowerCase();
        final String saveFileName = fileName + G_IMGFILE_SUFFIX;
        if (isFileExists(saveFileName)) {
            DebugLog.logInfo("图片:" + saveFileName + " 已存在,不用下载");
            // On a cache hit the callback runs at once, on the caller's thread.
            Bitmap bm = getBitmap(saveFileName);
            sdcImageCallback.imageLoad(bm);
        } else {
            // The no-argument Handler binds to the calling thread's Looper, so this path must be
            // called from a thread that has one.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        DebugLog.logInfo("图片:" + fileName + " 下载完成");
                        // The callback receives the bitmap before the background save starts. Both
                        // use the same bitmap object.
                        final Bitmap bitmap = (Bitmap) ((BaseBean) msg.obj).getObj();
                        sdcImageCallback.imageLoad(bitmap);
                        //存入sdc
                        new Thread() {
                            @Override
                            public void run() {
                                saveBitmapForUrl(url, bitmap);
                            }
                        }.start();
                    } else {
                        DebugLog.logInfo("图片:" + fileName + " 下载--失败");
                        // Any message other than what == 1 counts as a failed download, and the
                        // callback receives null.
                        sdcImageCallback.imageLoad(null);
                    }
                }
            };
            NetParam params = new NetParam(con, url, handler, 1);
            NetConnect nc = new NetConnect();
            nc.addNet(params);
        }

    }

    /**
     * 单纯读取sdc中bitmap
     */
    public static void getBitmapFromSD(Context con, final String url, final SDCImageCallback sdcImageCallback) {
        if (!StringTool.isNotNull(DebugLog.getRootPath(con))) {
            return;
        }
        //先判断sdc中是否已存在
        final String fileName = getFileName(url).toLowerCase();
        final String saveFileName = fileName + G_IMGFILE_SUFFIX;
        if (isFileExists(saveFileName)) {
            DebugLog.logInfo("图片:" + saveFileName + " 已存在,不用下载");
            Bitmap bm = getBitmap(saveFileName);
            sdcImageCallback.imageLoad(bm);
        } else {
            // A cache miss returns null and starts no download.
            sdcImageCallback.imageLoad(null);
        }

    }



    /**
     * 将图片存入到sdc中
     *
     * @param url    传入的url,用来获取文件名
     * @param bitmap
     */
    public static void saveBitmapForUrl(String url, Bitmap bitmap) {
        final String fileName = getFileName(url).toLowerCase();
        final String saveFileName = fileName + G_IMGFILE_SUFFIX;
        int fileType = -1;
        try {
            // The format follows the name's ending. Endings other than png, jpg or jpeg are logged
            // and not cached.
            if (fileName.endsWith("png")) {
                fileType = 0;
            } else if (fileName.endsWith("jpg") || fileName.endsWith("jpeg")) {
                fileType = 1;
            } else {
                DebugLog.logInfo("该格式的图片:" + fileName + " 不保存");
                return;
            }
            savaBitmap(saveFileName, bitmap, fileType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取url的文件名
     *
     * @param url 文件全路径
     * @return 文件名
     */
    public static String getFileName(String url) {
        // The same cache name as ImageUtil's: the url's name-based UUID, then its last segment.
        return ImageUtil.getFileName(url);
    }

    /**
     * 获取文件存储所在文件夹名称
     */
    private static String getStorageDirectory() {
        // The trailing separator lets callers append a file name directly.
        return DebugLog.getRootPath(null) + File.separator
                + "adimage" + File.separator;
    }

    /**
     * 写图片文件，保存在存储目录下
     *
     * @param fileName
     * @param bm
     */
    public static boolean savaBitmap(String fileName, Bitmap bm, int fileType) {
        if (bm == null) {
            return false;
        }
        //判断文件夹是否存在,如果不存在则创建文件夹
        File dirFile = new File(getStorageDirectory());
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File myCaptureFile = new File(getStorageDirectory() + fileName);
        FileOutputStream bos = null;
        boolean isSuccess = false;
        try {
            myCaptureFile.createNewFile();
            bos = new FileOutputStream(myCaptureFile);
            // A fileType other than 0 or 1 leaves isSuccess false, so the created file is deleted
            // in finally.
            if (fileType == 0) {    //png格式
                isSuccess = bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
            } else if (fileType == 1) {   //jpg格式
                isSuccess = bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            }
        } catch (IOException e) {
            // 写入失败时返回false
        } finally {
            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
                // A failed or partial write is removed, so isFileExists only reports complete
                // saves.
                if (!isSuccess && isFileExists(fileName)) {
                    deleterFile(fileName);
                }
            } catch (IOException e) {
            }
        }
        return isSuccess;
    }

    /**
     * png格式的bitmap转换为byte数组
     *
     * @param bmp         传入的bitmap对象
     * @param needRecycle 是否回收对象
     * @return 返回的byte数组
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Quality is ignored for PNG, which is lossless. The bitmap is recycled only after
        // compress has read its pixels.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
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
     * 从sd中读取出图片
     *
     * @param fileName 本地保存的图片，this.getFileName()方法获取
     */
    public static Bitmap getBitmap(String fileName) {
        // RGB_565 uses half the memory of ARGB_8888 but drops alpha. A missing or undecodable file
        // returns null.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        //设置解码的像素格式
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        //设置是可以被垃圾回收器回收
        opts.inPurgeable = true;
        // 与上面的inPurgeable则好处理Bitmap可以被垃圾回收器回收,好搭配解码出Bitmap
        opts.inInputShareable = true;
        Bitmap bm = BitmapFactory.decodeFile(getStorageDirectory() + fileName, opts);
        return bm;
    }

    /**
     * 判断文件是否存在
     *
     * @param fileName 文件名
     */
    public static boolean isFileExists(String fileName) {
        File file = new File(getStorageDirectory() + fileName);
        return file.exists();
    }

    /**
     * 获取文件大小
     *
     * @param fileName 文件名
     */
    public static long getFileSize(String fileName) {
        File file = new File(getStorageDirectory() + fileName);
        return file.length();
    }

    /**
     * 从sd中删除文件
     *
     * @param fileName 删除的文件名
     */
    public static void deleterFile(String fileName) {
        File file = new File(getStorageDirectory(), fileName);
        file.delete();
    }

    /**
     * 清空所有文件
     */
    public static void deleteFile() {
        // Deletes only the direct children, then the folder itself. Deleting the folder fails if a
        // child directory remained.
        File file = new File(getStorageDirectory());
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                File myFile = new File(file, children[i]);
                myFile.delete();
            }
        }
        file.delete();
    }

    /**
     * 删除过久的广告缓存图片
     */
    public static void clearOldAdImg() {
        File file = new File(getStorageDirectory());
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            Date cur = new Date();
            long curTime = cur.getTime();
            for (int i = 0; i < children.length; i++) {
                File myFile = children[i];
                long lastModify = myFile.lastModified();
                //删除离现在大于5天的缓存图片
                if (curTime - lastModify > G_MAX_SAVE_TIME) {
                    myFile.delete();
                }
            }
        }
    }


}
