/*
 * Handles the confirm button of a certificate password dialog. It installs the certificate file
 * through CertInstaller with the typed password; on success it deletes the file, closes the dialog
 * and records the install. On failure the dialog stays open with the field cleared, so the user
 * can try again.
 */
package com.valtalio.dynamic_defense.install;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

final class PasswordConfirmListener implements View.OnClickListener {
    final File certFile;
    final Context context;
    final String certName;
    final Dialog dialog;
    final EditText passwordField;

    PasswordConfirmListener(File certFile, Context context, String certName, EditText passwordField, Dialog dialog) {
        this.certFile = certFile;
        this.context = context;
        this.certName = certName;
        this.passwordField = passwordField;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        // The format comes from the file itself and is passed to installCert together with the
        // file's full bytes.
        String certFormat = CertInstaller.getCertFormat(this.certFile);
        if (CertInstaller.installCert(this.context, this.certName, certFormat, CertInstaller.readFileBytes(this.certFile), this.passwordField.getText().toString())) {
            this.certFile.delete();
            this.dialog.dismiss();
            CertInstaller.recordCertInstalled(this.context, this.certName, true);
            return;
        }
        Toast.makeText(this.context, "Installation failed -- password incorrect", Toast.LENGTH_LONG).show();
        this.passwordField.setText("");
    }
}
