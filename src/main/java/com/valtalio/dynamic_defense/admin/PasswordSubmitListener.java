/*
 * Accept-button handler for the admin password dialog: it checks the typed text against the stored
 * hash and either unlocks admin mode or clears the field and asks again.
 */
package com.valtalio.dynamic_defense.admin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

final class PasswordSubmitListener implements View.OnClickListener {
    final Context context;
    final EditText passwordField;
    final Dialog dialog;
    final Activity activity;
    final Intent intent;

    PasswordSubmitListener(final Context c, final EditText passwordField, final Dialog dialog,
    						final Activity a, final Intent i) {
        context = c;
        this.passwordField = passwordField;
        this.dialog = dialog;
    	activity = a;
    	intent = i;
    }

    @Override
    public void onClick(final View view) {
        // A fresh vault on each click, so every attempt rereads the stored salt and hash from the
        // file.
        PasswordVault pv = new PasswordVault(context);
        if(pv.confirmPassword( passwordField.getText().toString() )) {
            // The flag is set before startActivity so the next screen already sees admin mode;
            // apply updates the in-memory preferences at once.
            AdminPrivileges.grantAdminPrivileges(context);
            dialog.dismiss();
            activity.startActivity(intent);
        }
        else {
            passwordField.setText("");
            Toast.makeText(context, "Incorrect Admin Password", Toast.LENGTH_LONG).show();
        }
    }
}
