/*
 * Background task that enrolls a client certificate by SCEP and then reloads the socket factory,
 * returning null on success or an error message. onPostExecute either starts the file download or
 * resets the remote setup form. It runs after LicenseRegisterTask and before the download step.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.valtalio.dynamic_defense.scep.ScepClient;

import java.net.URL;

class ScepEnrollTask
        extends AsyncTask<Void, Void, String>
{
    final RemoteActivity activity;

    ScepEnrollTask(RemoteActivity activity)
    {
        this.activity = activity;
    }
    
    protected String enrollScep(Void... params)
    {
        String error = null;
        try
        {
            URL scepUrl = new URL(this.activity.serverUrl + "/prep/scep");
            ScepClient.enrollCertificate(this.activity.getApplicationContext(),scepUrl,this.activity.remoteClient.getScepCommonName());
            // true is passed here, unlike the false used in LicenseRegisterTask before enrollment.
            if (!ScepClient.loadSocketFactory(this.activity.getApplicationContext(),true)) {
                error = "Failed configuring portal certificate";
            }
        }
        catch (Exception e)
        {
            // Any exception, including a malformed URL or a failed enrollment, maps to one generic
            // message; the details go only to the log.
            this.activity.unlockOrientation();
            Log.e(RemoteActivity.TAG,"SCEP error" + e);
            error = "Unexpected SCEP Enrollment error";
        }
        return error;
    }
    
    protected void onScepFinished(String error)
    {
        // null means success, so enrollScep returns null only when both enrollment and socket
        // setup succeeded.
        if (error == null)
        {
            this.activity.statusText.setText("Status: SCEP Complete");
            this.activity.startDownload();
            return;
        }
        this.activity.unlockOrientation();
        Log.e(RemoteActivity.TAG,"SCEP failed");
        Toast.makeText(this.activity.getApplicationContext(),error,Toast.LENGTH_LONG).show();
        this.activity.statusText.setText("Status: SCEP Failed");
        this.activity.setFieldsEnabled(true);
        this.activity.busy = false;
        // progressDialog is dismissed without a null check; LicenseRegisterTask showed it before
        // starting this task.
        this.activity.progressDialog.dismiss();
        this.activity.progressDialog = null;
        this.activity.startSetup();
    }
    
    @Override
    protected String doInBackground(Void... params)
    {
        return enrollScep(params);
    }
    
    @Override
    protected void onPostExecute(String result)
    {
        onScepFinished(result);
    }
}
