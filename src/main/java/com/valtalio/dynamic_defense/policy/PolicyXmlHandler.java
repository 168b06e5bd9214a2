/*
 * Reads the signed policy.xml from the app's files directory and turns it into plain fields and
 * lists that the getters expose. The constructor first sets every default, then checks the
 * signature, then passes this same object to a SAX parser. During the parse, startElement sets
 * scope flags such as inContainer, inVpn, inMandatory and the *Mismatch markers, and clears the
 * text buffer. characters appends to that buffer, and endElement sends the finished text to
 * whichever list, map or field the active flags select. validatePolicyXml is a separate static DOM
 * and XPath check on a candidate policy string. The getters hand out the live internal
 * collections, not copies.
 */
package com.valtalio.dynamic_defense.policy;

import android.content.Context;
import android.util.Log;

import com.valtalio.dynamic_defense.policies.PolicyEntry;
import com.valtalio.dynamic_defense.policies.PolicySecurity;
import com.valtalio.dynamic_defense.restrictions.RestrictionLabels;
import com.valtalio.dynamic_defense.security.policy.PolicyList;
import com.valtalio.dynamic_defense.util.AppGlobals;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Each instance is both the SAX callback and the result holder, and it parses only once, from its
 * constructor. Apart from the two features lists, no field is reset by a later element, so values
 * from earlier elements persist and collections keep growing.
 */
public class PolicyXmlHandler extends DefaultHandler {

        private static final String TAG = PolicyXmlHandler.class.getSimpleName();

        /**
         * Fixed location of policy.xml under Context.getFilesDir(); whether this file exists
         * decides whether any parsing happens.
         */
        private File policyFile;
        // temporary variables
        private String timestamp;
        /**
         * Shared text buffer. Every startElement resets it to empty, so at endElement it holds all
         * character data since the most recent element start. For example, in <a><b>x</b> </a> the
         * end of a sees "x ".
         */
        private String text;
        /**
         * Set by a <name> end and used as the key when a <value> ends. Each <param> start resets
         * it to "", so a value with no name before it inside the param is stored under "".
         */
        private String paramName;
        private boolean policyEnabled = false;
        private boolean containerPolicyEnabled = false;
        /**
         * The default of 10 is kept unless a filecount element appears; parsed values of 11 or
         * more fall back to 10.
         */
        private int fileCount = 10;
        /**
         * The default of 512 is kept unless a logsize element appears; parsed values of 1025 or
         * more fall back to 512.
         */
        private int logSize = 512;
        private boolean auditEnabled = false;
        /**
         * Holds either "stop" or "roll". A behavior text other than STOP_FULL or ROLLOVER leaves
         * the earlier value in place.
         */
        private String behavior = "stop";

        /**
         * Stays null unless a salt element appears; hasSaltAndHash needs both this and hash to be
         * non-null.
         */
        private String salt = null;
        private String hash = null;
        private String localAdmin = null;
        private String regServer;
        /**
         * Scope flag for a device-level wifi_rest block; while it is true, ssid elements add to
         * wifiRestRules.
         */
        private boolean wifiRestEnabled = false;

        private boolean containerEnabled = false;

        /**
         * The constructor sets this to true for home provisioning; an actuations element outside a
         * container replaces it.
         */
        private boolean actuationsEnabled = false;
        private boolean containerActuationsEnabled = false;

        /**
         * The constructor sets lockScreen and the four password and timeout ints; endElement only
         * overwrites the ints with values inside their allowed ranges.
         */
        private String lockScreen;
        private int passLife;
        private int passHistory;
        private int passMaxFail;
        private int screenTimeout;
        /**
         * -1 means no usable heartbeat. A parsed value outside 5 to 60 is reset to -1, while
         * unparseable text keeps whatever value was there before.
         */
        private int heartbeatInterval = -1;
        private boolean mandatoryEnabled;
        private boolean containerMandatoryEnabled;
        private List mandatoryApps;
        private List mandatoryRunApps;
        private List containerMandatoryApps;
        private List containerMandatoryRunApps;
        /**
         * Scope flag for a mandatory block. While it is set, lastEnabled holds the current app's
         * run attribute instead of an enabled attribute.
         */
        private boolean inMandatory = false;

        /**
         * Action lists keyed by the kind of violation. An action element's text is appended to the
         * list whose *Mismatch marker is open, and any home-provision defaults come first.
         */
        private List rootDetectedActions;
        private List disabledFeatureActions;
        private List whitelistStateActions;
        private List blacklistStateActions;
        private List invalidPolicyActions;
        private List containerDisabledFeatureActions = new ArrayList();
        private List vpnAttributeActions = new ArrayList();
        private List containerVpnStateActions = new ArrayList();
        private List firewallActions = new ArrayList();
        private List containerWhitelistStateActions = new ArrayList();
        private List containerBlacklistStateActions = new ArrayList();

