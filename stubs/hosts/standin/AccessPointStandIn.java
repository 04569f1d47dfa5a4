/*
 * Stand-in for the appliance's own access point in Wi-Fi setup mode (a device: not rebuilt). A plain
 * HTTP server on 127.0.0.1, on the port of the setting smartlink.ap.url, with its own RSA key pair:
 *   GET  /get/hostinfo   its host information as JSON (eoj, product_name, mac, ssid)
 *   GET  /get/rsapubkey  the X.509 bytes of its public key
 *   POST /set/wlaninfo   a body encrypted with that key (RSA/ECB/PKCS1), decrypted with its private
 *                        key and kept as the Wi-Fi settings received; a body it cannot read gets 400.
 * Tests seed the host information with setHostInfo and read what was sent with lastWlanInfo.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import javax.crypto.Cipher;
import org.json.JSONObject;

public final class AccessPointStandIn {
    private static boolean started;
    private static KeyPair keyPair;
    private static JSONObject hostInfo;
    private static JSONObject lastWlanInfo;

    private AccessPointStandIn() {
    }

    /** Starts the access point once per JVM (a port already taken counts as started). */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        setHostInfo("013001", "AC-22W", "00:1A:2B:3C:4D:5E", "AP-SHARP-3C4D5E");
        int port = URI.create(System.getProperty("smartlink.ap.url", "http://127.0.0.1:18081/")).getPort();
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/get/hostinfo", ex -> reply(ex, 200, hostInfo().toString().getBytes(StandardCharsets.UTF_8)));
        server.createContext("/get/rsapubkey", ex -> reply(ex, 200, keyPair.getPublic().getEncoded()));
        server.createContext("/set/wlaninfo", AccessPointStandIn::setWlanInfo);
        server.start();
    }

    public static synchronized void setHostInfo(String eoj, String productName, String mac, String ssid) throws Exception {
        hostInfo = new JSONObject().put("eoj", eoj).put("product_name", productName).put("mac", mac).put("ssid", ssid);
    }

    private static synchronized JSONObject hostInfo() {
        return hostInfo;
    }

    /** The Wi-Fi settings last received (ssid, password, security), or null. */
    public static synchronized JSONObject lastWlanInfo() {
        return lastWlanInfo;
    }

    private static void setWlanInfo(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            JSONObject info = new JSONObject(new String(cipher.doFinal(body), StandardCharsets.UTF_8));
            synchronized (AccessPointStandIn.class) {
                lastWlanInfo = info;
            }
            reply(ex, 200, new byte[0]);
        } catch (Exception e) {
            reply(ex, 400, new byte[0]);
        }
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
