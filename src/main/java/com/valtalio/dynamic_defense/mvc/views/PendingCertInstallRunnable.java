/*
 * Reads poller.activity when run rather than when built, so certificates install for whatever
 * activity the poller holds at that moment.
 */
package com.valtalio.dynamic_defense.mvc.views;

import com.valtalio.dynamic_defense.install.CertInstaller;

/**
 * Hands the poller's activity to CertInstaller to install pending certificates.
 */
class PendingCertInstallRunnable
        implements Runnable
{
    final CertInstallPoller poller;

    PendingCertInstallRunnable(CertInstallPoller poller)
    {
        this.poller = poller;
    }
    
    @Override
    public void run()
    {
        CertInstaller.installPendingCerts(this.poller.activity);
    }
}
