/*
 * A bitmap drawable that remembers the URL it was built for and reports its opacity from a static
 * field.
 */
package ru.milavex.controller.other;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

public class CustomImageLoaderDrawable extends BitmapDrawable {
    private final String url;

    public static int FAKE_OPACITY = -7;

    public CustomImageLoaderDrawable(Resources res, Bitmap bitmap, String url) {
        super(res, bitmap);

        this.url = url;
    }

    @Override
    public int getOpacity() {
        return FAKE_OPACITY;
    }

    /**
     * Returns false for a null or empty argument, even when the stored URL is also empty;
     * otherwise it is a plain string equality check.
     */
    public boolean isSameUrl(String url) {
        return !TextUtils.isEmpty(url) && url.equals(this.url);
    }
}
