/*
 * Lists the settings of the current VPN as label and value rows. The constructor picks a type from
 * which inputs are present, then buildLabels and parseParams fill two parallel lists, and the
 * entries at the same position form one row. getCount follows the values list and getView reads
 * both. The static helpers turn numeric codes into readable text.
 */
package com.valtalio.dynamic_defense.mvc.views.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtalio.dynamic_defense.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter class showing the details for the current vpn setting.
 */
public class VpnDetailsAdapter extends BaseAdapter {

    private final static String TAG = VpnDetailsAdapter.class.getSimpleName();

    private List labels;
    private List values;

    /**
     * args holds ready display values for the IKEv2 case. state is null, "BIND ERROR" in any
     * letter case, or a JSON string for the SSL case.
     */
    public VpnDetailsAdapter(ArrayList args, String state) {

        int type;

        // Non-null args with a null or "BIND ERROR" state give type 9, and null args with any
        // other state give type 10. Both null, or args with another state, reach the else branch,
        // which returns before labels and values are set, so both stay null.
        if (args != null && (state == null || state.equalsIgnoreCase("BIND ERROR"))) {
            // IKEv2 vpn
            type = 9;
        } else if (args == null && state != null) {
            // SSL vpn
            type = 10;
        } else {
            Log.e(TAG,"Error creating vpn, unspecified type");
            return;
        }
        labels = buildLabels(type);
        values = parseParams(type, state, args);
    }

    private List parseParams(int type, String state, ArrayList args) {

        ArrayList out = new ArrayList();

        // The caller's list is used as it is, so its order must follow the 24 labels built for
        // type 9.
        if (type == 9) {
            // the arguments are shown as given
            out = args;
        } else if (type == 10) {
            // Expects KNOX_VPN_PARAMETERS holding ssl.basic and profile_attribute, and adds six
            // values in the order of the type 10 labels. A missing key or a wrong type throws
            // JSONException, which is logged, and whatever was added up to then is returned. For
            // example, a missing host leaves only "SSL" and the profile name, so two rows show.
            try {
                JSONObject json = new JSONObject(state);
                JSONObject properties, basic, profile;
                properties = json.getJSONObject("KNOX_VPN_PARAMETERS");
                basic = properties.getJSONObject("ssl").getJSONObject("basic");
                profile = properties.getJSONObject("profile_attribute");
                out.add("SSL");
                out.add(profile.getString("profileName"));
                out.add(profile.getString("host"));

                int authtype = basic.getInt("authentication_type");
                out.add(authTypeName(authtype));
                out.add(Boolean.toString(profile.getBoolean("isUserAuthEnabled")));
                out.add(valueOrNone(basic.getString("username")));
            } catch (JSONException e) {
                Log.e(TAG, "JSONException: " + e);
            }
        }

        return out;
    }

    /**
     * Type 10 gets six labels to match parseParams; any other type gets an empty list.
     */
    private List buildLabels(int type) {
        ArrayList out = new ArrayList();

        if (type == 9) {
            out.add("VPN Type: ");
            out.add("Connection name ");
            out.add("Gateway: ");
            out.add("Authentication: ");
            out.add("Backup server enabled: ");
            out.add("Backup server: ");
            out.add("IKE version: ");
            out.add("DH Group: ");
            out.add("Phase 1 mode: ");
            out.add("Pre-shared key: ");
            out.add("User authentication: ");
            out.add("Username: ");
            out.add("Password: ");
            out.add("Suite B algorithms: ");
            out.add("Dead peer detect: ");
            out.add("MOBIKE: ");
            out.add("Split tunneling: ");
            out.add("Per-app vpn: ");
            out.add("PFS: ");
            out.add("IPSec group name: ");
            out.add("Forward routes: ");
            out.add("IPSec ID type: ");
            out.add("User certificate: ");
            out.add("CA certificate: ");
        } else if (type == 10) {
            out.add("VPN Type: ");
            out.add("Connection name: ");
            out.add("Gateway: ");
            out.add("Authentication: ");
            out.add("User Authentication: ");
            out.add("Username: ");
        }

        return out;
    }

