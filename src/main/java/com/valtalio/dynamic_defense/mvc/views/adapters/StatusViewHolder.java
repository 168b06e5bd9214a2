/*
 * Caches the name and status TextViews of one PolicyListAdapter row; it is stored as the row's
 * tag, so a recycled row skips findViewById.
 */
package com.valtalio.dynamic_defense.mvc.views.adapters;

import android.widget.TextView;

/**
 * View holder class for the PolicyListAdapter
 */
public class StatusViewHolder {
	final PolicyListAdapter adapter;
	public TextView policyText;
	public TextView statusText;
	
	public StatusViewHolder(PolicyListAdapter adapter, TextView policyText, TextView statusText) {
		this.adapter = adapter;
		this.policyText = policyText;
		this.statusText = statusText;
	}
}
