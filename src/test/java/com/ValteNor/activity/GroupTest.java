/*
 * Adds, edits and deletes ZigBee groups through the main screen, starting every test from a rig
 * with the gateway plus Hall and Stairs. tick fills the picker's list and clicks the row
 * containing a name, and dialogSays polls up to eight seconds for a given dialog text. Group
 * membership is read back from the database, and each gateway exchange is checked by counting the
 * commands the gateway received.
 */
package com.ValteNor.activity;

import static com.ValteNor.activity.AppRun.clickDialog;
import static com.ValteNor.activity.AppRun.dialogText;
import static com.ValteNor.activity.GatewayRig.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.soldavel.hls.database.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Issue 7, jobs 1 and 2: adding a group and editing one, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
	private GatewayRig rig;
	private Device hall;

	@Before
	public void setUp() throws Exception {
		rig = new GatewayRig();
		// Hall is kept for the membership checks of the edit and delete tests.
		hall = rig.child(1, "Hall", 0x1001);
		rig.child(1, "Stairs", 0x1002);
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	private static void tick(Activity picker, String name) {
		ListView list = (ListView) picker.findViewById(R.id.devicelist);
		// populateItems lays out the list's rows so that findItemContainingText can find one.
		shadowOf(list).populateItems();
		shadowOf(list).findItemContainingText(name).performClick();
	}

	private boolean dialogSays(int string) throws Exception {
		return rig.await(() -> rig.app.getString(string).equals(dialogText()), 8000);
	}

	@Test
	public void addsAGroupWithThePickedMembers() throws Exception {
		rig.launch();
		// These are added after launch, with subtype 3, unlike Hall and Stairs.
		rig.child(3, "Warm 1", 0x1003);
		rig.child(3, "Warm 2", 0x1004);
		Activity add = rig.fromGatewayMenu(R.id.btn_addgroup);
		((EditText) add.findViewById(R.id.editText1)).setText("Lamps");
		add.findViewById(R.id.choose_devicetype_btn).performClick();
		// the second type offered is the colour temperature group (type 2 is left out)
		shadowOf((GridView) GatewayRig.dialog().findViewById(R.id.gridView1)).performItemClick(1);
		add.findViewById(R.id.device_pir_btn).performClick();
		Activity picker = next(add);
		// The group ends with two members, so select-all took only Warm 1 and Warm 2, not the two
		// subtype-1 devices.
		picker.findViewById(R.id.all_select).performClick();
		picker.findViewById(R.id.button1).performClick();
		// The picker's confirm starts a new add screen, which the test continues on.
		add = next(picker);
		add.findViewById(R.id.adddevice_savebtn).performClick();

		assertTrue(dialogSays(R.string.add_success));
		Device group = rig.named("Lamps");
		assertEquals(0x63, group.getSubDeviceType());
		assertEquals(2, rig.db.getDeviceOfGroup(group).getmDeviceList().size());
		// Two 0xA3 commands for the two members added.
		assertEquals(2, rig.got(0xA3));
	}

	@Test
	public void refusesAnEmptyOrTakenName() throws Exception {
		rig.launch();
		Activity add = rig.fromGatewayMenu(R.id.btn_addgroup);
		// Saving with no name typed gives fail_name.
		add.findViewById(R.id.adddevice_savebtn).performClick();
		assertEquals(rig.app.getString(R.string.fail_name), dialogText());
		((EditText) add.findViewById(R.id.editText1)).setText("hall");
		add.findViewById(R.id.adddevice_savebtn).performClick();
		assertEquals(rig.app.getString(R.string.fail_ov), dialogText());
		// Three devices means only the gateway, Hall and Stairs: neither attempt stored anything.
		assertEquals(3, rig.db.getDeviceList().getmDeviceList().size());
	}

	@Test
	public void editsTheNameAndMembersAndTestsTheGroup() throws Exception {
		Device group = rig.child(0x61, "Lamps", 0x2001);
		rig.db.AddGroupDeviceData_AddGroup(group, hall);
		rig.launch();
		rig.longPress(group);
		Activity edit = next(rig.main);
		edit.findViewById(R.id.editdevice_newdevice).performClick();
		Activity picker = next(edit);
		// tick toggles, so Hall, already a member, leaves, and Stairs joins.
		tick(picker, "Hall");
		tick(picker, "Stairs");
		picker.findViewById(R.id.button1).performClick();
		edit = next(picker);
		((EditText) edit.findViewById(R.id.device_et)).setText("Upstairs");
		edit.findViewById(R.id.editdevice_savebtn).performClick();

		assertTrue(dialogSays(R.string.update_success));
		ArrayList<Device> members = rig.db.getDeviceOfGroup(group).getmDeviceList();
		assertEquals(1, members.size());
		assertEquals("Stairs", members.get(0).getDeviceName());
		// The same index under the new name shows a rename in place, not a new record.
		assertEquals(group.getDeviceIndex(), rig.named("Upstairs").getDeviceIndex());
		// One 0xA1 and one 0xA3 go with one member out and one member in.
		assertEquals(1, rig.got(0xA1));
		assertEquals(1, rig.got(0xA3));
		// Cancelling the dialog that follows the save still leads to exactly one 0x01 command
		// within eight seconds.
		clickDialog(R.id.btn_cancel);
		assertTrue(rig.await(() -> rig.got(0x01) == 1, 8000));
	}

	@Test
	public void deletesTheGroup() throws Exception {
		Device group = rig.child(0x61, "Lamps", 0x2001);
		rig.db.AddGroupDeviceData_AddGroup(group, hall);
		rig.launch();
		rig.longPress(group);
		Activity edit = next(rig.main);
		edit.findViewById(R.id.editdevice_delbtn).performClick();
		clickDialog(R.id.btn_ok);

		// The success text shows, and the record is gone, before the gateway's 0x12 is awaited.
		assertEquals(rig.app.getString(R.string.del_success), dialogText());
		assertNull(rig.named("Lamps"));
		assertTrue(rig.await(() -> rig.got(0x12) == 1, 8000));
		// The former membership of Hall is also removed with the group.
		assertFalse(rig.db.IsDeviceInGroup(group, hall));
	}
}