        /**
         * Scratch value shared between callbacks. It holds the most recently parsed enabled
         * attribute, or the run attribute inside mandatory, and the app end handler reads it to
         * choose the run or non-run list.
         */
        private boolean lastEnabled = false;
        /**
         * Open-scope markers: startElement sets each one and the matching endElement clears it.
         * Only the action end handler reads them, to choose a target list.
         */
        private boolean rootDetected = false;
        private boolean disabledFeatureMismatch;
        private boolean whitelistStateMismatch;
        private boolean blacklistStateMismatch;
        private boolean invalidPolicy;
        private boolean vpnAttributeMismatch = false;
        private boolean vpnStateMismatch = false;
        private boolean firewallMismatch = false;
        private boolean containerDisabledFeatureMismatch = false;
        private boolean containerWhitelistStateMismatch = false;
        private boolean containerBlacklistStateMismatch = false;

        /**
         * PolicyEntry objects for feature elements found in tagMap. Device-scope entries go here
         * and container-scope entries go to containerFeatures.
         */
        private List features = new ArrayList();
        private List containerFeatures = new ArrayList();

        /**
         * The entry created by the most recent mapped feature element end. An enable element end
         * updates this entry, and it stays null until the first such feature.
         */
        private PolicyEntry currentEntry;

        /**
         * Maps element names to the labels given to PolicyEntry; an element whose name is not a
         * key here is ignored by the end handler's fallback.
         */
        private Map tagMap;

        /**
         * Rule lists start out disabled, from the field initialisers or the constructor. A
         * whitelist, blacklist, firewall or wifi_rest start element enables each one according to
         * its enabled attribute.
         */
        private PolicyList certRules = new PolicyList();
        private PolicyList whitelistRules = new PolicyList();
        private PolicyList blacklistRules;
        private PolicyList firewallRules;
        private PolicyList wifiRestRules;
        private PolicyList appRules;

        private PolicyList containerWhitelistRules;
        private PolicyList containerBlacklistRules;
        private PolicyList containerFirewallRules;
        private PolicyList containerAppRules;

        /**
         * Receives app entries inside a vpn block whenever the per_container vendor setting read
         * so far does not parse as true.
         */
        private PolicyList perContainerAppRules;

        /**
         * Scope flags that send app entries to a whitelist or blacklist. The end tag clears them,
         * except containerFirewallEnabled, which no end handler resets.
         */
        private boolean whitelistEnabled = false;
        private boolean blacklistEnabled = false;
        private boolean inContainer = false;
        private boolean inVpn = false;
        private boolean containerWhitelistEnabled = false;
        private boolean containerBlacklistEnabled = false;
        private boolean containerFirewallEnabled = false;

        /**
         * Defaults to true when no local_admin element is present; otherwise it is
         * Boolean.parseBoolean of the element text.
         */
        private boolean localAdminFlag = true;
        private String knoxValue = "";
        private String knoxContainerValue = "";

        /**
         * VPN settings keyed by element name, such as type, host or psk, plus "enabled" taken from
         * the vpn start tag's attribute.
         */
        private Map vendorSettings;
        /**
         * Stays null until a vendor_params start tag. Each such tag creates a fresh map, so a
         * later block replaces the earlier one.
         */
        private Map vendorParams;

