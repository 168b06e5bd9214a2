/*
 * Flips the whitelist on or off for the fragment's current scope, using the stored preference
 * rather than the button label as the current state.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.content.SharedPreferences;
import android.view.View;

class WhitelistToggleListener implements View.OnClickListener {
    private final WhitelistFragment owner;

    WhitelistToggleListener(WhitelistFragment owner) {
        this.owner = owner;
    }

    public void onClick(View view) {
        SharedPreferences.Editor prefEditor = this.owner.prefs.edit();

        String whiteListToggleKey;
        String blackListToggleKey;
        if (this.owner.isContainer) {
            whiteListToggleKey = "container-whitelist-enabled?";
            blackListToggleKey = "container-blacklist-enabled?";
        } else {
            whiteListToggleKey = "device-whitelist-enabled?";
            blackListToggleKey = "device-blacklist-enabled?";
        }

        // A missing key reads as false, so the first tap enables the whitelist. The value read
        // here also updates the fragment's enabled field.
        this.owner.enabled = this.owner.prefs.getBoolean(whiteListToggleKey, false);
        if (owner.enabled) {
            // The button label shows the next action, so disabling the list sets "Enable"; the
            // adapter gets the new state for the same scope.
            this.owner.toggleButton.setText("Enable");
            this.owner.adapter.setEnabledFor(false, this.owner.isContainer);
            prefEditor.putBoolean(whiteListToggleKey, false);
        }else{
            this.owner.toggleButton.setText("Disable");
            this.owner.adapter.setEnabledFor(true, this.owner.isContainer);
            prefEditor.putBoolean(whiteListToggleKey, true);
            // whitelist and blacklist are never enabled together
            prefEditor.putBoolean(blackListToggleKey, false);
        }

        // apply saves the edits in the background, and the fragment's onPause reads the whitelist
        // key back to decide whether to save the list.
        prefEditor.apply();
    }
}
