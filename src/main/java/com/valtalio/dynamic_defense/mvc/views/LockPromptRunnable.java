/*
 * Reads poller.activity each time it runs, so the prompt goes to whichever activity the poller
 * holds at that moment.
 */
package com.valtalio.dynamic_defense.mvc.views;

/**
 * Asks the poller's activity to prompt for locking.
 */
class LockPromptRunnable
        implements Runnable
{
    final CertInstallPoller poller;

    LockPromptRunnable(CertInstallPoller poller)
    {
        this.poller = poller;
    }
    
    @Override
    public void run()
    {
        this.poller.activity.promptLocking();
    }
}
