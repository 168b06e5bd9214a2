/*
 * Accept handler for the storage-encryption prompt on ProvisionActivity. It closes the progress
 * dialog, asks PasswordPolicyChecks to enable storage encryption with the application context, and
 * then finishes the activity. progressDialog must be non-null, or the click throws before
 * encryption is requested.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

import com.valtalio.dynamic_defense.install.PasswordPolicyChecks;

/**
 * Dismisses progressDialog (must be non-null), clears Knox data, and finishes without setting the
 * app-closing flag.
 */
class EncryptionAcceptListener
        implements View.OnClickListener
{
    final ProvisionActivity activity;

    EncryptionAcceptListener(ProvisionActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View view)
    {
        this.activity.progressDialog.dismiss();
        PasswordPolicyChecks.enableStorageEncryption(this.activity.getApplicationContext());
        this.activity.finish();
    }
}
