package im.kuaipai.net;

import android.content.Context;

import im.kuaipai.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A small disk cache of Serializable values, one file per key under the app's cache dir. A value
 * put with a lifetime is dropped once it has expired; getAsObject then returns null, as it does
 * for a missing or unreadable entry.
 */
public class ACache {
    private static volatile ACache instance;
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
    }

    public static ACache get(Context context) {
        if (instance == null) {
            synchronized (ACache.class) {
                if (instance == null) {
                    instance = new ACache(new File(context.getCacheDir(), "ACache"));
                }
            }
        }
        return instance;
    }

    public void put(String key, Serializable value) {
        put(key, value, -1);
    }

    /**
     * @param saveTime lifetime in seconds; a negative value keeps the entry until it is replaced
     */
    public synchronized void put(String key, Serializable value, int saveTime) {
        File file = file(key);
        if (value == null) {
            file.delete();
            return;
        }
        dir.mkdirs();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeLong(saveTime < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + saveTime * 1000L);
            out.writeObject(value);
        } catch (Exception e) {
            file.delete();
        } finally {
            FileUtil.close(out);
        }
    }

    public synchronized Object getAsObject(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            if (in.readLong() < System.currentTimeMillis()) {
                FileUtil.close(in);
                in = null;
                file.delete();
                return null;
            }
            return in.readObject();
        } catch (Exception e) {
            return null;
        } finally {
            FileUtil.close(in);
        }
    }

    private File file(String key) {
        try {
            return new File(dir, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return new File(dir, String.valueOf(key.hashCode()));
        }
    }
}
