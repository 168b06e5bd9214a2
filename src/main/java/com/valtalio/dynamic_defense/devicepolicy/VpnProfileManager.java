package com.valtalio.dynamic_defense.devicepolicy;

import android.annotation.SuppressLint;
import android.app.enterprise.CertificateInfo;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtalio.dynamic_defense.install.CertInstaller;
import com.valtalio.dynamic_defense.install.ApkInstaller;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.security.ActionDispatcher;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;
import com.valtalio.dynamic_defense.mvc.views.adapters.VpnDetailsAdapter;
import com.sec.enterprise.knox.ContainerVpnPolicy;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.EnterprisePremiumVpnConnection;
import com.sec.enterprise.knox.EnterprisePremiumVpnPolicy;
import com.sec.enterprise.knox.GenericVpnPolicy;

import java.io.File;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles all VPN client actions. All actions revolve around the creation of VPN
 * profile.
 */
public class VpnProfileManager {
    static final String TAG = VpnProfileManager.class.getSimpleName();
    private EnterprisePremiumVpnConnection ipsecConnection;
    private EnterpriseKnoxManager knoxManager;
    private Context context;
    private boolean profileCreated;
    private Map policy;
    private Map vendorParams;
    private String[] packageNames;
    private String successfulApps, username, password;
    private GenericVpnPolicy genericPolicy;

    /**
     * Default constructor. When called loads the VPN policy from the policy.xml file.
     *
     * @param context - The context from where we are calling the method.
     */
    public VpnProfileManager(Context context) {
        initialize(context, null, null, null);
    }

    /**
     * Primary constructor. Instantiates manager for a given container.
     *
     * @param vpnPolicy     - A map of labels -> values corresponding to the VPN policy settings.
     * @param packages      - A list of app packages attached to the VPN connection.
     * @param vendorParams  - The vendor parameters specific to a given SSL vendor.
     */
    public VpnProfileManager(Context context, Map vpnPolicy, String[] packages, Map vendorParams) {
        initialize(context, vpnPolicy, packages, vendorParams);
    }

    /**
     * Initializes member variables for the class
     *
     * @param context       - The context from where we are calling the method.
     * @param vpnPolicy     - A map of labels -> values corresponding to the VPN policy settings.
     * @param packages      - A list of app packages attached to the VPN connection.
     * @param vendorParams  - The vendor parameters specific to a given SSL vendor.
     */
    private void initialize(Context context, Map vpnPolicy, String[] packages, Map vendorParams){
        this.context = context;
        Log.v(TAG, "Creating new VPN Manager");
        this.knoxManager  = EnterpriseKnoxManager.getInstance();
        this.policy = vpnPolicy;
        this.packageNames = packages;
        this.vendorParams = vendorParams;
        // With an empty or null policy, all three fields are reloaded from the policy file. A
        // failure while loading is swallowed, and the passed values, possibly null, remain. Later
        // calls such as getVpnType need a non-null policy.
        if(policy == null || policy.size() == 0) {
            Log.w(TAG, "VPN Policy is empty! Be careful what methods you call from this class!");
            try {
                PolicyXmlHandler handler = new PolicyXmlHandler(context);
                this.policy = handler.getVendorSettings();
                this.packageNames = handler.getPerContainerAppRules().toArray();
                this.vendorParams = handler.getVendorParams();
            } catch(Exception e){}
        }
        else {
            Log.v(TAG, "VPN Security Type : " + policy.get("type"));
            this.profileCreated = false;
        }
    }

    /**
     * Translates a string version of a VPN name to its corresponding integer version.
     *
     * IPSec = 9
     * SSL   = 10
     * @param securityType - The security type.
     * @return The integer code for the VPN type
     */
    public static int vpnTypeToCode(String securityType) {
        // Only "IPSec" (9) and "SSL" (10) are recognised, ignoring case. Null or any other text
        // gives -1, which callers treat as unsupported.
        int returnCode = -1;
        if(securityType != null) {
            if (securityType.equalsIgnoreCase("IPSec")) returnCode = 9;
            else if (securityType.equalsIgnoreCase("SSL")) returnCode = 10;
        } else Log.w(TAG, "Attempted to get VPN type when none existed");
        return returnCode;
    }

    /**
     * Takes vendor and returns package name.
     *
     * @param vendor - Name of VPN vendor.
     * @return The package name of the corresponding VPN vendor.
     */
    public static String vendorToPackage(String vendor) {
        // Vendor names match exactly, including case. An unknown or null vendor gives "none".
        String packageName = "none";
        if (vendor != null) {
            if (vendor.equals("Juniper")) packageName = "net.juniper.junos.pulse.android";
            else if (vendor.equals("Cisco")) packageName = "CISCO.CLIENT.NAME.ANDROID";
            else if (vendor.equals("F5")) packageName = "com.f5.edge.client_ics";
            else if (vendor.equals("IPSec"))packageName = "com.mocana.vpn.android";
        }
        return packageName;
    }

    /**
     * This method builds the JSON object for the VPN configuration.
     *
     * @param vpnPolicy     - The VPN policy from policy.xml.
     * @param username      - User name of the end user.
     * @param password      - Password for the end user.
     * @param vendorParams  - VPN vendor parameters
     * @return The VPN JSON object
     */
    public static JSONObject buildKnoxParameters(Map vpnPolicy, String username,
                                                 String password, Map vendorParams) {
        JSONObject knoxParams = new JSONObject();
        JSONObject vpnSettings = new JSONObject();
        try {
            // A JSONException skips the remaining sections and the put at the end. The returned
            // object is then empty rather than partly filled.
            vpnSettings.put("profile_attribute", buildProfileAttribute(vpnPolicy));
            vpnSettings.put("ipsec",             buildIpsecSection(vpnPolicy));
            vpnSettings.put("ssl",               buildSslBasicSection(vpnPolicy, username, password));
            vpnSettings.put("knox",              buildKnoxSection());
            vpnSettings.put("vendor",            buildSslVendorParameters(
                    vpnPolicy, vendorParams));
            knoxParams.put("KNOX_VPN_PARAMETERS", vpnSettings);
        } catch (JSONException je) {
            Log.e(TAG, "JSONException: " + je);
        }

        return knoxParams;
    }

    /**
     * This method builds the vendor object for the VPN configuration.
     *
     * @param vpnPolicy - The VPN policy from policy.xml.
     * @param vendorParams - VPN vendor parameters.
     * @return - The vendor JSON object.
     */
    @SuppressLint("DefaultLocale")
    private static JSONObject buildSslVendorParameters(Map vpnPolicy, Map vendorParams) {
        JSONObject vendorParameters = new JSONObject();
        String sslClientApp = (String) vpnPolicy.get("vendor");
        if (sslClientApp == null) {
            Log.w(TAG, "Warning: no VPN vendor found.  Defaulting to Juniper (Junos Pulse)");
            sslClientApp = "Juniper";
        }
        Log.i(TAG, "SSL VPN client: " + sslClientApp);

        try {
            // Vendor names match ignoring case here, while vendorToPackage matches them exactly.
            // For F5, vendorParams must hold "Logon Mode", or toLowerCase on null throws. That
            // exception is not a JSONException, so it is not caught here.
            if(sslClientApp.equalsIgnoreCase("F5"))
                vendorParameters.put("logonMode",
                        ((String)vendorParams.get("Logon Mode")).toLowerCase());
            else if(sslClientApp.equalsIgnoreCase("Juniper")) {
                // Android's JSONObject.put drops the key when the value is null, so missing vendor
                // settings are simply left out.
                vendorParameters.put("realm",           vendorParams.get("Realm"));
                vendorParameters.put("role",            vendorParams.get("Role"));
                vendorParameters.put("certAlias",       vpnPolicy.get("user_cert"));
                vendorParameters.put("RSASoftToken",    vendorParams.get("RSA Soft Token"));
                vendorParameters.put("SafeNetSoftToken",vendorParams.get("Safe Net Soft Token"));
            }
        } catch(JSONException je) { Log.e(TAG, "JSONException: " + je); }

        return vendorParameters;
    }

