/*
 * Decides which device and container features the stored policy allows, and applies them.
 * initPolicies applies the stored entries when the stored policy is enabled. Otherwise it builds a
 * default policy, fetches the Knox key and saves the defaults through AdminPolicyManager. The
 * query methods look features up in the stored policy, first translating event names to feature
 * keys in the by-name variants, and allow a feature when no policy can be read. migratePolicyFile
 * and restorePolicyFile move policy.xml between external storage and the app's private files, in
 * opposite directions.
 */
package com.valtalio.dynamic_defense.policies;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.valtalio.dynamic_defense.admin.AdminPolicyManager;
import com.valtalio.dynamic_defense.devicepolicy.PolicyEnforcer;
import com.valtalio.dynamic_defense.install.CertInstaller;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.security.device.DeviceEventNameMapper;
import com.valtalio.dynamic_defense.security.container.EventFeatureMapper;
import com.valtalio.dynamic_defense.util.AppGlobals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PolicyManager {
	private static final String logTag = PolicyManager.class.getSimpleName();
	
	public static boolean applyDefaultPolicies(Context context) {
		 //Generate default policy list
        List<PolicyEntry> enabledPolicies = new ArrayList<PolicyEntry>();
        // The list is sorted in place, so the defaults come out in alphabetical order; every
        // policy starts enabled except Unknown Sources and USB Debugging.
        List<String> allPolicies = PolicyCatalog.getAllPolicyNames();
        
        Collections.sort(allPolicies);
        
        // Verbose Alerts is added here and removed below. The removal finds it by name alone,
        // because PolicyEntry equality ignores the enabled flag.
        for (String p : allPolicies) {
        	 if (p.equalsIgnoreCase("Unknown Sources")) {
             	enabledPolicies.add(new PolicyEntry(p, false));
             } else if (p.equalsIgnoreCase("USB Debugging")) {
             	enabledPolicies.add(new PolicyEntry(p, false));
             } else {
             	enabledPolicies.add(new PolicyEntry(p, true));
             }
        }
        
        // Remove the verbose alerts option
        enabledPolicies.remove(enabledPolicies.indexOf(new PolicyEntry("Verbose Alerts", true)));
		
		// Fetch knox and check
        KnoxKeyFetchTask fetchTask = new KnoxKeyFetchTask();
        
		// get blocks the calling thread until the download finishes. A null key or any exception
		// from the task shows a toast and returns false before any policy is saved.
		fetchTask.execute();
		
		try {
			String knoxPremiumKey = fetchTask.get();
			
			if (knoxPremiumKey == null) {
				Log.e(logTag, "Failed to get Knox Premium Key from server.");
				Toast.makeText(context, "Error: Failed to contact license server for Knox key.  Check internet connection or use a different provisioning method.", Toast.LENGTH_LONG).show();
				return false;
			} else {
				Log.d(logTag, "Got Knox Premium key from server");
				AppGlobals.saveKnoxLicense(context, knoxPremiumKey);
			}
		} catch (Exception e) {
			Log.e(logTag, "Exception while trying to get Knox Premium Key from server.");
			Toast.makeText(context, "Error: Failed to contact license server for Knox key.  Check internet connection or use a different provisioning method.", Toast.LENGTH_LONG).show();
			return false;
		}
		
		// Save all policies
		AdminPolicyManager adminPolicyManager;
		adminPolicyManager = new AdminPolicyManager(context);
		
		// savePolicy and then saveChanges persist the defaults; this point is reached only after
		// the Knox key was saved.
		adminPolicyManager.savePolicy(enabledPolicies, false);
		adminPolicyManager.saveChanges();
		
		return true;
	}
	
	public static boolean getPolicyState(Context c, String policyName, boolean isContainer) {
		return PolicyEnforcer.getPolicyState(c, policyName, isContainer);
	}
	
	public static void initPolicies(Context context) {
		 PolicyXmlHandler pxh;
		 
		 // Setup the policies for use
		 try {
			 // If the stored policy cannot be loaded, neither the stored nor the default policies
			 // are applied.
			 pxh = new PolicyXmlHandler(context);
		 } catch (Exception e) {
			 return;
		 }
		 
		 if (pxh.isPolicyEnabled()) {
			 PolicyEnforcer.applyPolicyEntries(context, pxh.getFeatures());
		 } else {
			// The result of applyDefaultPolicies is ignored here; after a failed Knox fetch
			// nothing has been saved.
			applyDefaultPolicies(context);
		}
	}
	
	public static boolean getPolicyStateByName(Context context, String policy, boolean isContainer) {
		String policyKey;
		
		// Container and device event names go through different mappers; a name that has no key is
		// treated as allowed.
		if (isContainer) {
			policyKey = EventFeatureMapper.toFeatureName(policy);
		} else {
			policyKey = DeviceEventNameMapper.toFeatureName(policy);
		}
		
		if (policyKey != null) {
			return getPolicyState(context, policyKey, isContainer);
		} else {
			return true;
		}
	}
	
	/**
	 * Copies the external policy.xml into private storage and deletes the external copy only after
	 * the write succeeded.
	 */
	public static void migratePolicyFile(Context context) {
        File ff = new File(Environment.getExternalStorageDirectory() + "/Valtalio/policy.xml");
        
        if (ff.exists()) {
        	Log.d(logTag, "External policy exists, moving to internal storage");

        	File internalStoragePolFile = new File(context.getFilesDir().toString() + "/policy.xml");
        	
        	if (internalStoragePolFile.exists()) {
        		Log.d(logTag, "Internal policy exists");
        		
    			// openFileOutput in private mode replaces the file's contents anyway, so a failed
    			// delete is only logged.
    			if (!internalStoragePolFile.delete()) {
    	        	Log.e(logTag, "unable to delete old external policy");
    	        }
        	} else {
        		Log.d(logTag, "Internal policy found found");
        	}
        	
        	// The try closes the stream also when reading or writing throws.
        	try (FileOutputStream polOut = context.openFileOutput("policy.xml", Context.MODE_PRIVATE)) {
        		polOut.write(CertInstaller.readFileBytes(ff));
        		
        		polOut.close();
        		
        		Log.d(logTag, "moved to internal file");
        		
    	        if (!ff.delete()) {
    	        	Log.e(logTag, "Unable to delete external policy");
    	        }
        	} catch (IOException e) {
        		Log.e(logTag, "movePolicyInternal: " + e);
        	}
        	
        	// Signing runs whenever an external file was found, whether or not the copy succeeded.
        	PolicySecurity.signPolicyFile(context);
        } else {
        	Log.d(logTag, "External policy not found");
        }
        
	}
	
	public static boolean isPolicyEnabledByName(Context c, String name, boolean isContainer) {
		String policyKey;
		
		if (isContainer) {
			policyKey = EventFeatureMapper.toFeatureName(name);
		} else {
			policyKey = DeviceEventNameMapper.toFeatureName(name);
		}
		
		// Unlike getPolicyStateByName, a name without a feature key counts as not enabled here.
		if (policyKey != null) {
			return isPolicyEnabled(c, policyKey, isContainer);
		} else {
			return false;
		}
	}
	
	/**
	 * Copies the private policy.xml back to the external Valtalio folder and then deletes the
	 * private copy. It returns true also when no private file exists; only an IOException or
	 * SecurityException gives false, and the finally block closes the stream in every case.
	 */
	public static boolean restorePolicyFile(Context context) {
		FileOutputStream polOut = null;
    	
    	File externalStorageFile;
    	File internalStorageFile;
    	
    	Log.v(logTag, "Reversing policy file move.");
		
    	try {
    		externalStorageFile = new File(Environment.getExternalStorageDirectory() + "/Valtalio/policy.xml");
    		internalStorageFile = new File(context.getFilesDir().toString() + "/policy.xml");
    		
    		if (internalStorageFile.exists()) {
    			polOut = new FileOutputStream(externalStorageFile);
    			byte[] stuff = CertInstaller.readFileBytes(internalStorageFile);
    			polOut.write(stuff, 0, stuff.length);
    			polOut.flush();
    			
    			internalStorageFile.delete();
    		} else {
    			Log.v(logTag, "Does not exist: " + internalStorageFile.toString());
    		}
    	} catch (IOException e) {
    		Log.e(logTag, "Failed reversing policy move.");
    		return false;
    	} catch (SecurityException e) {
    		Log.e(logTag, "Failed reversing policy move.");
    		return false;
    	} finally {
    		if (polOut != null) {
    			try {
    				polOut.close();
    			} catch (IOException e) {
    				Log.e(logTag, "PolicyHandler has leaked");
    			}
    		}
    	}
		
		return true;
	}
	
	public static boolean isPolicyEnabled(Context context, String policy, boolean isContainer) {
		PolicyXmlHandler pxh;
		
		// The probe entry carries only the name, since PolicyEntry equality compares names
		// ignoring case.
		PolicyEntry policyEntry = new PolicyEntry();
		
		policyEntry.setPolicyName(policy);
		
		try {
			pxh = new PolicyXmlHandler(context);
		} catch (Exception e) {
			// A policy that cannot be read restricts nothing, so every feature reads as enabled.
			return true;
		}
		
		List<PolicyEntry> policies;
		
		// PolicyXmlHandler keeps container features and device features in separate lists.
		if (isContainer) {
			policies = pxh.getContainerFeatures();
		} else {
			policies = pxh.getFeatures();
		}
		
		int index = policies.indexOf(policyEntry);
		// A feature the policy does not name is not restricted.
		if (index < 0) {
			return true;
		}
		PolicyEntry pe = policies.get(index);

		// For example, a stored device entry camera set to false makes isPolicyEnabled(c,
		// "Camera", false) return false, while a key missing from the list returns true.
		return pe.isEnabled();
	}
	
	public static boolean isGpsOn(Context context) {
		return PolicyEnforcer.isGpsOn(context);
	}
}
