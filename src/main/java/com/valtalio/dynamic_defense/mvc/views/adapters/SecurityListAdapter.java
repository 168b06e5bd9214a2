package com.valtalio.dynamic_defense.mvc.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.admin.AdminPolicyManager;
import com.valtalio.dynamic_defense.security.policy.PolicyList;

/**
 * Adapter class for the list view in which policies/items are listed as rows.
 * Provides two modes: Admin mode - Allows the user to manage the list of items
 *                     User mode (ordinary) - Displays the items of the given policy list
 * The correct mode is configurable.
 */
public class SecurityListAdapter extends BaseAdapter {

	private PolicyList baseList;
	private PolicyList activeList;
	private boolean adminMode;
	private AdminPolicyManager store;
	private String key;
	boolean isContainer;
	
	public SecurityListAdapter(PolicyList item, boolean adminMode, String key, Context context, boolean isContainer) {
		baseList = item;
		this.adminMode = adminMode;
		this.key = key;
		this.isContainer = isContainer;
		this.store = new AdminPolicyManager(context);
		
		// Admin edits go to the list stored for this key and container flag. With nothing stored
		// they fall back to the given list, so baseList and activeList are then the same object.
		activeList = this.store.getPolicyList(key, isContainer);
		if (activeList == null) {
			activeList = item;
		}
	}
	
	public void saveList() {
		// Saves under the same key and container flag that were used to load the list.
		store.savePolicyList(activeList, key, isContainer);
	}
	
	// Updates an item in the PolicyList
	public void updateItem(String item, boolean delete, int position) {
		// Delete uses only the position and ignores item; add uses only item and ignores the
		// position.
		if (delete) {
			activeList.removeEntry(position);
		} else {
			activeList.addEntry(item);
		}
		
		notifyDataSetChanged();
	}
	
	// Enables or disables the policy list
	public void setEnabledFor(boolean choice, boolean forContainer) {

		// The store changes right away, while the new flag on activeList is persisted only by
		// saveList.
		if (choice) {
			store.clearCounterpart(key, forContainer);
			activeList.setEnabled(true);
		} else {
			store.writeEmptyList(key, forContainer);
			activeList.setEnabled(false);
		}
	}
	
	@Override
	public int getCount() {
		int length = 0;
		if (adminMode) {
			// Admin mode shows activeList and user mode shows baseList.
			length = activeList.getEntries().size();
		} else {
			length = baseList.getEntries().size();
		}
		return length;
	}

	@Override
	public Object getItem(int position) {
		Object obj;
		if (adminMode) {
			obj = activeList.getEntry(position);
		} else {
			obj = baseList.getEntry(position);
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	// Sets the holders; label texts
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SingleTextHolder holder;
		
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		
		if (adminMode) {
			// Check do we need to inflate new view or use existing
			if (convertView == null) {
				
				// Inflate row, create holder
				convertView = inflater.inflate(R.layout.admin_list_row, parent, false);
				holder = new SingleTextHolder((TextView) convertView.findViewById(R.id.policy1));
				convertView.setTag(holder);
			} else {
				holder = (SingleTextHolder) convertView.getTag();
			}
			
			holder.label.setText(activeList.getEntry(position));
		} else {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_row, parent, false);
				holder = new SingleTextHolder((TextView) convertView.findViewById(R.id.policy1));
				convertView.setTag(holder);
			} else {
				holder = (SingleTextHolder) convertView.getTag();
			}
			
			holder.label.setText(baseList.getEntry(position));
		}
		
		return convertView;
	}
}
