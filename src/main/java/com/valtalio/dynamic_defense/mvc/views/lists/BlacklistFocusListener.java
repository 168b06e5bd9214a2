/*
 * Clears the blacklist fragment's input field each time it gains focus, so every entry starts from
 * empty text; losing focus changes nothing.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.view.View;

class BlacklistFocusListener implements View.OnFocusChangeListener {
    private final BlacklistFragment owner;

    BlacklistFocusListener(BlacklistFragment owner) {
        this.owner = owner;
    }

    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            this.owner.inputText.setText("");
        }
    }
}