    /**
     * This method builds the Knox object for the VPN configuration
     *
     * @return  The knox JSON object.
     */
    private static JSONObject buildKnoxSection() { return new JSONObject(); }

    /**
     * This method builds the SSL section of the VPN JSON object.
     *
     * @param vpnPolicy - The VPN policy from policy.xml.
     * @param username  - The user name of the end user.
     * @param password  - The password of the end user.
     * @return  SSL section of the VPN JSON.
     */
    private static JSONObject buildSslBasicSection(Map vpnPolicy, String username, String password) {
        JSONObject sslSettings    = new JSONObject();
        JSONObject basicSettings  = new JSONObject();
        JSONObject sslAlgoSection = new JSONObject();
        try {
            // Null credentials become "" so the keys are always present, since a null value would
            // remove them.
            if (username == null) basicSettings.put("username", "");
            else basicSettings.put("username", username);
            if (password == null) basicSettings.put("password", "");
            else basicSettings.put("password", password);
            basicSettings.put("authentication_type", 1);
            basicSettings.put("splitTunnelType", 0);
            basicSettings.put("forwardRoutes", new JSONArray());
            sslSettings.put("basic", basicSettings);
            sslSettings.put("algorithms", sslAlgoSection);
        } catch (JSONException je) { Log.e(TAG, "Error creating SSL JSON: JSONException: " + je);}
        return sslSettings;
    }

    /**
     * Builds the profile attribute section of the JSON object.
     *
     * @param vpnPolicy - The VPN policy from policy.xml.
     * @return - The profile attribute section of the VPN JSON.
     */
    private static JSONObject buildProfileAttribute(Map vpnPolicy) {
        JSONObject profileAttribute = new JSONObject();
        try {
            profileAttribute.put("profileName", vpnPolicy.get("profile"));
            profileAttribute.put("host", vpnPolicy.get("host"));
            // parseBoolean is true only for "true", ignoring case. A missing entry reads as false.
            profileAttribute.put("isUserAuthEnabled", Boolean.parseBoolean((String) vpnPolicy
                    .get("user_auth")));
            // vpn_type is always "ssl", even though an IPSec section is built alongside it.
            profileAttribute.put("vpn_type", "ssl");
            // Only per_container "true" gives route type 0. Anything else, including a missing
            // entry, gives 1.
            if (Boolean.parseBoolean((String) vpnPolicy.get("per_container")))
                profileAttribute.put("vpn_route_type", 0);
            else profileAttribute.put("vpn_route_type", 1);
        } catch (JSONException je) {
            Log.e(TAG, "Creating profile_attribute section, JSONException: " + je);
        }
        return profileAttribute;
    }

    /**
     * This method builds the IPSec section of the VPN JSON object.
     *
     * @param vpnPolicy - The VPN policy from policy.xml.
     * @return - The IPSec section of the VPN JSON.
     */
    private static JSONObject buildIpsecSection(Map vpnPolicy) {
        JSONObject ipsecSettings    = new JSONObject();
        JSONObject basicSettings    = new JSONObject();
        JSONObject advancedSettings = new JSONObject();
        JSONObject ipsecAlgoSection = new JSONObject();
        try {
            basicSettings.put("username",            "");
            basicSettings.put("password",            "");
            basicSettings.put("authentication_type", 1);
            basicSettings.put("psk",                 "");
            basicSettings.put("ikeVersion", 2);
            basicSettings.put("dhGroup", 0);
            basicSettings.put("p1Mode", 2);
            basicSettings.put("identity_type", 1);
            basicSettings.put("identity", "");
            basicSettings.put("splitTunnelType", 0);
            basicSettings.put("forwardRoutes", new JSONArray());

            // JSONObject.NULL keeps each key present with a JSON null value, whereas a Java null
            // would remove the key.
            advancedSettings.put("mobikeEnabled", JSONObject.NULL);
            advancedSettings.put("pfs",           JSONObject.NULL);
            advancedSettings.put("ike_lifetime",  JSONObject.NULL);
            advancedSettings.put("ipsec_lifetime",JSONObject.NULL);
            advancedSettings.put("deadPeerDetect",JSONObject.NULL);

            ipsecAlgoSection.put("ipsec_encryption_algorithm", JSONObject.NULL);
            ipsecAlgoSection.put("ipsec_integrity_algorithm",  JSONObject.NULL);
            ipsecAlgoSection.put("ike_encryption_algorithm",   JSONObject.NULL);
            ipsecAlgoSection.put("ike_integrity_algorithm",    JSONObject.NULL);

            ipsecSettings.put("basic",      basicSettings);
            ipsecSettings.put("advanced",   advancedSettings);
            ipsecSettings.put("algorithms", ipsecAlgoSection);
        } catch (JSONException je) { Log.e(TAG, "Creating IPSec (null) section, JSONException: "
                + je);}
        return ipsecSettings;
    }

    /**
     * This method builds the IPSec VPN connection object.
     *
     * @param vpnPolicy - The VPN policy from policy.xml.
     * @param username  - The user name for the end user.
     * @param password  - The password for the end user.
     * @return  The Enterprise Premium VPN connection object.
     */
    public static EnterprisePremiumVpnConnection buildIpsecConnection(Map vpnPolicy,
                                                                      String username,
                                                                      String password) {
        EnterprisePremiumVpnConnection newConnection = new EnterprisePremiumVpnConnection();

        newConnection.type                = "key_vpn";
        newConnection.name                = (String) vpnPolicy.get("profile");
        newConnection.host                = (String) vpnPolicy.get("host");
        newConnection.isUserAuthEnabled   = Boolean.parseBoolean((String) vpnPolicy.get("user_auth"));
        // The ike, auth_type and dhgroup entries must be present, because their helpers call
        // equalsIgnoreCase on the value and throw on null. The suiteb_type and psk entries may be
        // missing.
        newConnection.ikeVersion          = getIkeVersion((String) vpnPolicy.get("ike"));
        newConnection.authMethod          = getAuthMethodCode((String) vpnPolicy.get("auth_type"));
        newConnection.p1DHGroup           = getDhGroup((String) vpnPolicy.get("dhgroup"));
        newConnection.suiteBType          = getSuiteBType((String) vpnPolicy.get("suiteb_type"));
        newConnection.psk                 = getPreSharedKey((String) vpnPolicy.get("psk"));
        // A per_container value of "true" enables the default route. addPackagesToIpsecVpn and the
        // details report both read this flag.
        newConnection.isDefaultrouteEnabled = Boolean.parseBoolean((String) vpnPolicy.get("per_container"));

        // Null credentials are stored as "" so the connection fields are never null.
        if (username == null) newConnection.username = "";
        else newConnection.username = username;
        if (password == null) newConnection.password = "";
        else newConnection.password = password;

        newConnection.mobikeEnabled         = false;
        newConnection.iPSecIDType           = 0;
        newConnection.backupServerEnabled   = false;
        newConnection.backupVPNServer       = "";
        newConnection.deadPeerDetect        = false;
        newConnection.splitTunnelType       = 0;
        newConnection.p1Mode                = 2;
        newConnection.pfs                   = false;
        newConnection.forwardRoutes         = new ArrayList();
        newConnection.groupname             = "roadwarrior";

        return newConnection;
    }

