// Stand-in for the Samsung Knox framework: the on/off switches that the restriction policies keep.
package android.app.enterprise;

import java.util.HashMap;
import java.util.Map;

/**
 * Every feature is allowed until set off; get reads back what set stored.
 */
class FeatureSwitches {
    private final Map<String, Boolean> allowed = new HashMap<>();

    boolean set(String feature, boolean allow) {
        allowed.put(feature, allow);
        return true;
    }

    boolean get(String feature) {
        Boolean allow = allowed.get(feature);
        return allow == null || allow;
    }
}
