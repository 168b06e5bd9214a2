package com.valtalio.dynamic_defense.mvc.views;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valtalio.dynamic_defense.R;

/**
 * Switches the password field between visible and hidden input according to the checkbox.
 */
class ShowPasswordToggleListener
        implements View.OnClickListener
{
    final RemoteActivity activity;
    final CheckBox checkBox;

    ShowPasswordToggleListener(RemoteActivity activity, CheckBox checkBox)
    {
        this.activity = activity;
        this.checkBox = checkBox;
    }
    
    @Override
    public void onClick(View view)
    {
        EditText passwordText = (EditText)this.activity.findViewById(R.id.act_remote_edit_password);
        // Only the checkbox state is logged, never the password text.
        Log.v(RemoteActivity.TAG,"Show Password pressed: " + this.checkBox.isChecked());
        // 145: visible password text, 129: hidden password text
        if (this.checkBox.isChecked())
        {
            passwordText.setInputType(145);
            return;
        }
        passwordText.setInputType(129);
    }
}
