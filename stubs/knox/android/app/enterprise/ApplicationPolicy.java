// Stand-in for the Samsung Knox framework: app install, state and black/white lists, in memory.
package android.app.enterprise;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One instance for the device and one per container. A blacklisted package that is not
 * whitelisted cannot be installed; the blacklist entry ".*" stands for every package.
 */
public class ApplicationPolicy {
    private static final String ALL_PACKAGES = ".*";

    private Context context;
    private final Set<String> installed = new LinkedHashSet<>();
    private final Set<String> running = new HashSet<>();
    private final Set<String> disabled = new HashSet<>();
    private final Set<String> blackList = new LinkedHashSet<>();
    private final Set<String> whiteList = new LinkedHashSet<>();
    private final Set<String> uninstallBlocked = new HashSet<>();
    private final Set<String> forceStopBlocked = new HashSet<>();

    /**
     * Stand-in glue: APKs are read with this context's PackageManager. A null context keeps the
     * previous one.
     */
    public ApplicationPolicy with(Context context) {
        if (context != null) {
            this.context = context;
        }
        return this;
    }

    public boolean installApplication(String apkPath, boolean installOnSdCard) {
        // Only parses the archive and records its package; Knox installs the app on the device, on
        // the SD card when installOnSdCard asks, which is ignored here.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (info == null || isBlocked(info.packageName)) {
            return false;
        }
        installed.add(info.packageName);
        return true;
    }

    public boolean updateApplication(String apkPath) {
        return installApplication(apkPath, false);
    }

    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        if (uninstallBlocked.contains(packageName)) {
            return false;
        }
        running.remove(packageName);
        // keepDataAndCache is ignored and nothing is removed from the device; Knox uninstalls the
        // package, keeping its data when asked.
        return installed.remove(packageName);
    }

    /**
     * Returns the packages that could not be uninstalled.
     */
    public List<String> uninstallApplications(List<String> packageNames) {
        List<String> failed = new ArrayList<>();
        for (String packageName : packageNames) {
            if (!uninstallApplication(packageName, false)) {
                failed.add(packageName);
            }
        }
        return failed;
    }

    public boolean isApplicationInstalled(String packageName) {
        return installed.contains(packageName);
    }

    public boolean isApplicationRunning(String packageName) {
        return running.contains(packageName);
    }

    public String[] getInstalledApplicationsIDList() {
        return installed.toArray(new String[0]);
    }

    public boolean startApp(String packageName, String className) {
        if (!installed.contains(packageName) || disabled.contains(packageName)) {
            return false;
        }
        // Only marks the package running; Knox launches the app's activity.
        running.add(packageName);
        return true;
    }

    public boolean setDisableApplication(String packageName) {
        return setApplicationState(packageName, false);
    }

    public boolean setApplicationStateList(String[] packageNames, boolean enable) {
        for (String packageName : packageNames) {
            setApplicationState(packageName, enable);
        }
        return true;
    }

    public boolean getApplicationStateEnabled(String packageName) {
        return !disabled.contains(packageName);
    }

    public void enableAndroidMarket() {
        setApplicationState("com.android.vending", true);
    }

    public void disableAndroidMarket() {
        setApplicationState("com.android.vending", false);
    }

    public void enableYouTube() {
        setApplicationState("com.google.android.youtube", true);
    }

    public void disableYouTube() {
        setApplicationState("com.google.android.youtube", false);
    }

    public boolean addAppPackageNameToBlackList(String packageName) {
        blackList.add(packageName);
        return true;
    }

    public boolean removeAppPackageNameFromBlackList(String packageName) {
        return blackList.remove(packageName);
    }

    public List<AppControlInfo> getAppPackageNamesAllBlackLists() {
        return controlInfo(blackList);
    }

    public boolean addAppPackageNameToWhiteList(String packageName) {
        whiteList.add(packageName);
        return true;
    }

    public boolean removeAppPackageNameFromWhiteList(String packageName) {
        return whiteList.remove(packageName);
    }

    public List<AppControlInfo> getAppPackageNamesAllWhiteLists() {
        return controlInfo(whiteList);
    }

    public boolean setApplicationUninstallationDisabled(String packageName) {
        uninstallBlocked.add(packageName);
        return true;
    }

    public boolean setApplicationUninstallationEnabled(String packageName) {
        uninstallBlocked.remove(packageName);
        return true;
    }

    public boolean addPackagesToForceStopBlackList(List<String> packageNames) {
        forceStopBlocked.addAll(packageNames);
        return true;
    }

    public boolean clearPackagesFromForceStopList() {
        forceStopBlocked.clear();
        return true;
    }

    private boolean setApplicationState(String packageName, boolean enable) {
        if (enable) {
            disabled.remove(packageName);
        } else {
            disabled.add(packageName);
            running.remove(packageName);
        }
        return true;
    }

    private boolean isBlocked(String packageName) {
        return (blackList.contains(packageName) || blackList.contains(ALL_PACKAGES))
                && !whiteList.contains(packageName);
    }

    /**
     * Copies the entries, so callers may remove entries while they walk the result.
     */
    private static List<AppControlInfo> controlInfo(Set<String> entries) {
        AppControlInfo info = new AppControlInfo();
        info.entries = new ArrayList<>(entries);
        return Collections.singletonList(info);
    }
}
