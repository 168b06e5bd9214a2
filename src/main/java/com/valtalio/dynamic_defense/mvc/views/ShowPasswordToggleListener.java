/*
 * Click listener for the show-password check box that switches the password field between masked
 * and visible text to match the box's checked state.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valtalio.dynamic_defense.R;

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
        // The password field is looked up again on each click.
        EditText passwordText = (EditText)this.activity.findViewById(R.id.act_remote_edit_password);
        Log.v(RemoteActivity.TAG,"Show Password pressed: " + this.checkBox.isChecked());
        // A CheckBox toggles before calling its click listener, so isChecked already gives the new
        // state and checked means reveal.
        if (this.checkBox.isChecked())
        {
            // Both input types keep TYPE_CLASS_TEXT; only the variation changes, between
            // VISIBLE_PASSWORD and PASSWORD.
            passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            return;
        }
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
}
