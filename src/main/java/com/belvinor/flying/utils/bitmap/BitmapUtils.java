package com.belvinor.flying.utils.bitmap;

import android.graphics.Bitmap;

import com.belvinor.flying.bitmap.tool.BitmapTool;

/**
 * BitmapTool's decode and recycle under the name some callers use.
 */
public class BitmapUtils {

    public static Bitmap bytes2Bitmap(byte[] data) {
        return BitmapTool.bytes2Bitmap(data);
    }

    public static void recycle(Bitmap bitmap) {
        BitmapTool.recycle(bitmap);
    }
}
