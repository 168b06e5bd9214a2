/*
 * Opens the activity's shared single-text dialog prefilled with the current maximum audit log file
 * count. It then points the dialog's accept button at an AuditLimitConfirmListener, which checks
 * and stores the new value.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;

class AuditLimitClickListener implements View.OnClickListener {
    final AdminActivity activity;
    final SharedPreferences.Editor editor;

    AuditLimitClickListener(AdminActivity activity, SharedPreferences.Editor editor) {
        this.activity = activity;
        this.editor = editor;
    }

    @Override
    public void onClick(View v) {
        activity.singleTextInput.setInputType(InputType.TYPE_CLASS_TEXT);
        activity.singleTextTitle.setText("Set Max Audit Log Count (Files):");
        activity.singleTextInput.setText(activity.logCountText.getText());
        // The cursor goes after the copied text, so for "10" both ends of the selection are 2.
        int endPosition = activity.logCountText.getText().length();
        activity.singleTextInput.setSelection(endPosition, endPosition);
        activity.singleTextDialog.show();
        // The accept button is shared with other listeners, so it is reassigned each time the
        // dialog opens.
        activity.singleTextAcceptButton.setOnClickListener(new AuditLimitConfirmListener(this));
    }
}
