/*
 * Click listener that dismisses the dialog held in ProvisionActivity's static field, whichever
 * view was clicked.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

final class DialogDismissListener
        implements View.OnClickListener
{
    @Override
    public void onClick(View view)
    {
        ProvisionActivity.dialog.dismiss();
    }
}
