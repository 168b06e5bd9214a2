/*
 * Background task that reads the downloaded policy, fetches the files it names, and then either
 * restarts the host activity or resets the remote setup form. Certificate rules and app rules are
 * passed as they are. Container app rules are cut down to those not already in the device app
 * rules, and are passed only when the container is enabled. The server client's result string
 * decides which path onPostExecute takes.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.security.policy.PolicyList;
import com.valtalio.dynamic_defense.util.AppGlobals;

import java.util.List;

class PolicyDownloadTask
        extends AsyncTask<Void, Void, String>
{
    final RemoteActivity activity;

    PolicyDownloadTask(RemoteActivity activity)
    {
        this.activity = activity;
    }
    
    protected String downloadFiles(Void... params)
    {
        PolicyXmlHandler policy;
        try
        {
            // Any exception while building the handler ends the task with an error string before
            // any download starts.
            policy = new PolicyXmlHandler(this.activity.host);
        }
        catch (Exception e)
        {
            this.activity.unlockOrientation();
            Log.e(RemoteActivity.TAG,"Failed to read policy file");
            return "Error: Cannot read policy file";
        }
        // A failed container license check also stops the task before any file is requested.
        if (!AppGlobals.isLicenseValid(policy.getKnoxContainer(),policy.isContainerEnabled()))
        {
            return "Policy does not contain a valid knox container license.";
        }
        String[] files = policy.getCertRules().toArray();
        String[] deviceFiles = policy.getAppRules().toArray();
        // Container files that are not already downloaded for the device
        PolicyList containerOnly = new PolicyList();
        // Removes entries already covered by the device rules: device [a, b] and container [b, c]
        // give containerOnly [c], so b is fetched once.
        for (String file : (List<String>)policy.getContainerAppRules().getEntries())
        {
            if (!policy.getAppRules().containsEntry(file))
            {
                Log.v(RemoteActivity.TAG,"Not being downloaded under device: " + file);
                containerOnly.addEntry(file);
            }
        }
        // Passes null, not an empty array, when the container is disabled.
        String[] containerFiles = policy.isContainerEnabled() ? containerOnly.toArray() : null;
        return this.activity.serverClient.downloadFiles(files,deviceFiles,containerFiles);
    }
    
    protected void onFilesDownloaded(String result)
    {
        // The progress dialog is cleared on both outcomes and set to null, so later null checks
        // see it as gone.
        if (this.activity.progressDialog != null)
        {
            this.activity.progressDialog.dismiss();
            this.activity.progressDialog = null;
        }
        if (result.equalsIgnoreCase("SUCCESS"))
        {
            this.activity.unlockOrientation();
            this.activity.statusText.setText("Files Downloaded");
            // Starts the host's own intent and finishes the host, restarting it with its original
            // intent now that the files are present.
            this.activity.startActivity(this.activity.host.getIntent());
            this.activity.host.finish();
            return;
        }
        // On failure the form goes back to editable and idle, the same reset the other remote
        // setup tasks perform.
        this.activity.unlockOrientation();
        Log.e(RemoteActivity.TAG,"Error downloading files");
        Toast.makeText(this.activity.getApplicationContext(),result,Toast.LENGTH_LONG).show();
        this.activity.statusText.setText("Status: Failed");
        this.activity.startSetup();
        this.activity.setFieldsEnabled(true);
        this.activity.busy = false;
    }
    
    @Override
    protected String doInBackground(Void... params)
    {
        return downloadFiles(params);
    }
    
    @Override
    protected void onPostExecute(String result)
    {
        onFilesDownloaded(result);
    }
}
