package com.valtalio.dynamic_defense.util;

/**
 * Reordering these constants changes their ordinal values and any ordinal-based comparison.
 */
public enum MessageType {
	EMPTY, LOCAL_ATTESTATION, HEARTBEAT, SLOW_ATTESTATION, VNOTIFICATION
}
