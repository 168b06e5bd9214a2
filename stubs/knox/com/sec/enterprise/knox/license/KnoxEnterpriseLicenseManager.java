// Stand-in for the Samsung Knox framework: Knox container licence activation, which always refuses.
package com.sec.enterprise.knox.license;

import android.content.Context;
import android.content.Intent;

/**
 * activateLicense grants nothing: it broadcasts the licence result with a refusal code, and the
 * container licence stays inactive. Only a test's own call to grantForTest makes it active.
 */
public class KnoxEnterpriseLicenseManager {
    /**
     * The stand-in's refusal code: non-zero, and not 601, which the receiver ignores.
     */
    public static final int ERROR_LICENSE_REFUSED = 201;

    private static boolean active;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context);
    }

    /**
     * Stand-in glue for KnoxContainerManager.createContainer, which refuses while this is false.
     */
    public static synchronized boolean isLicenseActive() {
        return active;
    }

    /**
     * For tests only: the state that a granted container licence leaves in Knox.
     */
    public static synchronized void grantForTest() {
        active = true;
    }

    /**
     * The key is never read here; Knox has it checked by its licence server.
     */
    public void activateLicense(String licenseKey) {
        Intent result = new Intent("edm.intent.action.knox_license.status");
        result.putExtra("edm.intent.extra.knox_license.errorcode", ERROR_LICENSE_REFUSED);
        context.sendBroadcast(result);
    }
}
