/*
 * Creates, removes and configures the Knox container. createContainer copies a bundled wallpaper
 * to external storage, clones the "knox-b2b" configuration type under a new name with that
 * wallpaper, and asks Knox to create a container of that type. applyContainerPolicy reads
 * container features from PolicyXmlHandler, syncs container APKs and enables the container lists
 * and firewall. It then maps each feature onto the container's restriction, misc, location and
 * application policies. ContainerUtils holds the app-side container and lock state, which
 * removeContainer and applyContainerPolicy update.
 */
package com.valtalio.dynamic_defense.devicepolicy;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.LocationPolicy;
import android.app.enterprise.MiscPolicy;
import android.app.enterprise.RestrictionPolicy;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.admin.AdminPolicyManager;
import com.valtalio.dynamic_defense.install.ApkInstaller;
import com.valtalio.dynamic_defense.install.DeviceAdminFacade;
import com.valtalio.dynamic_defense.policies.PolicyEntry;
import com.valtalio.dynamic_defense.policies.PolicyLabels;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.security.FirewallRules;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;
import com.valtalio.dynamic_defense.security.policy.Blacklist;
import com.valtalio.dynamic_defense.devicepolicy.PolicyEnforcer;
import com.valtalio.dynamic_defense.security.policy.Whitelist;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KnoxContainerHelper {
	private final static String TAG = KnoxContainerHelper.class.getSimpleName();
	
	private KnoxContainerHelper() {
	}
	
	/**
	 * The whole body sits inside a SecurityException handler; on that exception the device admin
	 * policy is reset only when DeviceAdminFacade.hasPolicy reports none.
	 */
	public static void createContainer(Context context) {
		String wallPath = Environment.getExternalStorageDirectory().toString() + "/Acme/wallpaper_acme_secure_high.jpg";
		try {
			FileOutputStream fileOutputStream = null;

			// The raw resource is read fully into memory, 1024 bytes per read, before it is
			// written out.
			InputStream inputStream = context.getResources().openRawResource(R.raw.wallpaper_high);

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			byte[] buf = new byte[1024];
			
			try {
				int n;
				// The loop ends when read returns -1 at end of stream.
				while ((n = inputStream.read(buf, 0, buf.length)) >= 0) {
					byteArrayOutputStream.write(buf, 0, n);
				}
				inputStream.close();
				byte[] content = byteArrayOutputStream.toByteArray();
				// Creates the parent directory under external storage so that the FileOutputStream
				// can open the path.
				new File(wallPath).getParentFile().mkdirs();
				fileOutputStream = new FileOutputStream(wallPath);
				fileOutputStream.write(content);
				fileOutputStream.close();	
				
			} catch (IOException e) {
				Log.e(TAG, "createContainer: " + e);
			}
			finally {
		        // On success the stream was already closed inside the try; this second close
		        // covers the case where writing threw.
		        if (fileOutputStream != null) {
		            try {
						fileOutputStream.close();
					} 
		            catch (IOException e) {
						Log.e(TAG, "createContainer has leaked (fileOutputStream)");
					}
		        }		
			}
			
			KnoxConfigurationType baseType = KnoxContainerManager.getConfigurationTypeByName("knox-b2b");
			
			// When the base configuration type is missing, only an error is logged and no
			// container is created.
			if (baseType == null) {
				Log.e(TAG, "Type is null");
			}
			else {
				KnoxConfigurationType newType = baseType.clone("knox-edd-release-1.1");
				File file = new File(wallPath);
				// The cloned type is registered only if the wallpaper file exists. The
				// createContainer call below runs in both cases, using the cloned type's name.
				if (file.exists()) {
					String wallFile = file.toString();
					newType.setCustomHomeScreenWallpaper(wallFile);
					KnoxContainerManager.addConfigurationType(context, newType);
				}
				int result = KnoxContainerManager.createContainer("knox-edd-release-1.1");
				// Only logs the return code. The message labels name the Knox error for each
				// listed negative value, and any other value goes to the default log.
				switch (result) {
					case (-1004):
						Log.d(TAG, "ERROR_NO_ADMIN_APK : " + result);
						break;					
					case (-1005):
						Log.d(TAG, "ERROR_NO_CONFIGURATION_TYPE : " + result);
						break;						
					case (-1008):
						Log.d(TAG, "ERROR_ADMIN_INSTALLATION_FAILED : " + result);
						break;						
					case (-1009):
						Log.d(TAG, "ERROR_ADMIN_ACTIVATION_FAILED : " + result);
						break;						
					case (-1011):
						Log.e(TAG, "ERROR_FILESYSTEM_ERROR : " + result);
						break;						
					case (-1012):
						Log.d(TAG, "ERROR_MAX_LIMIT_REACHED : " + result);
						break;						
					case (-1014):
						Log.d(TAG, "ERROR_INTERNAL_ERROR : " + result);
						break;						
					case (-1016):
						Log.d(TAG, "ERROR_CREATION_ALREADY_IN_PROGRESS: " + result);
						break;						
					case (-1018):
						Log.d(TAG, "ERROR_CREATION_FAILED_TIMA_DISABLED: " + result);
						break;						
					default: 
						Log.d(TAG, "Default : " + result);
						break;				
				}
			}
		}
		catch (SecurityException e) {
			Log.e(TAG, "Create Container: " + e);
			if (!DeviceAdminFacade.hasPolicy(context)) {
				DeviceAdminFacade.resetPolicy(context);
			}
		}
	}
	
	public static boolean containerExists() {
		List<Integer> containers = KnoxContainerManager.getContainers();
		
		// True only for a non-null, non-empty list of Knox container ids.
		return (containers != null && containers.size() > 0);
	}
	
	public static int getContainerId() {
		List<Integer> containers = KnoxContainerManager.getContainers();
		// Returns the first id, or -1 when the list is empty.
		if (containers.size() < 1)
			return -1;
		else 
			return containers.get(0);
	}
	
	public static boolean removeContainer(Context context) {
		Log.d(TAG, "Remove Container");
		boolean result = false;
		// When there is nothing to remove, the call counts as success.
		if (!containerExists()) {
			result = true;
		}
		else {
			// The id comes from ContainerUtils rather than from getContainerId in this class.
			int containerId = ContainerUtils.getContainerId();
			try {
				switch (KnoxContainerManager.removeContainer(containerId)) {
					// Only a return code of 0 is treated as success.
					case 0: 
						result = true;
						break;
						
					default:
						break;
				}
			}
			catch (SecurityException e) {				
				Log.e(TAG, "Error Removing Container: " + e);
				// On a SecurityException, the app-side container and lock state are left as they
				// were.
				return result;
			}
			// App-side state is reset after any remove call that does not throw, even when the
			// return code was not 0.
			ContainerUtils.disableContainer(context);	
			ContainerUtils.clearLocked(context);
		}
		return result;
	}

	/**
	 * Returns silently if the policy XML cannot be loaded, and does nothing unless a Knox
	 * container exists.
	 */
	public static void applyContainerPolicy(Context context) {
		PolicyXmlHandler xmlHandler = null;
		try {
			xmlHandler = new PolicyXmlHandler(context);
		} 
		catch (Exception e) {
			return;
		}
		if (containerExists()) {
			// When ContainerUtils has no record of the container, the existing Knox container is
			// removed; the method then continues on to the manager lookup below.
			if ( !ContainerUtils.isContainerExists(context) )
				KnoxContainerHelper.removeContainer(context);
					
			List<PolicyEntry> policyContainerFeatures = xmlHandler.getContainerFeatures();
			
			// With the container policy off, every labeled policy name is enabled in alphabetical
			// order and saved back through AdminPolicyManager.
			if ( !xmlHandler.isContainerPolicyEnabled() ) {
				policyContainerFeatures = new ArrayList<PolicyEntry> ();
				List<String> containerFeatures = PolicyLabels.getLabeledPolicyNames();
				Collections.sort(containerFeatures);
				
				for (String labels: containerFeatures) {
					PolicyEntry entry = new PolicyEntry(labels, "True");
					policyContainerFeatures.add(entry);
				}
				AdminPolicyManager adminPolicyManager = new AdminPolicyManager(context);
				adminPolicyManager.savePolicy(policyContainerFeatures, true);
				adminPolicyManager.saveChanges();
			}
	
			int containerId = getContainerId();
			KnoxContainerManager knox = EnterpriseKnoxManager.getInstance().getKnoxContainerManager(context, containerId);
			if (knox == null) {
				Log.e(TAG, "Error Applying Policy - Container not found");
				return;
			}
		
			// Container Policies
			knox.getRCPPolicy().allowMoveAppsToContainer(true);	
			// The container app rules from the policy XML are passed to the installer as an array.
			ApkInstaller.syncApks(context, xmlHandler.getContainerAppRules().toArray(), true);
						
			enableContainerLists(context);

			FirewallRules.isEnabled(context, true);	
		
			RestrictionPolicy restrictionPolicy = knox.getRestrictionPolicy();
			MiscPolicy miscPolicy = knox.getMiscPolicy();
			LocationPolicy locationPolicy = knox.getLocationPolicy();
			ApplicationPolicy appPolicy = knox.getApplicationPolicy();
			
			// Names match case-insensitively, and entries with other names are ignored. For
			// example, a "camera" entry that is not enabled sets the container camera state to
			// false.
			for (PolicyEntry policy: policyContainerFeatures) {
				boolean enabled = policy.isEnabled();
				String policyName = policy.getPolicyName();
				if (policyName.equalsIgnoreCase("Audio Recording")) {
					restrictionPolicy.allowAudioRecord(enabled);
				}
				else if (policyName.equalsIgnoreCase("Camera")) {
					boolean result = miscPolicy.setCameraState(enabled);
					Log.d(TAG, "Camera worked: \t" + result);
				}
				else if (policyName.equalsIgnoreCase("GPS")) {
					locationPolicy.startGPS(enabled);
					// When the entry is disabled, GPS is stopped and users are also barred from
					// changing its state.
					locationPolicy.setGPSStateChangeAllowed(enabled);
				}
				else if (policyName.equalsIgnoreCase("Google Play")) {
					if ( enabled )
						appPolicy.enableAndroidMarket();
					else
						appPolicy.disableAndroidMarket();
					
				}
				else if (policyName.equalsIgnoreCase("Microphone")) {
					restrictionPolicy.setMicrophoneState(enabled);
				} 
				else if (policyName.equalsIgnoreCase("Video Recording")) {
					restrictionPolicy.allowVideoRecord(enabled);
				} 
			}   
			// The container is marked locked only after every feature has been applied; the early
			// return above skips this step.
			ContainerUtils.setLocked(context);
		}
	}
	
	private static void enableContainerLists(Context context) {
		// Does nothing when both container lists are already enabled.
		if ( Whitelist.isWhitelistEnabled(context, true) && Blacklist.isBlacklistEnabled(context, true)) {
				
		}
		else {
			// Each step runs only if the previous one succeeded
			if ( Whitelist.setContainerWhitelistEnabled(context) && Blacklist.setContainerBlacklistEnabled(context) )
				FirewallRules.applyContainer(context);
		}
	}
	
}
