/*
 * Builds the whitelist screen for the device or container scope chosen by the "Container-Argument"
 * flag. onCreateView loads the matching Whitelist, reads the admin flag and the scope's whitelist
 * preference, and inflates a disabled view, a read-only list, or an admin list whose controls are
 * served by the Whitelist listener classes. The listeners read and write this fragment's
 * package-private fields as shared state. onPause saves the edited list when an admin has the
 * whitelist enabled for the scope.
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
import com.valtalio.dynamic_defense.security.container.ContainerUtils;
import com.valtalio.dynamic_defense.security.policy.PolicyList;
import com.valtalio.dynamic_defense.security.policy.Whitelist;

/**
 * The constructor sets the defaults for fields declared without initializers: device scope, no
 * selection, and enabled until onCreateView reads the stored state.
 */
public class WhitelistFragment extends Fragment {
    private View rootView;
    private boolean adminPrivileged;
    SharedPreferences prefs;
    private PolicyList whitelistPolicy;
    private ListView listView;
    private Button addButton;
    Button removeButton;
    Button toggleButton;
    EditText inputText;
    SecurityListAdapter adapter;
    boolean containerInstalled = false;
    private String TAG = WhitelistFragment.class.getSimpleName();
    private PolicyXmlHandler policy;
    /**
     * Position of the row an admin last tapped, set by WhitelistItemClickListener and read by
     * WhitelistRemoveClickListener.
     */
    int selectedPosition;
    /**
     * Enabled state of the whitelist for the scope, refreshed from preferences in onCreateView and
     * onPause and flipped by WhitelistToggleListener.
     */
    boolean enabled;
    boolean isContainer;

    public WhitelistFragment() {
        this.rootView = null;
        this.policy = null;
        this.selectedPosition = 0;
        this.enabled = true;
        this.isContainer = false;
    }

    /**
     * All four admin views must already be looked up, which only the admin branch of onCreateView
     * does.
     */
    private void setListeners() {
        this.inputText.setOnFocusChangeListener(new WhitelistFocusListener(this));
        this.addButton.setOnClickListener(new WhitelistAddClickListener(this));
        this.removeButton.setOnClickListener(new WhitelistRemoveClickListener(this));
        this.toggleButton.setOnClickListener(new WhitelistToggleListener(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing bundle keeps the constructor's device scope.
        Bundle args = this.getArguments();
        if(args != null) {
            this.isContainer = args.getBoolean("Container-Argument");
            Log.d(this.TAG, "Container: " + this.isContainer);
        }


        Context context = container.getContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        this.adminPrivileged = this.prefs.getBoolean("Admin-Priv", false);
        this.containerInstalled = ContainerUtils.isContainerExists(context);

        // The policy handler is read once per instance. If reading throws, only the disabled
        // layout is returned and no adapter is created.
        if(this.policy == null){
            try {
                this.policy = new PolicyXmlHandler(this.getActivity().getApplicationContext());
            } catch (Exception ex) {
                this.enabled = false;
                Log.e(this.TAG, "Exception reading policy: " + ex);
                this.rootView = inflater.inflate(R.layout.fragment_disabled, container, false);
                return this.rootView;
            }
        }

        // Container scope needs an installed container and otherwise returns the disabled layout.
        // It uses the enforced whitelist and the container key, while device scope uses the
        // default whitelist and the device key.
        if (this.isContainer) {
            if (!this.containerInstalled) {
                return inflater.inflate(R.layout.fragment_disabled, container, false);
            }

            this.whitelistPolicy = Whitelist.loadEnforced(context);
            this.enabled = this.prefs.getBoolean("container-whitelist-enabled?", false);
        } else{
            this.whitelistPolicy = Whitelist.loadDefault(context);
            this.enabled = this.prefs.getBoolean("device-whitelist-enabled?", false);
        }

        // Admins always get the editable list. The toggle button shows the opposite of the stored
        // state, so a stored true shows "Disable".
        if (this.adminPrivileged) {
            this.rootView = inflater.inflate(R.layout.admin_fragment_list, container, false);
            this.addButton = (Button) this.rootView.findViewById(R.id.whitelist_add_but);
            this.removeButton = (Button) this.rootView.findViewById(R.id.whitelist_remove_but);
            this.inputText = (EditText) this.rootView.findViewById(R.id.whitelist_add_text);
            this.inputText.setHint("Package Name");
            this.toggleButton = (Button) this.rootView.findViewById(R.id.list_enable_but);
            if (this.enabled) {
                this.toggleButton.setText("Disable");
            } else {
                this.toggleButton.setText("Enable");
            }
            this.setListeners();
        }else{
            // Non-admins see the list only when the loaded whitelist reports itself enabled;
            // otherwise the disabled layout is returned.
            if (!this.whitelistPolicy.isEnabled()) {
                this.enabled = false;
                Log.i(this.TAG, "Whitelist Disabled");
                this.rootView = inflater.inflate(R.layout.fragment_disabled, container, false);
                return this.rootView;
            }

            this.rootView = inflater.inflate(R.layout.fragment_list, container, false);
        }

        this.listView = (ListView) this.rootView.findViewById(R.id.fragment_listview);
        // The adapter is built with the whitelist, the admin flag, the "whitelist.cfg" name and
        // the scope. The listeners modify the list through it, and onPause saves through it.
        this.adapter = new SecurityListAdapter(this.whitelistPolicy, this.adminPrivileged, "whitelist.cfg", context, this.isContainer);

        // Rows are selectable only where the remove button exists, in admin mode.
        if (this.adminPrivileged) {
            this.listView.setOnItemClickListener(new WhitelistItemClickListener(this));
        }
        this.listView.setAdapter(this.adapter);

        return this.rootView;
    }

    /**
     * Reads the enabled key again because the toggle listener may have changed it. It picks the
     * container key only when a container exists, and it skips saving while the whitelist is
     * disabled.
     */
    @Override
    public void onPause() {
        if (this.adminPrivileged) {
            if (this.isContainer && this.containerInstalled) {
                this.enabled = this.prefs.getBoolean("container-whitelist-enabled?", false);
            } else {
                this.enabled = this.prefs.getBoolean("device-whitelist-enabled?", false);
            }

            // the adapter is missing when a disabled view was shown
            if (this.enabled && this.adapter != null) {
                this.adapter.saveList();
            }
        }

        super.onPause();
    }
}
