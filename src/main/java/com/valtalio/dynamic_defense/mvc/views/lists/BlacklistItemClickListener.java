/*
 * Records which blacklist row an admin tapped, marks that row pressed, and enables the remove
 * button so the remove listener acts on this position.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

class BlacklistItemClickListener implements AdapterView.OnItemClickListener {
    private final BlacklistFragment owner;

    BlacklistItemClickListener(BlacklistFragment owner) {
        this.owner = owner;
    }

    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        ((LinearLayout) v).setPressed(true);
        this.owner.selectedPosition = position;
        this.owner.removeButton.setEnabled(true);
    }
}
