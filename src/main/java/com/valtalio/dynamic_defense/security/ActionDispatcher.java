/*
 * Turns violation signals and action names into device-control steps. handleViolation first tries
 * the fixed special signals, then reads the policy to pick an action list for the signal and
 * passes it to runActionList, which walks the names and calls the matching helper; executeActions
 * feeds a list in directly. Slow or sleeping work (data toggles, Wi-Fi toggle, uninstall, service
 * stop) runs on new threads, so those calls return before that work is done. A reboot request is
 * held until the whole list has been processed.
 */
package com.valtalio.dynamic_defense.security;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.valtalio.dynamic_defense.devicepolicy.DeviceControl;
import com.valtalio.dynamic_defense.license.RemoteLogger;
import com.valtalio.dynamic_defense.license.ServerClient;
import com.valtalio.dynamic_defense.mvc.controllers.MonitorConnection;
import com.valtalio.dynamic_defense.mvc.views.MonitorActivity;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ActionDispatcher {
    /**
     * Shared log tag, also used by the task classes in this package.
     */
    static final String TAG = ActionDispatcher.class.getSimpleName();

    private ActionDispatcher() {}

    /**
     * Hands the reset straight to DeviceControl with 30000 as its second argument; no policy check
     * or logging happens here.
     */
    public static void wipeDevice(Context context) {
        DeviceControl.factoryReset(context, 30000);
    }

    /**
     * Calls DeviceControl.reboot and passes the delay and message through.
     */
    public static void reboot(Context context, int reboot_delay_half_second, String message) {
        DeviceControl.reboot(context, reboot_delay_half_second, message);
    }

    /**
     * Special violations are handled first, without the policy. Otherwise, if the policy handler
     * cannot be built, the violation is only logged remotely, with actions left null.
     * Runtime signals are gated by the container actuation switch and device signals by the device
     * switch. The signal is still logged when actuation is off, with actions left null.
     */
    public static void handleViolation(Context context, String signal, boolean isRuntime) {
        List actions=null;
        RemoteLogger logger = new RemoteLogger(context);

        // A true result means the signal was fully handled and logged inside
        // handleSpecialViolation, so the policy is never read for it.
        if(!handleSpecialViolation(context, signal, logger)) {
            PolicyXmlHandler policyXmlHandler;
            try {
                policyXmlHandler = new PolicyXmlHandler(context);
            }
            catch(Exception e) {
                logger.log(signal, null);
                return;
            }

            if ((isRuntime && policyXmlHandler.isContainerActuationsEnabled())
                    || (!isRuntime && policyXmlHandler.isActuationsEnabled())) {
                if (isRuntime) {
                    // Prefix matching lets a signal carry extra detail after the known phrase, so
                    // "Container Firewall Violation" followed by more text still selects the
                    // firewall actions; any runtime signal not matched here gets the container
                    // disabled-feature actions.
                    if (signal.startsWith("Container Firewall Violation")) {
                        actions = policyXmlHandler.getFirewallActions();
                    } else if (signal.startsWith("Container Blacklist Violation")) {
                        actions = policyXmlHandler.getContainerBlacklistStateActions();
                    } else if (signal.startsWith("Container Whitelist Violation")) {
                        actions = policyXmlHandler.getContainerWhitelistStateActions();
                    } else if (signal.startsWith("VPN Attribute Violation")) {
                        actions = policyXmlHandler.getVpnAttributeActions();
                    } else if (signal.startsWith("VPN State Violation")) {
                        actions = policyXmlHandler.getContainerVpnStateActions();
                    } else {
                        actions = policyXmlHandler.getContainerDisabledFeatureActions();
                    }
                } else {
                    if (signal.startsWith("Device Blacklist Violation")) {
                        actions = policyXmlHandler.getBlacklistStateActions();
                    } else if (signal.startsWith("Device Whitelist Violation")) {
                        actions = policyXmlHandler.getWhitelistStateActions();
                    } else if (signal.equals("Remote Policy Signature Invalid")) {
                        actions = policyXmlHandler.getInvalidPolicyActions();
                    } else if (signal.equals("Root Detected")) {
                        actions = policyXmlHandler.getRootDetectedActions();
                    } else {
                        actions = policyXmlHandler.getDisabledFeatureActions();
                    }
                }

                // Actions are started before the remote log call, so the log is sent only after
                // runActionList returns.
                ActionDispatcher.runActionList(context, actions);
            }
            logger.log(signal, actions);
        }
    }

    /**
     * Public entry for running an action list without a violation or policy lookup; it uses the
     * same name matching as runActionList.
     */
    public static void executeActions(Context context, List actionList) {
        runActionList(context, actionList);
    }

    /**
     * The toast is posted to the main looper because a Toast needs a looper thread, while the
     * cleanup, which sleeps for over 20 seconds, runs on its own thread. With isResetProvisioning
     * set, no toast is shown.
     */
    public static void uninstallApp(Context context, boolean isResetProvisioning) {
        if(!isResetProvisioning) {
            new Handler(context.getMainLooper()).post(new UninstallToastTask(context));
        }

        Thread thread = new Thread(new UninstallTask(context, isResetProvisioning));
        thread.start();
    }

    /**
     * Walks every file under source recursively, with no extension filter; directories themselves
     * are left in place and only regular files are removed. An exception on one file is logged and
     * the loop goes on to the next.
     */
    static void deleteFiles(File source) {
        for (File file: FileUtils.listFiles(source, null, true)) {
            if(!file.isDirectory()) {
                try {
                    file.delete();
                } catch(Exception e) {
                    Log.e(TAG, "Failed removing file, " + file.getPath() + ": " + e.getMessage());
                }
            }
        }
    }

    public static void disableDeviceData(Context context) {
        disableDeviceDataAsync(context, false);
    }

    /**
     * container_mode picks device or container scope; the work runs on a new thread so the caller
     * returns at once.
     */
    private static void disableDeviceDataAsync(Context context, final boolean container_mode) {
        Thread thread = new Thread(new DisableDataTask(context, container_mode));
        thread.start();
    }

    public static void disableContainerData(Context context) {
        disableDeviceDataAsync(context, true);
    }

    /**
     * Same split as the disable path: container_mode chooses the scope and a new thread does the
     * work.
     */
    private static void enableDeviceDataAsync(final Context context, final boolean container_mode) {

        Thread thread = new Thread(new EnableDataTask(container_mode, context));
        thread.start();
    }

    public static void enableDeviceData(Context context) {
        enableDeviceDataAsync(context, false);
    }

    public static void enableContainerData(Context context) {
        enableDeviceDataAsync(context, true);
    }

    /**
     * Binds on the calling thread, then the wait for the connection, the stop and the unbind all
     * happen in StopServiceTask on a new thread, so the caller is not blocked.
     */
    static void stopMonitorService(Context context) {


        final MonitorConnection controller = MonitorConnection.bind(context);

        Thread shutdown = new Thread(new StopServiceTask(controller, context));
        shutdown.start();

    }

    private static void lockContainer(final Context context) {
        DeviceControl.lockKnoxContainer(context);
    }

    private static void unlockContainer(Context context) {
        DeviceControl.unlockKnoxContainer(context);
    }

    private static void lockDevice(Context context) {
        DeviceControl.lockDevice(context);
    }

    private static void wipeContainer(Context context) {
      DeviceControl.resetKnoxContainer(context);
    }

    /**
     * WifiToggleTask sleeps between turning Wi-Fi off and on, so it is kept off the caller's
     * thread.
     */
    private static void toggleWifi(Context context) {
        Thread toggle = new Thread (new WifiToggleTask(context));
        toggle.start();
    }

    /**
     * Returns true when the signal is one of the two fixed cases handled here, and false otherwise
     * so the caller goes on to the policy lookup. "Root Caution" is only logged; "Local Policy
     * Signature Invalid" logs and then runs a device wipe without reading the policy.
     */
    private static boolean handleSpecialViolation(Context context, String signal, RemoteLogger logger) {
        boolean handled = true;
        List actionList;
        switch(signal) {
            case "Root Caution":
                logger.log(signal, null);
                break;
            case "Local Policy Signature Invalid":
                // The log call comes before the wipe is triggered, so the record is attempted
                // before the device resets.
                actionList = new LinkedList();
                actionList.add("wipe_device");
                logger.log(signal, actionList);
                runActionList(context, actionList);
                break;
            default:
               handled = false;
        }
        return handled;
    }


    /**
     * Matches each name case-insensitively, so "LOCK_DEVICE" and "lock_device" act alike, and
     * unknown names are ignored. Entries are handled in list order, but those that start threads
     * may still be running when later entries begin. Every element must be a String, or the cast
     * fails.
     */
    private static void runActionList(Context context, List actionList) {

        boolean notify = false;
        Iterator iterator = actionList.iterator();
        while(iterator.hasNext()) {
                String action = (String)iterator.next();

                if (action.equalsIgnoreCase("send_audit")) {
                    RemoteLogger logger = new RemoteLogger(context);
                    logger.sendFullLogs(true);
                }
                else if (action.equalsIgnoreCase("disable_device_data")) {
                    ActionDispatcher.disableDeviceData(context);

                } else if (action.equalsIgnoreCase("enable_device_data")) {
                    ActionDispatcher.enableDeviceData(context);
                } else if (action.equalsIgnoreCase("lock_device")) {
                    ActionDispatcher.lockDevice(context);

                } else if (action.equalsIgnoreCase("policy")) {
                    ServerClient serverClient = new ServerClient(context);
                    serverClient.getPolicy(true, false);

                } else if (action.equalsIgnoreCase("reboot")) {
                    // Only a flag is set so the reboot comes after every other action; several
                    // "reboot" entries still cause a single reboot.
                    notify = true;

                } else if (action.equalsIgnoreCase("uninstall")) {
                    ActionDispatcher.uninstallApp(context, false);

                } else if (action.equalsIgnoreCase("wipe_device")) {
                    ActionDispatcher.wipeDevice(context);

                } else if (action.equalsIgnoreCase("trust_device")) {
                    LocalAttestationMonitor.resetHealthStatus(context);
                }else if (action.equalsIgnoreCase("toggle_wifi")) {
                    ActionDispatcher.toggleWifi(context);
                }else if (action.equalsIgnoreCase("clear_faults")) {
                    MonitorActivity.clearFaultHistory(context);
                }
                else if (action.equalsIgnoreCase("lock_container")) {
                    ActionDispatcher.lockContainer(context);
                }
                else if (action.equalsIgnoreCase("unlock_container")) {
                    ActionDispatcher.unlockContainer(context);
                }
                else if (action.equalsIgnoreCase("wipe_container")) {
                   ActionDispatcher.wipeContainer(context);
                }
                else if (action.equalsIgnoreCase("disable_container_data")) {
                    ActionDispatcher.disableContainerData(context);
                }
                else if (action.equalsIgnoreCase("enable_container_data")) {
                    ActionDispatcher.enableContainerData(context);
                }
            }

            if (notify) {
                ActionDispatcher.reboot(context, 1000, "Dynamic Defense - Rebooting Device");
            }

    }

}
