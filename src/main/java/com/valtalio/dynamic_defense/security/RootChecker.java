/*
 * Keeps static root-check state shared by all callers, backed by a native library loaded through
 * JNA. initialize must run first: it clears both flags and loads the library. A load failure is
 * itself reported to the service as root detected and leaves no checker. checkRoot and isNotRooted
 * then call the native function and compare its result with AppGlobals thresholds.
 */
package com.valtalio.dynamic_defense.security;

import android.util.Log;

import com.valtalio.dynamic_defense.util.AppGlobals;
import com.sun.jna.Native;

/**
 * Detects root through a native library loaded with JNA.
 */
public class RootChecker {
    private static final String logTag = RootChecker.class.getSimpleName();
    /**
     * Null until initialize loads the library and after a failed load; checkRoot then does nothing
     * and isNotRooted returns false.
     */
    private static RootCheckLibrary checker;
    private static boolean rootDetected;
    private static boolean rootCaution;

    public static synchronized void initialize(MonitorService service) {
        rootDetected = false;
        rootCaution = false;
        checker = null;
        try {
            checker = (RootCheckLibrary) Native.loadLibrary("rootCheck", RootCheckLibrary.class);
            logDebug("Loaded library passed", "/sdcard/edd_lib_debug.txt");
            Log.v(logTag, "Successfully loading the root checking library.");
        } catch (UnsatisfiedLinkError e2) {
            logDebug("Loaded library failed: " + e2.getMessage(), "/sdcard/edd_lib_debug.txt");
            Log.e(logTag, "Failed loading the root checking library: " + e2.getMessage());
            if(service!=null) {
                service.report("Root Detected", null);
            }
            checker = null;
        }
    }

    // Debug output is disabled.
    public synchronized static void logDebug(String report, String path){
    }

    public static synchronized void setRootDetected(boolean rootDetected) {
        RootChecker.rootDetected = rootDetected;
    }

    public static synchronized boolean isRootDetected() {
        return rootDetected;
    }

    public static synchronized void clearFlags() {
        rootCaution=false;
        rootDetected=false;
    }

    public static synchronized void checkRoot(MonitorService service){
        if (checker != null){
            service.getApplicationContext();
            int rootDetect = checker.check_not_rooted();
            // Results above statusFlag and below bufferSize count as caution, and results from
            // bufferSize up count as detected. Results at or below statusFlag leave both flags
            // unchanged.
            if (rootDetect > AppGlobals.statusFlag && rootDetect< AppGlobals.bufferSize){
                service.reportWithFlag("Root Caution", null, true);
                rootCaution = true;
            }
            else if(rootDetect >= AppGlobals.bufferSize) {
                service.reportWithFlag("Root Detected", null, true);
                rootDetected = true;
            }
        }
    }

    public static synchronized void setRootCaution(boolean rootCaution) {
        RootChecker.rootCaution = rootCaution;
    }
    /**
     * True only when the library is loaded and its result equals statusFlag exactly.
     */
    public static synchronized boolean isNotRooted() {
        boolean ret = false;
        if (checker == null){
            Log.v(logTag, "No root checker :(");
        }
        else if (checker.check_not_rooted() == AppGlobals.statusFlag){
            ret = true;
        }
        return ret;
    }
}
