/*
 * Click listener for accepting the EULA: it closes the dialog, stores true under "eula-save" and
 * recreates the host activity.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

class EulaAcceptListener
        implements View.OnClickListener
{
    final SetupActivity activity;

    EulaAcceptListener(SetupActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View view)
    {
        this.activity.dialog.dismiss();
        // The flag is written before recreate() is called.
        this.activity.prefs.edit().putBoolean("eula-save",true).apply();
        this.activity.hostActivity.recreate();
    }
}
