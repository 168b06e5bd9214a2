/*
 * Keeps one boolean admin flag under the key "Admin-Priv" in the default shared preferences and
 * offers a password dialog that sets it. showPasswordDialog builds the dialog, and its accept
 * button hands the typed text to PasswordSubmitListener. That listener checks the text against
 * PasswordVault and, on a match, calls grantAdminPrivileges and starts the follow-up intent.
 * isAdminPrivileged reads the flag and gives false when it was never written, and
 * revokeAdminPrivileges clears it. isLocalAdminEnabled does not touch the flag and asks the policy
 * XML instead.
 */
package com.valtalio.dynamic_defense.admin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;

public class AdminPrivileges {
	/**
	 * Context c goes to the submit listener for the vault and preferences, while Activity a
	 * supplies the inflater, owns the dialog and later starts afterIntent.
	 */
	public static void showPasswordDialog(final Context c, final Activity a, final Intent afterIntent) {
		LayoutInflater inflater = (LayoutInflater)a.getBaseContext()
	        	.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.dialog_single_text,null);

        final Dialog dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        TextView title = (TextView)layout.findViewById(R.id.title);
        final EditText input_field = (EditText)layout.findViewById(R.id.input_text);
        // The password variation only takes effect combined with the text class, so both flags are
        // needed to mask the typed characters.
        input_field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input_field.setText("");


        title.setText("Enter your Admin Password:");

        Button decline = (Button) layout.findViewById(R.id.decline_button);
        decline.setOnClickListener(new DismissClickListener(dialog));

        Button accept = (Button) layout.findViewById(R.id.accept_button);
        accept.setOnClickListener(new PasswordSubmitListener(c, input_field, dialog, a, afterIntent));

        dialog.show();
	}

	public static boolean isAdminPrivileged(final Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("Admin-Priv", false);
	}
	
	/**
	 * Any failure building the policy handler counts as local admin mode off rather than propagating.
	 */
	public static boolean isLocalAdminEnabled(final Context c) {
		PolicyXmlHandler policyXML;
		try {
			policyXML = new PolicyXmlHandler(c);
		} catch (Exception e) {
			return false;
		}
    	return policyXML.isLocalAdminEnabled();
	}
	
	public static void grantAdminPrivileges(final Context c) {
		PreferenceManager.getDefaultSharedPreferences(c)
			.edit().putBoolean("Admin-Priv", true).apply();

	}

	public static void revokeAdminPrivileges(final Context c) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("Admin-Priv", false);

        editor.apply();
	}
}
