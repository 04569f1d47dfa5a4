/*
 * Stand-in for the appliances' LAN adapters (a device: not rebuilt). Each adapter listens on its own loopback
 * address: the first on the setting smartlink.lan.address (127.0.0.2), the next ones on the addresses after it.
 *   UDP 8766  ECHONET Lite discovery: a Get (0x62) to the node profile 0EF001 reaching the first adapter is
 *             answered by every adapter (the LAN broadcast) with Get_Res (0x72): D6 (its instances) and 8C (adapter
 *             model); a Get to one of its appliance objects with 8A (maker 000005), 8C (model), F0, FC, FD.
 *             The sockets share the port with the app's (reuse-address), so both run on one machine.
 *   UDP 8765  the adapter link (DeviceLink): Get of F0 cloud key, F1 MAC, F2 version, F3 pairing status,
 *             F4 registration state (an adapter without a cloud key registers with CloudStandIn when asked for F3);
 *             SetC of F5 LED flash, F6 update, F7 firmware update. An SNA answer carries
 *             the adapter's error code (two bytes).
 *   TCP 8767  HTTP POST /image/1: the firmware image, kept.
 * Tests seed and read the adapters' state (fields of Adapter and Appliance) after reset().
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class AdapterStandIn {

    /** An appliance object behind an adapter. */
    public static class Appliance {
        public byte[] eoj;
        public String model;
        public String countryCode = "TH";
        public int manufactureYear = 0x17;
        public int realYear = 2017;
        public int[] versions = {1, 2, 3, 4};
        /**
         * operation status (80: 30 on, 31 off), reported to the cloud with the model year and country when its
         * adapter registers
         */
        public String power = "31";

        Appliance(byte[] eoj, String model) {
            this.eoj = eoj;
            this.model = model;
        }
    }

    /** One adapter and what it holds. */
    public static class Adapter {
        public final InetAddress address;
        public String model = "HW-B01";
        public String cloudKey = "BOX0001";
        public byte[] macAddress = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55};
        public String version = "1.0.0";
        public int pairingStatus = 0;
        public int registrationState = 0;
        /** 0: the update request succeeds, else the error code it answers */
        public int updateResult = 0;
        public boolean silent;
        public int ledFlashes;
        public int updates;
        public int firmwareUpdates;
        public byte[] firmwareImage;
        public final List<Appliance> appliances = new ArrayList<>();
        private DatagramSocket discovery;

        Adapter(InetAddress address) {
            this.address = address;
        }

        public Appliance addAppliance(int group, int classCode, String model) {
            Appliance a = new Appliance(new byte[] {(byte) group, (byte) classCode, (byte) (appliances.size() + 1)}, model);
            appliances.add(a);
            return a;
        }
    }

    private static final List<Adapter> adapters = new ArrayList<>();
    /** the discovery sockets of the addresses already listening, by index */
    private static final List<DatagramSocket> listening = new ArrayList<>();

    private AdapterStandIn() {
    }

    /** Starts once per JVM with one adapter holding an air conditioner. */
    public static synchronized void start() throws IOException {
        if (adapters.isEmpty()) {
            reset();
        }
    }

    /** Back to one adapter (HW-B01) holding an air conditioner (AY-J22H). */
    public static synchronized Adapter reset() throws IOException {
        adapters.clear();
        Adapter first = adapter(0);
        first.addAppliance(0x01, 0x30, "AY-J22H");
        return first;
    }

    /** The i-th adapter, listening on the i-th address after the setting's (a new one holds no appliance). */
    public static synchronized Adapter adapter(int i) throws IOException {
        while (adapters.size() <= i) {
            int n = adapters.size();
            if (listening.size() <= n) {
                listening.add(open(n));
            }
            Adapter a = new Adapter(address(n));
            a.discovery = listening.get(n);
            adapters.add(a);
        }
        return adapters.get(i);
    }

    private static InetAddress address(int n) throws IOException {
        byte[] base = InetAddress.getByName(System.getProperty("smartlink.lan.address", "127.0.0.2")).getAddress();
        base[3] += n;
        return InetAddress.getByAddress(base);
    }

    private static DatagramSocket open(final int index) throws IOException {
        InetAddress address = address(index);
        DatagramSocket discovery = bind(address, 8766);
        serve(discovery, new Handler() {
            public void handle(byte[] in, SocketAddress from) throws IOException {
                onDiscovery(index, in, from);
            }
        });
        final DatagramSocket link = bind(address, 8765);
        serve(link, new Handler() {
            public void handle(byte[] in, SocketAddress from) throws IOException {
                Adapter self = current(index);
                byte[] out = self == null ? null : onLink(self, in);
                if (out != null) {
                    link.send(new DatagramPacket(out, out.length, from));
                }
            }
        });
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 8767), 0);
        http.createContext("/image/1", exchange -> {
            Adapter self = current(index);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream is = exchange.getRequestBody()) {
                is.transferTo(body);
            }
            int status = self != null && "POST".equals(exchange.getRequestMethod()) ? 200 : 405;
            if (status == 200) {
                self.firmwareImage = body.toByteArray();
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        http.start();
        return discovery;
    }

    private static synchronized Adapter current(int index) {
        Adapter a = index < adapters.size() ? adapters.get(index) : null;
        return a == null || a.silent ? null : a;
    }

    private interface Handler {
        void handle(byte[] in, SocketAddress from) throws IOException;
    }

    private static DatagramSocket bind(InetAddress address, int port) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(address, port));
        return s;
    }

    private static void serve(final DatagramSocket socket, final Handler handler) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[1024];
            while (true) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    byte[] in = new byte[p.getLength()];
                    System.arraycopy(buf, 0, in, 0, in.length);
                    if (in.length >= 12 && in[0] == 0x10 && in[1] == (byte) 0x81) {
                        handler.handle(in, p.getSocketAddress());
                    }
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, "adapter-standin " + socket.getLocalSocketAddress());
        t.setDaemon(true);
        t.start();
    }

    /** Discovery port: node profile Gets are answered by every adapter, appliance Gets by this one. */
    private static void onDiscovery(int index, byte[] in, SocketAddress from) throws IOException {
        if (in[10] != 0x62) {
            return;
        }
        boolean nodeProfile = in[7] == 0x0e && in[8] == (byte) 0xf0;
        List<Adapter> answering = new ArrayList<>();
        synchronized (AdapterStandIn.class) {
            for (int i = 0; i < adapters.size(); i++) {
                if ((nodeProfile && index == 0 || i == index) && current(i) != null) {
                    answering.add(adapters.get(i));
                }
            }
        }
        for (Adapter a : answering) {
            byte[] out = nodeProfile ? nodeProfileReply(a, in) : applianceReply(a, in);
            if (out != null) {
                a.discovery.send(new DatagramPacket(out, out.length, from));
            }
        }
    }

    private static byte[] nodeProfileReply(Adapter a, byte[] in) {
        byte[] instances = new byte[1 + 3 * a.appliances.size()];
        instances[0] = (byte) a.appliances.size();
        for (int i = 0; i < a.appliances.size(); i++) {
            System.arraycopy(a.appliances.get(i).eoj, 0, instances, 1 + 3 * i, 3);
        }
        List<byte[]> props = new ArrayList<>();
        for (int i = 0; i < (in[11] & 0xff); i++) {
            byte epc = in[12 + 2 * i];
            props.add(epc == (byte) 0xd6 ? property(epc, instances) : epc == (byte) 0x8c ? property(epc, ascii(a.model)) : null);
        }
        return reply(in, (byte) 0x72, props);
    }

    private static byte[] applianceReply(Adapter a, byte[] in) {
        Appliance target = null;
        for (Appliance ap : a.appliances) {
            if (ap.eoj[0] == in[7] && ap.eoj[1] == in[8] && ap.eoj[2] == in[9]) {
                target = ap;
            }
        }
        if (target == null) {
            return null;
        }
        List<byte[]> props = new ArrayList<>();
        for (int i = 0; i < (in[11] & 0xff); i++) {
            byte epc = in[12 + 2 * i];
            switch (epc) {
                case (byte) 0x8a:
                    props.add(property(epc, new byte[] {0x00, 0x00, 0x05}));
                    break;
                case (byte) 0x8c:
                    props.add(property(epc, ascii(target.model)));
                    break;
                case (byte) 0xf0:
                    byte[] f0 = new byte[32];
                    f0[4] = (byte) target.manufactureYear;
                    f0[27] = (byte) target.countryCode.charAt(0);
                    f0[28] = (byte) target.countryCode.charAt(1);
                    props.add(property(epc, f0));
                    break;
                case (byte) 0xfc:
                    props.add(property(epc, new byte[] {0x00, (byte) (target.realYear >> 8), (byte) target.realYear}));
                    break;
                case (byte) 0xfd:
                    byte[] fd = new byte[17];
                    fd[0] = 0x01;
                    for (int v = 0; v < 4; v++) {
                        fd[1 + 4 * v] = (byte) target.versions[v];
                    }
                    props.add(property(epc, fd));
                    break;
                default:
                    props.add(null);
            }
        }
        return reply(in, (byte) 0x72, props);
    }

    /** Link port: the adapter's own EPCs. */
    private static byte[] onLink(Adapter a, byte[] in) {
        byte esv = in[10];
        List<byte[]> props = new ArrayList<>();
        int error = 0;
        for (int i = 0, off = 12; i < (in[11] & 0xff); i++) {
            byte epc = in[off];
            off += 2 + (in[off + 1] & 0xff);
            byte[] edt = null;
            if (esv == 0x62) {
                switch (epc) {
                    case (byte) 0xf0: edt = ascii(a.cloudKey); break;
                    case (byte) 0xf1: edt = a.macAddress; break;
                    case (byte) 0xf2: edt = ascii(a.version); break;
                    case (byte) 0xf3: edt = new byte[] {(byte) pairingStatus(a)}; break;
                    case (byte) 0xf4: edt = new byte[] {(byte) a.registrationState}; break;
                    default: error = 1;
                }
            } else if (esv == 0x61) {
                switch (epc) {
                    case (byte) 0xf5: a.ledFlashes++; break;
                    case (byte) 0xf6: a.updates++; error = a.updateResult; break;
                    case (byte) 0xf7: a.firmwareUpdates++; break;
                    default: error = 1;
                }
            } else {
                return null;
            }
            props.add(error == 0 ? property(epc, edt) : property(epc, new byte[] {(byte) (error >> 8), (byte) error}));
        }
        return reply(in, (byte) (error == 0 ? esv + 0x10 : esv - 0x10), props);
    }

    /**
     * An adapter without a cloud key (all zero) registers with the cloud, which knows it once an app has posted its MAC
     * address; until then it answers 2 (not in cloud registration mode). A seeded status other than 0 is answered as is.
     */
    private static int pairingStatus(Adapter a) {
        if (a.pairingStatus != 0 || a.cloudKey.charAt(0) != 0 || a.appliances.isEmpty()) {
            return a.pairingStatus;
        }
        Appliance ap = a.appliances.get(0);
        byte[] m = a.macAddress;
        try {
            String box = CloudStandIn.registerAdapter(String.format("%02x-%02x-%02x-%02x-%02x-%02x", m[0], m[1], m[2], m[3],
                    m[4], m[5]), String.format("%02X%02X%02X", ap.eoj[0], ap.eoj[1], ap.eoj[2]), ap.model, ap.power,
                    ap.manufactureYear, ap.countryCode);
            if (box == null) {
                return 2;
            }
            a.cloudKey = box;
            return 0;
        } catch (Exception e) {
            return 3; // the cloud could not be reached
        }
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] property(byte epc, byte[] edt) {
        int n = edt == null ? 0 : edt.length;
        byte[] p = new byte[2 + n];
        p[0] = epc;
        p[1] = (byte) n;
        if (n > 0) {
            System.arraycopy(edt, 0, p, 2, n);
        }
        return p;
    }

    /** Same TID, SEOJ and DEOJ swapped; a property the object lacks makes the answer Get_SNA. */
    private static byte[] reply(byte[] in, byte esv, List<byte[]> props) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(in, 0, 4);
        out.write(in, 7, 3);
        out.write(in, 4, 3);
        boolean missing = props.contains(null);
        out.write(missing ? 0x52 : esv);
        out.write(props.size());
        for (int i = 0; i < props.size(); i++) {
            byte[] p = props.get(i) != null ? props.get(i) : new byte[] {in[12 + 2 * i], 0};
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
