package com.valtalio.dynamic_defense.mvc.views;

/**
 * Asks the poller's activity to prompt for locking.
 */
class ContentReloader
        implements Runnable
{
    final CertInstallPoller poller;

    ContentReloader(CertInstallPoller poller)
    {
        this.poller = poller;
    }
    
    @Override
    public void run()
    {
        this.poller.activity.promptLocking();
    }
}
