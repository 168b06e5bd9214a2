/*
 * Shows policy names with a status label, built once from two lists of names. The constructor
 * wraps each name in a new PolicyEntry, with disabled names first and enabled ones after. getView
 * recycles rows through a StatusViewHolder kept as the row's tag, sizes the name text by its
 * length and picks the status text from the entry's enabled flag.
 */
package com.valtalio.dynamic_defense.mvc.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.policies.PolicyEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class listing policies with their status. The disabled
 * policies are listed first, followed by the enabled ones.
 */
public class PolicyListAdapter extends BaseAdapter {

	private List items;
	private int textColor;
	
	/**
	 * Both lists must hold Strings, because each item is cast. The entries go into a new ArrayList
	 * of their own, so later changes to either list do not show here.
	 */
	public PolicyListAdapter(Context context, List disabledList, List enabledList) {
		items = new ArrayList();
		// One color is resolved here and applied to every status label, enabled or not.
		textColor =  context.getResources().getColor(R.color.enabled_green);
		
		for (Object item : disabledList) {
			PolicyEntry newEntry = new PolicyEntry();
			newEntry.setPolicyName((String) item);
			newEntry.setEnabledFromString("False");
			items.add(newEntry);
		}
		
		for (Object item : enabledList) {
			PolicyEntry newEntry = new PolicyEntry();
			newEntry.setPolicyName((String) item);
			newEntry.setEnabledFromString("True");
			items.add(newEntry);
		}
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StatusViewHolder holder;
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		
		// Check do we need to inflate a new row or recycle row
		if (convertView == null) {
			
			// Inflate row and create view holder
			convertView = inflater.inflate(R.layout.list_status, parent, false);
			holder = new StatusViewHolder(this,
					(TextView) convertView.findViewById(R.id.policy1),
					(TextView) convertView.findViewById(R.id.status1));
			convertView.setTag(holder);
		} else {
			holder = (StatusViewHolder) convertView.getTag();
		}
		
		holder.policyText.setText(((PolicyEntry)items.get(position)).getPolicyName());
		
		// Text size steps down with name length: a 20-character name gets 16, a 30-character name
		// 13, and a 40-character name 13 and then 11.
		if (holder.policyText.length() > 25) {
			holder.policyText.setTextSize(13);
			if (holder.policyText.length() > 35) {
				holder.policyText.setTextSize(11);
			}
		} else {
			holder.policyText.setTextSize(16);
		}

		// Enabled entries read "Always Running" and disabled ones "Protected".
		if (((PolicyEntry)items.get(position)).isEnabled()) {
			
			holder.statusText.setText("Always Running");
		} else {
			holder.statusText.setText("Protected");
		}
		
        holder.statusText.setTextColor(textColor);
		
		return convertView;
	}
}
