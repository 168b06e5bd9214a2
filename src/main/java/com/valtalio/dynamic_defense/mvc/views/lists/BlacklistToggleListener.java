/*
 * Flips the blacklist on or off for the fragment's current scope, treating the stored preference
 * rather than the button label as the current state.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.content.SharedPreferences;
import android.view.View;

class BlacklistToggleListener implements View.OnClickListener {
    private final BlacklistFragment owner;

    BlacklistToggleListener(BlacklistFragment owner) {
        this.owner = owner;
    }

    public void onClick(View view) {

        SharedPreferences.Editor prefEditor = this.owner.prefs.edit();

        String blackListToggleKey;
        String whiteListToggleKey;
        if (this.owner.isContainer) {
            blackListToggleKey = "container-blacklist-enabled?";
            whiteListToggleKey = "container-whitelist-enabled?";
        } else {
            blackListToggleKey = "device-blacklist-enabled?";
            whiteListToggleKey = "device-whitelist-enabled?";
        }

        // The stored value decides the direction. A missing key counts as disabled, so the first
        // tap on a fresh install enables the list.
        this.owner.enabled = owner.prefs.getBoolean(blackListToggleKey, false);
        if (this.owner.enabled) {
            // The label names the next action, so turning the list off shows "Enable"; the adapter
            // is told the new state for the same scope.
            this.owner.toggleButton.setText("Enable");
            this.owner.adapter.setEnabledFor(false, this.owner.isContainer);
            prefEditor.putBoolean(blackListToggleKey, false);
        } else {
            this.owner.toggleButton.setText("Disable");
            this.owner.adapter.setEnabledFor(true, this.owner.isContainer);
            prefEditor.putBoolean(blackListToggleKey, true);
            // blacklist and whitelist are never enabled together
            prefEditor.putBoolean(whiteListToggleKey, false);
        }

        // apply writes the edits in the background, and the fragment's onPause later reads these
        // keys back to decide whether to save the list.
        prefEditor.apply();
    }
}
