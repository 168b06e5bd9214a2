/*
 * Adds the SSID typed into the fragment's input box to its list adapter when the add button is
 * clicked, and rejects blank input with a toast.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.view.View;
import android.widget.Toast;

class AddSsidClickListener implements View.OnClickListener {

    final SsidListFragment ssidFragment;

    AddSsidClickListener(SsidListFragment fragment) { this.ssidFragment = fragment; }

    @Override
    public void onClick(View view) {
        String newSsid = ssidFragment.ssidInput.getText().toString().trim();
        // Trimming first makes whitespace-only input count as empty, so "  " shows the toast
        // instead of adding an entry.
        if (newSsid.length() > 0) {
            ssidFragment.adapter.updateItem(newSsid, false, 0);
            ssidFragment.ssidInput.setText("");
        } else {
            Toast.makeText(view.getContext(), "Invalid SSID", Toast.LENGTH_SHORT).show();
        }
    }
}
