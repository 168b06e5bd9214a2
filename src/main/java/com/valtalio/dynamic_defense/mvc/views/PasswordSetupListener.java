/*
 * Click listener that checks a password typed twice in a layout, stores a salted SHA-256 hash of
 * it and closes the provisioning dialog. The checks run in order: non-empty, both fields equal,
 * then complexity. Each failed check shows a toast and returns without saving. After saving,
 * control goes to the admin activity when one was given, otherwise to the provisioning activity's
 * next state.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.admin.PasswordVault;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.regex.Pattern;

final class PasswordSetupListener
        implements View.OnClickListener
{
    final Activity activity;
    final LinearLayout layout;
    final AdminActivity adminActivity;

    PasswordSetupListener(Activity activity, LinearLayout layout, AdminActivity adminActivity)
    {
        this.activity = activity;
        this.layout = layout;
        this.adminActivity = adminActivity;
    }
    
    @Override
    public void onClick(View view)
    {
        Context context = this.activity.getApplicationContext();
        EditText passwordText = (EditText)this.layout.findViewById(R.id.password);
        EditText matchText = (EditText)this.layout.findViewById(R.id.match_password);
        String password = passwordText.getText().toString();
        String match = matchText.getText().toString();
        if (password.length() <= 0)
        {
            Toast.makeText(context,"Password cannot be empty.",Toast.LENGTH_LONG).show();
            return;
        }
        if (!password.equals(match))
        {
            Toast.makeText(context,"Passwords do not match.",Toast.LENGTH_LONG).show();
            return;
        }
        // Requires at least one digit, one lower-case letter, one upper-case letter and one of
        // !@#$%^&+=*, no whitespace, and 8 or more characters. "Abcdef1!" passes, while "abcdef1!"
        // fails for lack of an upper-case letter.
        if (!Pattern.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%^&+=\\*])(?=\\S+$).{8,}$",password))
        {
            Toast.makeText(context,"Password complexity is too low. (8 Characters, 1 Upper, 1 Lower, 1 Digit, 1 Special)",Toast.LENGTH_LONG).show();
            return;
        }
        try
        {
            // SHA-256 over the password bytes followed by a random 32-byte salt
            byte[] salt = new byte[32];
            // A fresh salt is drawn on each save, so the same password gives a different hash each
            // time and both values must be stored to verify it later.
            new SecureRandom().nextBytes(salt);
            byte[] passwordBytes = password.getBytes("UTF-8");
            // copyOf pads with zeros up to the combined length, and arraycopy then overwrites that
            // tail with the salt. A 10-byte password gives a 42-byte input with the salt at
            // offsets 10 to 41.
            byte[] salted = Arrays.copyOf(passwordBytes,passwordBytes.length + salt.length);
            System.arraycopy(salt,0,salted,passwordBytes.length,salt.length);
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(salted);
            String saltHex = ProvisionActivity.toHexString(salt);
            String hashHex = ProvisionActivity.toHexString(hash);
            // Salt and hash are stored as hex strings, not raw bytes.
            new PasswordVault(context).storeHashes(saltHex,hashHex);
        }
        catch (NoSuchAlgorithmException|UnsupportedEncodingException e)
        {
            // On either exception nothing is stored and the dialog stays open, so the user can try
            // again.
            Log.e(ProvisionActivity.TAG,"Failed creating password hashes: " + e.getMessage());
            Toast.makeText(context,"Failed trying to save the password.",Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only after the hashes were stored. The dialog closed here is ProvisionActivity's
        // static one even when this listener serves an admin activity.
        ProvisionActivity.dialog.dismiss();
        // A non-null admin activity takes priority over the activity type check below.
        if (this.adminActivity != null)
        {
            this.adminActivity.finishAdministration();
            return;
        }
        // If the activity is neither of these, only the dialog is dismissed.
        if ((this.activity instanceof ProvisionActivity))
        {
            ProvisionActivity provisionActivity = (ProvisionActivity)this.activity;
            provisionActivity.saveState(4);
            provisionActivity.lockDevice(false);
            this.activity.finish();
        }
    }
}
