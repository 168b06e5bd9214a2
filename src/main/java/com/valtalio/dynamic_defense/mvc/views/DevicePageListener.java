/*
 * Mirrors the pager's selected page onto the activity's action bar navigation, by index. Only
 * onPageSelected acts; both scroll callbacks are left empty.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Activity;
import android.support.v4.view.ViewPager;

/**
 * Keeps the action bar tab in step with the page that a swipe shows.
 */
class DevicePageListener implements ViewPager.OnPageChangeListener {
    final Activity activity;

    DevicePageListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        // An activity without an action bar skips the update. The index is passed unchanged, so
        // page n selects tab n, and tabs must be added in page order.
        if (this.activity.getActionBar() != null) {
            this.activity.getActionBar().setSelectedNavigationItem(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
