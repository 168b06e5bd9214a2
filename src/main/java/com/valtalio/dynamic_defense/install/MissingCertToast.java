/*
 * CertSortTask posts this Runnable to the main looper; it shows a long toast that names the
 * missing certificate, using the owning task's context.
 */
package com.valtalio.dynamic_defense.install;

import android.widget.Toast;

class MissingCertToast implements Runnable {

    final String message;
    final CertSortTask owner;
    
    MissingCertToast(CertSortTask owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    public void run() {
        Toast.makeText(owner.context, "Certificate file does not exist: " + message, Toast.LENGTH_LONG).show();
    }
}
