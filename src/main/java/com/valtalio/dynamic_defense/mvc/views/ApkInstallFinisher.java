/*
 * Runnable posted to the handler once APK polling ends; it begins certificate installation with a
 * false flag.
 */
package com.valtalio.dynamic_defense.mvc.views;

class ApkInstallFinisher implements Runnable {
    final ApkInstallPoller task;

    ApkInstallFinisher(ApkInstallPoller task){
        this.task = task;
    }

    @Override
    public void run() {
        this.task.activity.startCertInstall(false);
    }
}
