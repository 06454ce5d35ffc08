package com.belvinor.flying.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.belvinor.flying.log.Logger;
import com.bumptech.glide.Glide;

/**
 * Loads images by URL through Glide, which keeps the memory and disk caches and the loader
 * threads as the app's Glide module sets them up. The config values are kept; the maximum size
 * bounds the bitmaps getBitmap returns.
 */
public class FlyingBitmap {

    private static final Logger logger = Logger.getInstance("FlyingBitmap");

    private final Context context;
    private int bitmapMaxWidth;
    private int bitmapMaxHeight;
    private int loadThreadSize;
    private float memoryCachePercent;
    private String diskCachePath;
    private int diskCacheSize;

    private FlyingBitmap(Context context) {
        this.context = context.getApplicationContext();
        bitmapMaxWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        bitmapMaxHeight = this.context.getResources().getDisplayMetrics().heightPixels;
    }

    public static FlyingBitmap create(Context context) {
        return new FlyingBitmap(context);
    }

    public FlyingBitmap configBitmapMaxWidth(int width) {
        bitmapMaxWidth = width;
        return this;
    }

    public FlyingBitmap configBitmapMaxHeight(int height) {
        bitmapMaxHeight = height;
        return this;
    }

    public FlyingBitmap configBitmapLoadThreadSize(int size) {
        loadThreadSize = size;
        return this;
    }

    public FlyingBitmap configMemoryCachePercent(float percent) {
        memoryCachePercent = percent;
        return this;
    }

    public FlyingBitmap configDiskCachePath(String path) {
        diskCachePath = path;
        return this;
    }

    public FlyingBitmap configDiskCacheSize(int size) {
        diskCacheSize = size;
        return this;
    }

    /**
     * Loads url into the image view in the background; other views are left as they are.
     */
    public void display(View imageView, String url) {
        if (imageView instanceof ImageView) {
            Glide.with(context).load(url).into((ImageView) imageView);
        }
    }

    /**
     * Loads url on the calling thread, which must not be the main thread. Returns null on failure.
     */
    public Bitmap getBitmap(String url) {
        try {
            return Glide.with(context).load(url).asBitmap().into(bitmapMaxWidth, bitmapMaxHeight).get();
        } catch (Exception e) {
            logger.e("[getBitmap]" + url, e);
            return null;
        }
    }
}
