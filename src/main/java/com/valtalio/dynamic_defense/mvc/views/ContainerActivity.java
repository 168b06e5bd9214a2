/*
 * Shows container-policy pages in a ViewPager with one action-bar tab per entry in tabTitles. Each
 * onResume builds a new adapter and page listener. Tab taps move the pager through onTabSelected,
 * and page swipes are reported to ContainerPageListener. A VPN_REAUTH intent extra jumps to the
 * Applications page. Menu actions go to AppGlobals, with this screen's own entry disabled.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.mvc.views.adapters.MainPagerAdapter;
import com.valtalio.dynamic_defense.util.AppGlobals;

public class ContainerActivity extends FragmentActivity implements ActionBar.TabListener {
	private ViewPager pager;
	ActionBar actionBar;

	/**
	 * A tab's position is used directly as the pager index, so this order is the page order the
	 * tabs select; index 5 is Applications.
	 */
	private String[] tabTitles = { "Container", "Whitelist", "Blacklist", "Firewall", "VPN",  "Applications" };
	/**
	 * onResume runs each time the activity comes back to the foreground, so this flag stops a
	 * second set of tabs from being added.
	 */
	private boolean tabsAdded = false;
	private static final String logTag = ContainerActivity.class.getSimpleName();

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
    	// superclass gets the final say.
    	if (!AppGlobals.handleMenuItem(this, ContainerActivity.this, item)) {
	    	return false;
    	}
    	
    	return super.onOptionsItemSelected(item);
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		AppGlobals.updateMenu(menu, getApplicationContext());
		MenuItem theItem = menu.findItem(R.id.action_container_policy);
		// Disables the entry for this screen so the menu cannot reopen the page already shown.
		theItem.setEnabled(false);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Initilization
		pager = (ViewPager) findViewById(R.id.pager);
		// A new adapter is built on every resume and replaces whatever the pager held before.
		MainPagerAdapter pagerAdapter =	new MainPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new ContainerPageListener(this));
		actionBar = getActionBar();

		if (actionBar != null) {
			// Enable Tabs on Action Bar
			actionBar.setHomeButtonEnabled(false);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			// Add Tabs
			if (!tabsAdded) {
				for (String tabName : tabTitles) {
					actionBar.addTab(actionBar.newTab().setText(tabName)
							.setTabListener(this));
				}
			}
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			boolean jumpToAppsTab = extras.getBoolean("VPN_REAUTH", false);
			if (jumpToAppsTab) {
				// Position 5 is Applications in tabTitles, so a VPN re-authorization request lands
				// on that page.
				pager.setCurrentItem(5);
			}
		}

		// Set after the first resume so later resumes keep the existing tabs.
		tabsAdded = true;
	}

	/**
	 * on Tab Selected
	 * */
	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		// on tab selected
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

}
