/*
 * Picks the stop behaviour for audit logs. It unchecks the roll radio button and saves "stop"
 * under the admin or user behaviour key, chosen by the activity's admin flag.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.content.SharedPreferences;
import android.view.View;

class AuditStopClickListener implements View.OnClickListener {
    final AdminActivity activity;
    final SharedPreferences.Editor editor;

    AuditStopClickListener(AdminActivity activity, SharedPreferences.Editor editor) {
        this.activity = activity;
        this.editor = editor;
    }

    @Override
    public void onClick(View v){
        activity.rollLogsRadio.setChecked(false);
        if(activity.adminEnabled) {
            editor.putString("ADMIN_AUDOT_BEHAV", "stop");
            editor.apply();
        }
        else
        {
            editor.putString("AUDOT_BEHAV", "stop");
            editor.apply();
        }
    }
}
