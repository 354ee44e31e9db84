package ru.milavex.controller.other;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Each instance is tied to one url, so every image request needs its own displayer for the
 * drawable to record the right url.
 */
public class CustomBitmapDisplayer implements BitmapDisplayer {

    private final String url;
    private Context context;

    public CustomBitmapDisplayer(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // the drawable keeps the url it was loaded for, so a recycled view can tell
        // whether the image it shows belongs to it

        if (bitmap != null) {
            // The application context's resources are used for the drawable, not the context
            // passed in. A null bitmap leaves the view's current drawable in place.
            final Resources res = context.getApplicationContext().getResources();
            final CustomImageLoaderDrawable drawable = new CustomImageLoaderDrawable(res, bitmap, url);
            imageAware.setImageDrawable(drawable);
        }
    }
}
