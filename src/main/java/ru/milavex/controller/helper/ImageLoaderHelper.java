/*
 * Wraps the Universal Image Loader singleton for the app's image views. Each public load method
 * first asks shouldLoadImage whether the view already shows the same url, then builds display
 * options for its use case. It then either posts the display call onto the view's queue or, when
 * the url is null, sets a stub image at once. init configures the singleton with the app's disk
 * cache and must run before any load or clearCache call, since they all use that singleton.
 */
package ru.milavex.controller.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ru.milavex.R;
import ru.milavex.controller.other.CustomBitmapDisplayer;
import ru.milavex.controller.other.CustomDiskCache;
import ru.milavex.controller.other.CustomImageLoaderDrawable;

public class ImageLoaderHelper {

    public static void loadImageForDefault(Context context, ImageView iv, String url) {
        if (shouldLoadImage(iv, url)) {
            DisplayImageOptions options = getOptionsForDefault(context, url);
            loadImage(options, iv, url, R.drawable.image_stub_big);
        }
    }

    /**
     * Options for list images: caching follows PrefsHelper. When image loading is allowed, images
     * go to disk only; otherwise they are kept only in memory. The big stub covers empty urls and
     * failures, and the view is cleared before each load.
     */
    private static DisplayImageOptions getOptionsForDefault(Context context, String url) {
        boolean loadNewsListImagesToDisc = PrefsHelper.loadNewsListImagesToDisc(context);

        return new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.image_stub_big)
                .showImageOnFail(R.drawable.image_stub_big)
                .cacheInMemory(!loadNewsListImagesToDisc)
                .cacheOnDisk(loadNewsListImagesToDisc)
                .resetViewBeforeLoading(true)
                .displayer(new CustomBitmapDisplayer(context, url))
                .build();
    }

    public static void loadImageForImageViewer(Context context, ImageView iv, String url, ImageLoadingListener callback) {
        if (shouldLoadImage(iv, url)) {
            DisplayImageOptions options = getOptionsForImageViewer(context, url);
            loadImage(options, iv, url, R.drawable.image_stub_big, callback);
        }
    }

    /**
     * Built with the same rules as the list options. Unlike loadImageForDefault, this path passes
     * the caller's listener on to the loader so it receives the loading events.
     */
    private static DisplayImageOptions getOptionsForImageViewer(Context context, String url) {
        boolean loadNewsListImagesToDisc = PrefsHelper.loadNewsListImagesToDisc(context);

        return new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.image_stub_big)
                .showImageOnFail(R.drawable.image_stub_big)
                .cacheInMemory(!loadNewsListImagesToDisc)
                .cacheOnDisk(loadNewsListImagesToDisc)
                .resetViewBeforeLoading(true)
                .displayer(new CustomBitmapDisplayer(context, url))
                .build();
    }

    public static void loadImageForCategories(Context context, ImageView iv, String url) {
        if (shouldLoadImage(iv, url)) {
            DisplayImageOptions options = getOptionsForCategories(context, url);
            loadImage(options, iv, url, R.drawable.icon_stub);
        }
    }

    /**
     * Иконки категорий всегда кэшируются на диск, без учёта настроек
     */
    private static DisplayImageOptions getOptionsForCategories(Context context, String url) {
        return new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.icon_stub)
                .showImageOnFail(R.drawable.icon_stub)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .displayer(new CustomBitmapDisplayer(context, url))
                .build();
    }

    /**
     * Returns false only when the current drawable reports the marker opacity of
     * CustomImageLoaderDrawable and that drawable already holds this url. The opacity check guards
     * the cast below. A view with no drawable always loads.
     */
    private static boolean shouldLoadImage(ImageView iv, String url) {
        Drawable currentDrawable = iv.getDrawable();
        if (currentDrawable != null) {
            // Если в ImageView уже показан CustomImageLoaderDrawable
            // с тем же url, повторно изображение не загружаем.
            if (currentDrawable.getOpacity() == CustomImageLoaderDrawable.FAKE_OPACITY) {
                if (((CustomImageLoaderDrawable) currentDrawable).isSameUrl(url)) {
                    return false;
                }
            }
        }

        return true;
    }

    private static void loadImage(final DisplayImageOptions options, final ImageView iv, final String url, final int stubResId) {
        // Загрузку запускаем через post; без url ставим заглушку

        if (url != null) {
            iv.post(new Runnable() {
                @Override
                public void run() {
                    // The false flag tells ImageViewAware not to measure the view's actual size
                    // when deciding the target size.
                    ImageAware imageAware = new ImageViewAware(iv, false);
                    ImageLoader.getInstance().displayImage(url, imageAware, options);
                }
            });
        } else {
            // A null url never reaches the loader; the stub resource is set directly and
            // synchronously.
            iv.setImageResource(stubResId);
        }
    }

    private static void loadImage(final DisplayImageOptions options, final ImageView iv, final String url, final int stubResId, final ImageLoadingListener callback) {
        // Загрузку запускаем через post; без url ставим заглушку

        if (url != null) {
            iv.post(new Runnable() {
                @Override
                public void run() {
                    ImageAware imageAware = new ImageViewAware(iv, false);
                    ImageLoader.getInstance().displayImage(url, imageAware, options, callback);
                }
            });
        } else {
            iv.setImageResource(stubResId);
        }
    }

    /**
     * Empties the memory layer and then the disk layer, so later loads must fetch images again.
     */
    public static void clearCache() {
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
    }

    /**
     * writeDebugLogs makes the loader log details of its work.
     */
    public static void init(Context context) {
        CustomDiskCache diskCache = CustomDiskCache.create(context);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration
                .Builder(context)
                .diskCache(diskCache)
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);
    }
}