        public PolicyXmlHandler(Context context) {
            super();

            // Defaults are set before parsePolicyFile runs, so any value from the file overwrites
            // them; calling the parse earlier would let these assignments undo the file's values.
            whitelistRules.setEnabled(false);

            wifiRestRules = new PolicyList();
            wifiRestRules.setEnabled(false);

            blacklistRules = new PolicyList();
            blacklistRules.setEnabled(false);

            firewallRules = new PolicyList();
            firewallRules.setEnabled(false);

            containerWhitelistRules = new PolicyList();
            containerWhitelistRules.setEnabled(false);

            containerBlacklistRules = new PolicyList();
            containerBlacklistRules.setEnabled(false);

            containerFirewallRules = new PolicyList();
            containerFirewallRules.setEnabled(false);

            mandatoryApps = new ArrayList();
            mandatoryRunApps = new ArrayList();
            containerMandatoryApps = new ArrayList();
            containerMandatoryRunApps = new ArrayList();

            lockScreen = "pin";
            passLife = 0;
            passHistory = 1;
            passMaxFail = 10;
            screenTimeout = 5;

            rootDetectedActions = new ArrayList();
            // For home provisioning, "lock_device" is placed first in each action list. Action
            // elements from the file are appended after it, so a home-provisioned root_detected
            // block holding action A gives ["lock_device", A].
            if (AppGlobals.isHomeProvision(context)) {
                actuationsEnabled = true;
                rootDetectedActions.add("lock_device");
            }
            rootDetected = false;

            disabledFeatureActions = new ArrayList();
            if (AppGlobals.isHomeProvision(context)) {
                disabledFeatureActions.add("lock_device");
            }
            disabledFeatureMismatch = false;

            whitelistStateActions = new ArrayList();
            if (AppGlobals.isHomeProvision(context)) {
                whitelistStateActions.add("lock_device");
            }
            whitelistStateMismatch = false;

            blacklistStateActions = new ArrayList();
            if (AppGlobals.isHomeProvision(context)) {
                blacklistStateActions.add("lock_device");
            }
            blacklistStateMismatch = false;

            invalidPolicyActions = new ArrayList();
            if (AppGlobals.isHomeProvision(context)) {
                invalidPolicyActions.add("lock_device");
            }
            invalidPolicy = false;

            appRules = new PolicyList();
            containerAppRules = new PolicyList();

            vendorSettings = new HashMap();

            perContainerAppRules = new PolicyList();

            // Builds the path from the files directory plus a separator; the file name is fixed,
            // so a policy can only come from this one location.
            String filesDir = context.getFilesDir() + "/";
            String filename = filesDir + "policy.xml";
            policyFile = new File(filename);

            // tagMap must exist before parsePolicyFile, because endElement reads it for every
            // element that no earlier branch matched.
            tagMap = RestrictionLabels.buildLabels();
            // With no policy file present, the instance keeps only the defaults set above and no
            // parse is attempted.
            if (policyFile.exists()) {
                // The signature is checked before any parsing. On failure a checked Exception
                // escapes the constructor undeclared through sneakyThrow, so a catch block for
                // RuntimeException will not catch it.
                if (!PolicySecurity.verifyPolicySignature(context)) {
                    Log.e(TAG, "Policy signature check failed.");
                    throw PolicyXmlHandler.<RuntimeException>sneakyThrow(new Exception("Policy signature check failed."));
                }
                parsePolicyFile();
            }
        }

        /**
         * Helper method to internally enforce valid policies.
         *
         * @param  newPolicyXML  the new policy to check
         * @return               the error text, or null if valid
         */
        public static String validatePolicyXml(Context context, String newPolicyXML) {

            // Checks, in order, that reg_server has non-blank text and, when the container is
            // enabled, that knox_container is a valid license. It returns the message for the
            // first check that fails, or null when both pass.
            try {
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                // Entity references stay as reference nodes in the DOM instead of being replaced
                // by their text.
                builderFactory.setExpandEntityReferences(false);
                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                // The string is encoded as UTF-8 bytes before parsing, so the parser reads it as a
                // byte stream.
                InputSource inputSource = new InputSource(new ByteArrayInputStream(newPolicyXML.getBytes("utf-8")));
                Document doc = builder.parse(inputSource);
                XPath xPath = XPathFactory.newInstance().newXPath();

                // reg server must not be null or empty string
                String regServer = (String)xPath.compile("/dynamic_defense/admin/reg_server").evaluate(doc);
                if (regServer == null || regServer.trim().length() <= 0) return "Policy does not contain a valid host.";

                String containerEnabled = (String)xPath.compile("/dynamic_defense/container/@enabled").evaluate(doc);
                // Boolean.parseBoolean accepts "true" in any case, so enabled="True" triggers the
                // container key check; any other value, or a missing attribute, skips it.
                if (containerEnabled != null && Boolean.parseBoolean(containerEnabled)) {
                    String knoxContainer = (String)xPath.compile("/dynamic_defense/admin/knox_container").evaluate(doc);
                    if (!AppGlobals.isLicenseValid(knoxContainer, true)) return "Policy does not contain a valid container key.";
                }

                return null;

            } catch (Exception e) {
                // Any failure, such as malformed XML, an XPath error or an encoding problem, gives
                // the same format message instead of propagating.
                Log.e(TAG, "Failed parsing policy file: " + e.getMessage());
                return "Policy contains invalid format.";
            }


        }

