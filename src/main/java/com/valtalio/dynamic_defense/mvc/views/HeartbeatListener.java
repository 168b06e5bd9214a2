/*
 * Click listener that broadcasts an intent with the action "GCM_EVENT" and shows a long toast
 * saying a heartbeat was sent.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

class HeartbeatListener
        implements View.OnClickListener
{
    final AdminActivity activity;

    HeartbeatListener(AdminActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View view)
    {
        Intent intent = new Intent("GCM_EVENT");
        // The intent has no extras and no target component, so any receiver registered for that
        // action gets it.
        this.activity.sendBroadcast(intent);
        Toast.makeText(this.activity.getApplicationContext(),"Heartbeat sent.",Toast.LENGTH_LONG).show();
    }
}
