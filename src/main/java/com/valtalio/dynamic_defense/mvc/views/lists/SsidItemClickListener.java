/*
 * Records the clicked row's position in the SSID fragment and enables its remove button, so
 * RemoveSsidClickListener knows which row to remove.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

class SsidItemClickListener implements AdapterView.OnItemClickListener {

    final SsidListFragment ssidFragment;

    SsidItemClickListener(SsidListFragment fragment) { this.ssidFragment = fragment; }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Assumes each list row is a LinearLayout; any other row view throws ClassCastException.
        LinearLayout selectedItem = (LinearLayout) view;
        selectedItem.setPressed(true);
        ssidFragment.selectedPosition = position;
        ssidFragment.removeButton.setEnabled(true);
    }
}
