/*
 * Shows device-policy pages in a ViewPager backed by ExtendedPagerAdapter, with seven action-bar
 * tabs. On each resume, unless the device is home-provisioned, it builds a new adapter, attaches
 * DevicePageListener for swipes and adds the tabs once. Tab taps reach the pager through
 * onTabSelected. A VPN_REAUTH extra opens the Applications page. Menu actions go to AppGlobals,
 * with this screen's entry disabled.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.mvc.views.adapters.ExtendedPagerAdapter;
import com.valtalio.dynamic_defense.util.AppGlobals;

public class DeviceActivity extends FragmentActivity implements ActionBar.TabListener {
	private ViewPager pager;
	ActionBar actionBar;
	// Tab titles
	private String[] tabTitles = { "Device", "Blacklist", "Whitelist", "Firewall", "Applications", "SSIDs", "PW Mgmt" };
	/**
	 * Keeps repeated onResume calls from adding the seven tabs again.
	 */
	private boolean tabsAdded = false;
	private static final String logTag = DeviceActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_policy_tab);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/*
	 * Handles menu item selection
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// An item that AppGlobals does not handle is reported as unhandled; otherwise the
    	// superclass decides.
    	if (!AppGlobals.handleMenuItem(this, DeviceActivity.this, item)) {
	    	return false;
    	}

    	return super.onOptionsItemSelected(item);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		AppGlobals.updateMenu(menu, getApplicationContext());
        MenuItem theItem = menu.findItem(R.id.action_device_policy);
        // Disables the device-policy entry so the menu cannot reopen the current screen.
        theItem.setEnabled(false);
        return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Context context = getApplicationContext();
		// For a home-provisioned device nothing below runs, so no adapter, page listener or tabs
		// are set up on this resume.
		if (!AppGlobals.isHomeProvision(context)) {

		// Initilization
		pager = (ViewPager) findViewById(R.id.pager);
		// Unlike a plain fragment-manager adapter, this one also receives the application context.
		ExtendedPagerAdapter pagerAdapter = new ExtendedPagerAdapter(getSupportFragmentManager(), context);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new DevicePageListener(this));
		actionBar = getActionBar();

		if (actionBar != null) {
			// Enable Tabs on Action Bar
			actionBar.setHomeButtonEnabled(false);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			// Add Tabs
			if (!tabsAdded)
				for (String tabName : tabTitles) {
					actionBar.addTab(actionBar.newTab().setText(tabName).setTabListener(this));
				}
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			boolean jumpToAppsTab = extras.getBoolean("VPN_REAUTH", false);
			if (jumpToAppsTab) {
				// Index 4 is Applications in this screen's tabTitles, so the jump target differs
				// from the container screen's 5.
				pager.setCurrentItem(4);
			}
		}

		// Set only inside the non-home branch, after the first full setup.
		tabsAdded = true;
		}
	}

	/**
	 * on Tab Selected
	 * */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// on tab selected
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

}
