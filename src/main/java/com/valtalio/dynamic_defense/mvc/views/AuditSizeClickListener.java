/*
 * Opens the shared single-text dialog prefilled with the current audit log size in KB, with the
 * cursor at the end. It sets the dialog's accept button to an AuditSizeConfirmListener, which
 * checks and saves the new size.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;

class AuditSizeClickListener implements View.OnClickListener {
    final AdminActivity activity;
    final SharedPreferences.Editor editor;

    AuditSizeClickListener(AdminActivity activity, SharedPreferences.Editor editor) {
        this.activity = activity;
        this.editor = editor;
    }

    @Override
    public void onClick(View v) {
        activity.singleTextTitle.setText("Set Audit Log Size Limit (KB):");
        activity.singleTextInput.setInputType(InputType.TYPE_CLASS_TEXT);
        activity.singleTextInput.setText(activity.logSizeText.getText());
        int endPosition = activity.logSizeText.getText().length();
        activity.singleTextInput.setSelection(endPosition, endPosition);
        activity.singleTextDialog.show();
        // Other listeners set this same accept button, so it is reassigned on every open.
        activity.singleTextAcceptButton.setOnClickListener(new AuditSizeConfirmListener(this));
    }
}
