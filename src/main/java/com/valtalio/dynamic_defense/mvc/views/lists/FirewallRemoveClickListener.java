/*
 * Click handler for FirewallFragment's remove button; it deletes the row at the fragment's
 * selectedPosition through the fragment's adapter. selectedPosition is read at click time, so a
 * row must have been selected before the button is enabled.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.view.View;

class FirewallRemoveClickListener implements View.OnClickListener {

    final FirewallFragment fragment;

    FirewallRemoveClickListener(FirewallFragment firewallFragment) {
        this.fragment = firewallFragment;
    }

    @Override
    public void onClick(View view) {
        // Disable remove first, so a second click cannot act on the same stored position, which
        // may now point at a different row.
        fragment.removeButton.setEnabled(false);
        // A null item with the remove flag deletes the row at the selected position.
        fragment.adapter.updateItem(null, true, fragment.selectedPosition);

    }
}
