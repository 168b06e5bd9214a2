/*
 * Supplies the six fragments of the main view pager and marks each one as a container page.
 * getItem builds a new fragment for the position, then attaches a Bundle whose
 * "Container-Argument" flag is true before returning it, so every page is created with that
 * argument set.
 */
package com.valtalio.dynamic_defense.mvc.views.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.valtalio.dynamic_defense.mvc.views.lists.BlacklistFragment;
import com.valtalio.dynamic_defense.mvc.views.lists.ContainerStatusFragment;
import com.valtalio.dynamic_defense.mvc.views.lists.MandatoryAppsFragment;
import com.valtalio.dynamic_defense.mvc.views.lists.FirewallFragment;
import com.valtalio.dynamic_defense.mvc.views.lists.VpnStatusFragment;
import com.valtalio.dynamic_defense.mvc.views.lists.WhitelistFragment;

/**
 * Provides the correct fragments to the main view pager
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

	public MainPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	// Number of pages
	@Override
	public int getCount() {
		return 6;
	}
	
	// Fragments for each page
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		
		// Unlike the extended pager, page 0 here is container status, and the whitelist comes
		// before the blacklist.
		switch (position) {
		case 0:
			fragment = new ContainerStatusFragment();
			break;
		case 1:
			fragment = new WhitelistFragment();
			break;
		case 2:
			fragment = new BlacklistFragment();
			break;
		case 3:
			fragment = new FirewallFragment();
			break;
		case 4:
			fragment = new VpnStatusFragment();
			break;
		case 5:
			fragment = new MandatoryAppsFragment();
			break;
		}

		// setArguments is called while the fragment is new and not yet attached, which is when the
		// support library accepts it.
		Bundle args = new Bundle();
		args.putBoolean("Container-Argument", true);
		fragment.setArguments(args);

		return fragment;
	}
	
}
