/*
 * Turns list scrolling into paged load-more requests. setDelegate must be called before
 * getOnScrollListener, because the listener is created only there and the getter returns null
 * until then. When the last item comes into view, the listener marks a load as running and calls
 * the delegate once. The caller must then report moreDataLoadSuccess or moreDataLoadFailure to
 * clear that mark, and only success advances currentPage. setEnabled(false) silences the listener
 * entirely.
 */
package ru.milavex.controller.helper;

import android.widget.AbsListView;

public class EndlessScrollListHelper {
    public static interface Delegate {
        void loadMoreData();
    }

    private AbsListView.OnScrollListener onScrollListener;
    private Delegate delegate;
    private int currentPage;
    private boolean enabled;
    private boolean isLoading;
    private boolean lastItemAlreadyAtBottom;

    public EndlessScrollListHelper(int initialPageNumber) {
        currentPage = initialPageNumber;
        enabled = true;
        isLoading = false;
        lastItemAlreadyAtBottom = false;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
        initOnScrollListener();
    }

    private void initOnScrollListener() {
        onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Не требуется
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!enabled || totalItemCount == 0) {
                    return;
                }

                if (!isLoading) {
                    if (isLastItem(firstVisibleItem, visibleItemCount, totalItemCount)) {
                        // Example: with 10 items and items 0 to 9 visible, 0 + 10 equals 10, so a
                        // load starts and this flag is set. The flag is cleared only after the
                        // user scrolls away from the bottom while no load is running. So a
                        // finished or failed load fires again only when the bottom is reached
                        // anew.
                        if (!lastItemAlreadyAtBottom) { // Избегаем многократной загрузки одной и той же страницы
                            lastItemAlreadyAtBottom = true; // Сбрасывается в else ниже
                            isLoading = true;
                            delegate.loadMoreData();
                        }
                    } else {
                        lastItemAlreadyAtBottom = false;
                    }
                }
            }
        };
    }

    private boolean isLastItem(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        return firstVisibleItem + visibleItemCount == totalItemCount;
    }

    public AbsListView.OnScrollListener getOnScrollListener() {
        return onScrollListener;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPageToLoad() {
        return currentPage + 1;
    }

    public void moreDataLoadSuccess() {
        isLoading = false;
        currentPage++;
    }

    public void moreDataLoadFailure() {
        isLoading = false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