        /**
         * Feeds the policy file through this handler. All results are left in fields, and every
         * parse or I/O failure is logged and rethrown unchanged.
         */
        private void parsePolicyFile() {
            String filename = policyFile.getPath();

            SAXParserFactory spf = null;
            SAXParser sp = null;
            InputStream is = null;

            try {

                spf = SAXParserFactory.newInstance();
                // Both external entity features are switched off on the factory, which must happen
                // before newSAXParser because parsers take their settings from the factory when
                // they are created.
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                is = new BufferedInputStream(new FileInputStream(filename));

                sp = spf.newSAXParser();

                // The parse is synchronous: it drives startElement, characters and endElement on
                // this instance, so every field is filled in when the call returns.
                sp.parse(is, this);

            } catch (ParserConfigurationException e) {
                Log.e(TAG, "Exception: " + e);
                // Each catch logs the error and rethrows the original exception object, so callers
                // see the real checked type even though this method declares no throws.
                throw PolicyXmlHandler.<RuntimeException>sneakyThrow(e);
            } catch (SAXException e) {
                Log.e(TAG, "Exception: " + e);
                throw PolicyXmlHandler.<RuntimeException>sneakyThrow(e);
            } catch (IOException e) {
                Log.e(TAG, "Exception: " + e);
                throw PolicyXmlHandler.<RuntimeException>sneakyThrow(e);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e);
                throw PolicyXmlHandler.<RuntimeException>sneakyThrow(e);
            } finally {
                // The stream is closed whether or not parsing succeeded, and an error during close
                // is swallowed so it cannot hide the parse exception.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }

        // Throws a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // Callers set T to RuntimeException, and the cast is erased at runtime, so the
            // original checked throwable is thrown as it is. The RuntimeException return type lets
            // callers write throw at the call site, and the method never actually returns.
            throw (T) thrown;
        }

        public boolean isPolicyEnabled() {
            return policyEnabled;
        }

        public boolean isContainerPolicyEnabled() {
            return containerPolicyEnabled;
        }

        /**
         * Returns the live list, so changes made by a caller are visible to anything else holding
         * this handler.
         */
        public List getFeatures() {
            return features;
        }

        public List getContainerFeatures() {
            return containerFeatures;
        }

        public PolicyList getWhitelistRules() {
            return whitelistRules;
        }

        public PolicyList getBlacklistRules() {
            return blacklistRules;
        }

        public PolicyList getFirewallRules() {
            return firewallRules;
        }

        public PolicyList getContainerBlacklistRules() {
            return containerBlacklistRules;
        }

        public PolicyList getContainerFirewallRules() {
            return containerFirewallRules;
        }

        public PolicyList getContainerWhitelistRules() {
            return containerWhitelistRules;
        }

        public PolicyList getWifiRestRules() {
            return wifiRestRules;
        }

        public Map getVendorSettings() {
            return vendorSettings;
        }

        public PolicyList getPerContainerAppRules() {
            return perContainerAppRules;
        }

        /**
         * Returns null when the policy has no vendor_params element.
         */
        public Map getVendorParams() {
            return vendorParams;
        }

        public boolean isAuditEnabled() {
            return auditEnabled;
        }

        public int getLogSize() {
            return logSize;
        }

        public int getFileCount() {
            return fileCount;
        }

        public String getBehavior() {
            return behavior;
        }

        public String getHash() {
            return hash;
        }

        public String getSalt() {
            return salt;
        }

        public boolean hasSaltAndHash() {
            return salt != null && hash != null;
        }

        /**
         * Returns the text of the license element, not of local_admin; the local_admin flag is
         * read through isLocalAdminEnabled.
         */
        public String getLicense() {
            return localAdmin;
        }

        public String getRegServer() {
            return regServer;
        }

        public boolean isContainerEnabled() {
            return containerEnabled;
        }

        public PolicyList getContainerAppRules() {
            return containerAppRules;
        }

        public boolean isActuationsEnabled() {
            return actuationsEnabled;
        }

        public boolean isContainerActuationsEnabled() {
            return containerActuationsEnabled;
        }

        public List getDisabledFeatureActions() {
            return disabledFeatureActions;
        }

        public List getContainerDisabledFeatureActions() {
            return containerDisabledFeatureActions;
        }

        public List getWhitelistStateActions() {
            return whitelistStateActions;
        }

        public List getBlacklistStateActions() {
            return blacklistStateActions;
        }

        public List getContainerVpnStateActions() {
            return containerVpnStateActions;
        }

        public List getVpnAttributeActions() {
            return vpnAttributeActions;
        }

        public List getFirewallActions() {
            return firewallActions;
        }

        public List getContainerBlacklistStateActions() {
            return containerBlacklistStateActions;
        }

        public List getContainerWhitelistStateActions() {
            return containerWhitelistStateActions;
        }

        public List getInvalidPolicyActions() {
            return invalidPolicyActions;
        }

        public PolicyList getCertRules() {
            return certRules;
        }

        public PolicyList getAppRules() {
            return appRules;
        }

        public String getLockScreen() {
            return lockScreen;
        }

        public int getPassLife() {
            return passLife;
        }

        public int getPassHistory() {
            return passHistory;
        }

        public int getPassMaxFail() {
            return passMaxFail;
        }

        public int getScreenTimeout() {
            return screenTimeout;
        }

        /**
         * Returns -1 when no heartbeat was given or the given value was outside 5 to 60.
         */
        public int getHeartbeatInterval() {
            return heartbeatInterval;
        }