    /**
     * Get IKE Version from string version.
     *
     * @param ikeString - The string representation of the IKE version from policy.xml.
     * @return The integer version of IKE
     */
    public static int getIkeVersion(String ikeString) { // v1 = 1, v2 = 2
        // "v1" gives 1 and "v2" gives 2, ignoring case. Any other text gives 2 with an error log,
        // and null throws.
        int ike = 2; // default v2
        if (ikeString.equalsIgnoreCase("v1"))      ike = 1;
        else if (!ikeString.equalsIgnoreCase("v2")) Log.e(TAG, "Unknown IKE version: " + ikeString
                + ", defaulting to IKEv2");
        return ike;
    }

    /**
     * This method gets the integer version of the Authentication type from the policy.xml.
     *
     * @param authString - The string version of the authentication type from policy.xml.
     * @return Thr integer version of the authentication type.
     */
    private static int getAuthMethodCode(String authString) {
        // "Certificates" gives 1, pre-shared keys 2, Hybrid RSA 3, EAP MD5 4, EAP MSCHAPv2 5 and
        // CAC 6. Any unmatched text falls back to 1.
        int code = 1;
        if (!authString.equalsIgnoreCase("Certificates")) {
            if      (authString.equalsIgnoreCase("Pre-shared Keys")) code = 2;
            else if (authString.equalsIgnoreCase("Hybrid RSA"))      code = 3;
            else if (authString.equalsIgnoreCase("EAP MD5"))         code = 4;
            else if (authString.equalsIgnoreCase("EAP MSCHAPv2"))    code = 5;
            else if (authString.equalsIgnoreCase("CAC"))             code = 6;
            else Log.w(TAG, "No authentication method found: " + authString
                    + ", defaulting to Certificates");
        } // Default is 1 = Certificates.
        return code;
    }

    /**
     * This builds the VPN connection with user certificates from the policy.xml.
     *
     * @param passwordforP12File - The password to the personal certificate.
     * @param passwordforCAFile  - The password to the CA certificate.
     * @return  A boolean indicating whether or not this operation succeeded.
     */
    private boolean setIpsecCertificates(String passwordforP12File, String passwordforCAFile) {
        EnterprisePremiumVpnPolicy vpnPolicy = knoxManager.getEnterpriseVpnPolicy();
        String userCert   = (String) policy.get("user_cert");
        String caCert     = (String) policy.get("ca_cert");
        byte[] userCertBytes = getCertificateBytes(userCert);
        byte[] caCertBytes = getCertificateBytes(caCert);
        // in case key store cert isn't readable, read from internal storage
        File userCertFile = new File(this.context.getFilesDir() + "/" + userCert);
        byte[] fileData = CertInstaller.readFileBytes(userCertFile);

        // Both certificates must be found in the keystore before anything is set. The file copy
        // read above is only a fallback for a keystore user certificate that Knox rejects; it
        // never replaces a missing one.
        if (caCertBytes == null || userCertBytes == null) {
            return false;  // leave method if either certificate is missing
        }
        String userCertExt = getFileExtension(userCert);
        String caCertExt   = getFileExtension(caCert);
        // if PEM file type declared for user cert, password isn't needed
        if (userCertExt.equalsIgnoreCase("pem")) {
            passwordforP12File = null;
        }
        // if PEM file type declared for CA, password isn't needed
        if (caCertExt.equalsIgnoreCase("pem")) {
            passwordforCAFile = null;
        }

        // "key_vpn" is the same connection type given to every premium VPN policy call here, and
        // it matches the type set in buildIpsecConnection.
        boolean didSetUserCert = vpnPolicy.setUserCertificate("key_vpn",ipsecConnection.name,
                                                              userCertBytes,passwordforP12File);
        if (!didSetUserCert) { // if false, we try to read the byte[] of file in internal storage
            Log.w(TAG,"Key store cert didn't work.  Trying cert from internal storage.");
            didSetUserCert = vpnPolicy.setUserCertificate("key_vpn",ipsecConnection.name,
                                                          fileData, passwordforP12File);
        }
        boolean didSetCACert = vpnPolicy.setCACertificate("key_vpn",ipsecConnection.name,
                                                          caCertBytes,passwordforCAFile);

        Log.v(TAG, "Set User Certificate success : " + Boolean.toString(didSetUserCert));
        Log.v(TAG, "Set CA Certificate success   : " + Boolean.toString(didSetCACert));

        // Success requires both the user and the CA certificate to be stored.
        return didSetUserCert && didSetCACert; // true if both cert storage are successful
    }

    /**
     * This method gets the coded representation of the Diffie-Hellman group.
     *
     * @param group - The string representation of the DH group from policy.xml
     * @return The integer representation of the DH group.
     */
    private static int getDhGroup(String group) {
        int dhGroup = 0; // Default value is auto
        // "Auto (0)" gives 0. Any other value must be a plain integer, for example "14" gives 14.
        // Other text throws NumberFormatException, which is not caught.
        if (!group.equalsIgnoreCase("Auto (0)")) dhGroup = Integer.parseInt(group);
        return dhGroup;
    }

    /**
     * This method returns the coded value of the Suite-B type.
     *
     * @param suiteType - The suite-B type from policy.xml.
     * @return The coded value of the suite-B type.
     */
    private static int getSuiteBType(String suiteType) {
        int suiteBType = 0;
        // A missing value is treated as "none", which maps to 0.
        if (suiteType == null)                         suiteType = "none";
        if      (suiteType.equalsIgnoreCase("AES-GCM-128")) suiteBType = 1;
        else if (suiteType.equalsIgnoreCase("AES-GCM-256")) suiteBType = 2;
        else if (!suiteType.equalsIgnoreCase("none"))       Log.e(TAG, "Incorrect value for Suite "
                + "B Type found. Defaulting to None");
        return suiteBType;
    }

    /**
     * Gets pre-shared key from string.
     *
     * @param key - The pre-shared key from policy.xml.
     * @return The pre-shared key
     */
    private static String getPreSharedKey(String key) {
        // Both null and "" end up as "", so the connection field is never null.
        if (key == null || key.equalsIgnoreCase("")) {
            Log.e(TAG, "No pre-shared key found.  Setting to empty string.");
            key = "";
        }

        return key;
    }

