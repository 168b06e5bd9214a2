/*
 * Serializes the app's defense policy into an XML document and stores it as policy.xml in the
 * app's private files directory. writePolicy combines the caller's feature lists and rule lists
 * with values taken from a PolicyXmlHandler: license, registration server, heartbeat, admin flag,
 * actuation actions, mandatory apps, container app rules and vendor parameters. It builds the
 * whole document in memory with an XmlSerializer, then replaces the file and asks PolicySecurity
 * to sign it. writeRawPolicy stores a caller-supplied XML string at the same path. Both methods
 * use the context to find the files directory.
 */
package com.valtalio.dynamic_defense.policy;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.valtalio.dynamic_defense.policies.PolicyCatalog;
import com.valtalio.dynamic_defense.policies.PolicyEntry;
import com.valtalio.dynamic_defense.policies.PolicyLabels;
import com.valtalio.dynamic_defense.policies.PolicySecurity;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;
import com.valtalio.dynamic_defense.security.policy.PolicyList;
import com.valtalio.dynamic_defense.util.PasswordManagementValues;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

public class PolicyWriter {
	private final String logTag = PolicyWriter.class.getSimpleName();
    private final String rootTag = "dynamic_defense";
	private final String timestampTag = "timestamp";
    private final String deviceTag = "device";
    private final String policyTag = "policy";
    private final String featuresTag = "features";
    private final String enabledTag = "enabled";
    private final String whitelistTag = "whitelist";
    private final String blacklistTag = "blacklist";
    private final String firewallTag = "firewall";
    private final String wifiRestTag = "wifi_rest";
    private final String vpnTag = "vpn";
    private final String vendorParamsTag = "vendor_params";
    private final String appTag = "app";
    private final String certsTag = "certs";
    private final String ruleTag = "rule";
    private final String ssidTag = "ssid";
    /**
     * These capitalised strings are the text for every enabled attribute, feature value and run
     * attribute in the document.
     */
    private final String trueValue = "True";
    private final String falseValue = "False";
    private final String containerTag = "container";
    private final String licenseTag = "license";
    private final String regServerTag = "reg_server";
    private final String adminTag = "admin";
    private final String appsTag = "apps";
    private final String passwordPolicyTag = "password_policy";
    private final String passLifeTag = "pass_life";
    private final String passHistTag = "pass_hist";
    private final String passMaxFailTag = "pass_max_fail";
    private final String screenTimeoutTag = "screen_timeout";
    /**
     * These four fields are overwritten from the handler at the start of every writePolicy call.
     * Only the license and server fields get a literal fallback, and only at the moment they are
     * serialized.
     */
    private String cachedLicense = null;
    private String cachedRegServer = null;
    /**
     * The defaults 5 and true matter only before the first writePolicy call, which replaces them
     * before they are written.
     */
    private int heartbeatInterval = 5;
    private boolean localAdmin = true;
    private Context context;

    /**
     * The context is used to locate the files directory, to build the handler, for the container
     * check and for signing, so it must be non-null.
     */
    public PolicyWriter(Context context) {
        this.context = context;
    }

