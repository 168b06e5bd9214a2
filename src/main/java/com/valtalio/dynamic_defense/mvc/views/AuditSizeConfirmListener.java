/*
 * Parses the size typed into the shared dialog. Only when the size is in range does it show the
 * size, save it under the admin or user size key and close the dialog. Otherwise a toast appears
 * and the dialog stays open.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;
import android.widget.Toast;

class AuditSizeConfirmListener implements View.OnClickListener {
    final AuditSizeClickListener parent;

    AuditSizeConfirmListener(AuditSizeClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        // Make sure any value entered is between 256 and 1024
        try {
            // Empty or non-numeric text throws NumberFormatException, which is caught below like
            // an out-of-range value.
            int newLimit = Integer.valueOf(parent.activity.singleTextInput.getText().toString());
            // The bounds are 256 and 1024 inclusive: 255 or 1025 is rejected, while 256 passes.
            if (newLimit <= 255 || newLimit >= 1025) {
                throw new Exception();
            }
            parent.activity.logSizeText.setText(String.valueOf(newLimit));
            // Store the admin or user log size depending on the admin flag
            if(parent.activity.adminEnabled){
                parent.editor.putInt("ADMIN_AUDIT_SIZE", newLimit);
                parent.editor.apply();
                parent.activity.singleTextDialog.dismiss();
            }
            else{
                parent.editor.putInt("AUDIT_SIZE", newLimit);
                parent.editor.apply();
                parent.activity.singleTextDialog.dismiss();
            }
        }
        catch (Exception e) {
            Toast.makeText(parent.activity.getApplicationContext(), "Invalid File Size Value (must be between 256 & 1024)",
                    Toast.LENGTH_LONG).show();
        }
    }
}
