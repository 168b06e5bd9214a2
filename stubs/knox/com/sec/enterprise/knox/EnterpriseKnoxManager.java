// Stand-in for the Samsung Knox framework: the entry point to containers and VPN policies.
package com.sec.enterprise.knox;

import android.app.SystemServiceRegistry;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.util.Log;

import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Loading this class also registers the "enterprise_policy" system service that the device's
 * framework provides, so context.getSystemService("enterprise_policy") gives an
 * EnterpriseDeviceManager.
 */
public class EnterpriseKnoxManager {
    private static final String TAG = EnterpriseKnoxManager.class.getSimpleName();

    private static final EnterpriseKnoxManager INSTANCE = new EnterpriseKnoxManager();
    private static final EnterprisePremiumVpnPolicy PREMIUM_VPN = new EnterprisePremiumVpnPolicy();
    private static final Map<String, GenericVpnPolicy> GENERIC_VPNS = new HashMap<>();
    private static final Map<Integer, EnterpriseContainerManager> CONTAINER_MANAGERS = new HashMap<>();

    static {
        // SystemServiceRegistry takes registrations only while it initialises, so its flag is
        // raised for this one. registerStaticService makes one of the registry's own fetcher
        // kinds, which Robolectric's reset between tests knows how to clear.
        try {
            Field initializing = SystemServiceRegistry.class.getDeclaredField("sInitializing");
            initializing.setAccessible(true);
            initializing.setBoolean(null, true);
            SystemServiceRegistry.registerStaticService("enterprise_policy", EnterpriseDeviceManager.class,
                    () -> new EnterpriseDeviceManager(null));
            initializing.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "enterprise_policy not registered: " + e);
        }
    }

    private EnterpriseKnoxManager() {
    }

    public static EnterpriseKnoxManager getInstance() {
        return INSTANCE;
    }

    /**
     * Null for an unknown container id.
     */
    public KnoxContainerManager getKnoxContainerManager(Context context, int containerId) {
        KnoxContainerManager container = KnoxContainerManager.find(containerId);
        if (container != null) {
            container.getApplicationPolicy().with(context);
        }
        return container;
    }

    public synchronized EnterpriseContainerManager getEnterpriseContainerManager(int containerId) {
        if (!CONTAINER_MANAGERS.containsKey(containerId)) {
            CONTAINER_MANAGERS.put(containerId, new EnterpriseContainerManager());
        }
        return CONTAINER_MANAGERS.get(containerId);
    }

    public EnterprisePremiumVpnPolicy getEnterpriseVpnPolicy() {
        return PREMIUM_VPN;
    }

    public synchronized GenericVpnPolicy getGenericVpnPolicy(String vendorPackage, int containerId) {
        String key = vendorPackage + "/" + containerId;
        if (!GENERIC_VPNS.containsKey(key)) {
            GENERIC_VPNS.put(key, new GenericVpnPolicy());
        }
        return GENERIC_VPNS.get(key);
    }
}
