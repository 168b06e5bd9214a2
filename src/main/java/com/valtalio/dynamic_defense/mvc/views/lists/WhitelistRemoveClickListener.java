/*
 * Removes the whitelist row at the fragment's selected position through the adapter, disabling the
 * remove button first until another row is tapped.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.view.View;

class WhitelistRemoveClickListener implements View.OnClickListener {
    private final WhitelistFragment owner;

    WhitelistRemoveClickListener(WhitelistFragment owner) {
        this.owner = owner;
    }

    public void onClick(View view) {
        (this.owner.removeButton).setEnabled(false);
        this.owner.adapter.updateItem(null, true, this.owner.selectedPosition);
    }
}
