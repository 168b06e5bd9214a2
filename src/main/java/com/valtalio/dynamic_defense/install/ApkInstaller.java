/*
 * Wraps AppInstaller and the InstalledFileStore records so that the APK files found on disk can be
 * brought in line with what is recorded as installed. syncApks drives the main path: it builds
 * InstalledFile records, lets reconcileFiles split them into new, changed and removed sets, then
 * runs installApks, updateApks and uninstallApks between removeProtection and setProtection. Each
 * of those helpers changes the store only after the matching AppInstaller call succeeds. The rule
 * loaders parse the policy afresh through PolicyXmlHandler on every call.
 */
package com.valtalio.dynamic_defense.install;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtalio.dynamic_defense.devicepolicy.AppInstaller;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;
import com.valtalio.dynamic_defense.security.policy.PackageScanner;
import com.valtalio.dynamic_defense.security.policy.PolicyList;
import com.valtalio.dynamic_defense.util.AppGlobals;
import com.valtalio.dynamic_defense.util.InstalledFile;
import com.valtalio.dynamic_defense.util.InstalledFileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that install, update and remove APKs kept under AppGlobals.valtalioDirectory +
 * "applications/". Results are recorded in InstalledFileStore, and the per-target "done" flags are
 * written to the default preferences.
 */
public class ApkInstaller {
    static final String TAG = ApkInstaller.class.getSimpleName();

    /**
     * Returns null when the policy cannot be parsed, so callers have to handle a null list.
     */
    public static PolicyList loadAppRules(Context context) {
        PolicyXmlHandler xmlHandler;
        try {
            xmlHandler = new PolicyXmlHandler(context);
        } catch (Exception e) {
            Log.e(TAG, "policy is bad");
            return null;
        }
        return xmlHandler.getAppRules();
    }

