/*
 * Button handler that asks the monitor activity's audit log to export and reports success or
 * failure in a long toast.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;
import android.widget.Toast;

class ExportLogsListener implements View.OnClickListener {
    final MonitorActivity activity;

    ExportLogsListener(MonitorActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The boolean from exportLogs alone decides which message is shown.
        if(this.activity.auditLog.exportLogs()){
            Toast.makeText(this.activity.getApplicationContext(), "Export audit logs successful.", Toast.LENGTH_LONG).show();
        }
        else{
            Toast.makeText(this.activity.getApplicationContext(), "Export audit logs failed.", Toast.LENGTH_LONG).show();
        }
    }
}