    /**
     * This method sets the SSL client cert to the container storage.
     *
     * @param passwordforP12File  - The password for PKCS #12 certificate.
     * @return  A boolean indicating whether or not this operation was successful.
     */
    private boolean setSslCertificate(String passwordforP12File) {
        Log.v(TAG, "Setting SSL certificate");
        boolean success = false;
        GenericVpnPolicy vpnPolicy;
        String vpnUserCert = (String) policy.get("user_cert");
        // Read certificate from key store, and from internal storage as fallback
        byte[] userCertBytes   = getCertificateBytes(vpnUserCert);
        File   userCertFile    = new File(this.context.getFilesDir() + "/" + vpnUserCert);
        byte[] fileData        = CertInstaller.readFileBytes(userCertFile);
        //set user certificate
        try {
            vpnPolicy = knoxManager.getGenericVpnPolicy(getVendorPackage(),
                                                        ContainerUtils.getContainerId());
            success = vpnPolicy.setUserCertificate(getProfileName(),
                                                   userCertBytes,
                                                   passwordforP12File);
            if (!success) { // if we don't succeed try file on internal storage
                Log.w(TAG,"Key store cert didn't work.  Trying cert from internal storage.");
                success = vpnPolicy.setUserCertificate(getProfileName(),
                                                       fileData,
                                                       passwordforP12File);
            }
        } catch (SecurityException e) { Log.d(TAG, "Security Exception: " + e); }
        return success;
    }

    /**
     * This procedure returns the byte array of the certificate.
     *
     * @param  certName - The name of the certificate we're trying to get the bytes from.
     * @return The byte[] array of the certificate file.
     */
    private byte[] getCertificateBytes(String certName) {
        byte[] certBytes = null;
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager)
                context.getSystemService( "enterprise_policy" );

        List<CertificateInfo> keystoreCertList =
                edm.getSecurityPolicy().getCertificatesFromKeystore(4);

        // Aliases match ignoring case. If several entries match, the last one wins. A null
        // certName never matches, so null is returned. An entry that fails to encode is logged and
        // skipped, and the scan goes on.
        for (CertificateInfo ci : keystoreCertList ) {
            try {
                String certAlias  = ci.getAlias();
                if(certAlias.equalsIgnoreCase(certName)){
                    Log.d(TAG, "Found certificate: " + certName);
                    certBytes = ci.getCertificate().getEncoded();
                }
            } catch (CertificateEncodingException ce) {
                Log.e(TAG, "Certificate Encoding Exception: " + ce);
            }
        } // end of check certs in keystore