    /**
     * filename is joined directly onto the applications directory with no extension added, and the
     * package name is read from the archive through PackageManager; if no such file exists the
     * method logs and returns null.
     */
    public static String getArchivePackageName(Context context, String filename) {
        String dirpath = AppGlobals.valtalioDirectory + "applications/";
        String packageName = null;
        String apkLocation = dirpath + filename;

        if (!new File(apkLocation).exists()) {
            Log.e(TAG, "Couldnt get package name: " + apkLocation);
        } else {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkLocation, 0);
            packageName = info.packageName;
            Log.d(TAG, "pkgName: " + packageName);
        }
        return packageName;
    }

    /**
     * Sets only the flag for the given target; areAppsInstalled needs both flags before it reports
     * true.
     */
    public static void markAppsDone(Context context, boolean containerEnabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (containerEnabled) {
            editor.putBoolean("container_applications_done", true);
        } else {
            editor.putBoolean("device_applications_done", true);
        }
        editor.apply();
    }

    /**
     * installedFile.path is resolved against the applications directory. On success the record is
     * stored before the APK is deleted, and deleteApkFile may keep the file if container rules
     * name it. On failure nothing is recorded and the APK stays on disk.
     */
    public static boolean installApk(Context context, InstalledFile installedFile, boolean containerEnabled) {
        InstalledFileStore fileStore = new InstalledFileStore(context);
        String filename = AppGlobals.valtalioDirectory + "applications/" + installedFile.path;
        boolean returnval = AppInstaller.installApp(context, filename, containerEnabled);

        if (returnval) {
            fileStore.addFileRecord(installedFile, containerEnabled);
            deleteApkFile(context, filename);
        }
        return returnval;
    }

    public static boolean uninstallApp(Context context, String pkgName, boolean containerEnabled) {
        return AppInstaller.uninstallApp(context, pkgName, containerEnabled);

    }

    /**
     * Tries every file even after a failure and returns false if any install failed; an empty list
     * returns true.
     */
    public static boolean installApks(Context context, List<InstalledFile> files, boolean containerEnabled) {
        boolean returnval = true;

        if (files.size() == 0) {
            Log.v(TAG, "No device apps to install");
        } else {
            for (InstalledFile file : files) {
                if (installApk(context, file, containerEnabled) == false) {
                    Log.e(TAG, "Error installing " + file.path);
                    returnval = false;
                }
            }
        }
        return returnval;
    }

    /**
     * updates maps each new file record to the record it replaces. Only a successful update
     * rewrites the stored record, found by the previous record's path and group, to the new path,
     * group, hash and info.
     */
    public static boolean updateApks(Context context,
                                     Map<InstalledFile, InstalledFile> updates,
                                     boolean is_core,
                                     boolean containerEnabled) {
        boolean returnval = true;
        if (updates.size() == 0) {
            return returnval;
        }

        String path;
        // Core updates read from the app's private files directory; all other updates come from
        // the shared applications directory.
        if (is_core) {
            path = context.getFilesDir().toString();
        } else {
            path = AppGlobals.valtalioDirectory + "applications/";
        }

        InstalledFileStore fileStore = new InstalledFileStore(context);

        for (InstalledFile key : updates.keySet()) {
            try {
                String filename = path + key.path;
                if (!AppInstaller.updateApp(context, filename, containerEnabled)) {
                    Log.w(TAG, "Could not update " + filename);
                    returnval = false;
                } else {
                    InstalledFile prev = updates.get(key);
                    fileStore.updateFile(fileStore.findFile(prev.path, prev.group, containerEnabled),
                            key.path, key.group, key.hash, key.info, containerEnabled);
                }
            }
            catch (SecurityException se) {
                Log.e(TAG, "Security exception installing " + key.path);
            }
        }
        return returnval;
    }

    /**
     * list holds file names with extensions as found in the applications directory. For example,
     * "browser.apk" gives a record with path "browser", the extension from getExtension, and the
     * package name read from the archive.
     */
    public static boolean syncApks(Context context, String[] list, boolean containerEnabled) {
        boolean returnval = true;

        List<InstalledFile> applications = new ArrayList<InstalledFile>();
        for (String file : list) {
            String extension = InstalledFileStore.getExtension(file);
            String pkgName = getArchivePackageName(context,
                    InstalledFileStore.stripExtension(file));
            String path = InstalledFileStore.stripExtension(file);
            InstalledFile installedFile = new InstalledFile(path,
                    "applications/",
                    extension,
                    pkgName);
            applications.add(installedFile);
        }

        InstalledFileStore fileStore = new InstalledFileStore(context);
        HashMap<InstalledFile, InstalledFile> updateList = new HashMap<InstalledFile, InstalledFile>();
        List<InstalledFile> newApplications = new ArrayList<InstalledFile>();
        List<InstalledFile> uninstallApplications = new ArrayList<InstalledFile>();

        // reconcileFiles fills the three output collections by comparing these records with what
        // the store holds for this group and target.
        fileStore.reconcileFiles(applications,
                "applications/",
                containerEnabled,
                newApplications,
                updateList,
                uninstallApplications);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // If the container target is requested but no Knox container exists, nothing is installed
        // and the container flag is still set, so provisioning can finish.
        if (containerEnabled && !ContainerUtils.hasKnoxContainer()) {
            editor.putBoolean("container_applications_done", true);
            editor.apply();
            return true;
        }

        // removeProtection runs before any package change and setProtection after all of them.
        // Keep the install, update and remove steps between these two calls.
        PackageScanner.removeProtection(context, containerEnabled);

        boolean newAppsReturn;
        boolean updateAppsReturn;
        boolean removeAppsReturn;

        // The three results are kept in separate variables, so each step runs even if an earlier
        // one failed; only the combined result reports the failure.
        newAppsReturn = ApkInstaller.installApks(context, newApplications, containerEnabled);
        updateAppsReturn = ApkInstaller.updateApks(context, updateList,
                /* is_core = */ false, containerEnabled);
        removeAppsReturn = ApkInstaller.uninstallApks(context, uninstallApplications, containerEnabled);
        returnval = newAppsReturn && updateAppsReturn && removeAppsReturn;

        PackageScanner.setProtection(context, containerEnabled);

        // The done flag is written whether or not every step succeeded.
        if (containerEnabled) {
            editor.putBoolean("container_applications_done", true);
        } else {
            editor.putBoolean("device_applications_done", true);
        }
        editor.apply();
        return returnval;
    }

    /**
     * Same as loadAppRules but reads the container app rules; it also returns null for a bad
     * policy.
     */
    public static PolicyList loadContainerAppRules(Context context) {
        PolicyXmlHandler xmlHandler;
        try {
            xmlHandler = new PolicyXmlHandler(context);
        } catch (Exception e) {
            Log.e(TAG, "policy is bad");
            return null;
        }
        return xmlHandler.getContainerAppRules();
    }


    /**
     * Uses each record's info as the package name. A record is removed from the store only after
     * its uninstall succeeds. A SecurityException stops the remaining uninstalls and makes the
     * result false; an empty list returns true.
     */
    public static boolean uninstallApks(Context context, List<InstalledFile> files, boolean containerEnabled) {
        boolean returnval = true;
        if (files.size() == 0) {
            return returnval;
        }

        InstalledFileStore fileStore = new InstalledFileStore(context);
        try {
            for (InstalledFile installedFile : files) {
                if (uninstallApp(context, installedFile.info, containerEnabled)) {
                    Log.d(TAG, installedFile.info + " successfully removed from the device");
                    fileStore.removeFile(installedFile, containerEnabled);
                } else {
                    Log.e(TAG, "Could not uninstall " + installedFile.info + " from the device");
                    returnval = false;
                }
            }
        }
        catch (SecurityException se) {
            Log.w(TAG, "Security Exception: " + se);
            returnval = false;
        }
        return returnval;

    }

    public static boolean isAppInstalled(Context context, String pkgName, boolean containerEnabled) {
        return AppInstaller.isAppInstalled(context, pkgName, containerEnabled);
    }

    /**
     * Returns at once; progress and completion are visible only through the preferences that
     * ApkInstallThread writes.
     */
    public static void startInstallThread(Context context) {
        Log.d(TAG, "Starting APK install thread");
        new Thread(new ApkInstallThread(context)).start();
    }

    public static boolean areAppsInstalled(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean device_apps_done = sp.getBoolean("device_applications_done", false);
        boolean container_apps_done = sp.getBoolean("container_applications_done", false);

        // True only when both the device pass and the container pass have finished.
        return device_apps_done && container_apps_done;
    }

    /**
     * Collects the info value of every stored record in the applications group for the target,
     * skipping records whose info is null.
     */
    public static List<String> listInstalledApkNames(Context context, boolean containerEnabled) {
        List<String> out = new ArrayList<String>();
        InstalledFileStore fileStore = new InstalledFileStore(context);
        List<InstalledFile> records;
        records = fileStore.findFiles("applications/", containerEnabled);
        for (InstalledFile record : records) {
            if (record.info != null) {
                out.add(record.info);
            }
        }

        return out;
    }

    /**
     * Runs after a successful install and deletes the APK unless its file name matches a container
     * app rule. For example, the rule "mail.apk" becomes "mail" after stripping, so a file named
     * "mail" is kept on disk.
     */
    private static void deleteApkFile(Context context, String filename) {
        PolicyList container_rules = ApkInstaller.loadContainerAppRules(context);
        PolicyList auth_rules = new PolicyList();

        File file = new File(filename);
        if (file.exists()) {
            // strip the extension blindly, so that only the filename remains
            for (String rule : container_rules.toArray()) {
                auth_rules.addEntry(InstalledFileStore.stripExtension(rule));
            }
            boolean entryInPolicy = auth_rules.containsEntry(file.getName());
            if (!entryInPolicy) {
                // A failed delete is only logged; the install still counts as successful.
                if (file.delete() == false) {
                    Log.e(TAG, "Unable to delete application: " + file.getName());
                }
            }
        }
    }
}
