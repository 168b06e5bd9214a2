// Stand-in for the Samsung Knox framework: the fields every enterprise VPN connection has.
package android.app.enterprise;

public class EnterpriseVpnConnectionBase {
    public String type;
    public String name;
    public String host;
}
