/*
 * Runnable that sends the status "FAIL" through the activity's remote client and does nothing
 * else.
 */
package com.valtalio.dynamic_defense.mvc.views;

class RemoteFailRunnable
        implements Runnable
{
    final RemoteActivity activity;

    RemoteFailRunnable(RemoteActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void run()
    {
        this.activity.remoteClient.sendStatus("FAIL");
    }
}
