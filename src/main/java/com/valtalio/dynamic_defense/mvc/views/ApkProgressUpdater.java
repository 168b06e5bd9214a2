/*
 * Runnable run through the handler that copies the succeeded and total APK counts from shared
 * preferences into both status labels and the progress bar.
 */
package com.valtalio.dynamic_defense.mvc.views;

class ApkProgressUpdater implements Runnable {
    final ApkInstallPoller task;

    ApkProgressUpdater(ApkInstallPoller task){
        this.task = task;
    }

    @Override
    public void run() {
        //Update counters
        int succeeded = this.task.preferences.getInt("apps_succeeded", 0);
        // Missing keys read as 0, so before any count is stored both labels show "0 / 0".
        int totalApps = this.task.preferences.getInt("total_apks", 0);
        task.activity.appInstallStatus.setText(succeeded + " / " + totalApps);
        task.activity.totalStatus.setText(succeeded + " / " + totalApps);
        task.activity.appProgress.setProgress(succeeded);
    }
}
