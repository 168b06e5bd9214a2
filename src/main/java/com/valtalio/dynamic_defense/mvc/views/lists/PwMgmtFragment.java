/*
 * Shows four password-policy values in editable fields, fills them in onResume and saves them in
 * onPause, while PwMgmtTextWatcher checks them as they change. The policy parsed by
 * PolicyXmlHandler is cached in config across view recreation, and AdminPolicyManager holds values
 * an admin has edited. Admins get editable fields whose stored values take precedence over the
 * policy; other users see the policy values read-only. The watcher writes the shared valid flag
 * and the error icons, and onPause reads valid to decide whether to save the admin's edits or
 * discard them.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.admin.AdminPolicyManager;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.util.PasswordManagementValues;

public class PwMgmtFragment extends Fragment {

    // The debug message
    private final String logTag = PwMgmtFragment.class.getSimpleName();

    // The main view
    private View view = null;

    /**
     * Read from preferences in onCreateView; the watcher and onPause act only when it is true.
     */
    boolean adminPriv = false;

    private PolicyXmlHandler config = null;

    private AdminPolicyManager pwMgmtInstaller;

    EditText lifetimeField, historyField, maxFailField, screenTimeoutField;

    ImageView lifetimeErrIcon, historyErrIcon, maxFailErrIcon, screenTimeoutErrIcon;

    /**
     * True only if all four fields passed their range checks the last time the watcher ran;
     * onPause saves only when it is set.
     */
    boolean valid;

    /**
     * One watcher instance serves all four fields, so any edit re-checks every field.
     */
    private TextWatcher watcher = new PwMgmtTextWatcher(this);

    /**
     * Returns true when the text parses as an int within min and max inclusive: ("120", 0, 120) is
     * true and "121" is false. Empty text, non-digits and values too large for an int all give
     * false.
     */
    final boolean isInRange(String intString, int min, int max) {
        if (intString.length() == 0) {
            return false;
        }
        try {
            int value = Integer.parseInt(intString);
            if (value < min || value > max) {
                return false;
            }
        } catch (Exception e) { return false; }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the context
        final Context context = container.getContext();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        adminPriv = prefs.getBoolean("Admin-Priv", false);

        // The reload preference is a one-shot flag: it is cleared before parsing, so the policy is
        // reparsed once per request and otherwise reused.
        if (config == null ||
                prefs.getBoolean("PwMgmtTab.ReloadPwMgmtData", false)) {
            prefs.edit().putBoolean("PwMgmtTab.ReloadPwMgmtData",false).apply();
            try {
                config = new PolicyXmlHandler(context);
            } catch (Exception e) {
                // If the policy can't be read, a placeholder layout without the password fields is
                // returned.
                view = inflater.inflate(R.layout.fragment_disabled, container, false);
                return view;
            }
        }
        // The fields start from stored or policy values, so they are assumed valid until the
        // watcher reports otherwise.
        valid = true;
        pwMgmtInstaller = new AdminPolicyManager(context);
        // Inflate the view
        view = inflater.inflate(R.layout.fragment_pw_mgmt, container, false);
        lifetimeField = (EditText)view.findViewById(R.id.pw_mgmt_lifetime);
        historyField = (EditText)view.findViewById(R.id.pw_mgmt_history);
        maxFailField = (EditText)view.findViewById(R.id.pw_mgmt_max_fail);
        screenTimeoutField = (EditText)view.findViewById(R.id.pw_mgmt_screen_timeout);
        lifetimeErrIcon = (ImageView)view.findViewById(R.id.pw_mgmt_lifetime_err_icon);
        historyErrIcon = (ImageView)view.findViewById(R.id.pw_mgmt_history_err_icon);
        maxFailErrIcon = (ImageView)view.findViewById(R.id.pw_mgmt_max_fail_err_icon);
        screenTimeoutErrIcon = (ImageView)view.findViewById(R.id.pw_mgmt_screen_timeout_err_icon);

        //If they were given admin privileges, activate the Edit text areas.
        lifetimeField.setFocusable(adminPriv);
        // Fields that are not focusable can't be edited by the user, but onResume can still set
        // their text.
        historyField.setFocusable(adminPriv);
        maxFailField.setFocusable(adminPriv);
        screenTimeoutField.setFocusable(adminPriv);
        lifetimeField.setLongClickable(adminPriv);
        historyField.setLongClickable(adminPriv);
        maxFailField.setLongClickable(adminPriv);
        screenTimeoutField.setLongClickable(adminPriv);

        // The watchers are attached here, before onResume sets the text, so filling the fields
        // also runs the validation for admins.
        lifetimeField.addTextChangedListener(watcher);
        historyField.addTextChangedListener(watcher);
        maxFailField.addTextChangedListener(watcher);
        screenTimeoutField.addTextChangedListener(watcher);
        lifetimeErrIcon.setVisibility(View.INVISIBLE);
        historyErrIcon.setVisibility(View.INVISIBLE);
        maxFailErrIcon.setVisibility(View.INVISIBLE);
        screenTimeoutErrIcon.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onPause() {
        // Only admin edits are saved. Non-admin values always come from the policy file. With no
        // policy read, the disabled layout was shown and there is nothing to save.
        if (adminPriv && config != null) {
            // The fields hold text, so the values are parsed again here; any parse failure skips
            // the save without notice.
            if (valid) {
                try {
                    //Get the updated values from the Edit text areas,
                    PasswordManagementValues updatedPwMgmtValues = new PasswordManagementValues(
                            Integer.parseInt(lifetimeField.getText().toString().trim()),
                            Integer.parseInt(historyField.getText().toString().trim()),
                            Integer.parseInt(maxFailField.getText().toString().trim()),
                            Integer.parseInt(screenTimeoutField.getText().toString().trim()));
                    //And save them.
                    pwMgmtInstaller.savePwMgmtValues(updatedPwMgmtValues);
                } catch (Exception e) {}
            } else {
                Toast.makeText(getContext(),
                        "Password management contains invalid values. These changes will not be saved.", Toast.LENGTH_LONG).show();
                // Invalid edits are dropped, and the stored admin values are deleted through
                // deletePwMgmtFile.
                pwMgmtInstaller.deletePwMgmtFile();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The policy could not be read: the disabled layout has no fields to fill.
        if (config == null) {
            return;
        }
        PasswordManagementValues pwMgmtValues = null;
            // An admin's stored values are preferred; a null result, such as when nothing is
            // stored yet, falls back to the policy's values.
            if (adminPriv) {
                pwMgmtValues = pwMgmtInstaller.getPwMgmtValues();
            }
            if (pwMgmtValues == null) {
                pwMgmtValues = new PasswordManagementValues(config.getPassLife(), config.getPassHistory(),
                        config.getPassMaxFail(), config.getScreenTimeout());
            }

        lifetimeField.setText(String.valueOf(pwMgmtValues.passLife));
        historyField.setText(String.valueOf(pwMgmtValues.passHistory));
        maxFailField.setText(String.valueOf(pwMgmtValues.passMaxFail));
        screenTimeoutField.setText(String.valueOf(pwMgmtValues.screenTimeout));
    }
}
