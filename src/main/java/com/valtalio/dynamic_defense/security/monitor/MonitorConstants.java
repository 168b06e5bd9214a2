/*
 * Holds the log tag shared by the SMS and MMS observers.
 */
package com.valtalio.dynamic_defense.security.monitor;

public class MonitorConstants {
	
	static final String tag=MonitorConstants.class.getSimpleName();
	
}
