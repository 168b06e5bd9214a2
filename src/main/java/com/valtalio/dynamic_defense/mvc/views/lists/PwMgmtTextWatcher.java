/*
 * Re-validates all four password fields of a PwMgmtFragment after any text change. It sets the
 * fragment's shared valid flag and shows a field's error icon when that field is out of range.
 * Only afterTextChanged does any work, and only for admins.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class PwMgmtTextWatcher implements TextWatcher {

    final PwMgmtFragment pwFragment;

    PwMgmtTextWatcher(PwMgmtFragment fragment) { this.pwFragment = fragment; }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // For non-admins nothing is checked, so valid keeps the value onCreateView gave it.
        if (pwFragment.adminPriv) {
            //Get the updated values from the Edit text areas,
            String lifetime = pwFragment.lifetimeField.getText().toString().trim();
            String history = pwFragment.historyField.getText().toString().trim();
            String maxFail = pwFragment.maxFailField.getText().toString().trim();
            String screenTimeout = pwFragment.screenTimeoutField.getText().toString().trim();
            // valid is reset and then ANDed with each result, so one bad field clears it: a
            // maxFail of "3" is below 5, shows its icon and blocks saving in onPause.
            pwFragment.valid = true;
            // Each error icon reflects only its own field.
            boolean lifetimeValid = pwFragment.isInRange(lifetime, 0, 120);
            pwFragment.valid &= lifetimeValid;
            pwFragment.lifetimeErrIcon.setVisibility(lifetimeValid ? View.INVISIBLE : View.VISIBLE);
            boolean historyValid = pwFragment.isInRange(history, 1, 5);
            pwFragment.valid &= historyValid;
            pwFragment.historyErrIcon.setVisibility(historyValid ? View.INVISIBLE : View.VISIBLE);
            boolean maxFailValid = pwFragment.isInRange(maxFail, 5, 20);
            pwFragment.valid &= maxFailValid;
            pwFragment.maxFailErrIcon.setVisibility(maxFailValid ? View.INVISIBLE : View.VISIBLE);
            boolean screenTimeoutValid = pwFragment.isInRange(screenTimeout, 1, 60);
            pwFragment.valid &= screenTimeoutValid;
            pwFragment.screenTimeoutErrIcon.setVisibility(screenTimeoutValid ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
