/*
 * Intercepts link loads in an article WebView. An address starting with IMAGES_SCHEME opens
 * ImagesViewerActivity with every image of the article, positioned at the tapped one; any other
 * address loads normally. The image list comes from the MediaProxy given to the constructor, so
 * its owner must set the list before links are tapped.
 */
package ru.milavex.controller.other;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import ru.milavex.controller.activity.ImagesViewerActivity;

/**
 * Opens the image viewer for the image links that WebViewHtmlHelper writes into an article.
 */
public class NewsItemWebViewClient extends WebViewClient {

    public static final String IMAGES_SCHEME = "iguidesimages://";

    private final Activity activity;
    private final MediaProxy mediaProxy;

    public NewsItemWebViewClient(Activity activity, MediaProxy mediaProxy) {
        this.activity = activity;
        this.mediaProxy = mediaProxy;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the address itself.
        if (!url.startsWith(IMAGES_SCHEME)) {
            return false;
        }
        try {
            // The part after the scheme is URL-decoded as UTF-8 so it can be matched against the
            // proxy list.
            String imageUrl = URLDecoder.decode(url.substring(IMAGES_SCHEME.length()), "utf8");
            Intent intent = new Intent(activity, ImagesViewerActivity.class);
            intent.putStringArrayListExtra("ImagesViewer_KEY_IMAGES_LIST", new ArrayList<>(mediaProxy.getImagesUrls()));
            // indexOf gives -1 for an address missing from the list, and max turns that into
            // position 0.
            intent.putExtra("ImagesViewer_KEY_IMAGES_POSITION", Math.max(0, mediaProxy.getImagesUrls().indexOf(imageUrl)));
            activity.startActivity(intent);
        } catch (UnsupportedEncodingException ignored) {
        }
        // Returns true even when decoding fails, so the WebView never loads an image-scheme link
        // itself.
        return true;
    }

    /**
     * The article's image addresses, in document order.
     */
    public static class MediaProxy {

        private List<String> imagesUrls = new ArrayList<>();

        public List<String> getImagesUrls() {
            return imagesUrls;
        }

        public void setImagesUrls(List<String> imagesUrls) {
            this.imagesUrls = imagesUrls;
        }
    }
}
