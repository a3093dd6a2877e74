/*
 * Covers switching a stored WiFi socket from the main screen while the phone is off its home
 * network, with commands carried by the relay to run.gateway. Each test stores a socket record,
 * moves the phone with away() or onWifi, launches through the splash and taps the row's switch.
 * relay.forwarded, relay.types and run.gateway.commands then show which way the command went. The
 * relay's refusals, remote control turned off, no network at all and a return to the home WiFi
 * each end in their own dialog text or route.
 */
package com.ValteNor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ValteNor.activity.action.DataStorage;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.socketconn.RemoteCommonsNet;
import com.soldavel.hls.stubs.RelayStandIn;
import com.soldavel.hls.widgetcustom.CustomProgressDialog;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * A WiFi socket added at home ("HomeNet"), switched from the main screen while the phone is
 * elsewhere: through the relay stand-in to the gateway stand-in, which plays the socket.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

	private RelayStandIn relay;
	private AppRun run;

	@Before
	public void setUp() throws Exception {
		// A new relay for each test, started before AppRun so that the port it returns can be
		// passed in.
		relay = new RelayStandIn();
		run = new AppRun("Lamp", relay.start(0));
		DataStorage.getInstance(run.app).putBoolean("GUIDE_INIT", true);
		// The database must be initialised before socket() adds records to it.
		DatabaseManager.getInstance().DatabaseInit(run.app);
	}

	@After
	public void tearDown() {
		run.stop();
		relay.stop();
	}

	/**
	 * The password and MAC stored here decide the relay's answer: with 12345678 and AppRun.MAC the
	 * command is forwarded, while 87654321 gives password_error and 0A0B0C0D0E0F gives
	 * macaddress_error.
	 */
	private void socket(String name, String mac, String password) {
		Device d = new Device();
		d.setDeviceType((short) 1);
		d.setDeviceName(name);
		d.setMacAddress(mac.getBytes());
		d.setPassword(password.getBytes());
		d.setSSID("HomeNet".getBytes());
		d.setIP("127.0.0.1".getBytes());
		d.setIDN("127.0.0.1".getBytes());
		// The stored port is the relay's port, as discovery stores it in LogoActivityTest.
		d.setPort(run.gateway.relayPort);
		d.setOpenRemoteControl((short) 1); // as discovery found it
		DatabaseManager.getInstance().addDevice(d);
	}

	/** The phone on another WiFi: 127.0.0.2, where the home network's broadcasts do not reach. */
	private void away() throws Exception {
		run.onWifi("Elsewhere");
		WifiManager wm = (WifiManager) run.app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm.getConnectionInfo()).setInetAddress(InetAddress.getByName("127.0.0.2"));
		DhcpInfo dhcp = wm.getDhcpInfo();
		dhcp.ipAddress = 0x0200007F;
		shadowOf(wm).setDhcpInfo(dhcp);
	}

	/** The launcher's way in: the splash, then the main screen on its devices page. */
	private ListView launch() throws Exception {
		Robolectric.buildActivity(LogoActivity.class).setup();
		Intent next = run.nextStarted(3000);
		return Robolectric.buildActivity(MainActivity.class, next).setup().get().findViewById(R.id.deviceview);
	}

	private static String state(ListView list, int i) {
		return ((TextView) AppRun.row(list, i).findViewById(R.id.status_text)).getText().toString();
	}

	private static void tap(ListView list, int i) {
		AppRun.row(list, i).findViewById(R.id.img_onoff).performClick();
	}

	/**
	 * ShadowDialog.getShownDialogs lists every dialog shown during the test, so this stays true
	 * after the progress dialog has closed.
	 */
	private static boolean progressShown() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof CustomProgressDialog) {
				return true;
			}
		}
		return false;
	}

	/** Taps the device row's switch, waits for the dialog it leads to and closes it. */
	private String tapForDialog(ListView list, int i) throws Exception {
		tap(list, i);
		// A one-element array lets the lambda store the text it read, because a captured local
		// must be effectively final.
		String[] text = new String[1];
		run.await(() -> (text[0] = AppRun.dialogText()) != null, 8000);
		// OK is clicked only when a dialog appeared; otherwise null is returned and the caller's
		// assertEquals fails.
		if (text[0] != null) {
			AppRun.clickDialog(R.id.btn_ok);
		}
		return text[0];
	}

	@Test
	public void awayFromHomeASwitchGoesThroughTheRelay() throws Exception {
		socket("Lamp", AppRun.MAC, "12345678");
		away();
		ListView list = launch();
		String on = list.getContext().getString(R.string.open);
		// the socket layer keeps the way to the relay open and asks the device for its info (0x76)
		assertTrue(run.await(() -> relay.types.contains((int) RemoteCommonsNet.TYPE_KEEPALIVE)
				&& run.gateway.commands.contains(0x76), 5000));

		// forwarded is read only after that setup traffic, so before + 1 counts the tap's own
		// command alone.
		int before = relay.forwarded;
		tap(list, 0);

		assertTrue(run.await(() -> on.equals(state(list, 0)), 5000));
		assertEquals(before + 1, relay.forwarded);
		assertTrue(run.gateway.commands.contains(0x01));
		assertTrue(progressShown());
		// The latest dialog may be of another kind; this only fails if it is a progress dialog
		// that is still showing.
		assertFalse(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theRelaysRefusalsShowTheirMessages() throws Exception {
		socket("Lamp", AppRun.MAC, "87654321");
		socket("Plug", "0A0B0C0D0E0F", "12345678");
		away();
		ListView list = launch();
		// Row 0 is expected to be Lamp, with the wrong password, and row 1 Plug, with the unknown
		// MAC.
		assertEquals(list.getContext().getString(R.string.password_error), tapForDialog(list, 0));
		assertEquals(list.getContext().getString(R.string.macaddress_error), tapForDialog(list, 1));
		// Neither refusal reaches the device, so the relay forwarded nothing.
		assertEquals(0, relay.forwarded);
	}

	@Test
	public void remoteControlTurnedOffInTheAppIsRefusedFromAway() throws Exception {
		socket("Lamp", AppRun.MAC, "12345678");
		run.onWifi("HomeNet");
		ListView list = launch();
		// at home: the entry's menu, Edit, remote control off, save
		list.getOnItemLongClickListener().onItemLongClick(list, AppRun.row(list, 0), 0, 0);
		AppRun.clickDialog(R.id.editor_btn);
		EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class, run.nextStarted(3000)).setup().get();
		edit.findViewById(R.id.img_dev_remote).performClick();
		edit.findViewById(R.id.editdevice_savebtn).performClick();
		// The save is asynchronous, so the test polls until the stored record shows remote control
		// as 0.
		assertTrue(run.await(() -> DeviceScreenRun.stored("Lamp").getOpenRemoteControl() == 0, 5000));

		away();
		assertTrue(run.await(() -> relay.types.contains((int) RemoteCommonsNet.TYPE_KEEPALIVE), 5000));
		// A fixed pause of 2.5 s gives the socket layer time to notice the new WiFi before the
		// tap.
		Thread.sleep(2500); // the socket layer looks at the WiFi again
		// With remote control off, the tap from away gets remote_open_error and nothing is
		// forwarded.
		assertEquals(list.getContext().getString(R.string.remote_open_error), tapForDialog(list, 0));
		assertEquals(0, relay.forwarded);
	}

	@Test
	public void withNoNetworkAtAllTheSendErrorShows() throws Exception {
		socket("Lamp", AppRun.MAC, "12345678");
		WifiManager wm = (WifiManager) run.app.getSystemService(Context.WIFI_SERVICE);
		// An empty WifiInfo together with a null active network leaves the phone on no network at
		// all.
		shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance()); // joined to none
		shadowOf((ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ListView list = launch();

		assertEquals(list.getContext().getString(R.string.send_socket_null), tapForDialog(list, 0));
		assertEquals(0, relay.forwarded);
		// Nothing is sent on any path: the relay forwarded none, and run.gateway never saw 0x01.
		assertFalse(run.gateway.commands.contains(0x01));
	}

	@Test
	public void backOnTheHomeWifiTheSwitchGoesStraightToTheDevice() throws Exception {
		socket("Lamp", AppRun.MAC, "12345678");
		away();
		ListView list = launch();
		String on = list.getContext().getString(R.string.open);
		// The keep-alive shows that the relay path was set up while away, before the phone returns
		// home.
		assertTrue(run.await(() -> relay.types.contains((int) RemoteCommonsNet.TYPE_KEEPALIVE), 5000));

		run.onWifi("HomeNet");
		Thread.sleep(2500); // the socket layer looks at the WiFi again
		int before = relay.forwarded;
		tap(list, 0);

		assertTrue(run.await(() -> on.equals(state(list, 0)), 5000));
		assertTrue(run.gateway.commands.contains(0x01));
		// forwarded is unchanged, so the switch reached the device directly rather than through
		// the relay.
		assertEquals(before, relay.forwarded);
	}
}
