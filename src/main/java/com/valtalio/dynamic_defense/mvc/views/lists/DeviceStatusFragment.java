/*
 * Shows the status list of policy features. onCreateView loads the features from PolicyXmlHandler
 * and picks the disabled layout when the policy is off or fails to load. onResume reads the admin
 * flag and attaches a StatusListAdapter only if findViewById finds the device list view in the
 * inflated layout. onPause asks that adapter to save its settings when the user is an admin.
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
import android.widget.ListView;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.mvc.views.adapters.StatusListAdapter;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;

import java.util.List;

public class DeviceStatusFragment extends Fragment {
    private boolean isAdmin;
    private StatusListAdapter adapter;
    private final String TAG = DeviceStatusFragment.class.getSimpleName();
    /**
     * Feature list from the policy. It stays null if loading the policy throws, and the adapter
     * then receives null.
     */
    private List devices = null;
    private View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = container.getContext();

        try {
            PolicyXmlHandler policy = new PolicyXmlHandler(context);
            // Features are read before the enabled check, so they are loaded whether or not the
            // status layout is shown.
            this.devices = policy.getFeatures();
            if (!policy.isPolicyEnabled()) {
                Log.i(this.TAG, "Policy Disabled");
                this.rootView = inflater.inflate(R.layout.fragment_disabled, container, false);
            } else {
                this.rootView = inflater.inflate(R.layout.fragment_device_status, container, false);
            }
        } catch (Exception ex) {
            // If reading the policy fails, the disabled layout is shown and the device list stays
            // null.
            this.rootView = inflater.inflate(R.layout.fragment_disabled, container, false);
        }

        return this.rootView;
    }

    @Override
    public void onPause() {
        // Settings are saved only for admins, and only when onResume found the list view and
        // created an adapter.
        super.onPause();
        // the adapter is missing when a disabled view was shown
        if (this.isAdmin && this.adapter != null) {
            this.adapter.saveSettings();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        // The admin flag is refreshed on every resume, so onPause acts on the value read at the
        // latest resume.
        this.isAdmin = prefs.getBoolean("Admin-Priv", false);
        ListView deviceListView =  (ListView)this.rootView.findViewById(R.id.fragment_devicelist);

        // A new adapter replaces the previous one on each resume, built from the current feature
        // list and admin flag.
        if (deviceListView != null) {
            this.adapter = new StatusListAdapter(this.getActivity().getApplicationContext(), this.devices, this.isAdmin, false);
            deviceListView.setAdapter(this.adapter);
        }

    }
}
