/*
 * Click listener for the remote setup connect button, which toggles on the activity's busy flag.
 * When idle it reads the URL, username and password and validates them. If all pass, it locks the
 * form and starts LicenseRegisterTask, the first task in the license, SCEP and download chain.
 * When busy it cancels the remote client and returns the form to setup.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;
import android.widget.Toast;

import java.util.regex.Pattern;

class RemoteConnectListener
        implements View.OnClickListener
{
    final RemoteActivity activity;

    RemoteConnectListener(RemoteActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View view)
    {
        // Idle branch: each failed check shows a long toast and returns with busy still false.
        if (!this.activity.busy)
        {
            this.activity.username = this.activity.usernameField.getText().toString();
            this.activity.password = this.activity.passwordField.getText().toString();
            this.activity.serverUrl = this.activity.urlField.getText().toString();
            if ((this.activity.serverUrl == null) || (this.activity.serverUrl.length() == 0))
            {
                Toast.makeText(this.activity.getApplicationContext(),"URL cannot be empty",Toast.LENGTH_LONG).show();
                return;
            }
            if (!this.activity.serverUrl.startsWith("https://")) {
                this.activity.serverUrl = ("https://" + this.activity.serverUrl);
            }
            if ((this.activity.username == null) || (this.activity.username.length() == 0))
            {
                Toast.makeText(this.activity.getApplicationContext(),"Username cannot be empty",Toast.LENGTH_LONG).show();
                return;
            }
            if ((this.activity.password == null) || (this.activity.password.length() == 0))
            {
                Toast.makeText(this.activity.getApplicationContext(),"Password cannot be empty",Toast.LENGTH_LONG).show();
                return;
            }
            // Accepts an https host with optional user info and port, then an optional path, query
            // and fragment. The host allows only letters, digits, dots and hyphens.
            if (!Pattern.matches("^(((https:\\/\\/)(?:[\\-;:&=\\+\\$,\\w]+@)?[A-Za-z0-9\\.\\-]+(?::\\d+)?|(?:www\\.|[\\-;:&=\\+\\$,\\w]+@)[A-Za-z0-9\\.\\-]+)((?:\\/[\\+~%\\/\\.\\w\\-_]*)?\\??(?:[\\-\\+=&;%@\\.\\w_]*)#?(?:[\\.\\!\\/\\\\\\w]*))?)$",this.activity.serverUrl))
            {
                Toast.makeText(this.activity.getApplicationContext(),"Invalid URL",Toast.LENGTH_LONG).show();
                return;
            }
            // The username must be one or more word characters, meaning letters, digits or
            // underscore: "admin_1" passes and "admin.1" fails.
            if (!Pattern.matches("^\\w+$",this.activity.username))
            {
                Toast.makeText(this.activity.getApplicationContext(),"Invalid username",Toast.LENGTH_LONG).show();
                return;
            }
            this.activity.setFieldsEnabled(false);
            // busy is set before the task starts, so a second click takes the cancel branch
            // instead of starting another registration.
            this.activity.busy = true;
            this.activity.statusText.setText("Status: Connecting");
            // The task callbacks unlock orientation again when the chain fails or finishes.
            this.activity.lockOrientation();
            new LicenseRegisterTask(this.activity).execute(new Void[0]);
            return;
        }
        // Cancel branch, reached while a task chain is running: it resets the form and asks the
        // remote client to cancel.
        this.activity.unlockOrientation();
        this.activity.statusText.setText("Status: Cancelled");
        this.activity.busy = false;
        this.activity.setFieldsEnabled(true);
        this.activity.remoteClient.cancel();
        this.activity.startSetup();
    }
}
