/*
 * Static helpers that keep two container flags in the app's default SharedPreferences and pass
 * container work to KnoxContainerHelper. The stored "knox-container-exists" flag records that a
 * container should exist, while hasKnoxContainer asks the helper whether one exists right now; the
 * watchdog compares the two to decide whether to create one. The "knox-locked" flag seeds
 * ContainerManager.locked when a manager is built.
 */
package com.valtalio.dynamic_defense.security.container;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtalio.dynamic_defense.devicepolicy.KnoxContainerHelper;

public class ContainerUtils {
    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private ContainerUtils() { }

    private static final String tag = ContainerUtils.class.getSimpleName();

    public static boolean hasKnoxContainer() {
        return KnoxContainerHelper.containerExists();
    }

    public static int getContainerId() { return KnoxContainerHelper.getContainerId(); }

    /**
     * Returns false when the key was never written, so a fresh install counts as having no
     * container.
     */
    public static boolean isContainerExists(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("knox-container-exists", false);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
     * following isContainerExists call already sees true.
     */
    public static void enableContainer(Context context) {
        Log.v(tag, "Enabling Container");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("knox-container-exists", true);
        editor.apply();
    }

    public static void disableContainer(Context context) {
        Log.v(tag, "Disabling Container");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("knox-container-exists", false);
        editor.apply();
    }

    public static boolean isLocked(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("knox-locked", false);
    }

    /**
     * Runs the policy task on a new thread and returns at once; the watchdog waits a fixed time
     * afterwards instead of joining it.
     */
    public static void applyContainerPolicyInBackground(Context context) {
        new Thread(new ContainerPolicyTask(context)).start();
    }

    public static void setLocked(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("knox-locked", true);
        editor.apply();
    }

    public static void clearLocked(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("knox-locked", false);
        editor.apply();
    }
    public static void createContainer(Context context) {
        KnoxContainerHelper.createContainer(context);
    }

    /**
     * Removes the container through KnoxContainerHelper.removeContainer, as its callers (container
     * removal, wipe_container and uninstall) need.
     */
    public static boolean removeContainer(Context context) {
        return KnoxContainerHelper.removeContainer(context);
    }

}
