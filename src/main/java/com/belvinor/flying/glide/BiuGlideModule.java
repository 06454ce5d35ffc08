/*
 * Glide module that tunes the builder: it decodes to 32-bit ARGB and enlarges the memory cache and
 * bitmap pool beyond Glide's computed defaults. It also sets a fixed-size disk cache, on external
 * storage when that is mounted and in internal cache otherwise. registerComponents adds nothing.
 */
package com.belvinor.flying.glide;

import android.content.Context;
import android.os.Environment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.ExternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.GlideModule;

public class BiuGlideModule implements GlideModule {

	@Override
	public void applyOptions(Context context, GlideBuilder glideBuilder) {
		glideBuilder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
		MemorySizeCalculator calculator = new MemorySizeCalculator(context);
		int defaultMemoryCacheSize = calculator.getMemoryCacheSize();
		int defaultBitmapPoolSize = calculator.getBitmapPoolSize();
		// Both sizes are raised by 20% and truncated, e.g. a 10,000,000-byte default becomes
		// 12,000,000.
		int customMemoryCacheSize = (int) (defaultMemoryCacheSize * 1.2);
		int customBitmapPoolSize = (int) (defaultBitmapPoolSize * 1.2);
		glideBuilder.setMemoryCache(new LruResourceCache(customMemoryCacheSize));
		glideBuilder.setBitmapPool(new LruBitmapPool(customBitmapPoolSize));
		boolean hasSDCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		// 209715200 bytes is 200 × 1024 × 1024, used for either cache location.
		int DISK_CACHE_SIZE = 209715200;
		if (hasSDCard) {
			glideBuilder.setDiskCache(new ExternalCacheDiskCacheFactory(context, DISK_CACHE_SIZE));
		} else {
			glideBuilder.setDiskCache(new InternalCacheDiskCacheFactory(context, DISK_CACHE_SIZE));
		}
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}

}
