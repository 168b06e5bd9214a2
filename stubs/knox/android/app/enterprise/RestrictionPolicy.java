// Stand-in for the Samsung Knox framework: device feature restrictions.
package android.app.enterprise;

/**
 * Every feature is allowed until a setter turns it off; each getter reads back its setter.
 */
public class RestrictionPolicy extends FeatureSwitches {
    /**
     * Each setter here only records a flag that its getter reads back; none acts on the device as
     * the Knox setters do.
     */
    public boolean allowAudioRecord(boolean allow) {
        return set("audioRecord", allow);
    }

    public boolean isAudioRecordAllowed() {
        return get("audioRecord");
    }

    public boolean allowAndroidBeam(boolean allow) {
        return set("androidBeam", allow);
    }

    public boolean isAndroidBeamAllowed() {
        return get("androidBeam");
    }

    public boolean allowBluetooth(boolean allow) {
        return set("bluetooth", allow);
    }

    /**
     * showMessage is ignored in this stub; Knox can also show the user a message when the feature
     * is blocked. The same holds for the microphone and Wi-Fi getters.
     */
    public boolean isBluetoothEnabled(boolean showMessage) {
        return get("bluetooth");
    }

    public boolean setBluetoothTethering(boolean allow) {
        return set("bluetoothTethering", allow);
    }

    public boolean isBluetoothTetheringEnabled() {
        return get("bluetoothTethering");
    }

    public boolean setCellularData(boolean allow) {
        return set("cellularData", allow);
    }

    public boolean isCellularDataAllowed() {
        return get("cellularData");
    }

    public boolean setMicrophoneState(boolean allow) {
        return set("microphone", allow);
    }

    public boolean isMicrophoneEnabled(boolean showMessage) {
        return get("microphone");
    }

    public boolean setMockLocation(boolean allow) {
        return set("mockLocation", allow);
    }

    public boolean isMockLocationEnabled() {
        return get("mockLocation");
    }

    public boolean allowVpn(boolean allow) {
        return set("vpn", allow);
    }

    public boolean isVpnAllowed() {
        return get("vpn");
    }

    public boolean setEnableNFC(boolean allow) {
        return set("nfc", allow);
    }

    public boolean isNFCEnabled() {
        return get("nfc");
    }

    public boolean allowOTAUpgrade(boolean allow) {
        return set("otaUpgrade", allow);
    }

    public boolean isOTAUpgradeAllowed() {
        return get("otaUpgrade");
    }

    public boolean allowSBeam(boolean allow) {
        return set("sBeam", allow);
    }

    public boolean isSBeamAllowed() {
        return get("sBeam");
    }

    public boolean allowSVoice(boolean allow) {
        return set("sVoice", allow);
    }

    public boolean isSVoiceAllowed() {
        return get("sVoice");
    }

    public boolean setAllowNonMarketApps(boolean allow) {
        return set("nonMarketApps", allow);
    }

    public boolean isNonMarketAppAllowed() {
        return get("nonMarketApps");
    }

    public boolean setUsbDebuggingEnabled(boolean allow) {
        return set("usbDebugging", allow);
    }

    public boolean isUsbDebuggingEnabled() {
        return get("usbDebugging");
    }

    public boolean allowUsbHostStorage(boolean allow) {
        return set("usbHostStorage", allow);
    }

    public boolean isUsbHostStorageAllowed() {
        return get("usbHostStorage");
    }

    public boolean setUsbTethering(boolean allow) {
        return set("usbTethering", allow);
    }

    public boolean isUsbTetheringEnabled() {
        return get("usbTethering");
    }

    public boolean allowVideoRecord(boolean allow) {
        return set("videoRecord", allow);
    }

    public boolean isVideoRecordAllowed() {
        return get("videoRecord");
    }

    public boolean allowWiFi(boolean allow) {
        return set("wifi", allow);
    }

    public boolean isWiFiEnabled(boolean showMessage) {
        return get("wifi");
    }

    public boolean allowWifiDirect(boolean allow) {
        return set("wifiDirect", allow);
    }

    public boolean isWifiDirectAllowed() {
        return get("wifiDirect");
    }

    public boolean setWifiTethering(boolean allow) {
        return set("wifiTethering", allow);
    }

    public boolean isWifiTetheringEnabled() {
        return get("wifiTethering");
    }
}
