/*
 * Runs LicenseServerClient.downloadKnoxKey on a background thread; applyDefaultPolicies waits for
 * the result and treats null as failure.
 */
package com.valtalio.dynamic_defense.policies;

import android.os.AsyncTask;

import com.valtalio.dynamic_defense.license.LicenseServerClient;

public class KnoxKeyFetchTask extends AsyncTask<Void, Integer, String> {

	@Override
	protected String doInBackground(Void... params) {
		return LicenseServerClient.downloadKnoxKey();
	}

}
