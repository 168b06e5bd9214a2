/*
 * Clears the whitelist fragment's input field each time it gains focus, so the user types a fresh
 * entry; focus loss does nothing.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.view.View;

class WhitelistFocusListener implements View.OnFocusChangeListener {
    private final WhitelistFragment owner;

    WhitelistFocusListener(WhitelistFragment owner) {
        this.owner = owner;
    }

    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            this.owner.inputText.setText("");
        }
    }
}
