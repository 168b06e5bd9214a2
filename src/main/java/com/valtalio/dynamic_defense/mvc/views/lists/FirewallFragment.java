/*
 * Builds the firewall rule screen for the device or the container scope, depending on the
 * "Container-Argument" bundle flag. onCreateView loads FirewallRules for the scope, reads the
 * admin flag and the scope's firewall preference, and inflates a disabled view, a read-only list,
 * or an admin list wired to the Firewall listener classes. Those listeners share state with this
 * fragment through its package-private fields. onPause saves the rule list through the adapter
 * when an admin has the firewall enabled for the scope.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.mvc.views.adapters.SecurityListAdapter;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.security.FirewallRules;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;

public class FirewallFragment extends Fragment {
    private FirewallRules firewallPolicy;
    private Button addButton;
    Button removeButton;
    Button toggleButton;
    EditText inputText;
    SecurityListAdapter adapter;
    private final String TAG = FirewallFragment.class.getSimpleName();
    PolicyXmlHandler policy = null;
    boolean containerInstalled = false;
    private View rootView = null;
    /**
     * Index of the row an admin last tapped, set by FirewallItemClickListener and used by
     * FirewallRemoveClickListener; it is 0 until a tap.
     */
    int selectedPosition = 0;
    private boolean adminPrivileged = false;
    /**
     * Tracks the scope's firewall enabled state. onCreateView, onPause and the toggle listener
     * overwrite it, and it is set false on every path that shows the disabled layout except the
     * missing-container one.
     */
    boolean enabled = true;
    boolean isContainer = false;
    /**
     * Default preferences, assigned in onCreateView before any listener can run; the toggle
     * listener uses them to read and flip the firewall keys.
     */
    SharedPreferences prefs;

    /**
     * Relies on all four admin views having been looked up first, which happens only in the admin
     * branch of onCreateView.
     */
    private void setListeners() {
        this.inputText.setOnFocusChangeListener(new FirewallFocusListener(this));
        this.addButton.setOnClickListener(new FirewallAddClickListener(this));
        this.removeButton.setOnClickListener(new FirewallRemoveClickListener(this));
        this.toggleButton.setOnClickListener(new FirewallToggleListener(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The scope defaults to device when no argument bundle is given.
        Bundle args = this.getArguments();
        if (args != null) {
            this.isContainer = args.getBoolean("Container-Argument");
            Log.d(this.TAG, "Container: " + this.isContainer);
        }

        Context context = container.getContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        this.adminPrivileged = this.prefs.getBoolean("Admin-Priv", false);
        this.containerInstalled = ContainerUtils.isContainerExists(context);

        // The policy handler is created only once. A failure to read it ends setup with the
        // disabled layout, so no adapter exists afterwards.
        if(this.policy == null){
            try {
                this.policy = new PolicyXmlHandler(this.getActivity().getApplicationContext());
            } catch (Exception ex) {
                this.enabled = false;
                Log.i(this.TAG, "Firewall Disabled");
                this.rootView = inflater.inflate(R.layout.fragment_disabled, container, false);
                return this.rootView;
            }
        }

        // In container scope with no container present, the disabled layout is returned straight
        // away. Otherwise the container rules and key are used, and device scope uses the plain
        // rules and the device key.
        if (this.isContainer) {
            if (!this.containerInstalled) {
                return inflater.inflate(R.layout.fragment_disabled, container, false);
            }

            this.firewallPolicy = FirewallRules.createForContainer(context);
            this.enabled = this.prefs.getBoolean("container-firewall-enabled?", false);
        } else{
            this.firewallPolicy = FirewallRules.create(context);
            this.enabled = this.prefs.getBoolean("device-firewall-enabled?", false);
        }

        // Admins get the editable list whatever the enabled state. The toggle shows "Disable" when
        // the stored preference is true and "Enable" when it is false.
        if (this.adminPrivileged) {
            this.rootView = inflater.inflate(R.layout.admin_fragment_list, container, false);
            this.addButton = (Button) this.rootView.findViewById(R.id.whitelist_add_but);
            this.removeButton = (Button) this.rootView.findViewById(R.id.whitelist_remove_but);
            this.inputText = (EditText) this.rootView.findViewById(R.id.whitelist_add_text);
            this.inputText.setHint("Domain, Subnet or IP");
            this.toggleButton = (Button) this.rootView.findViewById(R.id.list_enable_but);
            if (this.enabled) {
                this.toggleButton.setText("Disable");
            } else {
                this.toggleButton.setText("Enable");
            }
            this.setListeners();
        }else{
            // For non-admins, the enabled state for the chosen scope comes from FirewallRules,
            // not from the preference read above.
            if (!FirewallRules.isEnabled(context, this.isContainer)) {
                this.enabled = false;
                Log.i(this.TAG, "Firewall Disabled");
                this.rootView = inflater.inflate(R.layout.fragment_disabled, container, false);
                return this.rootView;
            }

            this.rootView = inflater.inflate(R.layout.fragment_list, container, false);
        }


        ListView firewallView =  (ListView) this.rootView.findViewById(R.id.fragment_listview);
        // The adapter is built with the scope's rules, the admin flag, the "firewall.cfg" name and
        // the scope, and the listeners edit the list through it.
        this.adapter = new SecurityListAdapter(this.firewallPolicy, this.adminPrivileged, "firewall.cfg", context, this.isContainer);

        // Rows are selectable only where the remove button exists, in admin mode.
        if (this.adminPrivileged) {
            firewallView.setOnItemClickListener(new FirewallItemClickListener(this));
        }
        firewallView.setAdapter(this.adapter);

        return this.rootView;
    }

    /**
     * Re-reads the stored flag because the toggle may have changed it during the visit. The
     * container key is chosen only when a container exists, and the list is saved only while the
     * firewall is enabled.
     */
    @Override
    public void onPause() {
        if (this.adminPrivileged) {
            if (this.isContainer && this.containerInstalled) {
                this.enabled = this.prefs.getBoolean("container-firewall-enabled?", false);
            } else {
                this.enabled = this.prefs.getBoolean("device-firewall-enabled?", false);
            }

            // the adapter is missing when a disabled view was shown
            if (this.enabled && this.adapter != null) {
                this.adapter.saveList();
            }
        }

        super.onPause();
    }
}
