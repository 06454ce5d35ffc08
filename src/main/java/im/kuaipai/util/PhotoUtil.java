/*
 * Builds camera and gallery pick intents and turns their results into file paths by querying the
 * MediaStore DATA column. It also reads and writes GPS EXIF tags, builds image URLs by appending
 * size suffixes to a base URL, and writes bitmaps or raw bytes to external storage. In the camera
 * flow, getCameraIntent points the camera at one shared photo.jpg, and getPickedCameraPath later
 * returns that path or resolves a returned URI through pathFromResult. Many methods swallow
 * exceptions and return null instead of throwing. The URL builders are pure string concatenation
 * and do no I/O.
 */
package im.kuaipai.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;

import im.kuaipai.R;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.service.KuaipaiService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

public class PhotoUtil {
    /**
     * Public Pictures directory, resolved once when the class loads; init creates it when it is
     * missing.
     */
    private static File mRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    /**
     * Single camera output file: each capture started from getCameraIntent overwrites it, and
     * getPickedCameraPath falls back to it. mProfileIconPath below resolves to the same file.
     */
    private static String mDefaultProfileBigIconPath = new File(mRoot, "photo.jpg").getPath();
    private static String mProfileIconPath = new File(mRoot, "photo.jpg").getPath();

    /**
     * Runs before either intent is built, so the camera has a directory to write into; mkdirs also
     * creates any missing parents.
     */
    private static void init(){
        if(!mRoot.exists()){
            mRoot.mkdirs();
        }
    }

    public static Intent getCameraIntent(){
        init();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the full image to this file, which is why the result
        // intent may carry no data URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mDefaultProfileBigIconPath)));
        return intent;
    }

    public static Intent getGalleryIntent(){
        init();
        // Picking from the external images collection yields a content URI, which
        // getPickedGalleryPath resolves.
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return new Intent(Intent.ACTION_PICK, uri);
    }

    /**
     * A null result intent or a missing data URI means the camera wrote to the EXTRA_OUTPUT file. Returns null if
     * resolving the returned URI throws.
     */
    public static String getPickedCameraPath(Context context,Intent dataIntent){
        String newimagePath = null;
        try {
            if (dataIntent == null || dataIntent.getData() == null) {
                newimagePath = mDefaultProfileBigIconPath;
            } else {
                // pathFromResult catches its own errors and returns null, so null here can also
                // mean the DATA column could not be read.
                newimagePath = pathFromResult(context, dataIntent);
            }
        } catch (Exception e){

        }
        return newimagePath;
    }

