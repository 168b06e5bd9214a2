/*
 * Adds the typed package name to the whitelist fragment's adapter when it passes the dot check,
 * and empties the input field after a successful add.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.view.View;
import android.widget.Toast;

class WhitelistAddClickListener implements View.OnClickListener {
    private final WhitelistFragment owner;

    WhitelistAddClickListener(WhitelistFragment owner) {
        this.owner = owner;
    }

    public void onClick(View view) {
        String entry = this.owner.inputText.getText().toString();
        // For example "foo.bar" is accepted, while "foo", ".foo", "foo." and an empty string all
        // fail and show "Invalid Package Name".
        if ((!entry.contains(".")) || (entry.startsWith(".")) || (entry.endsWith("."))) { // check for invalid entry
            Toast.makeText(view.getContext(), "Invalid Package Name", Toast.LENGTH_SHORT).show();
        } else {
            this.owner.adapter.updateItem(entry, false, 0);
            (this.owner.inputText).setText("");
        }
    }
}
