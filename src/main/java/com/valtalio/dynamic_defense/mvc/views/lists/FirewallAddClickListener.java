/*
 * Adds a typed firewall rule to the firewall fragment's adapter when it passes the same dot check
 * as the package lists, then clears the field.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.view.View;
import android.widget.Toast;

class FirewallAddClickListener implements View.OnClickListener {
    private final FirewallFragment owner;

    FirewallAddClickListener(FirewallFragment owner) {
        this.owner = owner;
    }

    public void onClick(View view) {
        String entry = this.owner.inputText.getText().toString();

        if ((!entry.contains(".")) || (entry.startsWith(".")) || (entry.endsWith("."))) {
            Toast.makeText(view.getContext(), "Invalid Firewall Rule", Toast.LENGTH_SHORT).show();
        } else {
            this.owner.adapter.updateItem(entry, false, 0);
            this.owner.inputText.setText("");
        }
    }
}
