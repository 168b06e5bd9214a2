/*
 * Background task that registers the license with the server and, on success, hands off to SCEP
 * enrollment. doInBackground downloads the portal's public certificate, configures the socket
 * factory, then registers using the URL and credentials the activity collected. onPostExecute
 * either starts ScepEnrollTask or resets the activity's form for another try.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.valtalio.dynamic_defense.scep.ScepClient;

class LicenseRegisterTask
        extends AsyncTask<Void, Void, String>
{
    final RemoteActivity activity;

    LicenseRegisterTask(RemoteActivity activity)
    {
        this.activity = activity;
    }
    
    protected String registerLicense(Void... params)
    {
        if (!ScepClient.downloadPublicCert(this.activity.getApplicationContext(),this.activity.serverUrl))
        {
            this.activity.unlockOrientation();
            return "Failed downloading portal certificate";
        }
        // false is passed before enrollment; ScepEnrollTask calls this again with true after a
        // certificate has been enrolled.
        if (!ScepClient.loadSocketFactory(this.activity.getApplicationContext(),false))
        {
            return "Failed configuring portal certificate";
        }
        return this.activity.remoteClient.registerLicenseWithServer(this.activity.serverUrl,this.activity.username,this.activity.password);
    }
    
    protected void onLicenseRegistered(String result)
    {
        // Any result other than "SUCCESS", in any case, is treated as an error message and shown
        // to the user as it is.
        if (result.equalsIgnoreCase("SUCCESS"))
        {
            this.activity.statusText.setText("Status: Connected");
            this.activity.showProgressDialog();
            // Chains the next step, and ScepEnrollTask in turn calls startDownload when it
            // succeeds.
            new ScepEnrollTask(this.activity).execute(new Void[0]);
            return;
        }
        this.activity.unlockOrientation();
        Log.e(RemoteActivity.TAG,"Failed registering license");
        Toast.makeText(this.activity.getApplicationContext(),result,1).show();
        this.activity.statusText.setText("Status: Failed");
        this.activity.startSetup();
        this.activity.setFieldsEnabled(true);
        // Clearing busy makes the next click on the connect button start a new connection instead
        // of cancelling.
        this.activity.busy = false;
    }
    
    @Override
    protected String doInBackground(Void... params)
    {
        return registerLicense(params);
    }
    
    @Override
    protected void onPostExecute(String result)
    {
        onLicenseRegistered(result);
    }
}
