package com.valtalio.dynamic_defense.mvc.views.adapters;

import android.widget.Switch;
import android.widget.TextView;

/**
 * View holder class for the admin mode of the StatusListAdapter.
 */
public class AdminRowHolder {
    /**
     * Caches the name and switch of an admin row; getView rewrites the switch tag on each bind.
     */
    final StatusListAdapter adapter;
    public TextView policyText;
    public Switch toggle;
    
    public AdminRowHolder(StatusListAdapter adapter, TextView policyText, Switch toggle) {
        this.adapter = adapter;
        this.policyText = policyText;
        this.toggle = toggle;
    }
}
