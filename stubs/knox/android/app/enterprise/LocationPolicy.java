// Stand-in for the Samsung Knox framework: GPS and location provider switches.
package android.app.enterprise;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Providers "gps" and "network", both on at first. startGPS switches the "gps" provider.
 */
public class LocationPolicy {
    private final Map<String, Boolean> providers = new LinkedHashMap<>();
    private boolean gpsStateChangeAllowed = true;

    public LocationPolicy() {
        providers.put("gps", true);
        providers.put("network", true);
    }

    public List<String> getAllLocationProviders() {
        return new ArrayList<>(providers.keySet());
    }

    public boolean setLocationProviderState(String provider, boolean enable) {
        providers.put(provider, enable);
        return true;
    }

    /**
     * Only the map entry changes here, where Knox switches the device's GPS; isGPSOn reads back
     * this map alone.
     */
    public boolean startGPS(boolean start) {
        return setLocationProviderState("gps", start);
    }

    public boolean isGPSOn() {
        return providers.get("gps");
    }

    public boolean setGPSStateChangeAllowed(boolean allow) {
        gpsStateChangeAllowed = allow;
        return true;
    }

    public boolean isGPSStateChangeAllowed() {
        return gpsStateChangeAllowed;
    }
}