    /**
     * Stores the given string verbatim as policy.xml, with no parsing or validation. The path is
     * the same one writePolicy uses, so each method overwrites the other's output.
     */
    public void writeRawPolicy(String xmlString) {
        String pathName = context.getFilesDir().toString() + "/policy.xml";
        File policyFile = new File(pathName);
        if (!policyFile.getParentFile().exists()) {
            policyFile.mkdirs();
        }

        FileWriter fileWriter = null;
        try {
            // FileWriter truncates any existing file and encodes with the platform default
            // charset.
            fileWriter = new FileWriter(policyFile);
            fileWriter.write(xmlString);
            fileWriter.flush();
        } catch (IOException ex) {
            // A failure is only logged, so the caller cannot tell whether the file was written.
            Log.e(logTag, "Exception Writing Remote Policy", ex);
        } finally {
            // Closing in finally releases the handle even when the write threw. An exception from
            // close itself is ignored.
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException ex) {
                    // don't care
                }
            }
        }
    }

    /**
     * Writes the full policy document. The device block uses deviceFeatures and the device lists.
     * The container block uses the container lists, vpnSettings and vpnAppsList, and only when a
     * container exists. vpnSettings is a raw Map whose keys and values must be Strings. Everything
     * else comes from the handler. Errors are logged rather than thrown.
     */
    public void writePolicy(List<PolicyEntry> deviceFeatures, List<PolicyEntry> containerFeatures,
                            PolicyList deviceWhitelist, PolicyList deviceBlacklist, PolicyList firewallList,
                            Map vpnSettings, PolicyList vpnAppsList, PolicyList containerDeviceWhitelist,
                            PolicyList containerDeviceBlacklist,
                            PolicyList containerFirewallList, PolicyList certsList, PolicyList appsList,
                            PolicyList wifiRestList,
                            PasswordManagementValues passwordPolicy) {
        String pathName = context.getFilesDir().toString() + "/policy.xml";
        File policyFile = new File(pathName);

        // The handler supplies every value not passed in. Several of its getters are read here up
        // front, and the actuation, vendor and knox getters are called later, while the document
        // is being written.
        PolicyXmlHandler xmlHandler = new PolicyXmlHandler(context);
        cachedLicense = xmlHandler.getLicense();
        cachedRegServer = xmlHandler.getRegServer();
        PolicyList containerAppRules = xmlHandler.getContainerAppRules();

        heartbeatInterval = xmlHandler.getHeartbeatInterval();
        localAdmin = xmlHandler.isLocalAdminEnabled();

        boolean mandatoryEnabled = xmlHandler.isMandatoryEnabled();
        List<String> mandatoryApps = xmlHandler.getMandatoryApps();
        List<String> mandatoryRunApps = xmlHandler.getMandatoryRunApps();

        boolean containerMandatoryEnabled = xmlHandler.isContainerMandatoryEnabled();
        List<String> containerMandatoryApps = xmlHandler.getContainerMandatoryApps();
        List<String> containerMandatoryRunApps = xmlHandler.getContainerMandatoryRunApps();

        FileWriter fileWriter = null;
        // The StringWriter holds the entire document, so nothing touches disk until serialization
        // has finished.
        StringWriter stringWriter = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        // The indent-output feature makes the serializer insert line breaks and indentation
        // between elements.
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        // The pattern gives month-day plus a twelve-hour time and AM/PM marker, with no year. For
        // example, a quarter past three in the afternoon renders its time part as 03:15 PM.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd hh:mm a", Locale.US);
        String timeStr = sdf.format(new Date());

        try {
            serializer.setOutput(stringWriter);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", rootTag);
			// An XmlSerializer accepts attributes only straight after startTag and before any text
			// or child, so each attribute call must stay in that position.
			serializer.attribute("", timestampTag, timeStr);

            serializer.startTag("", deviceTag);

            serializer.startTag("", policyTag);

            // The device policy element is marked True unconditionally, whatever the inputs are.
            serializer.attribute("", enabledTag, trueValue);

            serializer.startTag("", featuresTag);

            // Maps each entry's policy name to the element name written here. Each name must be a
            // key of this map so that the element gets a name. An empty list leaves the features
            // element empty.
            Map<String, String> stringLabelToServerLabel = PolicyCatalog.getPolicyKeyMap();
            Iterator<PolicyEntry> itr = deviceFeatures.iterator();
            while(itr.hasNext()) {
                PolicyEntry entry = itr.next();
                // An enabled entry becomes an element, named through the map, that contains True.
                // A disabled one contains False.
                serializer.startTag("", stringLabelToServerLabel.get(entry.getPolicyName()));
                if (entry.isEnabled()) {
                    serializer.text(trueValue);
                }
                else {
                    serializer.text(falseValue);
                }
                serializer.endTag("", stringLabelToServerLabel.get(entry.getPolicyName()));
            }

            serializer.endTag("", featuresTag);

            serializer.startTag("", certsTag);
            // Certs and apps carry no enabled attribute. They list whatever toArray returns, in
            // that order.
            for (String cert : certsList.toArray()) {
				serializer.startTag("", "cert");
				serializer.text(cert);
				serializer.endTag("", "cert");
            }
            serializer.endTag("", certsTag);

			serializer.startTag("", appsTag);
			for (String app : appsList.toArray()) {
				serializer.startTag("", appTag);
				serializer.text(app);
				serializer.endTag("", appTag);
			}
			serializer.endTag("", appsTag);

            // Whitelist, blacklist, firewall and wifi restriction all share one shape: an enabled
            // attribute, then one child per entry in getEntries order. An empty list yields an
            // element that has only the attribute.
            serializer.startTag("", whitelistTag);
            serializer.attribute("", enabledTag, deviceWhitelist.isEnabled() ? trueValue : falseValue);
            List<String> whitelist = deviceWhitelist.getEntries();
            Iterator<String> entryItr = whitelist.iterator();
            while(entryItr.hasNext()) {
                String appName = entryItr.next();
                serializer.startTag("", appTag);
                serializer.text(appName);
                serializer.endTag("", appTag);
            }
            serializer.endTag("", whitelistTag);

            serializer.startTag("", blacklistTag);
            serializer.attribute("", enabledTag, deviceBlacklist.isEnabled() ? trueValue : falseValue);
            List<String> blacklist = deviceBlacklist.getEntries();
            entryItr = blacklist.iterator();
            while(entryItr.hasNext()) {
                String appName = entryItr.next();
                serializer.startTag("", appTag);
                serializer.text(appName);
                serializer.endTag("", appTag);
            }
            serializer.endTag("", blacklistTag);

            // Firewall entries are written as rule children, not app children.
            serializer.startTag("", firewallTag);
            serializer.attribute("", enabledTag, firewallList.isEnabled() ? trueValue : falseValue);
            List<String> firewall = firewallList.getEntries();
            entryItr = firewall.iterator();
            while(entryItr.hasNext()) {
                String rule = entryItr.next();
                serializer.startTag("", ruleTag);
                serializer.text(rule);
                serializer.endTag("", ruleTag);
            }
            serializer.endTag("", firewallTag);

            // The Wi-Fi restriction lists SSIDs as ssid children.
            serializer.startTag("", wifiRestTag);
            serializer.attribute("", enabledTag, wifiRestList.isEnabled() ? trueValue : falseValue);
            List<String> wifiRest = wifiRestList.getEntries();
            entryItr = wifiRest.iterator();
            while(entryItr.hasNext()) {
                String ssid = entryItr.next();
                serializer.startTag("", ssidTag);
                serializer.text(ssid);
                serializer.endTag("", ssidTag);
            }
            serializer.endTag("", wifiRestTag);

            // The four password values become text through string concatenation, so a value of 90
            // is written as "90". They always appear in this fixed order.
            serializer.startTag("", passwordPolicyTag);
            serializer.startTag("", passLifeTag);
            serializer.text(passwordPolicy.passLife + "");
            serializer.endTag("", passLifeTag);

            serializer.startTag("", passHistTag);
            serializer.text(passwordPolicy.passHistory + "");
            serializer.endTag("", passHistTag);

            serializer.startTag("", passMaxFailTag);
            serializer.text(passwordPolicy.passMaxFail + "");
            serializer.endTag("", passMaxFailTag);

            serializer.startTag("", screenTimeoutTag);
            serializer.text(passwordPolicy.screenTimeout + "");
            serializer.endTag("", screenTimeoutTag);
            serializer.endTag("", passwordPolicyTag);

            // Closing policy here makes actuations and mandatory siblings of policy inside device,
            // not children of it.
            serializer.endTag("", policyTag);

            // Every device actuation value comes from the handler, not from the parameters. Each
            // of the five categories lists its actions as action children.
            serializer.startTag("", "actuations");
            serializer.attribute("", enabledTag, xmlHandler.isActuationsEnabled() ? trueValue : falseValue);

            serializer.startTag("", "disabled_feature_mismatch");
            Iterator<String> iterator = xmlHandler.getDisabledFeatureActions().iterator();
            while(iterator.hasNext()) {
                serializer.startTag("", "action");
                serializer.text(iterator.next());
                serializer.endTag("", "action");
            }
            serializer.endTag("", "disabled_feature_mismatch");

            serializer.startTag("", "whitelist_state_mismatch");
            iterator = xmlHandler.getWhitelistStateActions().iterator();
            while(iterator.hasNext()) {
                serializer.startTag("", "action");
                serializer.text(iterator.next());
                serializer.endTag("", "action");
            }
            serializer.endTag("", "whitelist_state_mismatch");

            serializer.startTag("", "blacklist_state_mismatch");
            iterator = xmlHandler.getBlacklistStateActions().iterator();
            while(iterator.hasNext()) {
                serializer.startTag("", "action");
                serializer.text(iterator.next());
                serializer.endTag("", "action");
            }
            serializer.endTag("", "blacklist_state_mismatch");

            serializer.startTag("", "recv_invalid_policy");
            iterator = xmlHandler.getInvalidPolicyActions().iterator();
            while(iterator.hasNext()) {
                serializer.startTag("", "action");
                serializer.text(iterator.next());
                serializer.endTag("", "action");
            }
            serializer.endTag("", "recv_invalid_policy");

            serializer.startTag("", "root_detected");
            iterator = xmlHandler.getRootDetectedActions().iterator();
            while(iterator.hasNext()) {
                serializer.startTag("", "action");
                serializer.text(iterator.next());
                serializer.endTag("", "action");
            }
            serializer.endTag("", "root_detected");

            serializer.endTag("", "actuations");

            // Apps with run False are written first, then apps with run True. An app that is in
            // both lists appears twice.
            serializer.startTag("", "mandatory");
            serializer.attribute("", enabledTag, mandatoryEnabled ? trueValue : falseValue);
            Iterator<String> manIterator = mandatoryApps.iterator();
            while(manIterator.hasNext()) {
                serializer.startTag("", appTag);
                serializer.attribute("", "run", falseValue);
                serializer.text(manIterator.next());
                serializer.endTag("", appTag);
            }
            manIterator = mandatoryRunApps.iterator();
            while(manIterator.hasNext()) {
                serializer.startTag("", appTag);
                serializer.attribute("", "run", trueValue);
                serializer.text(manIterator.next());
                serializer.endTag("", appTag);
            }
            serializer.endTag("", "mandatory");

            serializer.endTag("", deviceTag);

            // This check decides the container's enabled attribute. The check below decides
            // whether the container's children are written.
            boolean enabled = ContainerUtils.isContainerExists(context);
            String dcEnabled = enabled ? trueValue : falseValue;
			serializer.startTag("", containerTag);
            serializer.attribute("", enabledTag, dcEnabled);
			// Without a container the element carries only its enabled attribute, and the
			// container parameters are never read.
			if(ContainerUtils.isContainerExists(context)) {
				serializer.startTag("", appsTag);
				// Container app rules come from the handler, not from any parameter.
				List<String> appRules = containerAppRules.getEntries();
				Iterator<String> appRuleItr = appRules.iterator();
				while(appRuleItr.hasNext()) {
					String rule = appRuleItr.next();
					serializer.startTag("", appTag);
					serializer.text(rule);
					serializer.endTag("", appTag);
				}
				serializer.endTag("", appsTag);

                // The vpn element groups the VPN settings, the VPN app list and the vendor
                // parameters.
                serializer.startTag("", vpnTag);
                String vpnEnabled = falseValue;
                // The attribute falls back to "False" when vpnSettings has no "enabled" value.
                if(vpnSettings != null && vpnSettings.get("enabled") != null) {
                    vpnEnabled = (String) vpnSettings.get("enabled");
                }
                serializer.attribute("", enabledTag, vpnEnabled);
                // Every vpnSettings key becomes its own child element, named after the key. That
                // includes "enabled", which therefore appears both as the attribute and as a
                // child. Keys and values are cast to String.
                if(vpnSettings != null) {
                    for (Object key : vpnSettings.keySet()) {
                        serializer.startTag("", (String) key);
                        serializer.text((String) vpnSettings.get(key));
                        serializer.endTag("", (String) key);
                    }
                }
                String[] vpnApps = vpnAppsList.toArray();
                // Each VPN app name is written as its own app element.
                for(String app : vpnApps) {
                    serializer.startTag("", appTag);
                    serializer.text(app);
                    serializer.endTag("", appTag);
                }

                // A null map leaves out vendor_params completely. Each key produces a name element
                // followed by a value element as siblings, so a reader must pair them by position.
                // Each value must be a String.
                Map vp = xmlHandler.getVendorParams();
                if(vp != null) {
                    serializer.startTag("", vendorParamsTag);
                    Set<String> paramKeys = vp.keySet();
                    for (String key : paramKeys) {
                        serializer.startTag("", "name");
                        serializer.text(key);
                        serializer.endTag("", "name");

                        serializer.startTag("", "value");
                        serializer.text((String) vp.get(key));
                        serializer.endTag("", "value");
                    }
                    serializer.endTag("", vendorParamsTag);
                }
                serializer.endTag("", vpnTag);

				// Unlike the device policy, the container policy's enabled flag comes from the
				// handler.
				serializer.startTag("", policyTag);

                String containerPolicyEnabled;
                if(xmlHandler.isContainerPolicyEnabled()) {
                    containerPolicyEnabled = trueValue;
                    // These messages go only to the debug log and do not affect the document.
                    Log.d(logTag, "enabled");
                }
                else {
                    containerPolicyEnabled = falseValue;
                    Log.d(logTag, "not enabled");
                }
                serializer.attribute("", enabledTag, containerPolicyEnabled);

                serializer.startTag("", featuresTag);

                // The container features use a different key map from the device features. Each
                // container entry's name must be a key of this one.
                Map<String, String> cStringLabelToServerLabel = PolicyLabels.getLabeledPolicyKeys();
                itr = containerFeatures.iterator();
                while(itr.hasNext()) {
                    PolicyEntry entry = itr.next();
                    serializer.startTag("", cStringLabelToServerLabel.get(entry.getPolicyName()));
                    if (entry.isEnabled()) {
                        serializer.text(trueValue);
                    }
                    else {
                        serializer.text(falseValue);
                    }
                    serializer.endTag("", cStringLabelToServerLabel.get(entry.getPolicyName()));
                }

				serializer.endTag("", featuresTag);

                // The container whitelist, blacklist and firewall have the same shape as their
                // device counterparts, but they are filled from the container parameters.
                serializer.startTag("", whitelistTag);
                serializer.attribute("", enabledTag, containerDeviceWhitelist.isEnabled() ? trueValue : falseValue);
                whitelist = containerDeviceWhitelist.getEntries();
                entryItr = whitelist.iterator();
                while(entryItr.hasNext()) {
                    String appName = entryItr.next();
                    serializer.startTag("", appTag);
                    serializer.text(appName);
                    serializer.endTag("", appTag);
                }
                serializer.endTag("", whitelistTag);

                serializer.startTag("", blacklistTag);
                serializer.attribute("", enabledTag, containerDeviceBlacklist.isEnabled() ? trueValue : falseValue);
                blacklist = containerDeviceBlacklist.getEntries();
                entryItr = blacklist.iterator();
                while(entryItr.hasNext()) {
                    String appName = entryItr.next();
                    serializer.startTag("", appTag);
                    serializer.text(appName);
                    serializer.endTag("", appTag);
                }
                serializer.endTag("", blacklistTag);

				serializer.startTag("", firewallTag);
				serializer.attribute("", enabledTag, containerFirewallList.isEnabled() ? trueValue : falseValue);
				firewall = containerFirewallList.getEntries();
				entryItr = firewall.iterator();
				while(entryItr.hasNext()) {
					String rule = entryItr.next();
					serializer.startTag("", ruleTag);
					serializer.text(rule);
					serializer.endTag("", ruleTag);
				}
				serializer.endTag("", firewallTag);

				serializer.endTag("", policyTag);

                // The container actuation set differs from the device one. It adds
                // vpn_state_mismatch, vpn_attribute_mismatch and firewall_mismatch, and has no
                // recv_invalid_policy or root_detected.
                serializer.startTag("", "actuations");
                // The container actuations have their own enabled flag from the handler, separate
                // from the device flag.
                serializer.attribute("", enabledTag, xmlHandler.isContainerActuationsEnabled() ? trueValue : falseValue);

                serializer.startTag("", "disabled_feature_mismatch");
                Iterator<String> cIterator = xmlHandler.getContainerDisabledFeatureActions().iterator();
                while(cIterator.hasNext()) {
                    serializer.startTag("", "action");
                    serializer.text(cIterator.next());
                    serializer.endTag("", "action");
                }
                serializer.endTag("", "disabled_feature_mismatch");

                serializer.startTag("", "vpn_state_mismatch");
                cIterator = xmlHandler.getContainerVpnStateActions().iterator();
                while(cIterator.hasNext()) {
                    serializer.startTag("", "action");
                    serializer.text(cIterator.next());
                    serializer.endTag("", "action");
                }
                serializer.endTag("", "vpn_state_mismatch");

                serializer.startTag("", "vpn_attribute_mismatch");
                cIterator = xmlHandler.getVpnAttributeActions().iterator();
                while(cIterator.hasNext()) {
                    serializer.startTag("", "action");
                    serializer.text(cIterator.next());
                    serializer.endTag("", "action");
                }
                serializer.endTag("", "vpn_attribute_mismatch");

                serializer.startTag("", "whitelist_state_mismatch");
                cIterator = xmlHandler.getContainerWhitelistStateActions().iterator();
                while(cIterator.hasNext()) {
                    serializer.startTag("", "action");
                    serializer.text(cIterator.next());
                    serializer.endTag("", "action");
                }
                serializer.endTag("", "whitelist_state_mismatch");

                serializer.startTag("", "blacklist_state_mismatch");
                cIterator = xmlHandler.getContainerBlacklistStateActions().iterator();
                while(cIterator.hasNext()) {
                    serializer.startTag("", "action");
                    serializer.text(cIterator.next());
                    serializer.endTag("", "action");
                }
                serializer.endTag("", "blacklist_state_mismatch");

                serializer.startTag("", "firewall_mismatch");
                cIterator = xmlHandler.getFirewallActions().iterator();
                while(cIterator.hasNext()) {
                    serializer.startTag("", "action");
                    serializer.text(cIterator.next());
                    serializer.endTag("", "action");
                }
                serializer.endTag("", "firewall_mismatch");

                serializer.endTag("", "actuations");

                // The container mandatory block uses the container lists from the handler, in the
                // same run False then run True order as the device block.
                serializer.startTag("", "mandatory");
                serializer.attribute("", enabledTag, containerMandatoryEnabled ? trueValue : falseValue);
                manIterator = containerMandatoryApps.iterator();
                while(manIterator.hasNext()) {
                    serializer.startTag("", appTag);
                    serializer.attribute("", "run", falseValue);
                    serializer.text(manIterator.next());
                    serializer.endTag("", appTag);
                }
                manIterator = containerMandatoryRunApps.iterator();
                while(manIterator.hasNext()) {
                    serializer.startTag("", appTag);
                    serializer.attribute("", "run", trueValue);
                    serializer.text(manIterator.next());
                    serializer.endTag("", appTag);
                }
                serializer.endTag("", "mandatory");
			}
			// The container element is closed whether or not a container exists, which keeps the
			// nesting balanced.
			serializer.endTag("", containerTag);

			// The admin block always follows the container block, directly under the root.
			serializer.startTag("", adminTag);
                serializer.startTag("", licenseTag);
                // A null license is replaced by a fixed literal. The assignment also stores that
                // literal in the field.
                if(cachedLicense == null) {
                    cachedLicense = "Canned-License-Value";
                }
                serializer.text(cachedLicense);
                serializer.endTag("", licenseTag);
                serializer.startTag("", regServerTag);
                // A null registration server is replaced by a fixed literal in the same way.
                if(cachedRegServer == null) {
                    cachedRegServer = "canned-server-value";
                }
                serializer.text(cachedRegServer);
                serializer.endTag("", regServerTag);
                serializer.startTag("", "heartbeat");
                // The integer becomes plain digits, so the default 5 is written as "5".
                serializer.text(String.valueOf(heartbeatInterval));
                serializer.endTag("", "heartbeat");
                serializer.startTag("", "local_admin");
                // String.valueOf on a boolean gives lowercase true or false, unlike the
                // capitalised True and False written elsewhere.
                serializer.text(String.valueOf(localAdmin));
                serializer.endTag("", "local_admin");
                serializer.startTag("", "knox_container");
                // The knox container text is taken directly from the handler.
                serializer.text(xmlHandler.getKnoxContainer());
                serializer.endTag("", "knox_container");
			serializer.endTag("", adminTag);

            serializer.endTag("", rootTag);
            // endDocument closes any tags still open, and flush pushes the buffered output into
            // the StringWriter.
            serializer.endDocument();
            serializer.flush();

            // The document is built in memory first; only then is the old file replaced and the
            // new one written in one go, so a failure above leaves the old file as it was.
            if(policyFile.exists()) {
                // The result of delete is ignored. FileWriter truncates an existing file anyway.
                policyFile.delete();
            }
            fileWriter = new FileWriter(policyFile);
            fileWriter.write(stringWriter.toString());
            // Setting the writer to null after close stops the finally block from closing it a
            // second time.
            fileWriter.close();
            fileWriter = null;

            // Signing runs only after the new file has been written and closed. It is skipped if
            // any earlier step threw.
            PolicySecurity.signPolicyFile(context);
        } catch (Exception ex) {
            // The broad catch covers serializer, I/O and signing failures, as well as runtime
            // errors such as a ClassCastException from the String casts. All of them are only
            // logged, so the caller gets no signal.
            Log.e(logTag, "Exception", ex);
        } finally {
            // This close only happens when the writer was opened but an exception came before its
            // normal close.
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (Exception ex) {
                }
            }
        }
    }
}
