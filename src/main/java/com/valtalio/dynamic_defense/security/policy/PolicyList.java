/*
 * Holds a raw list of package-name strings and an enabled flag, and is extended by Blacklist and
 * Whitelist. Subclass constructors may replace entries with a list taken from the policy handler.
 */
package com.valtalio.dynamic_defense.security.policy;

import java.util.ArrayList;
import java.util.List;

public class PolicyList {
	protected boolean enabled;
	protected List entries; 
	
	public PolicyList(){
		entries = new ArrayList();
	}
	
	public List getEntries(){
		return this.entries;
	}
	
	public void setEnabled(boolean b){
		this.enabled = b;
	}
	
	public String getEntry(int i){
		return (String) entries.get(i);
	}
	
	public void addEntry(String packageName){
		entries.add(packageName);
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public void removeEntry(int index) {
		entries.remove(index);
	}
	
	/**
	 * Matching ignores case. A null packageName matches nothing.
	 */
	public boolean containsEntry(String packageName){
		for(String listEntries : (List<String>)this.entries){
			if(listEntries.equalsIgnoreCase(packageName)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each element is cast to String, so a non-String entry throws ClassCastException.
	 */
	public String[] toArray() {
		Object[] array = entries.toArray();
		String[] stringArray = new String[array.length];
		
		int i = 0;
		for(Object o : array){
			stringArray[i++] = (String) o;
		}
		
		return stringArray;
	}
}
