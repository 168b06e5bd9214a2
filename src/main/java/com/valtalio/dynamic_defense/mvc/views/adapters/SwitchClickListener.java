package com.valtalio.dynamic_defense.mvc.views.adapters;

import android.view.View;
import android.widget.Switch;

/**
 * Listener for the toggle switch in the admin mode of the StatusListAdapter.
 */
class SwitchClickListener implements View.OnClickListener {
	final StatusListAdapter adapter;
	
	SwitchClickListener(StatusListAdapter adapter) {
		this.adapter = adapter;
	}
	@Override
	public void onClick(View view) {
		Switch which = (Switch)view;
		// Reads the row position stored as the tag in getView. The checked state after the click
		// becomes the entry's enabled value.
		int position = (Integer) which.getTag();
		boolean isEnabled = which.isChecked();
		adapter.setItemEnabled(position, isEnabled);
	}
}
