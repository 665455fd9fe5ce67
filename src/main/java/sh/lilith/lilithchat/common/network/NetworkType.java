/*
 * Lists the connection kinds, each with a short name. NetworkUtils stores the operator name and
 * APN on the chosen constant, so every holder of that constant shares those values. It also sends
 * the ordinal to native code, so the order of the constants matters.
 */
package sh.lilith.lilithchat.common.network;

public enum NetworkType {
    WIFI("wifi"),
    MOBILE("mobile"),
    NET_2G("2gnet"),
    WAP_2G("2gwap"),
    NET_3G("3gnet"),
    WAP_3G("3gwap"),
    NET_4G("4gnet"),
    NET_5G("5gnet"),
    UNAVAILABLE("unavailable");

    private String operatorName;
    private String name;
    private String apn;

    private NetworkType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }
}
