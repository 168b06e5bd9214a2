/*
 * Shows the mandatory app list and the mandatory run list from the policy file, for either the
 * device or the container. onCreateView reads the Container-Argument flag, loads a
 * PolicyXmlHandler, and takes the enabled flag and both lists from the getters for that mode. When
 * mandatory apps are off, or the policy cannot be loaded, it shows the disabled layout. Otherwise
 * it fills fragment_devicelist with a PolicyListAdapter over both lists. All work happens in
 * onCreateView; the fields only keep its last results.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.mvc.views.adapters.PolicyListAdapter;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;

import java.util.List;

/**
 *
 * Fragment subclass that displays lists app policies.
 *
 * This fragment is used for displaying both the container and device lists.
 *
 */
public class MandatoryAppsFragment extends Fragment {

    // The message for tagged logs.
    private final String logTag = MandatoryAppsFragment.class.getSimpleName();

    // The main view of the fragment.
    private View view = null;

    // True if showing the container policies. False if showing the device list.
    // Starts as false, since the device list is default.
    private boolean containerMode = false;

    // The ListView storing the policies.
    private ListView deviceList;

    // The Adapter that fills the ListView with data.
    // Handles the formatting and interactivity.
    private PolicyListAdapter adapter;

    // A Context providing contextual information to the fragment.
    private Context context;



    /**
     * Shows the mandatory app list for either the device or the container, chosen by the
     * "Container-Argument" flag. A missing flag or missing arguments means the device list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get any arguments passed into the fragment.
        Bundle args = getArguments();

        // Get any arguments passed in.
        if (args != null) {
            // True if grabbing container lists, false otherwise.
            containerMode = args.getBoolean("Container-Argument");
        }

        // Both lists stay null unless mandatory apps are enabled. They are only read on the
        // enabled path.
        boolean mandatoryEnabled;

        // The app package names in the mandatory app list.
        List<String> appList = null;

        // The app package names in the mandatory app run list.
        List<String> appRunList = null;


        // Get the context for the fragment.
        context = container.getContext();



        // Get the XML policy file.
        PolicyXmlHandler policy;

        // If the policy file cannot be read, the disabled layout is shown and no adapter is
        // created.
        try {
            // Any exception from this constructor, checked or runtime, leads to the disabled
            // layout.
            policy = new PolicyXmlHandler(context);
        } catch (Exception e) {
            //If the policy file isn't read, show this instead.
            view = inflater.inflate(R.layout.fragment_disabled, container, false);
            // This early return leaves deviceList and adapter as an earlier call set them.
            return view;
        }

        //Get the values from the XML
        if (containerMode) {
            // The container and device policies are read through separate getters. Only the one
            // matching the mode is consulted.
            mandatoryEnabled = policy.isContainerMandatoryEnabled();
            if (mandatoryEnabled) {
                // The lists pass to the adapter unchecked, so a null from either getter reaches
                // PolicyListAdapter as it is.
                appList = policy.getContainerMandatoryApps();
                appRunList = policy.getContainerMandatoryRunApps();
            }
        } else {
            // Bundle.getBoolean returns false for a missing key, so device mode runs both when
            // args is null and when the flag is absent.
            mandatoryEnabled = policy.isMandatoryEnabled();
            if (mandatoryEnabled) {
                appList = policy.getMandatoryApps();
                appRunList = policy.getMandatoryRunApps();
            }
        }

        //If mandatory apps not enabled in the policy file,
        if(!mandatoryEnabled) {
            // The disabled layout gets no adapter; deviceList and adapter keep any older values.
            view = inflater.inflate(R.layout.fragment_disabled, container, false);
        } else {
            // Inflate the view.
            view = inflater.inflate(R.layout.fragment_device_status, container, false);

            // Set the list.
            deviceList = (ListView) view.findViewById(R.id.fragment_devicelist);

            // If the inflated layout has no list view, this returns null rather than a partly
            // built view.
            if (deviceList == null) {
                Log.d(logTag, "Returning null");
                // The host then gets no view for this fragment, although the inflated layout is
                // still stored in view.
                return null;
            }

            // The adapter is built on the application context, not the container's context.
            adapter = new PolicyListAdapter(getActivity().getApplicationContext(), appList, appRunList);

            // A new adapter is made on every call, so both lists are read again from the policy
            // each time the view is created.
            deviceList.setAdapter(adapter);

        }
        // Here view is either the disabled layout or the filled device list.
        return view;
    }



}
