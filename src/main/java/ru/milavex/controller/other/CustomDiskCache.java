package ru.milavex.controller.other;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/**
 * The image loader's disk cache, kept in the app's cache folder.
 */
public class CustomDiskCache extends UnlimitedDiskCache {

    private CustomDiskCache(File cacheDir) {
        super(cacheDir);
    }

    public static CustomDiskCache create(Context context) {
        return new CustomDiskCache(StorageUtils.getCacheDirectory(context));
    }
}
