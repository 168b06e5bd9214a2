/*
 * Holds one policy's name and on/off state; two entries are equal when their names match, ignoring
 * case.
 */
package com.valtalio.dynamic_defense.policies;

/**
 * This class is used to store and handle the different policy settings in the application.
 */
public class PolicyEntry {
	private String policyName;
	private boolean enabled;
	
	public PolicyEntry() {
		
	}
	
	/**
	 * Only the text true, in any case, enables the policy; any other text disables it.
	 */
	public PolicyEntry(String name, String enabled) {
		this.policyName = name;
		this.setEnabledFromString(enabled);
	}
	
	public PolicyEntry(String name, boolean enabled) {
		this.policyName = name;
		this.enabled = enabled;
	}
	
	/**
	 * @return the policyName
	 */
	public String getPolicyName() {
		return policyName;
	}

	/**
	 * @param policyName the policyName to set
	 */
	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public void setEnabledFromString(String enabled) {
		this.enabled = enabled.equalsIgnoreCase("True");
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	@Override
	public boolean equals(Object that) {
		// The enabled state is ignored, so indexOf can find an entry by name alone, as
		// PolicyManager does with name-only probe entries.
		if (!(that instanceof PolicyEntry)) {
			return false;
		}
		
		PolicyEntry cthat = (PolicyEntry)that;
		
		return this.policyName.equalsIgnoreCase(cthat.policyName);
	}
}
