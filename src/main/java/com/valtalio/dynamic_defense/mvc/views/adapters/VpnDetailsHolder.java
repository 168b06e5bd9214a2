/*
 * Caches the label, icon and value views of one VPN details row. The constructor maps its
 * statusText argument to valueText and its policyText argument to labelText, so callers pass the
 * value view second.
 */
package com.valtalio.dynamic_defense.mvc.views.adapters;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * View holder class for the VpnDetailsAdapter.
 */
public class VpnDetailsHolder {
    final VpnDetailsAdapter adapter;
    public TextView labelText;
    public ImageView icon;
    public TextView valueText;

    public VpnDetailsHolder(VpnDetailsAdapter adapter, TextView statusText, ImageView icon, TextView policyText) {

        this.adapter = adapter;
        this.valueText = statusText;
        this.icon = icon;
        this.labelText = policyText;
    }
}
