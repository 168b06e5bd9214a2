/*
 * Picks the roll behaviour for audit logs. It unchecks the stop radio button and saves "roll"
 * under the admin or user behaviour key, chosen by the activity's admin flag.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.content.SharedPreferences;
import android.view.View;

class AuditRollClickListener implements View.OnClickListener {
    final AdminActivity activity;
    final SharedPreferences.Editor editor;

    AuditRollClickListener(AdminActivity activity, SharedPreferences.Editor editor) {
        this.activity = activity;
        this.editor = editor;
    }

    @Override
    public void onClick(View v){
        activity.stopLogsRadio.setChecked(false);
        if(activity.adminEnabled){
            editor.putString("ADMIN_AUDOT_BEHAV", "roll");
            editor.apply();
        }
        else {
            editor.putString("AUDOT_BEHAV", "roll");
            editor.apply();
        }
    }
}
