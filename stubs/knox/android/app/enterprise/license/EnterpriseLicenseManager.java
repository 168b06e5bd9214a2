// Stand-in for the Samsung Knox framework: Knox Premium licence activation, which always refuses.
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;

/**
 * activateLicense grants nothing: it broadcasts the licence result with a refusal code.
 */
public class EnterpriseLicenseManager {
    /**
     * The stand-in's refusal code: non-zero, and not 601, which the receiver ignores.
     */
    public static final int ERROR_LICENSE_REFUSED = 201;

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
    }

    /**
     * The key is never read here; Knox has it checked by its licence server.
     */
    public void activateLicense(String licenseKey) {
        Intent result = new Intent("edm.intent.action.license.status");
        result.putExtra("edm.intent.extra.license.errorcode", ERROR_LICENSE_REFUSED);
        context.sendBroadcast(result);
    }
}
