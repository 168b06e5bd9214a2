/*
 * Background task that records whether the EULA was shown and runs the provisioner's setup with
 * two empty strings when a provisioner exists. Afterwards, and only if the EULA was shown, a null
 * result recreates the activity. A non-null result is shown as a toast before the host activity
 * finishes.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

class SetupCheckTask
        extends AsyncTask<Boolean, Void, String>
{
    final SetupActivity activity;

    SetupCheckTask(SetupActivity activity)
    {
        this.activity = activity;
    }
    
    protected String checkSetup(Boolean... params)
    {
        // execute must be given at least one Boolean, because params[0] is read with no guard; the
        // flag is written on the background thread.
        this.activity.eulaShown = params[0].booleanValue();
        // A missing provisioner yields null, which the callback treats like a successful setup.
        return this.activity.provisioner == null ? null : this.activity.provisioner.setup("","");
    }
    
    protected void onSetupChecked(String error)
    {
        // When the EULA was not shown, the result is ignored.
        if (this.activity.eulaShown)
        {
            if (error == null)
            {
                Log.e(SetupActivity.TAG,"Activity is recreating because of onPostExecute");
                this.activity.recreate();
                return;
            }
            Toast.makeText(this.activity.getApplicationContext(),error,1).show();
            this.activity.hostActivity.finish();
        }
    }
    
    @Override
    protected String doInBackground(Boolean... params)
    {
        return checkSetup(params);
    }
    
    @Override
    protected void onPostExecute(String result)
    {
        onSetupChecked(result);
    }
}
