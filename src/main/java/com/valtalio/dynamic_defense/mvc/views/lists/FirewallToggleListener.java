/*
 * Flips the stored firewall-enabled flag for a FirewallFragment on each click, and updates the
 * button label and the adapter to match. The preference key is chosen by the fragment's
 * isContainer flag.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.content.SharedPreferences;
import android.view.View;

class FirewallToggleListener implements View.OnClickListener{

    final FirewallFragment fragment;

    FirewallToggleListener(FirewallFragment firewallFragment) {
        this.fragment = firewallFragment;
    }

    @Override
    public void onClick(View view) {
        SharedPreferences.Editor editor = fragment.prefs.edit();
        String sharedPrefString;
        if (fragment.isContainer) {
            sharedPrefString = "container-firewall-enabled?";
        } else {
            sharedPrefString = "device-firewall-enabled?";
        }
        // The current state is re-read from preferences rather than taken from the field; a
        // missing key reads as false, so the first click enables.
        fragment.enabled = fragment.prefs.getBoolean(sharedPrefString, false);

        if (fragment.enabled) {
            fragment.toggleButton.setText("Enable");
            fragment.adapter.setEnabledFor(false, fragment.isContainer);
            editor.putBoolean(sharedPrefString, false);
        } else {
            fragment.toggleButton.setText("Disable");
            fragment.adapter.setEnabledFor(true, fragment.isContainer);
            editor.putBoolean(sharedPrefString, true);
        }
        editor.apply();
    }
}
