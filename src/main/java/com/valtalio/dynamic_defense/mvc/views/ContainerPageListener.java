package com.valtalio.dynamic_defense.mvc.views;

import android.support.v4.view.ViewPager;

/**
 * Keeps the action bar tab in step with the page that a swipe shows.
 */
class ContainerPageListener implements ViewPager.OnPageChangeListener {
    final ContainerActivity activity;

    ContainerPageListener(ContainerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        if (this.activity.actionBar != null) {
            this.activity.actionBar.setSelectedNavigationItem(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
