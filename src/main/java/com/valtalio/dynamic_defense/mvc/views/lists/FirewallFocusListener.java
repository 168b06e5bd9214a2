/*
 * Empties the firewall fragment's input field each time it gains focus; losing focus is ignored.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.view.View;

class FirewallFocusListener implements View.OnFocusChangeListener {
    private final FirewallFragment owner;

    FirewallFocusListener(FirewallFragment owner) {
        this.owner = owner;
    }

    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            this.owner.inputText.setText("");
        }
    }
}
