/*
 * Checks the count typed into the shared dialog and shows it on screen. It saves the count under
 * the admin or user key, chosen by the activity's admin flag, and closes the dialog. Bad input
 * leaves the dialog open with a toast.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;
import android.widget.Toast;

class AuditLimitConfirmListener implements View.OnClickListener {
    final AuditLimitClickListener parent;

    AuditLimitConfirmListener(AuditLimitClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        // Make sure any value entered is between 1 and 10
        try {
            // Empty or non-numeric text makes Integer.valueOf throw NumberFormatException, which
            // the same catch handles.
            int newLimit = Integer.valueOf(parent.activity.singleTextInput.getText().toString());
            // Only 1 through 10 pass; 0 or 11 throws, so nothing is saved.
            if (newLimit <= 0 || newLimit >= 11) {
                throw new Exception();
            }
            parent.activity.logCountText.setText(String.valueOf(newLimit));
            if(parent.activity.adminEnabled){
                parent.editor.putInt("ADMIN_AUDIT_LIMIT", newLimit);
                parent.editor.apply();
                parent.activity.singleTextDialog.dismiss();
            }
            else
            {
                parent.editor.putInt("AUDIT_LIMIT", newLimit);
                parent.editor.apply();
                parent.activity.singleTextDialog.dismiss();
            }
        }
        catch (Exception e) {
            Toast.makeText(parent.activity.getApplicationContext(), "Invalid File Limit Value (must be between 1 & 10)",
                    Toast.LENGTH_LONG).show();
        }
    }
}
