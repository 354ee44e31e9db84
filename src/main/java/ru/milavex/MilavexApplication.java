package ru.milavex;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.vk.sdk.VKSdk;

import ru.milavex.controller.helper.ImageLoaderHelper;
import ru.milavex.model.api.Api;
import ru.milavex.model.db.Database;

/**
 * Starts what the screens take for granted: the API's context, the database, the image loaders
 * and the VK SDK.
 */
public class MilavexApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Api.init(this);
        Database.init(this);
        ImageLoaderHelper.init(this);
        VKSdk.initialize(this);
        // The drawer header's profile icon is given as an address.
        DrawerImageLoader.init(new AbstractDrawerImageLoader() {
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder) {
                Glide.with(imageView.getContext()).load(uri).placeholder(placeholder).into(imageView);
            }

            @Override
            public void cancel(ImageView imageView) {
                Glide.clear(imageView);
            }
        });
    }
}
