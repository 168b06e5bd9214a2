/*
 * Empties the SSID input box each time it gains focus, so a new entry starts blank; losing focus
 * leaves the text as it is.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.view.View;

class ClearOnFocusListener implements View.OnFocusChangeListener {

    final SsidListFragment ssidFragment;

    ClearOnFocusListener(SsidListFragment fragment) { this.ssidFragment = fragment; }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            ssidFragment.ssidInput.setText("");
        }
    }
}
