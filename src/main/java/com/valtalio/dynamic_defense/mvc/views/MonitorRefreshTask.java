/*
 * Rebuilds the monitor's attestation list by clearing the layout and then adding one item per
 * history entry, in the order the audit log returns them.
 */
package com.valtalio.dynamic_defense.mvc.views;

class MonitorRefreshTask implements Runnable {
    final MonitorActivity activity;

    MonitorRefreshTask(MonitorActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.attestsLayout.removeAllViews();

        String[] attests = (String[]) this.activity.auditLog.getHistory().toArray(new String[0]);

        int attestSize = attests.length;

        for(int i = 0; i < attestSize; i++){
            this.activity.addAttestItem(attests[i]);
        }
    }
}