    /**
     * Returns null for a null intent, a null URI, an empty cursor or any error while reading the
     * cursor.
     */
    public static String getPickedGalleryPath(Context context, Intent dataIntent){
        String path = null;
        if(dataIntent != null){
            Uri uri = dataIntent.getData();
            if(uri != null){
                String[] colums={MediaStore.Images.Media.DATA};
                Cursor cursor = context.getContentResolver().query(uri, colums, null, null, null);
                try {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            path = cursor.getString(0);
                        }
                    } else {
                        path = uri.getPath();
                    }
                } catch (Exception e) {

                } finally {
                    // Closing in finally releases the cursor even when getString throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return path;
    }

    /**
     * Same DATA lookup as the gallery path, plus a branch for document-provider URIs, whose id is
     * looked up in the images table instead.
     */
    private static String pathFromResult(Context context, Intent intent){
        String[] colums= new String[]{MediaStore.Images.Media.DATA};
        String path = null;
        Uri originalUri = intent.getData();
        Cursor cursor = context.getContentResolver().query(originalUri,colums , null, null, null);
        try {
           if(cursor == null){
               path = originalUri.getPath();
           } else if (originalUri.toString().contains("content://com.android.providers.media.documents/document/image")) {
               // Decoding restores the encoded colon, so the id follows the last ':';
               // "…/document/image%3A42" decodes to "…image:42", which gives _id "42".
               String uriDecode = Uri.decode(originalUri.toString());
               int id_index = uriDecode.lastIndexOf(":");
               String _id = uriDecode.substring(id_index + 1);
               Cursor mCursor = context.getContentResolver().query(
                       MediaStore.Images.Media.EXTERNAL_CONTENT_URI, colums,
                       " _id = ?", new String[]{_id}, null);
               try {
                  if(mCursor.moveToFirst()){
                      path = mCursor.getString(0);
                  }
               } catch (Exception e) {

               }finally {
                  if (mCursor != null) {
                      mCursor.close();
                  }
              }
            } else if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        }catch (Exception e){

        }finally {
          if(cursor != null){
              cursor.close();
          }
        }

        return path;
    }

    /**
     * Index 0 must hold the latitude and index 1 the longitude. Double.toString writes plain
     * decimals, for example {31.2, 121.5} writes "31.2" and "121.5", which getLatiLongInfo parses
     * back. A null array does nothing, and any failure is swallowed.
     */
    public static void saveImageLaLo(double[] laLoArray, String filePath){
        if(laLoArray != null) {
            try {
                ExifInterface exifInterface = new ExifInterface(filePath);
                exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, Double.toString(laLoArray[0]));
                exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, Double.toString(laLoArray[1]));
                exifInterface.saveAttributes();
            } catch (IOException e) {

            } catch (Exception e){

            }
        }
    }

    /**
     * 获取各个尺寸的头像
     *
     * @param Size width = height
     */
    public static String
    getSpecificAvatar(String url,int Size){
        // Size 200 gives url + "@200w_200h_1e_1c_1o_1x.jpg".
        StringBuilder sb = new StringBuilder();
        sb.append(url).append("@").append(Size).append("w_")
                .append(Size).append("h_1e_1c_1o_1x.jpg");
        return sb.toString();
    }

    /**
     * 根据尺寸获得webp格式的头像
     */
    public static String getMiniAvatar(String url) {
        // The mini, normal and large variants differ only in the fixed numbers 100, 200 and 720.
        return url + "@100w_100h_1e_1c_1o_1x.webp";
    }

    public static String getNormalAvatar(String url) {
        return url + "@200w_200h_1e_1c_1o_1x.webp";
    }

    public static String getLargeAvtar(String url) {
        return url + "@720w_720h_1e_1c_1o_1x.webp";
    }

    /**
     * 获取webp格式的biu头像
     */
    public static String getMiniBiuAvatar(String url, int level) {
        // Integer math multiplies before dividing, so level 1 gives 200 and level 2 gives url +
        // "@150w_400h_1e_1c_1o_1x.webp".
        return url + "@150w_" + level * 600 / 3 + "h_1e_1c_1o_1x.webp";
    }

    public static String getNormalBiuAvatar(String url, int level) {
        // Adds 240 per level; the large variant below adds 400 per level.
        return url + "@180w_" + level * 720 / 3 + "h_1e_1c_1o_1x.webp";
    }

    public static String getLargeBiuAvatar(String url, int level) {
        return url + "@300w_" + level * 1200 / 3 + "h_1e_1c_1o_1x.webp";
    }

    /**
     * 获取原图
     */
    public static String getOriginalPic(String url) {
        // Produces url + "@.webp", with no size numbers.
        return url + "@" + ".webp";
    }

    /**
     * 获取大图
     */
    public static String getLargePic(String url, int w, int h ,int level) {
        String str = url;
        // The KuaipaiService.getHdStatus() check comes first and overrides the size check. Only an
        // exact 640 by 852 gets a height term; level 2 gives "@480w_1280h_1e_1c_1o_80Q_1x.webp".
        if (KuaipaiService.getHdStatus()) {
            str += "@" + ".webp";
        } else if (w == 640 && h == 852) {
            str += "@480w_" + level * 640 + "h_1e_1c_1o_80Q_1x.webp";
        } else {
            str += "@480w_1e_1c_1o_80Q_1x.webp";
        }
        return str;
    }

    /**
     * 获取中图
     */
    public static String getNormalPic(String url, int w, int h, int level) {
        String str = url;
        // Same exact-size test, adding 400 per level; any other size gets a width-only suffix.
        if (w == 640 && h == 852) {
            str += "@300w_" + level * 400 + "h_1e_1c_1o_1x.webp";
        } else {
            str += "@300w_1e_1c_1o_1x.webp";
        }
        return str;
    }

    /**
     * 获取小图
     */
    public static String getLittlePic(String url, int w, int h, int level) {
        String str = url;
        if (w == 640 && h == 852) {
            // PNG suffix, 240 per level.
            str += "@180w_" + level * 240 + "h_1e_1c_1o_1x.png";
        } else {
            str += "@180w_1e_1c_1o_1x.png";
        }
        return str;
    }

    public static String getThumbnailPic(String url, int w, int h, int level) {
        String str = url;
        if (w == 640 && h == 852) {
            // 96 per level; both branches carry an extra 1i segment.
            str += "@72w_" + level * 96 + "h_1e_1c_1i_1o_1x.png";
        } else {
            str += "@72w_1e_1c_1i_1o_1x.png";
        }
        return str;
    }

    /**
     * 获取相应的w图
     */
    public static String getPicByWidth(String url, int w) {
        String str = url;
        // w 360 gives url + "@360w_1e_1c_1o_80Q_1x.png".
        str += "@" + w + "w_1e_1c_1o_80Q_1x.png";
        return str;
    }

    /**
     * 获取小图 webp格式
     */
    public static String getSmallPic(String url, int w, int h, int level) {
        String str = url;
        if (w == 640 && h == 852) {
            // 320 per level.
            str += "@240w_" + level * 320 + "h_1e_1c_1o_1x.webp";
        } else {
            str += "@240w_1e_1c_1o_1x.webp";
        }
        return str;
    }

    /**
     * 第一帧滤镜
     */
    public static String getFirstPic(String url, int w, int h, int level) {
        String str = url;
        if (w == 640 && h == 852) {
            // For 640 by 852 this yields "@480w_640h_1e_0-0-640-852a_1o_1x.webp". Otherwise w and
            // h appear both as the size and in the 0-0-w-h segment.
            str += "@480w_" + 640 + "h_1e_0-0-" + w + "-" + h + "a_1o_1x.webp";
        } else {
            str += "@" + w + "w_" + h + "h_1e_0-0-" + w + "-" + h + "a_1o_1x.webp";
        }
        return str;
    }

    /**
     * Builds the same string as getFirstPic for the same arguments.
     */
    public static String getLargeFirstPic(String url, int w, int h, int level) {
        String str = url;
        if (w == 640 && h == 852) {
            str += "@480w_" + 640 + "h_1e_0-0-" + w + "-" + h + "a_1o_1x.webp";
        } else {
            str += "@" + w + "w_" + h + "h_1e_0-0-" + w + "-" + h + "a_1o_1x.webp";
        }
        return str;
    }

    public static String getLittleFirstPic(String url) {
        String str = url;
        str += "@180w_180h_1e_1c_1o_1x.png";
        return str;
    }

    public static String getLittleFirstPic(String url, int w, int h, int level) {
        String str = url;
        if (w == 640 && h == 852) {
            str += "@180w_" + 240 + "h_1e_0-0-" + w + "-" + h + "a_1o_1x.webp";
        } else {
            // Scales the height to width 180 with integer division: w 720 and h 1280 give 320. A w
            // of zero throws ArithmeticException.
            str += "@180w_" + 180 * h / w + "h_1e_0-0-" + w + "-" + h + "a_1o_1x.webp";
        }
        return str;
    }

    /**
     * Saves with a toast and a media scan under a timestamp name.
     */
    public static void saveImgToLocal(Context context, Bitmap bmp) {
        saveImg2Local(context, bmp, true, true);
    }

    /**
     * Writes a quality-100 JPEG into a dot-prefixed .cache folder, using mkdirs so parent folders
     * are created too. Returns the absolute path only after the write and close succeed; otherwise
     * it returns null.
     */
    public static String saveImg2Cache(Bitmap img) {
        File appDir = new File(Environment.getExternalStorageDirectory() + File.separator + "biu" + File.separator + ".cache");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        String fileName = "biu_" + System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        String filePath = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            //通过io流的方式来压缩保存图片
            img.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            // Flush and close stay inside the try so an error skips recording the path;
            // FileUtil.close in finally covers the exception path.
            fos.flush();
            fos.close();
            filePath = file.getAbsolutePath();
        } catch (IOException e) {

        } finally {
            FileUtil.close(fos);
        }
        return filePath;
    }

    /**
     * A null or empty fname becomes a millisecond timestamp name, so two saves in the same
     * millisecond use one file. Returns the absolute path.
     */
    public static String saveImg2Local(Context context, Bitmap img, boolean shouldNotify, boolean shouldScan, String fname) {
        if(TextUtils.isEmpty(fname)) {
            fname = System.currentTimeMillis() + ".jpg";
        }
        File appDir = new File(Environment.getExternalStorageDirectory(), "biu");
        if (!appDir.exists()) {
            // mkdir creates only the last level, so the external storage root must already exist.
            appDir.mkdir();
        }
        File file = new File(appDir, fname);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            //通过io流的方式来压缩保存图片
            img.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {

        } finally {
            FileUtil.close(fos);
        }
        try {
            // insertImage copies the file into the MediaStore; a FileNotFoundException selects the
            // failure toast.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fname, "from biu");
            if (shouldNotify) {
                // Toasts are posted to the Activity's UI thread, so this method may run off the
                // main thread; contexts that are not an Activity get no message.
                if (context instanceof Activity) {
                    final String message = context.getString(R.string.save_pic_success, file.getAbsolutePath());
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(message);
                        }
                    });
                }
            }
        } catch (FileNotFoundException e) {
            if (shouldNotify) {
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(R.string.save_pic_fail);
                        }
                    });
                }
            }
        }
        if (shouldScan) {
            //通知图库更新
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
        }
        return file.getAbsolutePath();
    }

    public static String saveImg2Local(Context context, Bitmap img, boolean shouldNotify, boolean shouldScan) {
        // A null name triggers the timestamp name.
        return saveImg2Local(context, img, shouldNotify, shouldScan, null);
    }

    /**
     * Quality is Bitmap.compress's 0–100 range. This method always broadcasts a scan, shows no
     * toast and returns nothing.
     */
    public static void saveImgToLocal(Context context, Bitmap bmp, int quality) {
        File appDir = new File(Environment.getExternalStorageDirectory(), "biu");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            //通过io流的方式来压缩保存图片
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {

        } finally {
            FileUtil.close(fos);
        }

        //通知图库更新
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
    }

    /**
     * Writes the bytes unchanged under a .jpg timestamp name. The scan and the returned path
     * happen only after a successful write; otherwise it returns null.
     */
    public static String saveImgToLocal(Context context, byte[] bytes) {
        File appDir = new File(Environment.getExternalStorageDirectory(), "biu");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        String file_absolute_path = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();
            fos.close();

            //通知图库更新
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
            file_absolute_path = file.getAbsolutePath();
        } catch (IOException e) {

        } finally {
            FileUtil.close(fos);
        }

        return file_absolute_path;
    }

    /**
     * 将gif缓存到固定的分享缓存文件
     */
    public static String cacheGifToLocal(Context context, byte[] bytes) {
        File appDir = new File(Environment.getExternalStorageDirectory(), "biu");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        File tempGroup = new File(appDir, "cache");
        if (!tempGroup.exists()) {
            tempGroup.mkdir();
        }

        // Fixed name in a cache subfolder; deleting first makes each call replace the previous
        // GIF.
        String fileName = "share_to_we_chat_cache.gif";
        File file = new File(tempGroup, fileName);
        if (file.exists()) {
            file.delete();
        }
        String file_absolute_path = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();
            fos.close();

            //通知图库更新
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
            file_absolute_path = file.getAbsolutePath();
        } catch (IOException e) {

        } finally {
            FileUtil.close(fos);
        }

        return file_absolute_path;
    }

    public static String saveGifToLocal(byte[] bytes) {
        File appDir = new File(Environment.getExternalStorageDirectory(), "biu");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // The name joins DateUtil.format of now with a random 0–99 seeded from uptime, so saves
        // with the same formatted time rarely collide. Unlike the JPEG savers, no scan is
        // broadcast.
        Random rnd = new Random(SystemClock.uptimeMillis());
        String fileName = "biu " + DateUtil.format(new Date()) + rnd.nextInt(100) + ".gif";
        File file = new File(appDir, fileName);
        String file_absolute_path = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();
            fos.close();


            file_absolute_path = file.getAbsolutePath();
        } catch (IOException e) {

        } finally {
            FileUtil.close(fos);
        }
        return file_absolute_path;
    }


    /**
     * This is an instance method, unlike the rest of the class. It parses the GPS tags as plain
     * doubles, the form saveImageLaLo writes, and returns null when reading or parsing fails.
     */
    public double[] getLatiLongInfo(String imagePath){
        double[] locationLaLo = new double[2];
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            locationLaLo[0] = Double.parseDouble(exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            locationLaLo[1] = Double.parseDouble(exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        }catch (Exception e){
            locationLaLo = null;
        }
        return locationLaLo;
    }
}
