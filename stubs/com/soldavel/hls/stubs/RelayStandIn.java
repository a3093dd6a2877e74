/*
 * Stand-in for the relay server on the internet that carries the app's packets to a gateway when
 * the phone is away from home: the real one is a server elsewhere. This one runs on loopback
 * with in-memory state. Gateways log in with a remote packet of type 2 (their MAC and password);
 * the app's keep-alive (type 1) is answered with type 1, data {0}; wrapped local packets (type 5)
 * are forwarded by MAC, the app's to the gateway and the gateway's back to the app. A MAC that no
 * gateway logged in with, or a wrong password, is refused with data {1, 1} or {1, 2}; a packet for
 * a gateway that logged in with remote control off (login data {0}) with {1, 3}.
 * Run alone: RelayStandIn <port>  (see README.md, "Stand-ins").
 */
package com.soldavel.hls.stubs;

import com.soldavel.hls.datadeal.DeviceRemotePacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RelayStandIn {

    static class Login {
        final byte[] password;
        final SocketAddress address;
        final boolean remoteOpen;

        Login(byte[] password, SocketAddress address, boolean remoteOpen) {
            this.password = password;
            this.address = address;
            this.remoteOpen = remoteOpen;
        }
    }

    /** The gateways that logged in, by MAC (12 ASCII hex). */
    final Map<String, Login> gateways = new ConcurrentHashMap<String, Login>();
    /** Where the app that last spoke for a MAC is. */
    final Map<String, SocketAddress> apps = new ConcurrentHashMap<String, SocketAddress>();
    /** Types of the packets received, in order. */
    public final List<Integer> types = new CopyOnWriteArrayList<Integer>();
    /** Number of packets forwarded from the app to a gateway. */
    public volatile int forwarded = 0;

    private DatagramSocket socket;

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
        }, "RelayStandIn");
        t.setDaemon(true);
        t.start();
        return socket.getLocalPort();
    }

    public void stop() {
        if (socket != null) {
            socket.close();
        }
    }

    void handle(byte[] wire, SocketAddress from) throws IOException {
        if (wire[0] != 9) {
            return;
        }
        DeviceRemotePacket p = DeviceRemotePacket.decodePacket(wire);
        String mac = new String(p.getMacAddr(), "US-ASCII");
        types.add(p.getType() & 0xFF);
        if (p.getType() == GatewayStandIn.TYPE_LOGIN) {
            gateways.put(mac, new Login(p.getPassword(), from, p.getData().length > 0 && p.getData()[0] != 0));
            return;
        }
        Login gw = gateways.get(mac);
        if (gw != null && from.equals(gw.address)) { // the gateway's answer goes back to the app
            SocketAddress app = apps.get(mac);
            if (app != null) {
                sendTo(wire, app);
            }
            return;
        }
        if (gw == null || !Arrays.equals(gw.password, p.getPassword())) {
            byte code = (byte) (gw == null ? 1 : 2);
            reply(p, new byte[]{1, code}, from);
            return;
        }
        if (p.getType() == 5 && !gw.remoteOpen) {
            reply(p, new byte[]{1, 3}, from);
            return;
        }
        apps.put(mac, from);
        if (p.getType() == 5) {
            forwarded++;
            sendTo(wire, gw.address);
        } else {
            reply(p, new byte[]{0}, from);
        }
    }

    private void reply(DeviceRemotePacket req, byte[] data, SocketAddress to) throws IOException {
        DeviceRemotePacket r = DeviceRemotePacket.createRemotePacket(req.getType(), req.getMacAddr(), req.getPassword(), (byte) data.length, data, req.getCommandsequence());
        sendTo(DeviceRemotePacket.encodePacket(r), to);
    }

    private void sendTo(byte[] data, SocketAddress to) throws IOException {
        socket.send(new DatagramPacket(data, data.length, to));
    }

    public static void main(String[] args) throws Exception {
        RelayStandIn r = new RelayStandIn();
        System.out.println("relay stand-in on 127.0.0.1:" + r.start(Integer.parseInt(args[0])));
        Thread.currentThread().join();
    }
}
