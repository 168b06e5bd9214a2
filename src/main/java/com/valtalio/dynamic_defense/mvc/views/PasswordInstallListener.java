/*
 * Handler for a password prompt that installs one certificate file. It passes the file's name,
 * detected format and bytes, plus the typed password, to the installer. On failure it clears the
 * field and keeps the dialog open for another try. On success it deletes the file, counts it on
 * the activity and lets the activity check whether all certificates are done.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valtalio.dynamic_defense.install.CertInstaller;

import java.io.File;

class PasswordInstallListener implements View.OnClickListener {
    final AsyncAlertDialogActivity activity;
    final File file;
    final EditText passwordField;
    final Dialog dialog;

    PasswordInstallListener(AsyncAlertDialogActivity activity, File file, EditText passwordField, Dialog dialog){
        this.activity = activity;
        this.file = file;
        this.passwordField = passwordField;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String certDescription = CertInstaller.getCertFormat(this.file);

        boolean success = CertInstaller.installCert(activity, this.file.getName(), certDescription, CertInstaller.readFileBytes(this.file), this.passwordField.getText().toString());

        if(!success){
            Toast.makeText(activity.getApplicationContext(), "Installation failed -- password incorrect", Toast.LENGTH_SHORT).show();
            this.passwordField.setText("");
        } else{
            this.file.delete();
            activity.installedCertCount++;
            activity.checkCertsDone();
            this.dialog.dismiss();
        }
    }
}
