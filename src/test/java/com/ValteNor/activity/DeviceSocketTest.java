package com.soldavel.hls.socketconn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.ValteNor.activity.action.SysApplication;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.datadeal.DevicePacket;
import com.soldavel.hls.datadeal.Message;
import com.soldavel.hls.datadeal.iWiFisConstants;
import com.soldavel.hls.stubs.GatewayStandIn;
import com.soldavel.hls.stubs.RelayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** DeviceSocket against the gateway and relay stand-ins (DEVICE_PORT is the gateway's, see pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class DeviceSocketTest {

    private static final String MAC = "A1B2C3D4E5F6";
    private static final String PWD = "12345678";

    private SysApplication app;
    private RelayStandIn relay;
    private GatewayStandIn gateway;
    private int relayPort;
    private final List<Integer> events = new CopyOnWriteArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        app = (SysApplication) RuntimeEnvironment.getApplication();
        relay = new RelayStandIn();
        relayPort = relay.start(0);
        gateway = new GatewayStandIn(MAC, PWD, "Gateway", relayPort);
        gateway.start(iWiFisConstants.DEVICE_PORT);
        // as LogoActivity starts the socket layer
        app.mDatagramSocket = new DatagramSocket();
        DatabaseManager.getInstance().DatabaseInit(app);
        DatabaseManager.getInstance().getDeviceList();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                events.add(msg.what);
            }
        };
        for (int id : new int[]{2, 7}) {
            app.subscibeEvent("DeviceSocketTest", id, handler);
        }
    }

    @After
    public void tearDown() {
        DeviceSocket.getInstance().unInit();
        gateway.stop();
        relay.stop();
    }

    /** The phone on a WiFi network: SSID, address 127.0.0.1, netmask 255.255.255.255. */
    private void onWifi(String ssid) throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf(wm).setDhcpInfo(dhcp);
    }

    /** The gateway as the app keeps it after finding it on the home WiFi. */
    private Device homeGateway(int port) {
        Device d = new Device();
        d.setDeviceType((short) 10);
        d.setMacAddress(MAC.getBytes());
        d.setPassword(PWD.getBytes());
        d.setDeviceName("Gateway");
        d.setSSID("HomeNet".getBytes());
        d.setIP("127.0.0.1".getBytes());
        d.setIDN("127.0.0.1".getBytes());
        d.setPort(port);
        DatabaseManager.getInstance().addDevice(d);
        return d;
    }

    private Message control(Device d) {
        DevicePacket packet = DevicePacket.createGatewayPacket((byte) 1, (byte) 1, (short) 8, (short) 0, new byte[8]);
        return Message.createMessage((byte) 1, packet, d.getMacAddress(), d.getPassword(), d.getSSID(), d.getIDN(), d.getIP(), d.getPort(), app);
    }

    /** Idles the main looper until the condition holds or the time is up. */
    private boolean await(java.util.concurrent.Callable<Boolean> cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void unansweredAwayFromHomeIsReportedAfterThreeTries() throws Exception {
        onWifi("Elsewhere");
        DatagramSocket closed = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        int deadPort = closed.getLocalPort();
        closed.close();
        DeviceSocket.getInstance().init(app);
        DeviceSocket.getInstance().send(control(homeGateway(deadPort)));

        // nobody listens on the relay port: three tries, 3 s apart, then the error
        Thread.sleep(8000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains(2));
        assertTrue(await(() -> events.contains(2), 3000));
        assertTrue(events.contains(7));
    }
}
