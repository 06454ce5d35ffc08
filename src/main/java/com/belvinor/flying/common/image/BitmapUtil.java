package com.belvinor.flying.common.image;

import android.graphics.Bitmap;

import com.belvinor.flying.bitmap.tool.BitmapTool;

/**
 * BitmapTool's recycle under the name some callers use.
 */
public class BitmapUtil {

    public static void recycle(Bitmap bitmap) {
        BitmapTool.recycle(bitmap);
    }
}
