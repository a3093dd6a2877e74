/*
 * Runs the import of the gateway's device table and the export to it from the gateway menu on the
 * main screen, with a fresh GatewayRig per test that is stopped afterwards. record builds the
 * 36-byte table entries that the gateway holds. That lets tests seed the table before an import
 * and compare what an export wrote. Results are read back from the database by device name and
 * from counts of the commands the gateway received.
 */
package com.ValteNor.activity;

import static com.ValteNor.activity.AppRun.clickDialog;
import static com.ValteNor.activity.AppRun.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.soldavel.hls.database.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Issue 7, jobs 4 and 5: the gateway's device list in from it and out to it, from its menu. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTransferTest {
	private GatewayRig rig;

	@Before
	public void setUp() throws Exception {
		rig = new GatewayRig();
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	/** A record of the gateway's table: address, type, sub type, channel, name length, 30-byte name. */
	private static byte[] record(int address, int subtype, String name) {
		// The layout is 2 address bytes, type, subtype, channel, name length and 30 name bytes,
		// and unused bytes stay zero. For example, record(0x1106, 1, "Lamp 6") gives r[0]=0x11,
		// r[1]=0x06, r[5]=6 and the name in bytes 6 to 11. A name longer than 30 bytes makes
		// arraycopy throw.
		byte[] r = new byte[36];
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		r[0] = (byte) (address >> 8);
		r[1] = (byte) address;
		// Type 10 and channel 1 match what GatewayRig.child gives its devices, so exported records
		// compare equal to these.
		r[2] = 10;
		r[3] = (byte) subtype;
		r[4] = 1;
		r[5] = (byte) n.length;
		System.arraycopy(n, 0, r, 6, n.length);
		return r;
	}

	/** Taps the gateway menu's row and answers LogoActivity's questions with the password. */
	private void transfer(int button, String password) throws Exception {
		rig.fromGatewayMenu(button);
		// An import shows an extra confirmation before the password dialog, while an export goes
		// straight to the password.
		if (button == R.id.btn_input) {
			assertEquals(rig.app.getString(R.string.putintfor_getway), dialogText());
			clickDialog(R.id.btn_ok);
		}
		((EditText) GatewayRig.dialog().findViewById(R.id.editText1)).setText(password);
		clickDialog(R.id.btn_ok);
	}

	private boolean dialogSays(int string) throws Exception {
		// Polls for up to 10 seconds, because the transfer finishes in the background after the
		// password is accepted.
		return rig.await(() -> rig.app.getString(string).equals(dialogText()), 10000);
	}

	@Test
	public void importsTheDevicesTheAppDoesNotKnow() throws Exception {
		// Hall is already known at 0x1001, so its identical record brings nothing new, while a
		// second Hall at 0x1200 clashes by name only.
		rig.child(1, "Hall", 0x1001);
		rig.gateway.deviceTable.add(record(0x1001, 1, "Hall"));
		rig.gateway.deviceTable.add(record(0x1200, 3, "Hall"));
		for (int i = 0; i < 6; i++) {
			rig.gateway.deviceTable.add(record(0x1100 + i, 1, "Lamp " + i));
		}
		rig.launch();
		transfer(R.id.btn_input, "12345678");

		assertTrue(dialogSays(R.string.inputsuccess));
		// Eight records in the table are fetched with two 0x7D commands.
		assertEquals(2, rig.got(0x7D));
		// Nine devices: the gateway, the existing Hall, the new Hall1 and six lamps.
		assertEquals(9, rig.db.getDeviceList().getmDeviceList().size());
		// The clashing name gets a 1 appended, and the device keeps the address from its record.
		Device renamed = rig.named("Hall1");
		assertEquals(0x1200, renamed.getDeviceAddress());
		assertEquals(rig.mFathDev.getDeviceIndex(), rig.named("Lamp 5").getFathDevIndex());
	}

	@Test
	public void importsWhileAnotherScreenIsInFront() throws Exception {
		rig.gateway.deviceTable.add(record(0x1100, 1, "Lamp"));
		rig.launch();
		transfer(R.id.btn_input, "12345678");
		// Another activity is opened over the main screen while the import is still running.
		GatewayRig.open(new Intent(rig.app, AppInfoActivity.class));

		assertTrue(dialogSays(R.string.inputsuccess));
		assertEquals(0x1100, rig.named("Lamp").getDeviceAddress());
	}

	@Test
	public void refusesAWrongGatewayPassword() throws Exception {
		rig.gateway.deviceTable.add(record(0x1100, 1, "Lamp"));
		rig.launch();
		transfer(R.id.btn_input, "87654321");

		assertEquals(rig.app.getString(R.string.pswd_err), dialogText());
		// A condition that is never true makes this a plain one-second wait, so that any late 0x7D
		// command would be counted.
		rig.await(() -> false, 1000);
		assertEquals(0, rig.got(0x7D));
		assertNull(rig.named("Lamp"));
	}

	@Test
	public void exportsTheDevicesInPacketsOfFiveAndAnImportBringsThemBack() throws Exception {
		for (int i = 0; i < 7; i++) {
			rig.child(1, "Lamp " + i, 0x1100 + i);
		}
		// The group (subtype 0x61) is not exported, which is why seven records arrive, not eight.
		rig.child(0x61, "Lamps", 0x2001);
		rig.launch();
		transfer(R.id.btn_output, "12345678");

		assertTrue(dialogSays(R.string.outputsuccess));
		// Seven devices take two 0x7B commands.
		assertEquals(2, rig.got(0x7B));
		assertEquals(7, rig.gateway.deviceTable.size());
		// The seventh record matches the one built for Lamp 6 byte for byte, so the order and
		// layout are both kept.
		assertTrue(Arrays.equals(record(0x1106, 1, "Lamp 6"), rig.gateway.deviceTable.get(6)));

		// Deleting Lamp 6 locally and then importing shows that the exported table brings it back
		// at its address.
		rig.db.deleteDevice(rig.named("Lamp 6"));
		transfer(R.id.btn_input, "12345678");
		assertTrue(dialogSays(R.string.inputsuccess));
		assertEquals(0x1106, rig.named("Lamp 6").getDeviceAddress());
	}
}
