/*
 * Sizes Glide's caches while it is being built: an LRU memory cache of 20 × 1024 × 1024 =
 * 20,971,520 bytes, and a disk cache in the app's internal cache directory of 300 × 1024 × 1024 =
 * 314,572,800 bytes, well within int range.
 */
package com.syrelio.budka.taxitv.app;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.AppGlideModule;

public class GeoScreenGlideModule extends AppGlideModule {
  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    int memoryCacheSizeBytes = 1024 * 1024 * 20; // 20mb
    builder.setMemoryCache(new LruResourceCache(memoryCacheSizeBytes));

    int diskCacheSizeBytes = 1024 * 1024 * 300; // 300 mb
    builder.setDiskCache(new InternalCacheDiskCacheFactory(context, diskCacheSizeBytes));
  }
}
