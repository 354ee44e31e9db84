package ru.milavex.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;

import ru.milavex.R;
import ru.milavex.controller.activity.TagNewsActivity;
import ru.milavex.model.api.news.objects.NewsItem;
import ru.milavex.view.PredicateLayout;

public class ViewUtils {

    /**
     * Replaces the container's children with one view per tag of the item. A tap on a tag opens
     * the list of items with that tag, of the item's type.
     */
    public static void populateTags(final Context context, PredicateLayout container, final NewsItem newsItem) {
        container.removeAllViews();
        int padding = dpToPx(context, 4);
        for (final NewsItem.Tag tag : newsItem.getTags()) {
            TextView tv = new TextView(context);
            tv.setText(tag.getName());
            tv.setTextColor(context.getResources().getColor(R.color.cBlue1));
            tv.setPadding(padding, padding, padding, padding);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TagNewsActivity.start(context, tag.getName(), newsItem.getType());
                }
            });
            container.addView(tv);
        }
    }

    public static void showViewHideView(View show, View hide) {
        show.setVisibility(View.VISIBLE);
        hide.setVisibility(View.GONE);
    }

    public static void setTextInTextViewOrHideIfNoText(TextView textView, String text) {
        if (text == null || text.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the button while the view scrolls down and shows it when it scrolls up. It listens
     * through the view tree, so a scroll listener the caller set on the view stays in place.
     */
    public static void makeFABHiding(final View scrollingView, final FloatingActionButton fab) {
        scrollingView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            private int lastScrollY = scrollingView.getScrollY();

            @Override
            public void onScrollChanged() {
                int scrollY = scrollingView.getScrollY();
                if (scrollY > lastScrollY) {
                    fab.hide(true);
                } else if (scrollY < lastScrollY) {
                    fab.show(true);
                }
                lastScrollY = scrollY;
            }
        });
    }

    public static void hideSoftKeyboard(View view, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int getScreenWidthDp(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
