// Stand-in for the Samsung Knox framework: emergency-only calls and SMS, MMS and WAP push switches.
package android.app.enterprise;

/**
 * Messaging is allowed until a setter turns it off. Emergency-only mode starts off.
 */
public class PhoneRestrictionPolicy extends FeatureSwitches {
    private boolean emergencyCallOnly;

    public boolean setEmergencyCallOnly(boolean enable) {
        emergencyCallOnly = enable;
        return true;
    }

    /**
     * allAdmins is ignored here; in Knox it chooses between this admin's own setting and the one
     * enforced across all admins.
     */
    public boolean getEmergencyCallOnly(boolean allAdmins) {
        return emergencyCallOnly;
    }

    public boolean allowIncomingMms(boolean allow) {
        return set("incomingMms", allow);
    }

    public boolean isIncomingMmsAllowed() {
        return get("incomingMms");
    }

    public boolean allowOutgoingMms(boolean allow) {
        return set("outgoingMms", allow);
    }

    public boolean isOutgoingMmsAllowed() {
        return get("outgoingMms");
    }

    public boolean allowIncomingSms(boolean allow) {
        return set("incomingSms", allow);
    }

    public boolean isIncomingSmsAllowed() {
        return get("incomingSms");
    }

    public boolean allowOutgoingSms(boolean allow) {
        return set("outgoingSms", allow);
    }

    public boolean isOutgoingSmsAllowed() {
        return get("outgoingSms");
    }

    public boolean allowWapPush(boolean allow) {
        return set("wapPush", allow);
    }

    public boolean isWapPushAllowed() {
        return get("wapPush");
    }
}
