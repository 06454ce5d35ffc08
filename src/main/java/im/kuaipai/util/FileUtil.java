/*
 * Reads and writes byte files under the app's biu folder, choosing external storage when it is
 * mounted and the internal cache directory otherwise. The cache save methods return a path
 * relative to the biu/.cache folder, which readRelativePath turns back into bytes. Drafts live in
 * its draft subfolder as biu_<timestamp>.data, the form getDraftFilePath builds and
 * deleteDraftCache removes. Failures come back as false or null instead of exceptions.
 */
package im.kuaipai.util;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import im.kuaipai.commons.utils.ContextUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtil {
    /**
     * Closes c if it is not null, ignoring a failure to close.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Creates missing parent folders, then writes data; returns true only when the write and close
     * succeed, and false on any exception.
     */
    public static boolean saveFile(File file, byte[] data) {
        boolean ret = false;
        try {
            final File parentDir = file.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            final FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            ret = true;
        } catch (final Exception e1) {
            ret = false;
        }
        return ret;
    }

    public static String saveFile2DraftCache(byte[] data) {
        // The file name is the bare current time in milliseconds, without the biu_ prefix or .data
        // suffix that getDraftFilePath expects.
        return saveFile2Cache(data, "draft", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Writes data to <cache>/<perfix>/<fileName> and returns perfix/fileName, e.g.
     * draft/biu_42.data, or null if the write fails. mkdir creates only one level, which is enough
     * because getAppCacheDir has already created the base folder.
     */
    public static String saveFile2Cache(byte[] data, String perfix, String fileName) {
        File dir = getAppCacheDir();
        File downDir = new File(dir.getAbsolutePath(), perfix);
        if (!downDir.exists()) {
            downDir.mkdir();
        }
        String path = null;
        if (TextUtils.isEmpty(fileName))
            fileName = "biu_" + System.currentTimeMillis() + ".data";

        File file = new File(downDir, fileName);

        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(data);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            return path;
        }
        path = perfix + File.separator + fileName;
        return path;
    }


    public static String saveFile2DbCache(byte[] data, String tag) {
        return saveFile2Cache(data, "draft", "biu_" + tag + ".data");
    }

    /**
     * Returns null when the file is missing or reading fails partway; otherwise the whole content,
     * read in 1024-byte chunks.
     */
    public static byte[] read(@NonNull String address) {
        byte[] bytes = null;

        File file = new File(address);
        if (!file.exists()) {
            return bytes;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);

            byte[] buffer = new byte[1024];
            int len = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((len = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            bytes = bos.toByteArray();
        } catch (Exception e) {

        } finally {
            try {
                if (fis != null) fis.close();
            } catch (Exception e) {

            }
        }
        return bytes;
    }

    public static byte[] readRelativePath(@NonNull String address) {
        return read(getAppCacheDir().getAbsolutePath() + File.separator + address);
    }

    /**
     * With '/' as the separator, (true, 42) gives /draft/biu_42.data and (false, 42) gives
     * /biu_42.data.
     */
    public static String getDraftFilePath(boolean perfix, long timeStamp) {
        return (perfix ? (File.separator + "draft") : "")
                + File.separator + "biu_" + timeStamp + ".data";
    }

    private static File getAppCacheDir() {
        String storageState = Environment.getExternalStorageState();
        File dir;
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            dir = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "biu"
                    + File.separator + ".cache");
        } else {
            dir = new File(ContextUtil.getAppContext().getCacheDir()
                    + File.separator + "biu" + File.separator + ".cache");
        }

        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Uses the same storage choice as getAppCacheDir, but for the biu/.bgm folder.
     */
    public static File getBgmCacheDir() {
        String storageState = Environment.getExternalStorageState();
        File dir;
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            dir = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "biu"
                    + File.separator + ".bgm");
        } else {
            dir = new File(ContextUtil.getAppContext().getCacheDir()
                    + File.separator + "biu" + File.separator + ".bgm");
        }

        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static void deleteDraftCache(long timeStamp) {
        File dir = getAppCacheDir();
        File downDir = new File(dir, "draft");
        if (downDir.exists()) {
            // File absorbs the leading separator from getDraftFilePath(false, ...), so this names
            // draft/biu_<timeStamp>.data, matching saveFile2DbCache when its tag is the timestamp.
            File file = new File(downDir, getDraftFilePath(false, timeStamp));
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Recursively deletes plain files modified before modifyTimePoint. A directory is deleted only
     * if it is already empty when visited, so one emptied during this pass stays until a later
     * call.
     */
    public static void deleteOlderFile(File oldFile, long modifyTimePoint) {
        if (oldFile.isDirectory()) {
            String[] children = oldFile.list();
            if (children == null || children.length <= 0) {
                oldFile.delete();
            } else {
                for (int i = 0, len = children.length; i < len; i++) {
                    deleteOlderFile(new File(oldFile, children[i]), modifyTimePoint);
                }
            }
        } else {
            if (oldFile.lastModified() < modifyTimePoint) {
                oldFile.delete();
            }
        }
    }

}
