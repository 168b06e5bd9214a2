/*
 * Click listener that closes the setup dialog and finishes the host activity.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

class SetupCancelListener
        implements View.OnClickListener
{
    final SetupActivity activity;

    SetupCancelListener(SetupActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View view)
    {
        this.activity.dialog.dismiss();
        this.activity.hostActivity.finish();
    }
}
