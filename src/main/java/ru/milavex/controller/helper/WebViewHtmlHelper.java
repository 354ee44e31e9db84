/*
 * Prepares article HTML for display in a WebView. getFormattedHtmlString fills a string-resource
 * template with the content and the saved font size, font family and text alignment.
 * getHtmlWithModifiedMediaContents uses Jsoup to rewrite every image so that the page's script and
 * the NewsItemWebViewClient proxy can handle it.
 */
package ru.milavex.controller.helper;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.milavex.R;
import ru.milavex.controller.other.NewsItemWebViewClient;
import ru.milavex.util.PrefsUtils;

public class WebViewHtmlHelper {

    /**
     * Возвращает HTML, вставленный в шаблон с сохранёнными размером шрифта,
     * семейством шрифта и выравниванием текста
     */
    public static String getFormattedHtmlString(Context c, String html) {
        String savedFontSizeString = PrefsUtils.getString(c, R.string.prefs_key_font_size);
        if (StringUtil.isBlank(savedFontSizeString)) {
            // A blank stored size falls back to 16. Any other value must parse as an integer, or
            // Integer.valueOf throws NumberFormatException.
            savedFontSizeString = "16"; // default size
        }
        int savedFontSize = Integer.valueOf(savedFontSizeString);
        String savedFontFamily = PrefsUtils.getString(c, R.string.prefs_key_font_family);
        String savedTextAlign = PrefsUtils.getString(c, R.string.prefs_key_text_align);

        // Arguments go in the order content, size, family, alignment. The template's format
        // specifiers must follow that order and take the size as an integer.
        return String.format(
                c.getString(R.string.news_text_html_template),
                html,
                savedFontSize,
                savedFontFamily,
                savedTextAlign
        );
    }

    public static String getHtmlWithModifiedMediaContents(Context context, String html, NewsItemWebViewClient.MediaProxy proxy, boolean allowImageViewer) {
        Document document = Jsoup.parse(html);

        Elements imageElements = document.select("img");


        // The proxy gets a fresh url list before the loop, so it ends with one entry per img, in
        // document order, holding each rewritten src.
        proxy.setImagesUrls(new ArrayList<String>());
        for (Element imageElement : imageElements) {
            replaceImage(context, document, imageElement, proxy.getImagesUrls(), allowImageViewer);
        }

        return document.toString();
    }

    /**
     * Заменяет image в document на тег <a><img src="path-to-image"></img><br></a>;
     * если заданы настройки не загружать изображения, то в атрибут src тега <img>
     * ставится "заглушка"
     */
    private static void replaceImage(Context context, Document document, Element img, List<String> imagesUrls, boolean allowImageViewer) {
        Element imgLoaderTag = document.createElement("img");
        String imgSrc = img.attr("src");
        imgLoaderTag.attr("src", imgSrc);

        // Renaming keeps the original element's attributes, so the resulting link still carries
        // the old src and any href it had. The new img inside it becomes the visible image,
        // followed by a line break.
        img.tagName("a");
        img.appendChild(imgLoaderTag);
        img.appendChild(document.createElement("br"));

        // Атрибуты для js web-страницы
        imgLoaderTag.attr("data-src", imgLoaderTag.attr("src"));
        imgLoaderTag.attr("onError", "onImageLoadError(this);");

        // Если изображения не загружаются, показываем маленькую заглушку,
        // и ссылку на просмотрщик изображений не ставим
        boolean loadImages = PrefsHelper.loadNewsItemImages(context);
        if (!loadImages) {
            imgLoaderTag.attr("src", "file:///android_res/drawable/image_stub_small.png");
        }

        if (allowImageViewer && loadImages) {
            // The link is added only when the viewer is allowed and images load, and it never
            // overwrites an existing href. The target is the images scheme plus the UTF-8
            // url-encoded original url; if encoding throws, the link is left without an href.
            boolean hrefIsAlreadySet = imgLoaderTag.parent().hasAttr("href");
            if (!hrefIsAlreadySet) {
                try {
                    imgLoaderTag.parent().attr("href", NewsItemWebViewClient.IMAGES_SCHEME + URLEncoder.encode(imgLoaderTag.attr("data-src"), "utf8"));
                } catch (UnsupportedEncodingException e) {}
            }
        }

        // With image loading off, this records the small stub path, and the original url remains
        // only in data-src.
        imagesUrls.add(imgLoaderTag.attr("src"));
    }
}
