/*
 * Caches the policy name, icon and status views of one user-mode status row, so a recycled row can
 * be filled again without looking its views up. The owning adapter is kept alongside them.
 */
package com.valtalio.dynamic_defense.mvc.views.adapters;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * View holder class for the ordinary user mode of the StatusListAdapter.
 */
public class StatusRowHolder {
    final StatusListAdapter adapter;
    public TextView policyText;
    public ImageView icon;
    public TextView statusText;
    
    public StatusRowHolder(StatusListAdapter adapter, TextView policyText, ImageView icon, TextView statusText) {
        this.adapter = adapter;
        this.policyText = policyText;
        this.icon = icon;
        this.statusText = statusText;
    }
}