    /**
     * Null and the empty string both become "(none)"; any other value is returned unchanged.
     */
    public static String valueOrNone(String value) {
        if (value == null || value.equalsIgnoreCase("")) {
            return "(none)";
        }
        return value;
    }

    /**
     * Null gives an empty string. The regex "." matches any character except line terminators, so
     * "abc" becomes "***", the same length.
     */
    public static String maskString(String pass) {
        if (pass == null) {
            return "";
        }
        // replace each character with a star
        return pass.replaceAll(".", "*");
    }

    /**
     * Codes 1 to 6 have names; anything else, including 0, gives "Unknown".
     */
    public static String authTypeName(int authtype) {
        String out;

        switch(authtype) {
            case 1: out = "Certificates"; break;
            case 2: out = "Pre-shared Key"; break;
            case 3: out = "Hybrid RSA"; break;
            case 4: out = "EAP-MD5"; break;
            case 5: out = "EAP-MSCHAPv2"; break;
            case 6: out = "CAC"; break;
            default: out = "Unknown";
        }

        return out;
    }

    public static String idTypeName(int idtype) {
        String out;

        switch(idtype) {
            case 0: out = "Default"; break;
            case 1: out = "IPv4 Address"; break;
            case 2: out = "FQDN"; break;
            case 3: out = "User FQDN"; break;
            case 11: out = "IKE Key"; break;
            default: out = "Unknown";
        }

        return out;
    }

    public static String encryptionName(int cmode) {
        String out;

        switch(cmode) {
            case 0: out = "Auto/None"; break;
            case 1: out = "AES-GCM 128"; break;
            case 2: out = "AES-GCM 256"; break;
            case 3: out = "GMAC 128"; break;
            case 4: out = "GMAC 256"; break;
            default: out = "Unknown";
        }

        return out;
    }

    /**
     * Only 0 gets a label, "Auto (0)"; any other group is shown as its number, so 14 becomes "14".
     */
    public static String dhGroupName(int dhn) {
        String out;

        switch(dhn) {
            case 0: out = "Auto (0)"; break;
            default: out = Integer.toString(dhn);
        }

        return out;
    }

    /**
     * 0, 1 and 2 map to Disabled, Manual and Auto; other values give "Unknown".
     */
    public static String modeName(int mode) {
        String out;

        switch(mode) {
            case 1: out = "Manual"; break;
            case 2: out = "Auto"; break;
            case 0: out = "Disabled"; break;
            default: out = "Unknown";
        }

        return out;
    }

    /**
     * Only 2 and 4 are named, so 3 gives "Unknown".
     */
    public static String phase1ModeName(int mode) {
        String out;

        switch(mode) {
            case 2: out = "Main Mode"; break;
            case 4: out = "Agressive Mode"; break;
            default: out = "Unknown";
        }

        return out;
    }

    @Override
    public int getCount() {
        // Values is null only when the constructor returned early, and then the list shows no
        // rows.
        if (values == null) {
            return 0;
        } else {
            return values.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (values == null) {
            return "";
        } else {
                return values.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VpnDetailsHolder holder;

        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Check do we need to inflate new view or use existing
        if (convertView == null) {

            // Inflate row, create holder
            convertView = inflater.inflate(R.layout.list_status, parent, false);
            // status1 is passed as the value view and policy1 as the label view, in the argument
            // order VpnDetailsHolder expects.
            holder = new VpnDetailsHolder(this,
                    (TextView) convertView.findViewById(R.id.status1),
                    (ImageView) convertView.findViewById(R.id.image1),
                    (TextView) convertView.findViewById(R.id.policy1));
            convertView.setTag(holder);
        } else {
            holder = (VpnDetailsHolder) convertView.getTag();
            // A recycled row gets its icon set to the border drawable before it is shown again.
            holder.icon.setImageResource(R.drawable.border);
        }

        // Position is always below values.size() because getCount reports that size.
        holder.labelText.setText((CharSequence)labels.get(position));
        holder.valueText.setText((CharSequence)values.get(position));

        return convertView;
    }
}
