/*
 * Configures Glide's image loading for the app through the GlideModule hooks that Glide calls
 * while building its singleton. applyOptions makes decoded bitmaps use full 32-bit ARGB and picks
 * a 200 MB disk cache, placed on external storage when it is mounted and in internal cache
 * otherwise. registerComponents then enlarges Glide's in-memory caching.
 */
package im.kuaipai.model;

import android.content.Context;
import android.os.Environment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.ExternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;

public class BiuGlideModule implements GlideModule {
    // disk cache
    private static final int CACHE_SIZE_200_MEGA_BYTE = 200 * 1024 * 1024;

    @Override
    public void applyOptions(Context context, GlideBuilder glideBuilder) {
        // ARGB_8888 costs 4 bytes per pixel, so memory use per image is higher than with 16-bit
        // formats.
        glideBuilder.setDecodeFormat(DecodeFormat.ALWAYS_ARGB_8888);

        // 200 MB disk cache, on external storage when it is mounted, otherwise internal
        boolean sdAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (sdAvailable) {
            ExternalCacheDiskCacheFactory eDiskFactory = new ExternalCacheDiskCacheFactory(context,
                    CACHE_SIZE_200_MEGA_BYTE);
            glideBuilder.setDiskCache(eDiskFactory);
        }
        else {
            InternalCacheDiskCacheFactory iDiskFactory = new InternalCacheDiskCacheFactory(context,
                    CACHE_SIZE_200_MEGA_BYTE);
            glideBuilder.setDiskCache(iDiskFactory);
        }
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // HIGH scales Glide's memory cache and bitmap pool above their default sizes.
        glide.setMemoryCategory(MemoryCategory.HIGH);
    }
}
