// Stand-in for the Samsung Knox framework: iptables allow and deny rules, kept as lists.
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules are strings such as "1.2.3.4:443;*". The option switches filtering on or off.
 */
public class FirewallPolicy {
    private final List<String> allowRules = new ArrayList<>();
    private final List<String> denyRules = new ArrayList<>();
    private boolean option;

    /**
     * The rules are only kept in a list here; Knox also applies them to the device's iptables.
     */
    public boolean setIptablesAllowRules(List<String> rules) {
        allowRules.addAll(rules);
        return true;
    }

    public boolean setIptablesDenyRules(List<String> rules) {
        denyRules.addAll(rules);
        return true;
    }

    public boolean cleanIptablesAllowRules() {
        allowRules.clear();
        return true;
    }

    public boolean cleanIptablesDenyRules() {
        denyRules.clear();
        return true;
    }

    public List<String> getIptablesAllowRules() {
        return new ArrayList<>(allowRules);
    }

    public List<String> getIptablesDenyRules() {
        return new ArrayList<>(denyRules);
    }

    /**
     * The allow rules, then the deny rules.
     */
    public List<String> getIptablesRules() {
        List<String> rules = new ArrayList<>(allowRules);
        rules.addAll(denyRules);
        return rules;
    }

    public boolean setIptablesOption(boolean enable) {
        option = enable;
        return true;
    }

    public boolean getIptablesOption() {
        return option;
    }
}
