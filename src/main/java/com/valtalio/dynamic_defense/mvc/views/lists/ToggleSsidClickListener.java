/*
 * Toggles whether the SSID list's Wi-Fi restriction rules are enabled. The current state comes
 * from the cached policy, the adapter is told to set the opposite, and the button label shows the
 * action the next click would take.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

class ToggleSsidClickListener implements View.OnClickListener {

    final SsidListFragment ssidFragment;

    ToggleSsidClickListener(SsidListFragment fragment) { this.ssidFragment = fragment; }

    @Override
    public void onClick(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ssidFragment.getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        // The state is re-read from the policy on every click rather than kept from the last
        // toggle.
        ssidFragment.ssidEnabled = ssidFragment.config.getWifiRestRules().isEnabled();
        if (ssidFragment.ssidEnabled) {
            ssidFragment.enableButton.setText("Enable");
            ssidFragment.adapter.setEnabledFor(false, false);
        } else {
            ssidFragment.enableButton.setText("Disable");
            ssidFragment.adapter.setEnabledFor(true, false);
        }
        editor.apply();
    }
}
