/*
 * Lists container features from the policy file in a StatusListAdapter, or shows a disabled layout
 * when the container is missing or the policy cannot be read. onCreateView picks the layout and
 * reads the features. onResume reads the Admin-Priv preference and builds a fresh adapter whenever
 * the chosen layout has the device list. onPause asks that adapter to save when the user is an
 * admin and the container still exists. onResume depends on rootView being set by onCreateView.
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
import com.valtalio.dynamic_defense.security.container.ContainerUtils;

import java.util.List;

/**
 * Lists the container features. An admin's changes are saved on pause, but only while the
 * container exists.
 */
public class ContainerStatusFragment extends Fragment {
    /**
     * Read from Admin-Priv on each resume and checked on pause; false until the first resume.
     */
    private boolean isAdmin;
    private Context context;
    private StatusListAdapter adapter;
    private final String TAG = ContainerStatusFragment.class.getSimpleName();
    private ListView deviceListView;
    /**
     * Filled in onCreateView and handed to each new adapter; null when the feature read throws.
     */
    private List devices;
    private View rootView;

    public ContainerStatusFragment() {
        this.devices = null;
        this.rootView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null container throws NullPointerException here, outside the try.
        this.context = container.getContext();

        try {
            // Features are read before the container check, so the list is filled even when the
            // disabled layout is shown.
            this.devices = (new PolicyXmlHandler(this.context)).getContainerFeatures();
            // If this check throws, the catch shows the disabled layout, but devices keeps the
            // list already read.
            if (!ContainerUtils.isContainerExists(this.context)) {
                Log.i(this.TAG, "Container Not Installed");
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
        super.onPause();
        // isAdmin is set in onResume, which always runs before onPause. The adapter is missing
        // when a disabled view was shown.
        if (this.isAdmin && ContainerUtils.isContainerExists(this.context) && this.adapter != null) {
            this.adapter.saveSettings();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // A missing Admin-Priv key counts as not admin.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        this.isAdmin = prefs.getBoolean("Admin-Priv", false);
        // The disabled layout has no device list, so no adapter is made for it. Otherwise the
        // adapter is rebuilt on every resume with the current admin flag.
        this.deviceListView = (ListView) this.rootView.findViewById(R.id.fragment_devicelist);
        if (this.deviceListView != null) {
            this.adapter = new StatusListAdapter(this.getActivity().getApplicationContext(), this.devices, this.isAdmin, true);
            this.deviceListView.setAdapter(this.adapter);
        }

    }
}
