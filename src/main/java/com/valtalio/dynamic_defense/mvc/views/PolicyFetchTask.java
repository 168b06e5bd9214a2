/*
 * Background task that asks the server client for the policy at the activity's server URL. On
 * "SUCCESS" the host runs its final steps; otherwise the returned message is shown and the form is
 * reset for another attempt.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

class PolicyFetchTask
        extends AsyncTask<Void, Void, String>
{
    final RemoteActivity activity;

    PolicyFetchTask(RemoteActivity activity)
    {
        this.activity = activity;
    }
    
    protected String fetchPolicy(Void... params)
    {
        // The returned string is either "SUCCESS", compared ignoring case, or an error message
        // shown to the user as it is.
        return this.activity.serverClient.getPolicyFrom(this.activity.serverUrl,true);
    }
    
    protected void onPolicyFetched(String result)
    {
        if (result.equalsIgnoreCase("SUCCESS"))
        {
            this.activity.statusText.setText("Policy Downloaded");
            // On success the progress dialog is not dismissed here.
            this.activity.host.runLastSteps();
            return;
        }
        this.activity.unlockOrientation();
        // The null check covers a dialog that has already been dismissed and cleared.
        if (this.activity.progressDialog != null)
        {
            this.activity.progressDialog.dismiss();
            this.activity.progressDialog = null;
        }
        Log.e(RemoteActivity.TAG,"Failed downloading policy");
        Toast.makeText(this.activity.getApplicationContext(),result,Toast.LENGTH_LONG).show();
        this.activity.statusText.setText("Status: Failed");
        this.activity.startSetup();
        this.activity.setFieldsEnabled(true);
        this.activity.busy = false;
    }
    
    @Override
    protected String doInBackground(Void... params)
    {
        return fetchPolicy(params);
    }
    
    @Override
    protected void onPostExecute(String result)
    {
        onPolicyFetched(result);
    }
}
