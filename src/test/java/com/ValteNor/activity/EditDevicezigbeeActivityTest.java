/*
 * Drives the ZigBee device edit screen the way a user reaches it, with a long press on the
 * device's row on the main screen, using the setup and lookup helpers inherited from
 * DeviceScreenRun. One test renames a grouped device, clears its pairing and deletes it. Another
 * checks that a clash with another device's name is refused, even in different letter case. The
 * third checks that clearing pairing still reaches the gateway after the edit screen has been
 * destroyed. Each gateway exchange is checked by polling the list of commands the gateway
 * recorded.
 */
package com.ValteNor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 5: a ZigBee device edited from its entry on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class EditDevicezigbeeActivityTest extends DeviceScreenRun {

	/**
	 * The long press starts the edit screen, and next returns that started screen as the ZigBee
	 * edit activity.
	 */
	private EditDevicezigbeeActivity edit(String name) throws Exception {
		longPress(name);
		return next(EditDevicezigbeeActivity.class);
	}

	@Test
	public void renameClearPairingAndDelete() throws Exception {
		Device gw = wifiDevice(10, "Gateway");
		Device lamp = zigbeeDevice(gw, 1, 12345, "Lamp");
		Device group = zigbeeDevice(gw, 1, 30001, "Group");
		// The lamp is made a member of the group so that clearing its pairing can later be seen to
		// empty the group's member list.
		DatabaseManager.getInstance().AddGroupDeviceData_AddGroup(group, lamp);
		launch();
		EditDevicezigbeeActivity screen = edit("Lamp");

		((EditText) screen.findViewById(R.id.editText1)).setText("Desk");
		screen.findViewById(R.id.editdevice_savebtn).performClick();
		assertEquals(screen.getString(R.string.update_success), AppRun.dialogText());
		AppRun.clickDialog(R.id.btn_ok);
		backToMain();
		// shownNames joins the main screen's names in list order with a semicolon after each, so
		// Desk appears where Lamp was.
		assertEquals("Gateway;Desk;Group;", shownNames());

		screen = edit("Desk");
		screen.findViewById(R.id.editdevice_clearpair).performClick();
		AppRun.clickDialog(R.id.btn_ok);
		// Waits up to 5000 ms for the gateway to have recorded command 0xA2 after the
		// confirmation.
		assertTrue(run.await(() -> run.gateway.commands.contains(0xA2), 5000));
		assertEquals(0, DatabaseManager.getInstance().getDeviceOfGroup(group).getmDeviceList().size());

		screen.findViewById(R.id.editdevice_delbtn).performClick();
		AppRun.clickDialog(R.id.btn_ok);
		assertEquals(screen.getString(R.string.del_success), AppRun.dialogText());
		// The record is already gone when the success dialog shows, and the gateway's 0x12 command
		// is awaited separately afterwards.
		assertNull(stored("Desk"));
		assertTrue(run.await(() -> run.gateway.commands.contains(0x12), 5000));
		AppRun.clickDialog(R.id.btn_ok);
		backToMain();
		// The group stays on the main screen even though its only member was deleted.
		assertEquals("Gateway;Group;", shownNames());
	}

	@Test
	public void nameOfAnotherDeviceIsRefused() throws Exception {
		Device gw = wifiDevice(10, "Gateway");
		zigbeeDevice(gw, 1, 12345, "Lamp");
		zigbeeDevice(gw, 1, 12346, "Hall");
		launch();
		EditDevicezigbeeActivity screen = edit("Lamp");

		((EditText) screen.findViewById(R.id.editText1)).setText("hall");
		screen.findViewById(R.id.editdevice_savebtn).performClick();
		assertEquals(screen.getString(R.string.fail_ov), AppRun.dialogText());
		assertNotNull(stored("Lamp"));
	}

	@Test
	public void clearPairingGoesOnAfterTheScreenCloses() throws Exception {
		Device gw = wifiDevice(10, "Gateway");
		zigbeeDevice(gw, 83, 12345, "Curtains");
		launch();
		longPress("Curtains");
		// The activity is built directly from the started intent rather than through edit(), so
		// the test holds its controller and can destroy it.
		ActivityController<EditDevicezigbeeActivity> screen =
				Robolectric.buildActivity(EditDevicezigbeeActivity.class, run.nextStarted(3000)).setup();
		screen.get().findViewById(R.id.editdevice_clearpair).performClick();
		AppRun.clickDialog(R.id.btn_ok);
		// The screen is destroyed before any command is checked, so the sends cannot depend on the
		// activity staying alive.
		screen.pause().stop().destroy();

		// both keys of the panel are cleared, the second half a second after the first
		assertTrue(run.await(() -> run.gateway.commands.stream().filter(c -> c == 0xA1).count() == 2, 5000));
	}
}
