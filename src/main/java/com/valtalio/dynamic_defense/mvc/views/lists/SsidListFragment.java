package com.valtalio.dynamic_defense.mvc.views.lists;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.mvc.views.adapters.SecurityListAdapter;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;

/**
 *
 * A Fragment subclass that contains a list view of SSIDs.
 *
 */
public class SsidListFragment extends Fragment {

    // The message for tagged logs.
    private final String logTag = SsidListFragment.class.getSimpleName();

    // The main view to display.
    private View view = null;

    // The buttons of the admin interface.
    Button removeButton;

    private Button addButton;
    Button enableButton;

    // The text view for SSID entry.
    EditText ssidInput;

    // The adapter for the list view.
    SecurityListAdapter adapter;

    // The position of the selected SSID in the list.
    int selectedPosition = 0;

    /**
     * Read from "Admin-Priv" on each view creation. It decides between the editable and the
     * read-only layout.
     */
    private boolean adminPriv = false;

    /**
     * Mirrors the Wi-Fi restriction rules' enabled state. It is re-read from config wherever it
     * matters.
     */
    boolean ssidEnabled = true;

    /**
     * Policy cache. It is re-read only when null or when the "SsidTab.ReloadSsidData" flag is set.
     */
    PolicyXmlHandler config = null;

    // Sets up the buttons of the SSID page.
    private void setupButtons() {
        // Set the text box for the SSID.
        ssidInput.setOnFocusChangeListener(new ClearOnFocusListener(this));

        addButton.setOnClickListener(new AddSsidClickListener(this));

        removeButton.setOnClickListener(new RemoveSsidClickListener(this));

        enableButton.setOnClickListener(new ToggleSsidClickListener(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context for the fragment.
        Context context = container.getContext();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        adminPriv = prefs.getBoolean("Admin-Priv", false);

        if (config == null ||
                prefs.getBoolean("SsidTab.ReloadSsidData", false)) {
            // The flag is cleared before reading. A failed reload is not retried while an older
            // config is held.
            prefs.edit().putBoolean("SsidTab.ReloadSsidData",false).apply();
            try {
                config = new PolicyXmlHandler(context);
            } catch (Exception e) {
                ssidEnabled = false;
                view = inflater.inflate(R.layout.fragment_disabled, container, false);
                return view;
            }
        }
        ssidEnabled = config.getWifiRestRules().isEnabled();
        // Admins always get the editable list, even when the rules are disabled, so they can
        // re-enable them. Non-admins get the disabled layout in that case.
        if (adminPriv) {
            view = inflater.inflate(R.layout.admin_fragment_list, container, false);
            addButton = (Button)view.findViewById(R.id.whitelist_add_but);
            removeButton = (Button) view.findViewById(R.id.whitelist_remove_but);
            ssidInput = (EditText)view.findViewById(R.id.whitelist_add_text);
            ssidInput.setHint("SSID");
            enableButton = (Button)view.findViewById(R.id.list_enable_but);
            // The label names the action the next click will take.
            if (ssidEnabled) {
                enableButton.setText("Disable");
            } else {
                enableButton.setText("Enable");
            }
            //Set up the buttons.
            setupButtons();
        } else {
            if (!ssidEnabled) {
                ssidEnabled = false;
                view = inflater.inflate(R.layout.fragment_disabled, container, false);
                return view;
            }
            // Inflate the view that should be returned.
            view = inflater.inflate(R.layout.fragment_list, container, false);
        }

        // The list view that will display the values in the SSID list.
        ListView ssidList = (ListView) view.findViewById(R.id.fragment_listview);

        // Set the adapter and attach it to the view.
        adapter = new SecurityListAdapter(config.getWifiRestRules(), adminPriv, "ssid.cfg", context, false);

        // Rows are selectable only where the remove button exists, in admin mode.
        if (adminPriv) {
            ssidList.setOnItemClickListener(new SsidItemClickListener(this));
        }

        ssidList.setAdapter(adapter);



        // Return the fully populated view.
        return view;
    }

    /**
     * Saving happens on pause, not on each edit. Unsaved changes are dropped when the rules are
     * disabled.
     */
    @Override
    public void onPause() {
        //Save the list if the user is an admin and the SSID rules are enabled.
        // the adapter is missing when the policy could not be read
        if (adminPriv && adapter != null) {
            ssidEnabled = config.getWifiRestRules().isEnabled();
            if (ssidEnabled) {
                adapter.saveList();
            }
        }
        super.onPause();
    }

}
