package com.valtalio.dynamic_defense.mvc.views.adapters;

import android.widget.TextView;

/**
 * Holder class for the SecurityListAdapter.
 */
class SingleTextHolder {
	/**
	 * Caches the single text view of a row so recycled rows skip findViewById.
	 */
	public final TextView label;
	public SingleTextHolder(TextView label) {
		this.label = label;
	}
}
