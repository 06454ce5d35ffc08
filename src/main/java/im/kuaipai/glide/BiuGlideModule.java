/*
 * Configures Glide for the whole app: bitmaps decode as ARGB_8888, the memory cache runs at the
 * HIGH category, and the disk cache is capped at 200 MB (209,715,200 bytes). The cache sits in
 * external storage when it is mounted and in internal cache otherwise.
 */
package im.kuaipai.glide;

import android.content.Context;
import android.os.Environment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.ExternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;

/**
 * 设置图片格式
 */
public class BiuGlideModule implements GlideModule {

    @Override public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
        // 设置磁盘存储大小
        // 定义缓存大小
        int cacheSize = 200 * 1024 * 1024;

        // Only the MEDIA_MOUNTED state counts as usable, so read-only or removed storage falls
        // back to the internal cache.
        boolean sdCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (sdCard) {
            builder.setDiskCache(new ExternalCacheDiskCacheFactory(context, cacheSize));
        } else {
            builder.setDiskCache(new InternalCacheDiskCacheFactory(context, cacheSize));
        }
    }

    @Override public void registerComponents(Context context, Glide glide) {
        glide.setMemoryCategory(MemoryCategory.HIGH);
    }
}
