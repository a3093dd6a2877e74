/*
 * Checks how DeviceSocket handles a message that no one answers, and that ending its sockets twice
 * throws nothing. Setup stands up what the splash would: an app datagram socket, the database with
 * its device list, and a main-looper handler. That handler records the id of each send-error and
 * send-end event into events. Those events reach the handler only while the main looper runs, so
 * the test idles it and uses await.
 */
package com.ValteNor.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.datadeal.DevicePacket;
import com.soldavel.hls.datadeal.Event;
import com.soldavel.hls.datadeal.Message;
import com.soldavel.hls.socketconn.DeviceSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** DeviceSocket's tries for a message that nobody answers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSocketTest {

	private AppRun run;
	/**
	 * Ids of the events the handler received, in arrival order.
	 */
	private final List<Integer> events = new CopyOnWriteArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		run = new AppRun("Gateway");
		// as LogoActivity starts the socket layer
		run.app.mDatagramSocket = new DatagramSocket();
		DatabaseManager.getInstance().DatabaseInit(run.app);
		DatabaseManager.getInstance().getDeviceList();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				events.add(msg.what);
			}
		};
		// Both events are subscribed under the one name "DeviceSocketTest".
		for (int id : new int[]{Event.EVENT_SEND_ERROR, Event.EVENT_SENDDING_END}) {
			run.app.subscibeEvent("DeviceSocketTest", id, handler);
		}
	}

	@After
	public void tearDown() {
		run.stop();
	}

	/** The gateway as the app keeps it after finding it on the home WiFi. */
	private Device homeGateway(int port) {
		Device d = new Device();
		d.setDeviceType((short) 10);
		d.setMacAddress(AppRun.MAC.getBytes());
		d.setPassword("12345678".getBytes());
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
		// The message is addressed entirely from the record's fields, so the port given to
		// homeGateway is where it goes.
		return Message.createMessage((byte) 1, packet, d.getMacAddress(), d.getPassword(), d.getSSID(), d.getIDN(), d.getIP(), d.getPort(), run.app);
	}

	@Test
	public void unansweredAwayFromHomeIsReportedAfterThreeTries() throws Exception {
		// The phone is on a network other than the record's SSID, "HomeNet".
		run.onWifi("Elsewhere");
		// Binding port 0 picks a free loopback port, and closing it leaves that port with no
		// listener.
		DatagramSocket closed = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		int deadPort = closed.getLocalPort();
		closed.close();
		DeviceSocket.getInstance().init(run.app);
		DeviceSocket.getInstance().send(control(homeGateway(deadPort)));

		// nobody listens on the relay port: three tries, 3 s apart, then the error
		Thread.sleep(8000);
		shadowOf(Looper.getMainLooper()).idle();
		// With tries about 0, 3 and 6 s after sending, the error must not have come by 8 s but
		// must arrive within the next 3 s.
		assertFalse(events.contains(Event.EVENT_SEND_ERROR));
		assertTrue(run.await(() -> events.contains(Event.EVENT_SEND_ERROR), 3000));
		assertTrue(events.contains(Event.EVENT_SENDDING_END));
	}

	@Test
	public void endingTheSocketsTwiceIsHarmless() {
		// leaving the app ends them (LoopThenExit); ending them again finds nothing left to end
		DeviceSocket.getInstance().init(run.app);
		DeviceSocket.getInstance().unInit();
		// Passes as long as this second call throws nothing.
		DeviceSocket.getInstance().unInit();
	}
}
