package com.valtalio.dynamic_defense.mvc.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.admin.AdminPolicyManager;
import com.valtalio.dynamic_defense.policies.PolicyEntry;
import com.valtalio.dynamic_defense.policies.PolicyManager;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;

import java.util.List;

/**
 * Adapter class.
 * Provides two modes: Admin mode - Used to change the enabled/disabled settings
 *                     User mode (ordinary) - Used to show the current enabled/disabled setting
 * The correct mode is configurable.
 */
public class StatusListAdapter extends BaseAdapter {
	
	private List items;
	private List displayItems;
	/**
	 * A single entry is reused as the lookup key for every user-mode row. getView overwrites its
	 * name on each call, so it holds meaning only during one updateStatusViews call.
	 */
	private PolicyEntry tempEntry = new PolicyEntry();
	private String onLabel;
	private String offLabel;
	private boolean adminMode = false;
	private AdminPolicyManager store;
	private Context context;
	private boolean isContainer;
	private boolean knoxAvailable;
	
	
	public StatusListAdapter(Context context, List items, 
			boolean adminMode, boolean isContainer) {
		this.items = items;
		this.adminMode = adminMode;
		this.isContainer = isContainer;
		this.context = context;
		onLabel = "ON";
		offLabel = "OFF";
		this.store = new AdminPolicyManager(context);
		
		// Admin mode edits the stored policy for this container setting. With nothing stored it falls
		// back to items itself, so edits then change the caller's list.
		displayItems = store.getPolicy(isContainer);
		if (displayItems == null) {
			displayItems = this.items;
		}
		
		// When this is false, container rows are not checked with getPolicyState.
		knoxAvailable = ContainerUtils.hasKnoxContainer();
	}
	
	// Updates the appearance of the displayed row in the ordinary status list depending on whether a policy is enabled or disabled
	private void updateStatusViews(PolicyEntry currentEntry, TextView statusText, 
			ImageView icon, TextView policyText) {
		int onIndex;
		
		if (items != null) {
			// The lookup goes through PolicyEntry equality against tempEntry, which carries only a
			// name. With no match, the row's views keep whatever text and colors they had.
			onIndex = items.indexOf(currentEntry);
			if (onIndex != -1) {
				PolicyEntry item = (PolicyEntry)items.get(onIndex);
				if (item.isEnabled()) {
					statusText.setText(onLabel);

					int greenColor = context.getResources().getColor(R.color.enabled_green);
					int whiteColor = context.getResources().getColor(R.color.white);
					statusText.setTextColor(greenColor);
					policyText.setTextColor(whiteColor);
		
					// Container checks run only with Knox available; device checks always
					// run.
					if (!isContainer || knoxAvailable) {
						// An enabled policy for which getPolicyState returns false gets the warning
						// icon. In the disabled branch, a true result gets it.
						if (!PolicyManager.getPolicyState(context, item.getPolicyName(), isContainer)) {
							icon.setImageResource(R.drawable.exclamation_sign);
						}
					}
				} else {
					statusText.setText(offLabel);
					int greyColor = context.getResources().getColor(R.color.disabled_grey);
					statusText.setTextColor(greyColor);
					policyText.setTextColor(greyColor);
		
					if (!isContainer || knoxAvailable) {
						if (PolicyManager.getPolicyState(context, item.getPolicyName(), isContainer)) {
							icon.setImageResource(R.drawable.exclamation_sign);
						}
					}
				}
			}
		}
	}
	
	// Saves the changes which were made to the enabled/disabled settings
	public void saveSettings() {
		// Persists displayItems, not items, under the current container setting.
		store.savePolicy(displayItems, isContainer);
	}
	
	// Sets a policy to enabled or disabled; used by the admin mode
	public void setItemEnabled(int position, boolean enabled) {
		
		PolicyEntry item = (PolicyEntry) displayItems.get(position);
		if(enabled) {
			item.setEnabledFromString("True");
		} else {
			item.setEnabledFromString("False");
		}
		
		displayItems.set(position, item);
		// Redraws the list so the switch and the name reflect the new state.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// Admin mode counts displayItems and user mode counts items; the two lists can differ in
		// length.
		if (adminMode) {
			return displayItems.size();
		} else {
			return items.size();
		}
	}

	@Override
	public Object getItem(int position) {
		if (adminMode) {
			return displayItems.get(position);
		} else {
			return items.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	// Creates the correct view (admin or ordinary) and sets the values
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		
		// Use admin view
		if (adminMode) {
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.admin_list_status, parent, false);
				
				AdminRowHolder holderAdmin = new AdminRowHolder(this,
						(TextView) convertView.findViewById(R.id.policy1),
						(Switch) convertView.findViewById(R.id.switch1));
				
				PolicyEntry item = (PolicyEntry) displayItems.get(position);
				holderAdmin.policyText.setText(item.getPolicyName());
				if (item.isEnabled()) {
					holderAdmin.toggle.setChecked(true);
				} else {
					holderAdmin.toggle.setChecked(false);
				}
				// SwitchClickListener reads this tag to find the entry, so a recycled row must
				// have it rewritten on every bind.
				holderAdmin.toggle.setTag(position);
				// The listener is attached only when the row is first inflated; recycled rows keep
				// it and read the updated tag.
				holderAdmin.toggle.setOnClickListener(new SwitchClickListener(this));
				convertView.setTag(holderAdmin);
			} else {				
				
				PolicyEntry item = (PolicyEntry) displayItems.get(position);
				
				AdminRowHolder holderAdmin = (AdminRowHolder) convertView.getTag();
				holderAdmin.policyText.setText(item.getPolicyName());
				if (item.isEnabled()) {
					holderAdmin.toggle.setChecked(true);
				} else {
					holderAdmin.toggle.setChecked(false);
				}
				holderAdmin.toggle.setTag(position);
			}
		} else {
			StatusRowHolder holder;
			// Use ordinary view
			// Check do we need to inflate new row or use existing row
			if (convertView == null) {
				
				// Inflate row and create view holder
				convertView = inflater.inflate(R.layout.list_status, parent, false);
				holder = new StatusRowHolder(this,
						(TextView) convertView.findViewById(R.id.policy1),
						(ImageView) convertView.findViewById(R.id.image1),
						(TextView) convertView.findViewById(R.id.status1));
				convertView.setTag(holder);
			} else {
				holder = (StatusRowHolder) convertView.getTag();
				// updateStatusViews only ever sets the warning icon, so a recycled row is reset to
				// the border first.
				holder.icon.setImageResource(R.drawable.border);
			}
			
			// Only the name is copied; updateStatusViews reads the enabled state from the matching
			// entry in items.
			tempEntry.setPolicyName(((PolicyEntry)items.get(position)).getPolicyName());

			holder.policyText.setText(tempEntry.getPolicyName());
			updateStatusViews(tempEntry, holder.statusText, holder.icon, holder.policyText);
		}
		return convertView;
	}
}