        return certBytes;
    }

    /**
     * Gets the file extension from a filename.
     *
     * @param  filename - The filename of the certificate we're getting the extension fro,
     * @return The extension corresponding to the certificate's filename.
     */
    private String getFileExtension(String filename) {
        String ext = "";
        // For example, "user.p12" gives "p12". A name with no dot, such as "cert", comes back
        // whole because lastIndexOf returns -1. A null name gives "".
        if (filename != null) ext = filename.substring(filename.lastIndexOf('.') + 1);
        return ext;
    }

    /**
     * This removes the IPSec VPN connection.
     *
     * @param  profileName - The name of the VPN connection being deleted.
     * @return A boolean indicating whether or not the IPSec VPN connection removal was successful.
     */
    private boolean removeIpsecConnection(String profileName) {
        boolean success = false;
        try {
            VpnStatusListener listener = new VpnStatusListener(this);
            EnterprisePremiumVpnPolicy vpnPolicy = knoxManager.getEnterpriseVpnPolicy();
            success = vpnPolicy.removeEnterpriseVpnConnection("key_vpn",
                                                              profileName,
                                                              listener);
            Log.d(TAG, "Removing VPN Connection: " + success);
        } catch (SecurityException e) { Log.e(TAG, "Security Exception: " + e);
        } catch (UnsupportedOperationException e) {
            Log.d(TAG,"Unsupported Operation Exception: " + e); }

        // The saved record is reset only when Knox reports the removal succeeded.
        if (success) {
            SharedPreferences.Editor spe = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
            spe.putString("VPNprofileNameAndType", "none+-1");
            spe.apply();
        }
        return success;
    }

    /**
     * This removes the SSL VPN connection.
     *
     * @param profileName - The name of the SSL VPN connection being deleted.
     * @return  A boolean indicating whether or not the SSL VPN connection was successful.
     */
    private boolean removeSslProfile(String profileName) {
        boolean success = false;
        GenericVpnPolicy vpnPolicy = null;
        Log.v(TAG, "Removing SSL VPN connection: " + profileName);

        String sslClient = getVendorPackage();

        if (sslClient.equals("")) sslClient = "net.juniper.junos.pulse.android";
        // initialize vpnPolicy
        int statusActivateprofile = -1;
        try {
            vpnPolicy = knoxManager.getGenericVpnPolicy(sslClient, ContainerUtils.getContainerId());
            statusActivateprofile =  vpnPolicy.activateVpnProfile(profileName, false);
        } catch (SecurityException e) { Log.e(TAG, "SecurityException: " + e); }
        // The profile is removed only after deactivation returned 0. Otherwise the profile stays
        // and the method returns false.
        switch(statusActivateprofile) {
            case 0:
                Log.v(TAG, "VPN connection successfully deactivated");
                int statusDeleteprofile = statusActivateprofile;
                try {
                    if (vpnPolicy == null) {
                        vpnPolicy = knoxManager.getGenericVpnPolicy(sslClient,
                                                                    ContainerUtils.getContainerId());
                    }
                    statusDeleteprofile = vpnPolicy.removeVpnProfile(profileName);
                } catch (SecurityException e) { Log.e(TAG, "SecurityException: " + e); }
                if (statusDeleteprofile == 0) {
                    Log.v(TAG, "VPN connection successfully removed");
                    success = true;
                    SharedPreferences.Editor spe = PreferenceManager
                            .getDefaultSharedPreferences(context).edit();
                    spe.putString("VPNprofileNameAndType", "none+-1");
                    spe.apply();
                } // statusDeleteprofile success
                break;
            default:
                break;
        }
        return success;
    }

    /**
     * This creates the Enterprise SSL VPN profile.
     */
    private void createSslProfile() {

        // genericPolicy is assigned here and reused by addPackagesToSslVpn and
        // createVpnConnection. This method must therefore run before either of them on the SSL
        // path.
        String vpnProfileCreate =
                buildKnoxParameters(policy, username, password, vendorParams).toString();
        String sslClient = getVendorPackage();
        int statusCreateprofile;

        genericPolicy = knoxManager.getGenericVpnPolicy(sslClient, ContainerUtils.getContainerId());
        statusCreateprofile = genericPolicy.createVpnProfile(vpnProfileCreate);
        if (statusCreateprofile != 0) this.profileCreated = false;
        else {
            // The mode of operation is set only after creation returned 0, and profileCreated
            // follows that status code.
            genericPolicy.setVpnModeOfOperation(getProfileName(), 1);
            this.profileCreated = true;
        }
    }

    /**
     * This adds packages to the configured SSL VPN.
     *
     * @return A boolean indicating whether or not this operation was successful.
     */
    private boolean addPackagesToSslVpn() {
        // status starts at 0. In per-app mode with an empty package list no Knox call is made, and
        // the success branch below still runs.
        int status = 0;
        boolean success = false;
        boolean perContainer = !isPerApp();
        int containerID = ContainerUtils.getContainerId();
        String profileName = getProfileName();
        try {
            // isPerApp reports false when per_container is missing, so that case adds every
            // container package.
            if (perContainer) {
                status = genericPolicy.addAllContainerPackagesToVpn(containerID, profileName);
            }
            else if (packageNames.length > 0) {
                status = genericPolicy.addContainerPackagesToVpn(
                        containerID,
                        packageNames,
                        profileName);
            }
        }
        catch (SecurityException se) { Log.e(TAG, "Security Exception: " + se); }
        catch (IllegalArgumentException iae) { Log.e(TAG, "Illegal Argument Exception: " + iae); }
        switch(status){
            case -1:
                Log.e(TAG, "Error while adding packages to VPN");
                break;
            case 0:
                Log.v(TAG, "All packages added to VPN successfully.");
                successfulApps = "";
                String[] allPackages = genericPolicy.getAllContainerPackagesInVpnProfile(
                        containerID,
                        profileName);
                // Success needs status 0 and a non-null package list from Knox.
                if (allPackages != null) {
                    for(String v : allPackages) {
                        successfulApps += v;
                        successfulApps += "\n";
                    }
                    Log.d(TAG, "Successful container apps: " + successfulApps);
                    success = true;
                }
                break;
            // A partial add still records the apps that made it in, but the method returns false.
            case 1:
                Log.e(TAG, "Not all apps added to VPN.");
                successfulApps = "";
                String[] somePackages = genericPolicy.getAllContainerPackagesInVpnProfile(
                        containerID,
                        profileName);
                for(String v : somePackages) {
                    successfulApps += v;
                    successfulApps += "\n";
                }

                Log.d(TAG, "Successful container apps: " + successfulApps);
                break;
            case 2:
                Log.e(TAG, "No packages added to VPN.");
                break;
        }
        return success;
    }

    /**
     * This method adds apps to the IPSec VPN connection.
     *
     * @return A boolean indicating whether or not this operation was successful.
     */
    private boolean addPackagesToIpsecVpn() {
        // success starts true, so per-app mode with no packages returns true. An exception stops
        // the loop, keeping the value reached so far, and the remaining packages are not tried.
        boolean success = true;
        int successfulAdds = 0;
        int packagesAttempted = 0;

        ContainerVpnPolicy vpnPolicy
                = knoxManager.getEnterpriseContainerManager(
                ContainerUtils.getContainerId()).getContainerVpnPolicy();

        // This branch mirrors per_container from the policy, via buildIpsecConnection, and adds
        // one profile for the whole container instead of per app.
        if (ipsecConnection.isDefaultrouteEnabled) {
            try {
                success = vpnPolicy.addVpnProfile(ipsecConnection.name);
                // check how many packages are supposed to have this profile on...
                String[] allAddedPackages = vpnPolicy.getAllPackagesForProfile(ipsecConnection.name);
                Log.d(TAG, "Apps in per-container VPN profile " + ipsecConnection.name + ":");
                if (allAddedPackages != null) {
                    for (String app : allAddedPackages) {
                        Log.d(TAG, app);
                    }
                }
                else Log.d(TAG, "No packages are added to the VPN");
                Log.d(TAG, "No more apps in per-container VPN profile");
            } catch (SecurityException se) {
                Log.e(TAG, "SecurityException: " + se);
            }
            catch (UnsupportedOperationException usoe) {
                Log.e(TAG, "UnsupportedOperationException: " + usoe); }
            catch (IllegalStateException ise) {
                Log.e(TAG, "IllegalStateException: " + ise); }
            Log.i(TAG, "Added per-container VPN: " + Boolean.toString(success));
        }
        else {
            try {
                packagesAttempted = packageNames.length;
                for (String pkgName : packageNames) {
                    if (!vpnPolicy.addVpnProfileToApp(pkgName, ipsecConnection.name)) {
                        Log.e(TAG, "App " + pkgName + " not added to VPN");
                        success = false;
                    }
                    else {
                        successfulAdds++;
                    }
                }
            } catch (SecurityException se) { Log.e(TAG, "SecurityException: " + se); }
            catch (UnsupportedOperationException usoe) {
                Log.e(TAG, "UnsupportedOperationException: " + usoe); }
            catch (IllegalStateException ise) {Log.e(TAG, "IllegalStateException: " + ise); }
            Log.i(TAG, Integer.toString(successfulAdds)
                    + " apps successfully added to VPN, " + packagesAttempted + " attempted.");
        }
        return success;
    }

    /**
     * This method returns a list of setup errors. The error codes are represented as follows:
     *
     *              -1 - Failure to create profile
     *              -2 - Failure to add all packages to VPN profile
     *              -3 - Failure to deploy certificates
     *
     * @param p12Password   - The P12 certificate password.
     * @param caPassword    - The CA certificate password.
     * @param vpnPassword   - The VPN password.
     *
     * @return A list of integer codes indicating the specific types of failure; empty on success.
     */
    public List collectSetupErrors(String p12Password, String caPassword, String vpnPassword) {
        List error = new ArrayList<Integer>();

        int securityType = this.getVpnType();
        boolean cert = this.usesCertificateAuth();

        // IPSec order matters here. The connection must exist before certificates are set, because
        // they are bound to ipsecConnection.name. Apps are added last. createVpnProfile must
        // already have run, or ipsecConnection is null.
        if (securityType == 9) { // we are doing IPSec
            if (! createVpnConnection(vpnPassword)) { // check large scale error
                error.add(-1);
            } else { //profile created
                if (cert) {
                    // installCertificates returns nothing. An install failure only shows up
                    // through the setCertificates result on the next line.
                    this.installCertificates(p12Password, caPassword);
                    if (!setCertificates(p12Password, caPassword)) error.add(-3);
                }
                if (!addAppsToVpn())  error.add(-2);
            }
        } else if (securityType == 10) { // we are doing SSL
            // On the SSL path, apps are added before the profile is activated. All three checks
            // run on their own, so the list can hold -2, -1 and -3 together.
            if(!addAppsToVpn()) error.add(-2);
            if(!createVpnConnection(null)) error.add(-1);
            if(cert) { // cert auth
                this.installCertificates(p12Password, null);
                if(!setCertificates(p12Password, null)) error.add(-3);
            }
        }
        return error;
    }

    /**
     * Method called to create a VPN profile.
     *
     * @param vpnPolicy - The VPN policy from policy.xml
     */
    public void createVpnProfile(Map vpnPolicy) {
        int type = getVpnType();
        // For IPSec this only builds the connection object in memory. profileCreated becomes true
        // before anything is pushed to Knox, which happens later in createVpnConnection.
        if (type == 9) { // if IPSEC
            ipsecConnection = buildIpsecConnection(vpnPolicy, this.username, this.password);
            this.profileCreated = true;
        } else if(type == 10) {
            this.createSslProfile();
        } else Log.e(TAG, "Unsupported VPN type");
    }

    /**
     * Method used to add applications to an existing VPN connection.
     *
     * @return A boolean indicating whether or not this operation was successful.
     */
    public boolean addAppsToVpn() {
        boolean success = false;
        int securityType = getVpnType();
        if (securityType == 9) {
            success = addPackagesToIpsecVpn();
        } else if (securityType == 10) {
            success = addPackagesToSslVpn();
        } else {
            Log.w(TAG, "Adding apps to VPN of unsupported type");
        }
        return success;
    }

    /**
     * This method sets the user credential fields of this policy.
     *
     * @param username  - The user name of the end user.
     * @param password  - The password of the end user.
     * @return  A boolean indicating whether or not this operation was successful.
     */
    public boolean setCredentials(String username, String password) {
        this.username = username;
        this.password = password;

        // The fields are assigned even when this returns false.
        if (this.username != null && this.password != null) return true;
        Log.e(TAG, "Username and password were not set correctly");
        return false;
    }

    /**
     * Gets a value indicating whether whether or not user authentication is required.
     *
     * @return A boolean indicating whether or not user authentication is required.
     */
    public boolean isUserAuthEnabled() {
        // A missing user_auth entry reads as false.
        return Boolean.parseBoolean((String)policy.get("user_auth"));
    }

    /**
     * Sets the certificates on the device.
     *
     * @param pPassword  - The personal certificate password, if one is required.
     * @param caPassword - The CA certificate password, if one is required.
     *
     * @return A boolean indicating whether or not this operation was successful.
     */
    public boolean setCertificates(String pPassword, String caPassword) {
        boolean success = false;
        int securityType = this.getVpnType();

        if (securityType == 9) success = setIpsecCertificates(pPassword, caPassword);
        else if (securityType == 10) success = setSslCertificate(pPassword);
        else Log.d(TAG, "setCertificates: unsupported VPN type");

        return success;
    }

    /**
     * Gets the coded version of the VPN type.
     *
     * @return The coded version of the VPN type
     */
    public int getVpnType() {
        String securityType = (String) policy.get("type");
        return vpnTypeToCode(securityType);
    }

    /**
     * This deploys the certificates to the device.
     *
     * @param userPassword - The password for the user certificate
     * @param caPassword   - The password for the CA certificate.
     */
    public void installCertificates(String userPassword, String caPassword){
        String userCert  = (String) policy.get("user_cert");
        String caCert    = (String) policy.get("ca_cert");

        EnterpriseDeviceManager enterpriseDeviceManager = new EnterpriseDeviceManager(context);

        String certExt  = getFileExtension(userCert);
        File certFile = new File(this.context.getFilesDir() + "/" + userCert);
        Log.v(TAG, "Attempting to install file: " + certFile.getAbsolutePath());

        String keystoreType = CertInstaller.getKeystoreType();

        // first we must install the user certificate
        boolean success = CertInstaller.installCert(this.context,
                                                    certFile.getName(),
                                                    keystoreType,
                                                    CertInstaller.readFileBytes(certFile),
                                                    userPassword);
        if (!success) {
            Log.e(TAG, "Failed install user certificate file.");
        } else {
            // install CA cert
            String caCertExt = getFileExtension(caCert);
            File caFile = new File(this.context.getFilesDir() + "/" + caCert);
            Log.v(TAG, "Attempting to install file: " + caFile.getAbsolutePath());

            // Only p12, pfx and pem CA files are installed. For any other extension nothing is
            // installed, and success keeps the true value from the user certificate step.
            if (caCertExt.equalsIgnoreCase("p12") || caCertExt.equalsIgnoreCase("pfx")) {
                Log.d(TAG, "File type: " + caCertExt);
                keystoreType = CertInstaller.getKeystoreType();
                success = CertInstaller.installCert(this.context,
                                                    caFile.getName(),
                                                    keystoreType,
                                                    CertInstaller.readFileBytes(caFile),
                                                    caPassword);
            } else if (caCertExt.equalsIgnoreCase("pem")) {
                success = CertInstaller.installCert(this.context,
                                                    caFile.getName(),
                                                    "CERT",
                                                    CertInstaller.readFileBytes(caFile),
                                                    caPassword);
            }
            if (success != true) Log.e(TAG, "Failed install CA certificate file.");
        }
    }

    /**
     * Takes a VPN vendor and returns package name, taking into account both a null policy map
     * and a null vendor.
     *
     * @return The vendor package
     */
    public String getVendorPackage() {
        String vendor = null;

        // This returns null only when the policy is null or empty. A missing or unknown vendor
        // gives "none".
        if(policy != null && !policy.isEmpty()) {
            vendor = (String) policy.get("vendor");
            if(vendor == null) Log.w(TAG, "No VPN vendor specified in the policy.xml");
            vendor = vendorToPackage(vendor);
        }
        return vendor;
    }

    /**
     * This method creates the VPN connection from the data contained in the policy.xml.
     *
     * @param vpnPassword - The password for the VPN connection.
     *
     * @return A boolean indicating whether or not this operation was successful.
     */
    public boolean createVpnConnection(String vpnPassword) {
        boolean success = false;
        String profileName = getProfileName();
        int securityType = getVpnType();

        if (securityType == 9) { // if IPSEC
            try {
                success = knoxManager.getEnterpriseVpnPolicy().setEnterpriseVpnConnection(
                        ipsecConnection, vpnPassword);
                if (success) Log.v(TAG, "IPSec VPN Connection " + profileName
                        + " created successfully");
                else Log.e(TAG, "IPSec VPN Connection creation failed");
                // This runs whether or not the connection was created, as long as neither
                // exception was thrown.
                knoxManager.getEnterpriseVpnPolicy().setVpnModeOfOperation(true);
                Log.d(TAG, "FIPS mode: "
                        + knoxManager.getEnterpriseVpnPolicy().getVpnModeOfOperation());
            } catch (SecurityException e) { Log.w(TAG, "SecurityException: " + e);
            } catch (UnsupportedOperationException uoe) {
                Log.w(TAG, "UnsupportedOperationException: " + uoe); }
        } else if (securityType == 10) {
            // This relies on genericPolicy set by createSslProfile. Only a status of 0 counts as
            // activated.
            if (genericPolicy.activateVpnProfile(profileName, true) == 0){
                Log.v(TAG, "SSL VPN profile " + profileName + " activated successfully.");
                success = true;
            }
            else Log.e(TAG, "SSL VPN profile creation failed.");
        }
        // Container data is enabled only after a successful creation. On failure the saved record
        // is reset to "none" and -1.
        if (success) {
            ActionDispatcher.enableContainerData(context);
            Log.v(TAG, "Container data enabled");
        } else {
            Log.w(TAG, "no profile created, existing profile set to EXISTING_PROFILE_NONE");
            profileName = "none";
            securityType = -1;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences
                (context).edit();
        // This writes the same "name+type" format that getSavedProfile reads. On failure it stores
        // "none+-1", which matches the read default, so readers see no profile either way.
        // commit() writes synchronously, unlike the apply() calls used on removal.
        editor.putString("VPNprofileNameAndType", profileName + "+" + securityType);
        editor.commit();

        return success;
    }

    /**
     * Gets the name of the configured VPN profile.
     *
     * @return The name of the configured VPN profile
     */
    public String getProfileName() {
        return (String)policy.get("profile");
    }

    /**
     * Boolean tests whether or not this VPN connection has been created.
     *
     * @return A boolean indicating whether or not this VPN connection has been created.
     */
    public boolean isProfileCreated() {
        return this.profileCreated;
    }

    /**
     * Method used to check what the state of the VPN connection is.
     *
     * @return Whether or not the VPN connection is set to per application as by the policy.xml.
     */
    public boolean isPerApp() {
        String vpnPerContainer = (String) policy.get("per_container");
        boolean perApp = false;
        // A missing per_container entry reads as false, meaning not per-app.
        if (vpnPerContainer != null ) perApp = !Boolean.parseBoolean(vpnPerContainer);
        else Log.w(TAG, "Attempted to get per-app attribute, none existed");
        return perApp;
    }

    /**
     * Test whether this VPN profile is using certificate authentication.
     *
     * @return A boolean indicating whether certificate authentication is used.
     */
    public boolean usesCertificateAuth() {
        boolean useCertificateAuth = false;
        if (this.policy != null) {
            String authMethod = (String) policy.get("auth_type");
            if (authMethod != null) {
                // Only "Certificates", ignoring case, counts as certificate authentication. A null
                // policy or a missing entry gives false.
                if (authMethod.equalsIgnoreCase("Certificates")) useCertificateAuth = true;
            }
        }

        return useCertificateAuth;
    }

    /**
     * Gets a list of all container apps that were configured as part of the connection.
     *
     * @return A newline delimited list of apps on the VPN connection.
     */
    public String getContainerApps() {
        String apps;
        // This stays null until addPackagesToSslVpn reaches status 0 or 1. Callers then get "".
        if (this.successfulApps == null) {
            Log.w(TAG, "No successful container apps");
            apps = "";
        } else apps = this.successfulApps;
        return apps;
    }

    /**
     * Gets the saved profile from the profile preferences.
     *
     * @return The saved profile from the profile preferences.
     */
    public String getSavedProfile() {
        return PreferenceManager.getDefaultSharedPreferences(
                this.context).getString("VPNprofileNameAndType", "none+-1");
    }

    /**
     * This method gets the saved VPN profile name.
     *
     * @return The saved profile name from the profile preferences.
     */
    public String getSavedProfileName() {
        return getSavedProfile().split("\\+")[0];
    }

    /**
     * This gets the saved VPN profile type.
     *
     * @return The saved VPN profile type.
     */
    public Integer getSavedProfileType() {
        return Integer.parseInt(getSavedProfile().split("\\+")[1]);
    }

    /**
     * Test whether an IPSec VPN connection exists.
     *
     * @return  An IPSec VPN containing the IPSec connection.
     */
    public EnterprisePremiumVpnConnection getIpsecConnection() {
        Log.v(TAG, "Getting IPSec VPN info");
        EnterprisePremiumVpnConnection premiumConnection = null;
        try {
            EnterprisePremiumVpnPolicy knoxPolicy = this.knoxManager.getEnterpriseVpnPolicy();
            if (knoxPolicy != null) {
                premiumConnection = knoxPolicy.getEnterprisePremiumVpnConnection(
                        "key_vpn", getProfileName());
            } else Log.v(TAG, "Could not find IPSec VPN Policy");
        } catch (SecurityException se) { Log.w(TAG, "SecurityException: " + se);
        } catch (UnsupportedOperationException uoe) {
            Log.w(TAG, "UnsupportedOperationException: " + uoe); }
        return premiumConnection;
    }

    /**
     * Test whether an SSL VPN connection exists.
     *
     * @return The SSL VPN profile, "BIND ERROR" if the client couldn't be bound, or null.
     */
    public String getSslProfile() {
        Log.v(TAG, "Getting SSL VPN info");
        String profileExists = null;
        GenericVpnPolicy vpnPolicy;
        int containerID = ContainerUtils.getContainerId();
        // A container ID of -1 means there is no container. The method returns null then, when the
        // profile is not found, or on SecurityException. "BIND ERROR" is returned only when no
        // GenericVpnPolicy could be obtained.
        if (containerID == -1) {
            Log.i(TAG, "No container exists, so no SSL VPN can exist");
        } else {
            try {
                vpnPolicy = knoxManager.getGenericVpnPolicy(getVendorPackage(), containerID);
                if (vpnPolicy != null) {
                    profileExists = vpnPolicy.getVpnProfile(getProfileName());
                } else {
                    Log.w(TAG, "Couldn't bind to SSL client: " + getVendorPackage());
                    profileExists = "BIND ERROR";
                }
            } catch (SecurityException e) { Log.e(TAG, "SecurityException: " + e); }
        }
        return profileExists;
    }

    /**
     * This procedure tests whether or not the current VPN connection is up and running.
     * There are 4 different cases for the status code:
     *
     *                 -3 - Couldn't find VPN client
     *                 -2 - Container not created
     *                 -1 - Container or container VPN disabled,
     *                  0 - All OK
     */
    public int checkVpnStatus() {
        int code = 0;
        String vpnClient;

        // The checks run in a fixed order: container existence and the enabled flag first, then
        // Knox availability. A missing enabled entry gives -1.
        if (!ContainerUtils.isContainerExists(this.context)
            || !Boolean.parseBoolean((String)policy.get("enabled"))) {
            Log.i(TAG, "Container or container VPN disabled");
            code = -1;
        } else if (!ContainerUtils.hasKnoxContainer()) {
            Log.i(TAG, "Container not created");
            code = -2;
        } else {
            vpnClient = getVendorPackage();
            // A policy that names no known client ("none") has no client to look for.
            if (!"none".equals(vpnClient)) {
                if (getVpnType() == 9) {
                    boolean inContainer = true;
                    if (!ApkInstaller.isAppInstalled(this.context, vpnClient, inContainer)) {
                        Log.i(TAG,"Couldn't find VPN client");
                        code = -3;
                    }
                }
                else if (getVpnType() == 10) {
                    boolean inContainer = true;
                    if (!ApkInstaller.isAppInstalled(this.context, vpnClient, inContainer)) {
                        Log.i(TAG,"Couldn't find VPN client");
                        code = -3;
                    }
                }
            }
        }
        return code;
    }

    /**
     * This method deletes existing VPN profiles and they reads all active packages into an array
     * and adds them to a new connection.
     *
     * @return A boolean indicating whether or not this operation was successful.
     */
    public boolean updateVpn() {
        boolean success = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = prefs.edit();

        boolean interactionRequired = isUserAuthEnabled();
        String profile = getSavedProfile();
        String savedName = profile.split("\\+")[0];
        // The saved record has the form "name+type", split on a literal plus sign (escaped because
        // split takes a regex). For example, "Corp+9" gives name "Corp" and type 9, and the
        // default "none+-1" gives "none" and -1. A name that itself holds a '+' puts the wrong
        // text in the type slot, and parseInt then throws.
        int    savedType = Integer.parseInt(profile.split("\\+")[1]);
        int    newType   = getVpnType();

        if (!savedName.equals("none")) {
            String sslProfile = getSslProfile();
            // The saved type is re-read from the device whenever a saved name exists. A live IPSec
            // connection wins over an SSL profile, and the "BIND ERROR" marker does not count as
            // an SSL profile. Both lookups use the profile name from the current policy, not
            // savedName.
            if (getIpsecConnection() != null) savedType = 9;
            else if (sslProfile != null && sslProfile != "BIND ERROR") savedType = 10;
        }
        // The re-authorization flag is committed before any profile is removed or created. It is
        // therefore stored even when a later step fails.
        spe.putBoolean("reauthorization-required", interactionRequired);
        spe.commit();
        // When user authentication is needed, each branch only reports success and leaves creation
        // for later. Any type pair not matched below, such as an unsupported new type, returns
        // false.
        if (savedType == -1) {
            Log.d(TAG, "Creating new VPN connection");
            if (interactionRequired) {
                Log.v(TAG, "User interaction will be required");
                success = true;
            } else {
                this.createVpnProfile(this.policy);
                success = this.collectSetupErrors(null, null, savedName).isEmpty();
            }
        }
        else if(savedType == 10 && newType == 10) {
            Log.d(TAG, "Updating SSL VPN configuration");
            this.removeSslProfile(savedName);
            if (interactionRequired) {
                Log.v(TAG, "User interaction will be required");
                success = true;
            } else {
                this.createVpnProfile(this.policy);
                success = this.collectSetupErrors(null, null, null).isEmpty();
            }
        }
        else if (savedType == 10 && newType == 9) {
            Log.d(TAG, "Removing SSL VPN, creating IPSec VPN");
            this.removeSslProfile(savedName);
            if (interactionRequired) {
                Log.v(TAG, "User interaction will be required");
                success = true;
            } else {
                if (!ApkInstaller.isAppInstalled(context,"com.mocana.vpn.android", true)) {
                    Log.e(TAG,"Attempted to create IPSec VPN without KeyVPN client installed.");
                } else {
                    this.createVpnProfile(this.policy);
                    success = this.collectSetupErrors(null, null, null).isEmpty();
                }
            }
        }
        else if (savedType == 9 && newType == 10) {
            Log.d(TAG, "Removing IPSec VPN, creating SSL VPN");
            this.removeIpsecConnection(savedName);
            if (interactionRequired) {
                Log.v(TAG, "User interaction will be required");
                success = true;
            } else {
                if (!ApkInstaller.isAppInstalled(context, this.getVendorPackage(), true)) {
                    Log.e(TAG,"Attempted to create SSL VPN without " + this.getVendorPackage()
                            + " VPN client installed.");
                } else {
                    this.createVpnProfile(this.policy);
                    success = this.collectSetupErrors(null, null, savedName).isEmpty();
                }
            }
        }
        else if (savedType == 9 && newType == 9) {
            Log.d(TAG, "Updating IPSec VPN.");
            this.removeIpsecConnection(savedName);
            if (interactionRequired) {
                Log.v(TAG, "User interaction will be required");
                success = true;
            } else {
                this.createVpnProfile(this.policy);
                success = this.collectSetupErrors(null, null, null).isEmpty();
            }
        }
        return success;
    }

    /**
     * This method is used to remove an existing VPN profile.
     *
     * @return A boolean indicating whether or not this operation was successful.
     */
    public boolean removeVpn() {
        String      profileName = getSavedProfileName();
        int         profileType = getSavedProfileType();
        boolean     success     = false;

        // A saved name of "none" returns false without calling Knox. Types other than 9 and 10 are
        // logged and also return false.
        if (!profileName.equals("none")) {
            if (profileType == 9) success = removeIpsecConnection(profileName);
            else if (profileType == 10) success = removeSslProfile(profileName);
            else Log.e(TAG, "Tried to remove VPN profile of unsupported type");
        }

        return success;
    }

    /**
     * Method called or constructor called to gather the details for an IPSec profile.
     *
     * @return Special array containing vpn connection details.
     */
    public ArrayList getConnectionDetails() {
        EnterprisePremiumVpnConnection connection = getIpsecConnection();
        PolicyXmlHandler policyXmlHandler;
        // This returns null when no IPSec connection exists or the policy file cannot be loaded.
        if (connection == null) return null;
        else {
            ArrayList reportInfo = new ArrayList();
            Map vendorSettings;

            try {
                policyXmlHandler = new PolicyXmlHandler(context);
            } catch (Exception e) { return null; }
            vendorSettings   = policyXmlHandler.getVendorSettings();

            // The entries are added in a fixed order, 24 in all.
            reportInfo.add("IPSec");
            reportInfo.add(connection.name);
            reportInfo.add(connection.host);
            reportInfo.add(VpnDetailsAdapter.authTypeName(connection.authMethod));
            reportInfo.add(Boolean.toString(connection.backupServerEnabled));
            reportInfo.add(VpnDetailsAdapter.valueOrNone(connection.backupVPNServer));
            // For example, an ikeVersion of 2 shows as "IKEv2".
            reportInfo.add("IKEv" + Integer.toString(connection.ikeVersion));
            reportInfo.add(VpnDetailsAdapter.dhGroupName(connection.p1DHGroup));
            reportInfo.add(VpnDetailsAdapter.phase1ModeName(connection.p1Mode));
            reportInfo.add(VpnDetailsAdapter.valueOrNone(connection.psk));
            reportInfo.add(Boolean.toString(connection.isUserAuthEnabled));
            reportInfo.add(VpnDetailsAdapter.valueOrNone(connection.username));
            // The password is masked before the "none" substitution is applied.
            reportInfo.add(VpnDetailsAdapter
                    .valueOrNone(VpnDetailsAdapter.maskString(connection.password)));
            reportInfo.add(VpnDetailsAdapter.encryptionName(connection.suiteBType));
            reportInfo.add(Boolean.toString(connection.deadPeerDetect));
            reportInfo.add(Boolean.toString(connection.mobikeEnabled));
            reportInfo.add(VpnDetailsAdapter.modeName(connection.splitTunnelType));
            // The flag is inverted, so this entry shows whether the connection is per-app.
            reportInfo.add(Boolean.toString(!connection.isDefaultrouteEnabled));
            reportInfo.add(Boolean.toString(connection.pfs));
            reportInfo.add(connection.groupname);
            reportInfo.add(connection.forwardRoutes.toString());
            reportInfo.add(VpnDetailsAdapter.idTypeName(connection.iPSecIDType));
            // The certificate names shown come from the policy file. The device is only checked
            // for whether a certificate is present.
            if (knoxManager.getEnterpriseVpnPolicy().getUserCertificate(
                    "key_vpn", connection.name) != null) {
                reportInfo.add(vendorSettings.get("user_cert"));
            }
            else reportInfo.add("Cert not found");
            if (knoxManager.getEnterpriseVpnPolicy().getCACertificate(
                    "key_vpn", connection.name) != null) {
                reportInfo.add(vendorSettings.get("ca_cert"));
            }
            else reportInfo.add("Cert not found");
            return reportInfo;
        }
    }
}
