/*
 * Host information that the appliance's access point returns: its ECHONET object (EOJ, e.g.
 * "013001"; ResultCodeParser reads the class from its first four characters), product name, MAC
 * address and SSID.
 */
package app.request;

import org.json.JSONObject;

public class HostInfo {

    private final String eoj;
    private final String produceName;
    private final String mac;
    private final String ssid;

    private HostInfo(String eoj, String produceName, String mac, String ssid) {
        this.eoj = eoj;
        this.produceName = produceName;
        this.mac = mac;
        this.ssid = ssid;
    }

    public static HostInfo fromJson(JSONObject json) {
        return new HostInfo(json.optString("eoj"), json.optString("product_name"),
                json.optString("mac"), json.optString("ssid"));
    }

    public String getEoj() {
        return eoj;
    }

    public String getProduceName() {
        return produceName;
    }

    public String getMac() {
        return mac;
    }

    public String getSsid() {
        return ssid;
    }
}
