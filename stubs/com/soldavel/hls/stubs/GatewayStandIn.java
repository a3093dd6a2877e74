/*
 * Stand-in for the ZigBee gateway (device type 10) that the app finds and drives over UDP: the
 * real one is a device on the home network. This one answers on loopback with in-memory state
 * and, given a relay port, logs in at the relay stand-in so the app can reach it from away. It
 * keeps what the app's 0x03 (address, search, remote control, password, option params, image,
 * channel, name) and 0x01 (state) set, and answers 0x03 and discovery from that.
 * Run alone: GatewayStandIn <port> [relayPort]  (see README.md, "Stand-ins").
 */
package com.soldavel.hls.stubs;

import com.soldavel.hls.datadeal.DevicePacket;
import com.soldavel.hls.datadeal.DeviceRemotePacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GatewayStandIn {

    /** Remote packet type the gateway logs in at the relay with (a convention of the two stand-ins). */
    public static final byte TYPE_LOGIN = 2;

    public final byte[] mac;          // 12 ASCII hex characters, as the app keeps it
    public volatile byte[] password;  // 8 bytes, zero padded
    public volatile String name;
    public volatile short address = 0;
    public volatile byte openSearch = 1;
    public volatile byte image = 0;
    public volatile byte channel = 0;
    /** The state the last 0x01 set (the first 8 of its 10 bytes), reported in discovery. */
    public volatile byte[] state = new byte[8];
    public volatile byte doorbellType = 1;
    /** Remote control open: the relay forwards to this gateway only while it is. */
    public volatile boolean remoteControl = true;
    /** Option params (0x03, 0x72); for a gateway, bytes 0-1 non-zero: the address of the two sensors it has. */
    public volatile byte[] openParams = new byte[3];
    public final int relayPort;

    /** Device table in 36-byte records (address, type, subtype, channel, name length, 30-byte name). */
    public final List<byte[]> deviceTable = new CopyOnWriteArrayList<byte[]>();
    /** Timers per device address (two request bytes): timer index -> its 12 bytes. */
    public final Map<Integer, Map<Integer, byte[]>> timers = new ConcurrentHashMap<Integer, Map<Integer, byte[]>>();
    /** Data of the last 0x70: flag, security, SSID length, SSID, password length, password. */
    public volatile byte[] wifiSettings = null;
    /** Commands received (local or through the relay), in order. */
    public final List<Integer> commands = new CopyOnWriteArrayList<Integer>();

    private DatagramSocket socket;

    public GatewayStandIn(String mac, String password, String name, int relayPort) {
        this.mac = mac.getBytes(StandardCharsets.US_ASCII);
        this.password = Arrays.copyOf(password.getBytes(StandardCharsets.US_ASCII), 8);
        this.name = name;
        this.relayPort = relayPort;
    }

    /** Listens on 127.0.0.1:port (0 picks a free port) and returns the port. */
    public int start(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread t = new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[500];
                while (!socket.isClosed()) {
                    DatagramPacket dp = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(dp);
                        handle(Arrays.copyOf(dp.getData(), dp.getLength()), dp.getSocketAddress());
                    } catch (IOException e) {
                        // closed by stop()
                    } catch (RuntimeException e) {
                        e.printStackTrace(); // a malformed packet: drop it
                    }
                }
            }
        }, "GatewayStandIn");
        t.setDaemon(true);
        t.start();
        login();
        return socket.getLocalPort();
    }

    public void stop() {
        if (socket != null) {
            socket.close();
        }
    }

    /** Tells the relay where this gateway is and whether remote control is open (again after a change). */
    void login() throws IOException {
        if (relayPort > 0) {
            DeviceRemotePacket p = DeviceRemotePacket.createRemotePacket(TYPE_LOGIN, mac, password, (byte) 1, new byte[]{(byte) (remoteControl ? 1 : 0)}, 0);
            sendTo(DeviceRemotePacket.encodePacket(p), new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), relayPort));
        }
    }

    void handle(byte[] wire, SocketAddress from) throws IOException {
        if (wire[0] == 9) { // from the relay: a wrapped local packet; answers go back wrapped
            DeviceRemotePacket rp = DeviceRemotePacket.decodePacket(wire);
            if (rp.getType() != 5 || rp.getData().length < 17) {
                return;
            }
            for (DevicePacket reply : answer(DevicePacket.decodePacket(rp.getData()))) {
                byte[] local = DevicePacket.encodePacket(reply);
                DeviceRemotePacket out = DeviceRemotePacket.createRemotePacket((byte) 5, mac, password, (byte) local.length, local, rp.getCommandsequence());
                sendTo(DeviceRemotePacket.encodePacket(out), from);
            }
        } else if (wire[0] == 6) {
            for (DevicePacket reply : answer(DevicePacket.decodePacket(wire))) {
                sendTo(DevicePacket.encodePacket(reply), from);
            }
        }
    }

    private void sendTo(byte[] data, SocketAddress to) throws IOException {
        socket.send(new DatagramPacket(data, data.length, to));
    }

    /** The replies to one request, each carrying the request's command sequence. */
    List<DevicePacket> answer(DevicePacket req) throws IOException {
        int cmd = req.getCommand() & 0xFF;
        byte[] d = req.getData();
        commands.add(cmd);
        List<DevicePacket> out = new ArrayList<DevicePacket>();
        switch (cmd) {
            case 0x75:
                out.add(packet(req, 0x72, discoveryInfo()));
                break;
            case 0x76:
                if (Arrays.equals(Arrays.copyOf(d, 12), mac)) {
                    out.add(packet(req, 0x72, discoveryInfo()));
                }
                break;
            case 0x01: {
                if (d.length == 10) {
                    state = Arrays.copyOf(d, 8);
                }
                out.add(packet(req, 0x01, null));
                out.add(packet(req, 0x01, Arrays.copyOf(d, 10)));
                break;
            }
            case 0x03:
                if (d.length >= 20) { // the app writes the device's info in the layout of the answer
                    address = (short) (((d[0] & 0xFF) << 8) | (d[1] & 0xFF));
                    openSearch = d[2];
                    boolean remote = d[3] != 0;
                    byte[] pwd = Arrays.copyOfRange(d, 4, 12);
                    openParams = Arrays.copyOfRange(d, 12, 15);
                    image = d[15];
                    channel = d[16];
                    int n = Math.min(d[19] & 0xFF, d.length - 20);
                    name = new String(d, 20, n, StandardCharsets.UTF_8);
                    if (remote != remoteControl || !Arrays.equals(pwd, password)) {
                        remoteControl = remote;
                        password = pwd;
                        login();
                    }
                }
                out.add(packet(req, 0x03, info()));
                break;
            case 0x11: {
                int key = key(d);
                Map<Integer, byte[]> t = timerTable(key);
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                o.write(t.size());
                o.write(d[0]);
                o.write(d[1]);
                for (Map.Entry<Integer, byte[]> e : t.entrySet()) {
                    o.write(e.getKey());
                    o.write(e.getValue());
                }
                out.add(packet(req, 0x13, o.toByteArray()));
                break;
            }
            case 0x12: {
                Map<Integer, byte[]> t = timerTable(key(d));
                int index = d[2] & 0x7F;
                if (d.length >= 15) {
                    t.put(index, Arrays.copyOfRange(d, 3, 15));
                    out.add(packet(req, 0x12, Arrays.copyOf(d, 15)));
                } else {
                    t.remove(index);
                    out.add(packet(req, 0x12, new byte[]{d[0], d[1], (byte) index}));
                }
                break;
            }
            case 0x7D: { // one packet of the device table, five records each
                int pck = d.length > 0 ? d[0] & 0xFF : 0;
                int total = deviceTable.size();
                int first = Math.min(pck * 5, total);
                int count = Math.min(5, total - first);
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                o.write(total >> 8);
                o.write(total);
                o.write(pck);
                o.write(count);
                for (int i = first; i < first + count; i++) {
                    o.write(deviceTable.get(i));
                }
                out.add(packet(req, 0x7B, o.toByteArray()));
                break;
            }
            case 0x7B: { // the app's table, packet by packet; packet 0 starts it afresh
                int pck = d[2] & 0xFF;
                if (pck == 0) {
                    deviceTable.clear();
                }
                for (int k = 0; k < (d[3] & 0xFF) && 4 + (k + 1) * 36 <= d.length; k++) {
                    deviceTable.add(Arrays.copyOfRange(d, 4 + k * 36, 4 + (k + 1) * 36));
                }
                out.add(packet(req, 0x79, new byte[]{(byte) pck}));
                break;
            }
            case 0x7E:
                out.add(packet(req, 0x7E, Arrays.copyOf(d, 6)));
                break;
            case 0x7F:
                out.add(packet(req, 0x7F, new byte[]{d[0], d[1], doorbellType}));
                break;
            case 0x50:
            case 0xA0:
            case 0xA1:
            case 0xA2:
            case 0xA3:
                out.add(packet(req, cmd, null));
                break;
            case 0x70:
                wifiSettings = d.clone();
                break;
            default:
                break;
        }
        return out;
    }

    private static int key(byte[] d) {
        return ((d[0] & 0xFF) << 8) | (d[1] & 0xFF);
    }

    private Map<Integer, byte[]> timerTable(int key) {
        Map<Integer, byte[]> t = timers.get(key);
        if (t == null) {
            t = new TreeMap<Integer, byte[]>();
            timers.put(key, t);
        }
        return t;
    }

    private DevicePacket packet(DevicePacket req, int cmd, byte[] data) {
        int len = data == null ? 0 : data.length;
        DevicePacket p = DevicePacket.createGatewayPacket((byte) 1, (byte) cmd, (short) len, req.getDeviceAddress(), data);
        p.setCommandsequence(req.getCommandsequence());
        p.setMacAddr(mac);
        return p;
    }

    /** The 0x72 answer in Device.createDevice's layout: the relay is this machine. */
    byte[] discoveryInfo() throws IOException {
        byte[] dns = "127.0.0.1".getBytes(StandardCharsets.US_ASCII);
        byte[] nm = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(10);             // type: ZigBee gateway (subtype 0)
        o.write(openSearch);
        o.write(remoteControl ? 1 : 0); // remote control open
        o.write(password);
        o.write(openParams);
        o.write(state);          // current params
        o.write(image);
        o.write(relayPort >> 8);
        o.write(relayPort);
        o.write(dns.length);
        o.write(dns);
        o.write(nm.length);
        o.write(nm);
        return o.toByteArray();
    }

    /** The 0x03 answer in Device.encodeDevice's layout. */
    byte[] info() throws IOException {
        byte[] nm = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(address >> 8);
        o.write(address);
        o.write(openSearch);
        o.write(remoteControl ? 1 : 0);
        o.write(password);
        o.write(openParams);
        o.write(image);
        o.write(channel);
        o.write(new byte[2]);    // two spare bytes
        o.write(nm.length);
        o.write(nm);
        return o.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        int relay = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        GatewayStandIn g = new GatewayStandIn("A1B2C3D4E5F6", "12345678", "Gateway", relay);
        System.out.println("gateway stand-in " + new String(g.mac, StandardCharsets.US_ASCII) + " on 127.0.0.1:" + g.start(port));
        Thread.currentThread().join();
    }
}
