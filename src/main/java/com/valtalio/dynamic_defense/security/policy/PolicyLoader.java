package com.valtalio.dynamic_defense.security.policy;

import android.content.Context;
import android.util.Log;

import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;

import java.util.List;

/**
 * Reads the mandatory app lists from the policy XML. clear selects the container rules over the
 * device rules.
 */
public class PolicyLoader {
	private static final String logTag = PolicyLoader.class.getSimpleName();

	/**
	 * policyType true gives the mandatory run list, and false gives the mandatory install list.
	 * Returns null if the policy cannot be read, so callers must check for null.
	 */
	public static List loadPolicyList(Context context, boolean policyType,
			boolean clear) {
		PolicyXmlHandler xmlHandler;
		
		try {
			xmlHandler = new PolicyXmlHandler(context);
		} catch (Exception e) {
			Log.e(logTag, "Exception Reading Policy");
			return null;
		}
		if (clear && policyType)
			return xmlHandler.getContainerMandatoryRunApps();

		if (clear)
			return xmlHandler.getContainerMandatoryApps();

		if (policyType)
			return xmlHandler.getMandatoryRunApps();

		return xmlHandler.getMandatoryApps();
	}
	
	/**
	 * A policy that cannot be read counts as disabled.
	 */
	public static boolean isPolicyEnabled(Context context, boolean clear) {
		PolicyXmlHandler xmlHandler;
		
		try {
			xmlHandler = new PolicyXmlHandler(context);
		} catch (Exception e) {
			Log.e(logTag, "Exception Reading Policy");
			return false;
		}

		if (clear)
			return xmlHandler.isContainerMandatoryEnabled();

		return xmlHandler.isMandatoryEnabled();
	}
}
