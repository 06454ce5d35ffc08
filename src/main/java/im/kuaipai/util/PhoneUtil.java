/*
 * Provides a device identifier, cached in a static field after the first call, and the total byte
 * size of a filesystem.
 */
package im.kuaipai.util;

import android.content.Context;
import android.os.StatFs;

import im.kuaipai.commons.utils.DeviceUuidFactory;

public class PhoneUtil {
    private static String mDeviceId;

    public static String getDevieId(Context context) {
        if (mDeviceId == null) {
            mDeviceId = DeviceUuidFactory.getDeviceUuid(context).toString();
        }
        return mDeviceId;
    }

    /**
     * 获取总容量值
     */
    public static long totalSize(String path) {
        long size = 0;
        try {
            StatFs stat = new StatFs(path);
            // The cast to long comes before the multiply: 3,000,000 blocks of 4096 bytes is
            // 12,288,000,000, past int range. Any exception leaves 0.
            size = (long) stat.getBlockCount() * stat.getBlockSize();
        } catch (Exception e) {

        }
        return size;
    }
}
