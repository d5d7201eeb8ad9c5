/*
 * Static helpers for Android images: reading aspect ratios, decoding a resource or file scaled
 * down toward a target size, making thumbnails, masking bitmaps to rounded or circular shapes,
 * turning a Uri into a path, and launching the gallery or camera. Most decoders use BitmapFactory
 * in two passes on the same Options. The first pass decodes bounds only, which fills outWidth and
 * outHeight. Then inSampleSize is chosen and the pixels are decoded. compressBitmap calls
 * compressImage on a new thread, lowers JPEG quality until a size limit is met, writes the file
 * and reports its path through CompressImgCallBack.
 */
package com.velteren.common.util.image;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.velteren.common.util.DebugLog;
import com.velteren.common.util.StringTool;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageDealTool {

    /**
     * Reads only the header, so no pixel memory is allocated. The ratio is width over height, for
     * example 1920x1080 gives about 1.78.
     */
    public static float computeRatio(Context context, int resImg) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        //开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resImg, newOpts);//此时返回bm为空
        // The float cast avoids integer division: 1080x1920 gives 0.5625 instead of 0.
        float ratio = (newOpts.outWidth / (float) newOpts.outHeight);
        return ratio;
    }

    public static float computeRatio(Context context, String picPath) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        //开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picPath, newOpts);//此时返回bm为空
        float ratio = (newOpts.outWidth / (float) newOpts.outHeight);
        return ratio;
    }

    public static float computeRatio(Bitmap bm) {
        if (bm == null) {
            // A null bitmap yields 0, and getVideoThumbnail divides by this value.
            return 0;
        }
        float ratio = (bm.getWidth() / (float) bm.getHeight());
        return ratio;
    }

    /**
     * A zero expected size falls back to the screen size. The sample size is the larger of the two
     * dimension ratios, rounded half up. For example, a 4000x3000 image with a 1080x1920 target
     * gives wRatio 3.70 and hRatio 1.56, so inSampleSize is (int)4.2 = 4 and the result is about
     * 1000x750. The decoder rounds a sample size that is not a power of two down to one, so 3 acts
     * as 2.
     */
    public static Bitmap compressImage(Context context, int expectWidth, int expectHeight, int resImg) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (expectWidth == 0) {
            expectWidth = dm.widthPixels;
        }
        if (expectHeight == 0) {
            expectHeight = dm.heightPixels;
        }
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        //开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resImg, newOpts);
        float w = newOpts.outWidth;
        float h = newOpts.outHeight;
        final float ww = expectWidth;
        final float hh = expectHeight;
        float wRatio = w / ww;
        float hRatio = h / hh;
        // When neither ratio exceeds 1, inSampleSize keeps its default and the image decodes at
        // full size. It is never scaled up.
        if (wRatio > 1 && wRatio >= hRatio) {
            newOpts.inSampleSize = (int) (wRatio + 0.5);
        } else if (hRatio > 1 && hRatio >= wRatio) {
            newOpts.inSampleSize = (int) (hRatio + 0.5);
        }
        // The bounds flag must be cleared, or the second decode returns null as the first one did.
        newOpts.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), resImg, newOpts);
    }

    /**
     * Same sizing as the resource version, except the file at picPath is read twice: once for
     * bounds and once for pixels.
     */
    public static Bitmap compressImage(Context context, int expectWidth, int expectHeight, String picPath) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (expectWidth == 0) {
            expectWidth = dm.widthPixels;
        }
        if (expectHeight == 0) {
            expectHeight = dm.heightPixels;
        }
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        //开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picPath, newOpts);
        float w = newOpts.outWidth;
        float h = newOpts.outHeight;
        final float ww = expectWidth;
        final float hh = expectHeight;
        float wRatio = w / ww;
        float hRatio = h / hh;
        if (wRatio > 1 && wRatio >= hRatio) {
            newOpts.inSampleSize = (int) (wRatio + 0.5);
        } else if (hRatio > 1 && hRatio >= wRatio) {
            newOpts.inSampleSize = (int) (hRatio + 0.5);
        }
        newOpts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(picPath, newOpts);
    }

    /**
     * Uses the power-of-two rule in calculateInSampleSize instead of the rounded ratio, and
     * decodes with the caller's Bitmap.Config.
     */
    public static Bitmap compressImageRGB(Context context, int expectWidth, int expectHeight, int resImg, android.graphics.Bitmap.Config config) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (expectWidth == 0) {
            expectWidth = dm.widthPixels;
        }
        if (expectHeight == 0) {
            expectHeight = dm.heightPixels;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resImg, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        options.inSampleSize = calculateInSampleSize(options, expectWidth, expectHeight);
        options.inJustDecodeBounds = false;
        options.inInputShareable = true;
        options.inPurgeable = true;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeResource(context.getResources(), resImg, options);
    }

    /**
     * Doubles the sample size while both halved dimensions still exceed the request. It then keeps
     * doubling while the pixel count is over twice the requested area. For example, 4000x3000
     * requested at 1000x1000: the first loop stops at 2, since 1500/2 is not over 1000. That
     * leaves 2000x1500 = 3,000,000 pixels against a cap of 2,000,000, so the result is 4 (750,000
     * pixels).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // An image already within both limits returns 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
            long totalPixels = (width / inSampleSize) * (height / inSampleSize);
            final long totalReqPixelsCap = reqWidth * 2 * reqHeight;
            while (totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                // Each doubling of the sample size quarters the pixel count, which is why the
                // count is divided by 4 instead of decoding again.
                totalPixels /= 4;
            }
        }
        return inSampleSize;
    }

    /**
     * 获取视频缩略图
     *
     * @param videoPath       视频路径
     * @param width           图片宽度
     * @param height          图片高度
     * @param thumbnailKind   缩略图等级
     * @return
     */
    public static Bitmap getVideoThumbnail(String videoPath, int width, int height,
                                           int thumbnailKind) {
        // 获取视频的缩略图
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, thumbnailKind);
        Log.d("fxj", "bitmap为null?:" + (bitmap == null));
        // With both sizes zero the raw frame is returned unscaled.
        if (width == 0 && height == 0) {
            return bitmap;
        }
        // When only one size is given, the other follows the frame's ratio. For example, width 320
        // on a 16:9 frame gives height (int)(320/1.778 + 0.5) = 180.
        float ratio = computeRatio(bitmap);
        if (height == 0) {
            height = (int) ((width / ratio) + 0.5);
        }
        if (width == 0) {
            width = (int) ((height * ratio) + 0.5);
        }
        // extractThumbnail scales and center-crops to exactly width x height.
        // OPTIONS_RECYCLE_INPUT recycles the source frame, so only the returned bitmap stays
        // usable.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    /**
     * 获取图片缩略图
     */
    public static Bitmap getImageThumbnail(Context context, String picPath, int width, int height) {
        // Decodes at screen size first (zeros mean screen size in compressImage), then crops. The
        // intermediate bitmap is recycled.
        return ThumbnailUtils.extractThumbnail(compressImage(context, 0, 0, picPath), width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * 获取图片缩略图
     */
    public static Bitmap getImageThumbnail(Context context, Bitmap bitmap, int width, int height) {
        // The caller's bitmap is recycled by this call, so it must not be drawn after the call
        // unless it is the same object that was returned.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * 获得圆角图片的方法
     *
     * @param bitmap
     * @param roundPx
     * @return
     */
    public static Bitmap getRoundCornerBitmap(Bitmap bitmap, float roundPx) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // ARGB_4444 keeps an alpha channel, so the cut-away corners can stay transparent.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent before the mask is drawn.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps the source bitmap's pixels only where the rounded rectangle was painted.
        // Everything outside it stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The same rect is used for source and destination, so the image is copied at 1:1 scale.
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * 根据Uri获取文件真实路径
     *
     * @param context
     * @param uri
     * @return
     */
    public static String getRealFilePath(final Context context, final Uri uri) {
        // A null Uri, an unknown scheme, or a content query with no row or no DATA column all
        // return null.
        if (null == uri)
            return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Content Uris are resolved by asking their provider for the MediaStore DATA column.
            // The cursor is closed after the first row is read.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    /**
     * 保存图片到相册
     *
     * @param context
     */
    public static void saveImageToGallery(Context context, File file) {
        // 通知图库更新
        Uri uri = Uri.fromFile(file);
        // Asks the media scanner to index the existing file so it appears in the gallery. Nothing
        // is copied or moved.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    /**
     * All work runs on a new thread, so callBack.onCompressImg is called on that worker thread,
     * not the UI thread. If decoding returns null, the method returns without ever calling the
     * callback.
     */
    public static void compressBitmap(final Context context, final String imagePath, final int maxWidth, final int maxHeight, final int thresholdSize, final CompressImgCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = compressImage(context, maxWidth, maxHeight, imagePath);
                if (bitmap == null) {
                    return;
                }
                // The output directory comes from ImageUtil and is created if it is missing.
                String fullPath = ImageUtil.getStorageDirectory(ImageUtil.getSaveFilePath(2));
                File file = new File(fullPath);
                if (!(file.exists())) {
                    file.mkdirs();
                }
                //循环判断压缩后图片是否大于thresholdSize kb,大于继续压缩
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG quality starts at 100 and drops by 10 while the size in whole KB (integer
                // division) is over thresholdSize. For example, with a threshold of 200 and 250 KB
                // at quality 100, the next try is quality 90.
                int options = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                while (baos.toByteArray().length / 1024 > thresholdSize) {
                    // 重置baos即清空baos
                    baos.reset();
                    // The reset runs before this check. If even quality 0 is still over the limit,
                    // baos is left empty, the file is written with zero length, and the length
                    // check below skips the callback.
                    if (options < 10) {
                        break;
                    }
                    options = options - 10;
                    // 这里压缩options%，把压缩后的数据存放到baos中
                    bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                }
                //文件名设置为compress,若重复点击需要在文件保存进行覆盖
                String compressFilePath = fullPath + "compress.jpg";
                File compressFile = new File(compressFilePath);
                FileOutputStream fos = null;
                try {
                    compressFile.createNewFile();
                    // 把压缩后的数据baos写入文件
                    fos = new FileOutputStream(compressFile);
                    fos.write(baos.toByteArray());
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The callback fires only when the file exists and is non-empty. IOExceptions
                // above are only printed.
                if (compressFile.exists() && compressFile.length() != 0) {
                    callBack.onCompressImg(compressFilePath);
                }
            }
        }).start();
    }

    /**
     * 转换图片成圆形
     *
     * @param bitmap 传入Bitmap对象
     * @return
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        // Crops a square whose side is the shorter dimension and masks it to a circle. A wide
        // image keeps its horizontal center. A tall image keeps its top square. For example,
        // 300x200 gives clip 50, source (50,0,250,200), and a 200x200 output with radius 100.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float roundPx;
        float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
        if (width <= height) {
            // width / 2 is integer division before widening, so an odd width of 201 gives radius
            // 100.
            roundPx = width / 2;

            left = 0;
            top = 0;
            right = width;
            bottom = width;

            // Overwriting height (or width below) makes the output bitmap square.
            height = width;

            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        } else {
            roundPx = height / 2;

            float clip = (width - height) / 2;

            left = clip;
            right = width - clip;
            top = 0;
            bottom = height;
            width = height;

            dst_left = 0;
            dst_top = 0;
            dst_right = height;
            dst_bottom = height;
        }

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
        final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
        final RectF rectF = new RectF(dst);

        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        // Only the circle's alpha matters. With SRC_IN the bitmap's colors replace this gray.
        paint.setColor(0xff424242);
        canvas.drawCircle(roundPx, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;

    }

    /**
     * 判断图片类型
     *
     * @param fileFullPath - 文件全路径
     * @return - 返回int，-1为未知，0为png，1为jpg
     */
    public static int getImageType(String fileFullPath) {
        // Returns -1 when StringTool.isNotNull rejects the path.
        int type = -1;
        if (!StringTool.isNotNull(fileFullPath)) {
            return type;
        }
        // The path is lowercased, so ".PNG" matches. Only the ending is checked, not the file
        // contents, and no dot is required.
        fileFullPath = fileFullPath.toLowerCase();
        if (fileFullPath.endsWith("png")) {
            type = 0;
        } else if (fileFullPath.endsWith("jpg") || fileFullPath.endsWith("jpeg")) {
            type = 1;
        }
        return type;
    }

    /**
     * 转换文件格式
     *
     * @param filePath       -   原文件全路径
     * @param newFilePath    -   目标文件全路径
     */
    public static void transFileFormat(String filePath, String newFilePath) {
        // Copies the bytes unchanged into newFilePath. No re-encoding happens, so only the name
        // differs. Closing bos also closes the FileOutputStream it wraps.
        FileInputStream fis = null;
        BufferedOutputStream bos = null;
        try {
            // 读取源文件存到byte[]
            File file = new File(filePath);
            byte[] buffer = new byte[(int) file.length()];
            fis = new FileInputStream(file);
            fis.read(buffer);
            // 写byte[]到新文件
            File newFile = new File(newFilePath);
            FileOutputStream fos = new FileOutputStream(newFile);
            bos = new BufferedOutputStream(fos);
            bos.write(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 从相册选取图片
     */
    public static void selectNativeImg(Activity ac, int requestCode) {
        Intent intent = new Intent();
        // 开启Pictures画面Type设定为image
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/" + "png" + "," + "image/" + "jpg");
        // 取得相片后返回本画面
        ac.startActivityForResult(intent, requestCode);
    }

    /**
     * 从相机获取图片
     */
    public static String selectCaptureImg(final Activity ac, int requestCode) {
        // The returned path is known before the photo exists. The caller keeps it and reads the
        // file once requestCode comes back to onActivityResult.
        Intent intent = new Intent();
        // 指定开启系统相机的Action
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // 根据文件地址创建文件
        File PHOTO_DIR = new File(DebugLog.getRootPath(ac),
                "userimage");
        if (!PHOTO_DIR.exists()) {
            PHOTO_DIR.mkdirs();// 创建照片的存储目录
        }

        // Names are the current time in milliseconds, so separate captures get separate files.
        String fileName = System.currentTimeMillis() + ".png";
        File out = new File(PHOTO_DIR, fileName);
        // 把文件地址转换成Uri格式
        // A content uri of the app's FileProvider: a file uri handed to another app is refused
        // from Android 7.
        Uri uri = FileProvider.getUriForFile(ac, ac.getPackageName() + ".fileprovider", out);
        // Lets the camera app write to the content Uri. The authority built above must match the
        // FileProvider declared in the app's manifest.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // 设置系统相机拍摄照片完成后图片文件的存放地址
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        ac.startActivityForResult(intent, requestCode);
        return out.getAbsolutePath();
    }

    /**
     * 压缩图片回调，需在回调方法中判断压缩后文件是否存在
     */
    public interface CompressImgCallBack {
        /**
         * Receives the absolute path of the compressed JPEG, called on compressBitmap's worker
         * thread.
         */
        void onCompressImg(String compressFilePath);
    }
}
