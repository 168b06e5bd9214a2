package com.valtalio.dynamic_defense.security.policy;

import android.content.Context;
import android.util.Log;

import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;

import java.util.List;

/**
 * Reads the mandatory app lists from the policy XML. inContainer selects the container rules over
 * the device rules.
 */
public class PolicyLoader {
	private static final String logTag = PolicyLoader.class.getSimpleName();

	/**
	 * runList true gives the mandatory run list, and false gives the mandatory install list.
	 * Returns null if the policy cannot be read, so callers must check for null.
	 */
	public static List loadPolicyList(Context context, boolean runList,
			boolean inContainer) {
		PolicyXmlHandler xmlHandler;
		
		try {
			xmlHandler = new PolicyXmlHandler(context);
		} catch (Exception e) {
			Log.e(logTag, "Exception Reading Policy");
			return null;
		}
		if (inContainer && runList)
			return xmlHandler.getContainerMandatoryRunApps();

		if (inContainer)
			return xmlHandler.getContainerMandatoryApps();

		if (runList)
			return xmlHandler.getMandatoryRunApps();

		return xmlHandler.getMandatoryApps();
	}
	
	/**
	 * A policy that cannot be read counts as disabled.
	 */
	public static boolean isPolicyEnabled(Context context, boolean inContainer) {
		PolicyXmlHandler xmlHandler;
		
		try {
			xmlHandler = new PolicyXmlHandler(context);
		} catch (Exception e) {
			Log.e(logTag, "Exception Reading Policy");
			return false;
		}

		if (inContainer)
			return xmlHandler.isContainerMandatoryEnabled();

		return xmlHandler.isMandatoryEnabled();
	}
}
