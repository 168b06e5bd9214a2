/*
 * Supplies the fragments of a seven-page view pager, one per position. FragmentPagerAdapter reads
 * getCount for the page count and calls getItem only for a page that has no fragment yet, so each
 * call here builds a new fragment with no arguments.
 */
package com.valtalio.dynamic_defense.mvc.views.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.valtalio.dynamic_defense.mvc.views.lists.BlacklistFragment;
import com.valtalio.dynamic_defense.mvc.views.lists.DeviceStatusFragment;
import com.valtalio.dynamic_defense.mvc.views.lists.MandatoryAppsFragment;
import com.valtalio.dynamic_defense.mvc.views.lists.FirewallFragment;
import com.valtalio.dynamic_defense.mvc.views.lists.PwMgmtFragment;
import com.valtalio.dynamic_defense.mvc.views.lists.SsidListFragment;
import com.valtalio.dynamic_defense.mvc.views.lists.WhitelistFragment;

/**
 * Provides the correct fragment for each page in the extended view pager.
 */
public class ExtendedPagerAdapter extends FragmentPagerAdapter {
	
	public ExtendedPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
	}
	
	@Override
	public int getCount() {
		// Must match the cases in getItem, which cover positions 0 through 6.
		return 7;
	}
	
	// Fragments to display at the respective page
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		// The case order sets the page order: device status is page 0 and PwMgmtFragment is page
		// 6.
		switch (position) {
			case 0:
				fragment = new DeviceStatusFragment(); break;
			case 1:
				fragment = new BlacklistFragment(); break;
			case 2:
				fragment = new WhitelistFragment(); break;
			case 3:
				fragment = new FirewallFragment(); break;
			case 4:
				fragment = new MandatoryAppsFragment(); break;
			case 5:
				fragment = new SsidListFragment(); break;
			case 6:
				fragment = new PwMgmtFragment(); break;
		}
		return fragment;
	}
}
