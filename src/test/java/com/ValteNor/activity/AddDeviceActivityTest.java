/*
 * Robolectric tests of adding WiFi devices. From launch, the main screen offers the gateway that
 * answered discovery, and the add screen saves it under a new name together with its sub-devices.
 * When two new devices are waiting, saving one moves the screen to the other, with its own name
 * and options. Each test gets a new AppRun with the phone on HomeNet and GUIDE_INIT already stored
 * as true.
 */
package com.ValteNor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ValteNor.activity.action.DataStorage;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Finding and adding the gateway from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {

	private AppRun run;

	@Before
	public void setUp() throws Exception {
		run = new AppRun("Gateway");
		run.onWifi("HomeNet");
		DataStorage.getInstance(run.app).putBoolean("GUIDE_INIT", true);
	}

	@After
	public void tearDown() {
		run.stop();
	}

	/**
	 * Gives the names of all stored devices in database order, so that a single string comparison
	 * checks them.
	 */
	private static ArrayList<String> names() {
		ArrayList<String> names = new ArrayList<String>();
		for (Device d : DatabaseManager.getInstance().getDeviceList().getmDeviceList()) {
			names.add(d.getDeviceName());
		}
		return names;
	}

	@Test
	public void theFoundGatewayIsAddedAndListed() throws Exception {
		// With these params the gateway is saved with two sensors, as the three names checked
		// below show.
		run.gateway.openParams = new byte[] {0x00, 0x21, 0x00}; // a gateway with its two sensors
		Robolectric.buildActivity(LogoActivity.class).setup();
		// run.nextStarted(3000) supplies the intent the splash screen started.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, run.nextStarted(3000)).setup().get();
		// the stand-in's answer to the discovery is offered over the main screen
		assertTrue(run.await(() -> main.getString(R.string.find_newlighting).equals(AppRun.dialogText()), 8000));
		AppRun.clickDialog(R.id.btn_ok);
		// The OK button opens AddDeviceActivity for a result. Its intent is used below both to
		// build that screen and to send its result back.
		Intent toAdd = shadowOf(main).getNextStartedActivityForResult().intent;
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, toAdd).setup().get();
		assertEquals("Gateway", ((EditText) add.findViewById(R.id.device_et)).getText().toString());

		((EditText) add.findViewById(R.id.device_et)).setText("Hall");
		add.findViewById(R.id.adddevice_savebtn).performClick();
		assertEquals(add.getString(R.string.add_success), AppRun.dialogText());
		// Saving also sends command 0x03 to run.gateway; the test waits up to 5 s for it.
		assertTrue(run.await(() -> run.gateway.commands.contains(0x03), 5000));
		AppRun.clickDialog(R.id.btn_ok);
		assertTrue(add.isFinishing());

		// The sub-devices take the saved name Hall, an underscore and their kind, in database
		// order after the gateway.
		assertEquals("[Hall, Hall_" + add.getString(R.string.sensor) + ", Hall_" + add.getString(R.string.temperature_sensor) + "]",
				names().toString());
		// Passing the add screen's result back lets the main screen refresh, and its list then has
		// three rows with Hall first.
		shadowOf(main).receiveResult(toAdd, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		ListView list = main.findViewById(R.id.deviceview);
		assertEquals(3, list.getCount());
		assertEquals("Hall", ((TextView) AppRun.row(list, 0).findViewById(R.id.tv_dev_name)).getText().toString());
	}

	/**
	 * The gateway stand-in found on launch, and a socket with this MAC found beside it: the add
	 * screen opened for the first of the two new devices.
	 */
	private AddDeviceActivity twoNewDevices(String socketMac) throws Exception {
		Robolectric.buildActivity(LogoActivity.class).setup();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, run.nextStarted(3000)).setup().get();
		// The test waits until discovery has put the gateway in NewdeviceMap, so adding the socket
		// makes two entries.
		assertTrue(run.await(() -> run.app.NewdeviceMap.size() == 1, 5000));
		Device socket = new Device();
		socket.setDeviceType((short) 1);
		socket.setDeviceName("Socket");
		socket.setMacAddress(socketMac.getBytes());
		socket.setSSID("HomeNet".getBytes());
		socket.setIP("127.0.0.1".getBytes());
		run.app.addNewDevice(socket);
		// getDeviceformap chooses which of the two new devices the screen opens with.
		Intent toAdd = new Intent(main, AddDeviceActivity.class).putExtra("NewDevice", run.app.getDeviceformap());
		return Robolectric.buildActivity(AddDeviceActivity.class, toAdd).setup().get();
	}

	@Test
	public void aSecondNewDeviceIsOfferedNext() throws Exception {
		// Which device comes first depends on the map, so the second name is checked against
		// whatever the first one was.
		AddDeviceActivity add = twoNewDevices("0A0B0C0D0E0F");
		String first = ((EditText) add.findViewById(R.id.device_et)).getText().toString();

		add.findViewById(R.id.adddevice_savebtn).performClick();
		// While another device waits, the confirm dialog's cancel button carries the gonoadd text.
		// Pressing it moves to that device and leaves one entry in NewdeviceMap.
		assertEquals(add.getString(R.string.gonoadd), ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel)).getText().toString());
		AppRun.clickDialog(R.id.btn_cancel);

		String second = ((EditText) add.findViewById(R.id.device_et)).getText().toString();
		assertEquals(first.equals("Socket") ? "Gateway" : "Socket", second);
		assertEquals(1, run.app.NewdeviceMap.size());
	}

	@Test
	public void theNextDeviceShowsItsOwnOptions() throws Exception {
		// the socket has search and remote control off; its MAC comes after the gateway's
		AddDeviceActivity add = twoNewDevices("FA0B0C0D0E0F");
		// The icons are checked by the drawable resource they were made from. The gateway opens
		// with remote selected; the socket shows both icons unselected and no password icon.
		ImageView search = add.findViewById(R.id.img_dev_search);
		ImageView remote = add.findViewById(R.id.img_dev_remote);
		assertEquals(R.drawable.dev_choose_click, shadowOf(remote.getDrawable()).getCreatedFromResId());

		add.findViewById(R.id.adddevice_savebtn).performClick();
		AppRun.clickDialog(R.id.btn_cancel);

		assertEquals("Socket", ((EditText) add.findViewById(R.id.device_et)).getText().toString());
		assertEquals(R.drawable.dev_choose, shadowOf(search.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.dev_choose, shadowOf(remote.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, add.findViewById(R.id.img_dev_pswd).getVisibility());
	}
}
