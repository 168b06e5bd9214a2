package com.valtalio.dynamic_defense.util;

/**
 * Reordering these constants changes their ordinal values and any ordinal-based comparison.
 */
public enum ProvisioningType {
	PROV_TYPE_LOCAL, PROV_TYPE_REMOTE, PROV_TYPE_HOME
}
