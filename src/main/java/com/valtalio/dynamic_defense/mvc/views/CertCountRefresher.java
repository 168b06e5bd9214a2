/*
 * Reads certificate counters from the poller's shared preferences and writes them to the
 * activity's two status labels and progress bar. Any missing counter counts as 0.
 */
package com.valtalio.dynamic_defense.mvc.views;

class CertCountRefresher
        implements Runnable
{
    final CertInstallPoller poller;

    CertCountRefresher(CertInstallPoller poller)
    {
        this.poller = poller;
    }
    
    @Override
    public void run()
    {
        int moved = this.poller.preferences.getInt("vpn_certs_moved", 0);
        int installed = this.poller.preferences.getInt("CERTS_INSTALLED", 0);
        int total = this.poller.preferences.getInt("total_certs", 0);
        int combinedTotal = this.poller.initialCount + total;
        // Int addition happens before string concatenation, so installed 3, moved 2 and total 10
        // show "5 / 10".
        this.poller.activity.certInstallStatus.setText(installed + moved + " / " + total);
        this.poller.activity.totalStatus.setText(moved + (this.poller.limit + installed) + " / " + combinedTotal);
        this.poller.activity.certProgress.setMax(total);
        // The bar counts only installed certificates, not moved ones.
        this.poller.activity.certProgress.setProgress(installed);
    }
}
