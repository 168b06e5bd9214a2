/*
 * Logs the result of a VPN bind broadcast. On the matching action, compared without regard to
 * case, it reads the vendor, result and vpn_bind_cid from the extras and writes them as one debug
 * entry. Nothing is stored or acted on.
 */
package com.valtalio.dynamic_defense.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class VpnBindReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equalsIgnoreCase("com.samsung.android.mdm.VPN_BIND_RESULT")) {

            Bundle vpnStateBundle = intent.getExtras();

            String vpn_bind_vendor;

            Boolean vpn_bind_result;

            int vpn_bind_cid;


            // Vendor defaults to "none" when absent. A missing result reads as false and a missing
            // vpn_bind_cid as 0.
            vpn_bind_vendor = vpnStateBundle.getString("vpn_bind_vendor", "none");

            vpn_bind_result = vpnStateBundle.getBoolean("vpn_bind_result");

            vpn_bind_cid = vpnStateBundle.getInt("vpn_bind_cid");

            Log.d("VPN_BIND_RECEIVER", "Vendor name: " +
                    vpn_bind_vendor +
                    "\nStatus:      " +
                    Boolean.toString(vpn_bind_result) +
                    "\nCID:         " +
                    Integer.toString(vpn_bind_cid));

        }

    }
}
