/*
 * Knox VPN status callback that logs each update, with its profile name, connection state and
 * reason, under the VpnProfileManager tag.
 */
package com.valtalio.dynamic_defense.devicepolicy;

import android.util.Log;

import com.sec.enterprise.knox.EnterpriseVpnStatusCallback;

class VpnStatusListener extends EnterpriseVpnStatusCallback {
	
	final VpnProfileManager owner;
	
	VpnStatusListener(VpnProfileManager parent) {
		super();
		owner = parent;
	}

	@Override
	public void updateStatus(String profileName, int connectionState,
			String reason) {
		Log.i(VpnProfileManager.TAG, "VPN remove connection \"" + profileName + "\" ended with status code: " + connectionState + " and statusString: " + reason);
	}
	
}
