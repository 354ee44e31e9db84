/*
 * Hosts the main news screen as four swipeable tabs, each an instance of NewsListFragment. The
 * pager adapter builds every page with the feed type code for its position, and getFeedType
 * supplies the one position-to-feed mapping used both there and in analytics. Selecting a page
 * logs a screen view for that feed and a feed-chosen event carrying the position.
 */
package ru.milavex.controller.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.milavex.R;
import ru.milavex.analytics.Action;
import ru.milavex.analytics.Analytics;
import ru.milavex.analytics.Category;
import ru.milavex.model.FeedType;
import ru.milavex.util.Logger;

public class MainNewsFragment extends Fragment {

    private static final Logger logger = Logger.getLogger(MainNewsFragment.class);

    private ViewPager mViewPager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.fragment_main_news, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);

        // With four pages, a limit of 3 keeps every other page alive from any position, so no feed
        // is destroyed and recreated while swiping.
        mViewPager.setOffscreenPageLimit(3);
        // The child fragment manager is needed because the pages are nested inside this fragment.
        mViewPager.setAdapter(new MainNewsPagerAdapter(getChildFragmentManager()));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {}

            @Override
            public void onPageSelected(final int position) {
                // Position is turned into the same feed type the page was built with, so analytics
                // match the shown feed.
                Analytics.newsListScreen(getContext(), getFeedType(position));
                Analytics.event(getContext(), Category.USER_ACTION, Action.MAIN_FEED_CHOOSE, "Main.FeedChosen",
                        (long)position);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {}
        });
        getActivity().setTitle("Главная");
    }

    @NonNull
    private FeedType getFeedType(int position) {
        FeedType feedType;
        switch (position) {
            case 0:
                feedType = FeedType.MAIN_POPULAR;
                break;
            case 1:
                feedType = FeedType.MAIN_ALL_NEWS;
                break;
            case 2:
                feedType = FeedType.MAIN_BLOGS;
                break;
            case 3:
                feedType = FeedType.MAIN_BLOGS_SUBSCRIPTIONS;
                break;
            default:
                logger.e("Unknown MainNewsFragment position: " + position);
                feedType = FeedType.MAIN_POPULAR;
                break;
        }
            return feedType;
    }

    /**
     * An inner class, so it can call getFeedType and getString on the enclosing fragment.
     */
    class MainNewsPagerAdapter extends FragmentPagerAdapter {

        public MainNewsPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            final Bundle bundle = new Bundle();
            final NewsListFragment newsFragment = new NewsListFragment();
            bundle.putInt("NewsList_KEY_NEWS_FEED_TYPE", getFeedType(position).getCode());
            newsFragment.setArguments(bundle);
            return newsFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence charSequence;
            // Repeats the order used in getFeedType; both must change together with getCount.
            switch (position) {
                case 0:
                    charSequence = getString(FeedType.MAIN_POPULAR.getNameResourceId());
                    break;
                case 1:
                    charSequence = getString(FeedType.MAIN_ALL_NEWS.getNameResourceId());
                    break;
                case 2:
                    charSequence = getString(FeedType.MAIN_BLOGS.getNameResourceId());
                    break;
                case 3:
                    charSequence = getString(FeedType.MAIN_BLOGS_SUBSCRIPTIONS.getNameResourceId());;
                    break;
                default:
                    // Outside 0 to 3 this falls back to the base adapter, which gives no title.
                    charSequence = super.getPageTitle(position);
                    break;
            }
            return charSequence;
        }

        @Override
        public int getCount() {
            // Must equal the number of cases handled in getFeedType and getPageTitle.
            return 4;
        }
    }

}