        public boolean isMandatoryEnabled() {
            return mandatoryEnabled;
        }

        public boolean isContainerMandatoryEnabled() {
            return containerMandatoryEnabled;
        }

        public List getMandatoryApps() {
            return mandatoryApps;
        }

        public List getMandatoryRunApps() {
            return mandatoryRunApps;
        }

        public List getContainerMandatoryApps() {
            return containerMandatoryApps;
        }

        public List getContainerMandatoryRunApps() {
            return containerMandatoryRunApps;
        }

        public boolean isLocalAdminEnabled() {
            return localAdminFlag;
        }

        public String getKnox() {
            return knoxValue;
        }

        public String getKnoxContainer() {
            return knoxContainerValue;
        }

        public List getRootDetectedActions() {
            return rootDetectedActions;
        }

        @Override
        public final void startElement(String nsURI, String strippedName, String tagName, Attributes attributes) {
            // The buffer is reset at every element start, so the text seen at an element's end
            // begins after its last opened descendant.
            text = "";
            // tagName is the qualified name; an element with an empty or blank qName is skipped
            // entirely.
            if (tagName == null || tagName.trim().length() == 0) return;

            // Only an element named exactly "dynamic defense" starts a fresh features and
            // container features list and records its timestamp attribute.
            if (tagName.equals("dynamic defense")) {
                timestamp = attributes.getValue("timestamp");
                features.clear();
                containerFeatures.clear();
            } else if (tagName.equals("policy")) {
                // Only the attribute text "True", in any case, counts as enabled; a missing
                // attribute gives false. The result goes to the container or device flag depending
                // on inContainer at this point.
                String enabled = attributes.getValue("enabled");
                if (enabled == null) lastEnabled = false;
                else lastEnabled = enabled.equalsIgnoreCase("True");
                if (inContainer) containerPolicyEnabled = lastEnabled;
                else policyEnabled = lastEnabled;
            } else if (tagName.equals("device") || tagName.equals("features")) {
            } else if (tagName.equalsIgnoreCase("whitelist")) {
                // Opening a whitelist sets the scope flag that steers app entries into its rule
                // list and enables that list from the attribute. The end handler clears the flag
                // but leaves the list's enabled state unchanged.
                if (inContainer) {
                    containerWhitelistEnabled = true;
                    String enabled = attributes.getValue("enabled");
                    lastEnabled = enabled.equalsIgnoreCase("True");
                    containerWhitelistRules.setEnabled(lastEnabled);
                } else {
                    whitelistEnabled = true;
                    String enabled = attributes.getValue("enabled");
                    lastEnabled = enabled.equalsIgnoreCase("True");
                    whitelistRules.setEnabled(lastEnabled);
                }
            } else if (tagName.equalsIgnoreCase("blacklist")) {
                if (inContainer) {
                    containerBlacklistEnabled = true;
                    String enabled = attributes.getValue("enabled");
                    lastEnabled = enabled.equalsIgnoreCase("True");
                    containerBlacklistRules.setEnabled(lastEnabled);
                } else {
                    blacklistEnabled = true;
                    String enabled = attributes.getValue("enabled");
                    lastEnabled = enabled.equalsIgnoreCase("True");
                    blacklistRules.setEnabled(lastEnabled);
                }
            } else if (tagName.equalsIgnoreCase("wifi_rest")) {
                // wifi_rest is only acted on outside a container; inside one, both its start and
                // its ssid children are ignored.
                if (!inContainer) {
                    wifiRestEnabled = true;
                    String enabled = attributes.getValue("enabled");
                    lastEnabled = enabled.equalsIgnoreCase("True");
                    wifiRestRules.setEnabled(lastEnabled);
                }
            } else if (tagName.equalsIgnoreCase("firewall")) {
                // containerFirewallEnabled is set only inside a container and no end handler
                // clears it, so every rule element after that point goes to
                // containerFirewallRules.
                if (inContainer) {
                    containerFirewallEnabled = true;
                    String enabled = attributes.getValue("enabled");
                    lastEnabled = enabled.equalsIgnoreCase("True");
                    containerFirewallRules.setEnabled(lastEnabled);
                } else {
                    String enabled = attributes.getValue("enabled");
                    lastEnabled = enabled.equalsIgnoreCase("True");
                    firewallRules.setEnabled(lastEnabled);
                }
            } else if (tagName.equalsIgnoreCase("audit")) {
                String enabled = attributes.getValue("enabled");
                lastEnabled = enabled.equalsIgnoreCase("True");
                auditEnabled = lastEnabled;
            } else if (tagName.equalsIgnoreCase("container")) {
                String enabled = attributes.getValue("enabled");
                lastEnabled = enabled.equalsIgnoreCase("True");
                containerEnabled = lastEnabled;
                inContainer = true;
            } else if (tagName.equalsIgnoreCase("vpn")) {
                // Inside vpn the handler acts as if outside the container, so actuations and
                // mismatch markers there update the device-scope fields.
                inVpn = true; inContainer = false;
                String enabled = attributes.getValue("enabled");
                vendorSettings.put("enabled", enabled);
            } else if (tagName.equalsIgnoreCase("vendor_params")) {
                vendorParams = new HashMap();
            } else if (tagName.equalsIgnoreCase("param")) {
                paramName = "";
            } else if (tagName.equalsIgnoreCase("actuations")) {
                // The actuations attribute overrides the home-provision default of
                // actuationsEnabled when it appears outside a container.
                String enabled = attributes.getValue("enabled");
                lastEnabled = enabled.equalsIgnoreCase("True");
                if (inContainer) containerActuationsEnabled = lastEnabled;
                else actuationsEnabled = lastEnabled;
            } else if (tagName.equalsIgnoreCase("disabled_feature_mismatch")) {
                // These markers only open a scope; the action children's text is collected when
                // each action element ends.
                if (inContainer) containerDisabledFeatureMismatch = true;
                else disabledFeatureMismatch = true;
            } else if (tagName.equalsIgnoreCase("whitelist_state_mismatch")) {
                if (inContainer) containerWhitelistStateMismatch = true;
                else whitelistStateMismatch = true;
            } else if (tagName.equalsIgnoreCase("blacklist_state_mismatch")) {
                if (inContainer) containerBlacklistStateMismatch = true;
                else blacklistStateMismatch = true;
            } else if (tagName.equalsIgnoreCase("recv_invalid_policy")) {
                // recv_invalid_policy and the vpn, firewall and root markers ignore inContainer,
                // so each of them has only one flag.
                invalidPolicy = true;
            } else if (tagName.equalsIgnoreCase("vpn_state_mismatch")) {
                vpnStateMismatch = true;
            } else if (tagName.equalsIgnoreCase("vpn_attribute_mismatch")) {
                vpnAttributeMismatch = true;
            } else if (tagName.equalsIgnoreCase("firewall_mismatch")) {
                firewallMismatch = true;
            } else if (tagName.equalsIgnoreCase("root_detected")) {
                rootDetected = true;
            } else if (tagName.equalsIgnoreCase("certs")) {
            } else if (tagName.equalsIgnoreCase("apps")) {
            } else if (tagName.equalsIgnoreCase("mandatory")) {
                // Entering mandatory makes app start tags read their run attribute instead of
                // leaving lastEnabled alone.
                inMandatory = true;
                String enabled = attributes.getValue("enabled");
                lastEnabled = enabled.equalsIgnoreCase("True");
                if (inContainer) containerMandatoryEnabled = lastEnabled;
                else mandatoryEnabled = lastEnabled;
            } else if (tagName.equalsIgnoreCase("app")) {
                if (inMandatory) {
                    // Here lastEnabled stores whether this app must run, and endElement reads it
                    // for the same app to pick the run or non-run list.
                    String run = attributes.getValue("run");
                    lastEnabled = run.equalsIgnoreCase("True");
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // SAX may deliver one text node across several calls, so the pieces are joined instead
            // of overwritten.
            text += new String(ch, start, length);
        }

        @Override
        public void endElement (String nsURI, String strippedName, String tagName) {
            // Elements with a blank qName are logged and skipped, just as startElement skips them.
            if (tagName == null || tagName.trim().length() == 0) {
                Log.d(TAG, "null");
                return;
            }
            // The branches are checked in order and only the first match runs, so a tag name
            // handled earlier never reaches the tagMap fallback.
            if (tagName.equals("rule")) {
                if (containerFirewallEnabled) containerFirewallRules.addEntry(text);
                else firewallRules.addEntry(text);
            } else if (tagName.equals("enable")) {
                String enabled = text;
                // Updates the entry created by the latest mapped feature end, not an entry for the
                // element enclosing this enable.
                currentEntry.setEnabledFromString(enabled);
            } else if (tagName.equalsIgnoreCase("ssid")) {
                if (wifiRestEnabled) wifiRestRules.addEntry(text);
            } else if (tagName.equalsIgnoreCase("app")) {
                // App routing checks device whitelist, device blacklist, mandatory, container
                // whitelist, container blacklist, vpn, container and device apps, in that order.
                // An app inside a container blacklist, with no device list or mandatory block
                // open, lands in containerBlacklistRules.
                if (whitelistEnabled) whitelistRules.addEntry(text);
                else if (blacklistEnabled) blacklistRules.addEntry(text);
                else if (inMandatory) {
                    if (inContainer) {
                        if (lastEnabled) containerMandatoryRunApps.add(text);
                        else containerMandatoryApps.add(text);
                    } else {
                        if (lastEnabled) mandatoryRunApps.add(text);
                        else mandatoryApps.add(text);
                    }
                } else if (containerWhitelistEnabled) containerWhitelistRules.addEntry(text);
                else if (containerBlacklistEnabled) containerBlacklistRules.addEntry(text);
                else if (inVpn && !Boolean.parseBoolean((String)vendorSettings.get("per_container"))) {
                    // per_container is read as it stands when this app ends. A per_container
                    // element after the app has no effect on it, and a missing one parses as
                    // false, so the app goes to perContainerAppRules.
                    perContainerAppRules.addEntry(text);
                } else if (inContainer) containerAppRules.addEntry(text);
                else appRules.addEntry(text);
            } else if (tagName.equalsIgnoreCase("cert")) {
                certRules.addEntry(text);
            } else if (tagName.equalsIgnoreCase("whitelist")) {
                // Closing the list clears only the scope flag chosen by inContainer at this point;
                // the rule list keeps its enabled state.
                if (inContainer) containerWhitelistEnabled = false;
                else whitelistEnabled = false;
            } else if (tagName.equalsIgnoreCase("blacklist")) {
                if (inContainer) containerBlacklistEnabled = false;
                else blacklistEnabled = false;
            } else if (tagName.equalsIgnoreCase("wifi_rest")) {
                if (!inContainer) wifiRestEnabled = false;
            } else if (tagName.equalsIgnoreCase("certs")) {
            } else if (tagName.equalsIgnoreCase("apps")) {
            } else if (tagName.equalsIgnoreCase("logsize")) {
                // Non-numeric text throws NumberFormatException, which ends the parse through
                // parsePolicyFile's catch. A value of 2048 becomes 512, and 1024 is kept.
                logSize = Integer.valueOf(text);
                if (logSize >= 1025) logSize = 512; // Sanity check
            } else if (tagName.equalsIgnoreCase("filecount")) {
                // For example, 20 becomes 10 and 5 is kept.
                fileCount = Integer.valueOf(text);
                if (fileCount >= 11) fileCount = 10; // Sanity check
            } else if (tagName.equalsIgnoreCase("behavior")) {
                // STOP_FULL maps to "stop" and ROLLOVER to "roll", in any case. The simple text
                // elements that follow store their raw text in a field, or in vendorSettings under
                // their own name.
                if (text.equalsIgnoreCase("STOP_FULL")) behavior = "stop";
                else if (text.equalsIgnoreCase("ROLLOVER")) behavior = "roll";
            } else if (tagName.equalsIgnoreCase("hash")) hash = text;
            else if (tagName.equalsIgnoreCase("salt")) salt = text;
            else if (tagName.equalsIgnoreCase("license")) localAdmin = text;
            else if (tagName.equalsIgnoreCase("reg_server")) regServer = text;
            else if (tagName.equalsIgnoreCase("local_admin")) localAdminFlag = Boolean.parseBoolean(text);
            else if (tagName.equalsIgnoreCase("knox")) knoxValue = text;
            else if (tagName.equalsIgnoreCase("knox_container")) knoxContainerValue = text;
            else if (tagName.equalsIgnoreCase("type")) vendorSettings.put("type", text);
            else if (tagName.equalsIgnoreCase("profile")) vendorSettings.put("profile", text);
            else if (tagName.equalsIgnoreCase("host")) vendorSettings.put("host", text);
            else if (tagName.equalsIgnoreCase("user_auth")) vendorSettings.put("user_auth", text);
            else if (tagName.equalsIgnoreCase("auth_type")) vendorSettings.put("auth_type", text);
            else if (tagName.equalsIgnoreCase("ike")) vendorSettings.put("ike", text);
            else if (tagName.equalsIgnoreCase("dhgroup")) vendorSettings.put("dhgroup", text);
            else if (tagName.equalsIgnoreCase("suiteb_type")) vendorSettings.put("suiteb_type", text);
            else if (tagName.equalsIgnoreCase("per_container")) vendorSettings.put("per_container", text);
            else if (tagName.equalsIgnoreCase("psk")) vendorSettings.put("psk", text);
            else if (tagName.equalsIgnoreCase("user_cert")) vendorSettings.put("user_cert", text);
            else if (tagName.equalsIgnoreCase("ca_cert")) vendorSettings.put("ca_cert", text);
            else if (tagName.equalsIgnoreCase("vendor")) vendorSettings.put("vendor", text);
            else if (tagName.equalsIgnoreCase("name")) paramName = text;
            else if (tagName.equalsIgnoreCase("value")) vendorParams.put(paramName, text);
            else if (tagName.equalsIgnoreCase("vpn")) {
                // Closing vpn always sets inContainer to true, whatever it was before the vpn
                // block opened.
                inVpn = false;
                inContainer = true;
            } else if (tagName.equalsIgnoreCase("lock_screen")) lockScreen = text;
            else if (tagName.equalsIgnoreCase("pass_life")) {
                int val = Integer.valueOf(text);
                // Values outside 0 to 120 are dropped and the current value stays, so 200 leaves
                // the default of 0.
                if (val >= 0 && val <= 120) passLife = val;
            } else if (tagName.equalsIgnoreCase("pass_hist")) {
                int val = Integer.valueOf(text);
                // Only 1 to 5 is accepted; 0 or 6 keeps the earlier value, which defaults to 1.
                if (val >= 1 && val <= 5) passHistory = val;
            } else if (tagName.equalsIgnoreCase("pass_max_fail")) {
                int val = Integer.valueOf(text);
                // Only 1 to 20 is accepted; otherwise the earlier value, default 10, stays.
                if (val >= 1 && val <= 20) passMaxFail = val;
            } else if (tagName.equalsIgnoreCase("screen_timeout")) {
                int val = Integer.valueOf(text);
                // Only 1 to 60 is accepted; otherwise the earlier value, default 5, stays.
                if (val >= 1 && val <= 60) screenTimeout = val;
            } else if (tagName.equalsIgnoreCase("mandatory")) inMandatory = false;
            else if (tagName.equalsIgnoreCase("heartbeat")) {
                try {
                    // Unlike the password fields, a parse error here is caught and logged, and an
                    // out-of-range value becomes -1 instead of being ignored: 3 gives -1 and 30
                    // gives 30.
                    heartbeatInterval = Integer.parseInt(text);
                    if (heartbeatInterval < 5 || heartbeatInterval > 60) heartbeatInterval = -1;
                } catch (Exception e) {
                    Log.e(TAG, "Parsing Heartbeat Value", e);
                }
            } else if (tagName.equalsIgnoreCase("disabled_feature_mismatch")) {
                // Closes the scope so that later action elements no longer go to this marker's
                // list.
                if (inContainer) containerDisabledFeatureMismatch = false;
                else disabledFeatureMismatch = false;
            } else if (tagName.equalsIgnoreCase("whitelist_state_mismatch")) {
                if (inContainer) containerWhitelistStateMismatch = false;
                else whitelistStateMismatch = false;
            } else if (tagName.equalsIgnoreCase("blacklist_state_mismatch")) {
                if (inContainer) containerBlacklistStateMismatch = false;
                else blacklistStateMismatch = false;
            } else if (tagName.equalsIgnoreCase("recv_invalid_policy")) {
                invalidPolicy = false;
            } else if (tagName.equalsIgnoreCase("vpn_state_mismatch")) {
                vpnStateMismatch = false;
            } else if (tagName.equalsIgnoreCase("vpn_attribute_mismatch")) {
                vpnAttributeMismatch = false;
            } else if (tagName.equalsIgnoreCase("firewall_mismatch")) {
                firewallMismatch = false;
            } else if (tagName.equals("root_detected")) {
                rootDetected = false;
            } else if (tagName.equalsIgnoreCase("action")) {
                // The first open marker in this order wins, so an action inside root_detected
                // reaches rootDetectedActions only when no other marker is still open. An action
                // with no open marker is dropped.
                if (disabledFeatureMismatch) disabledFeatureActions.add(text);
                else if (whitelistStateMismatch) whitelistStateActions.add(text);
                else if (blacklistStateMismatch) blacklistStateActions.add(text);
                else if (invalidPolicy) invalidPolicyActions.add(text);
                else if (containerDisabledFeatureMismatch) containerDisabledFeatureActions.add(text);
                else if (vpnStateMismatch) containerVpnStateActions.add(text);
                else if (vpnAttributeMismatch) vpnAttributeActions.add(text);
                else if (firewallMismatch) firewallActions.add(text);
                else if (containerBlacklistStateMismatch) containerBlacklistStateActions.add(text);
                else if (containerWhitelistStateMismatch) containerWhitelistStateActions.add(text);
                else if (rootDetected) rootDetectedActions.add(text);
            } else {
                // Any other element whose name is in tagMap becomes a new PolicyEntry enabled from
                // its text and is added to the container or device features. It also becomes
                // currentEntry, and names not in tagMap are ignored.
                if (tagMap.containsKey(tagName)) {
                    currentEntry = new PolicyEntry();
                    String label = (String) tagMap.get(tagName);
                    currentEntry.setPolicyName(label);

                    currentEntry.setEnabledFromString(text);
                    if (inContainer) containerFeatures.add(currentEntry);
                    else features.add(currentEntry);
                }
            }
        }
    }
