/*
 * Fragment pager adapter backed by the fragment list in mItems. getItem and getCount read that
 * list, and setItems or addItems change it and notify the pager.
 */
package ru.milavex.controller.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class BasePagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> mItems = new ArrayList<Fragment>();

    public BasePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public BasePagerAdapter(FragmentManager fm, ArrayList<Fragment> tabFragmentList) {
        super(fm);
        setItems(tabFragmentList);
    }

    /**
     * Always reports the item as gone so the ViewPager recreates its pages on data change.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getCount() {
        // Guards against a null list, which setItems can store, by reporting no pages.
        return mItems == null ? 0 : mItems.size();
    }

    public ArrayList<Fragment> getItems() {
        return mItems;
    }

    public void setItems(ArrayList<Fragment> items) {
        // Keeps the caller's list itself, so later changes to that list show up here.
        this.mItems = items;
        this.notifyDataSetChanged();
    }

    public void addItems(ArrayList<Fragment> items) {
        this.mItems.addAll(items);
        this.notifyDataSetChanged();
    }

    /**
     * Appends without notifying, so the caller must call notifyDataSetChanged before the pager
     * shows the page.
     */
    public void add(Fragment contentFragment) {
        getItems().add(contentFragment);
    }
}
