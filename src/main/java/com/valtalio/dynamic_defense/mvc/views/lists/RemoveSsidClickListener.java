/*
 * Removes the selected SSID row from the adapter and disables the remove button until
 * SsidItemClickListener selects another row.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.view.View;

class RemoveSsidClickListener implements View.OnClickListener {

    final SsidListFragment ssidFragment;

    RemoveSsidClickListener(SsidListFragment fragment) { this.ssidFragment = fragment; }

    @Override
    public void onClick(View view) {
        ssidFragment.removeButton.setEnabled(false);
        ssidFragment.adapter.updateItem(null, true, ssidFragment.selectedPosition);
    }
}
