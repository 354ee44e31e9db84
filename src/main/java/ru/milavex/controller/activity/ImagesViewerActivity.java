/*
 * Shows a swipeable gallery of the image URLs passed in the launch intent, one
 * ImageViewerImageFragment per URL. It opens at the given position and keeps the title set to the
 * current page number and the total count.
 */
package ru.milavex.controller.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import ru.milavex.R;
import ru.milavex.controller.activity.base.BaseBackActivity;
import ru.milavex.controller.adapter.BasePagerAdapter;
import ru.milavex.controller.fragment.ImageViewerImageFragment;

public class ImagesViewerActivity extends BaseBackActivity {
    private BasePagerAdapter imageViewerAdapter;
    private ViewPager vpImageViewer;
    /**
     * Never null after extractExtras, which turns a missing extra into an empty list.
     */
    private List<String> imagesUrls;
    /**
     * Zero-based page index that becomes one-based only when shown in the title.
     */
    private int currentPosition;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.images_view_screen);
        // Must run before the fragment loop, which reads imagesUrls.
        extractExtras();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        vpImageViewer = (ViewPager) findViewById(R.id.images_viewpager);

        imageViewerAdapter = new BasePagerAdapter(getSupportFragmentManager());
        vpImageViewer.setAdapter(imageViewerAdapter);
        ArrayList<Fragment> imagesFragments = new ArrayList<>(imagesUrls.size());
        for (String imageUrl : imagesUrls) {
            ImageViewerImageFragment frag = new ImageViewerImageFragment();
            Bundle args = new Bundle();
            // Each fragment receives its own URL through its arguments bundle under this key.
            args.putString("ImagesViewer_KEY_IMAGE_URL", imageUrl);
            frag.setArguments(args);
            imagesFragments.add(frag);
        }
        imageViewerAdapter.setItems(imagesFragments);
        // The start page is set after the fragments are supplied, so that page exists in the
        // adapter.
        vpImageViewer.setCurrentItem(currentPosition);
        vpImageViewer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The title follows the page reported while scrolling, so it changes as the user drags
            // and not only once a page settles.
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPosition = position;
                updateImagesCount();
            }

            @Override public void onPageSelected(int position) {

            }

            @Override public void onPageScrollStateChanged(int state) {

            }
        });
        // Sets the title for the start page, since no scroll event fires before the first swipe.
        updateImagesCount();


    }

    /**
     * A missing list becomes empty and a missing position becomes 0, so the screen opens with no
     * pages instead of failing.
     */
    private void extractExtras() {
        imagesUrls = getIntent().getStringArrayListExtra("ImagesViewer_KEY_IMAGES_LIST");
        if (imagesUrls == null) {
            imagesUrls = new ArrayList<>();
        }
        currentPosition = getIntent().getIntExtra("ImagesViewer_KEY_IMAGES_POSITION", 0);
    }

    private void updateImagesCount() {
        // The format gets the one-based page and the total. For example, position 2 in a list of 5
        // passes 3 and 5.
        setTitle(String.format(getString(R.string.images_count), currentPosition + 1, imagesUrls.size()));
    }
}
