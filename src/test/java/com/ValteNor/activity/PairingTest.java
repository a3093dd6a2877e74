/*
 * Checks binding and unbinding between knob devices and a light on the pairing screen, which is
 * opened from the gateway's menu through GatewayRig. Each test adds its child devices, opens the
 * screen, picks the knob in the gallery, ticks a light by name and saves. Success is the pair_succ
 * dialog; after it the tests check the knob table in rig.db and how many times rig saw given
 * commands. Cancelling the success dialog is expected to lead to exactly one 0x01.
 */
package com.ValteNor.activity;

import static com.ValteNor.activity.AppRun.clickDialog;
import static com.ValteNor.activity.AppRun.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.ListView;

import com.soldavel.hls.database.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 7, job 3: binding knobs to lights, from the gateway's menu on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
	private GatewayRig rig;
	private Device light;

	@Before
	public void setUp() throws Exception {
		rig = new GatewayRig();
		// Each test has the light "Warm" at address 0x3002, and each adds its own knob before
		// open() so the screen's lists include it.
		light = rig.child(3, "Warm", 0x3002);
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	private Activity open() throws Exception {
		rig.launch();
		return rig.fromGatewayMenu(R.id.btn_pairing);
	}

	private boolean paired() throws Exception {
		// Polls for up to 8 s until the latest dialog shows the pair_succ text; any other text
		// keeps it false until the timeout.
		return rig.await(() -> rig.app.getString(R.string.pair_succ).equals(dialogText()), 8000);
	}

	private static void pick(Activity a, int galleryId, int position) {
		shadowOf((Gallery) a.findViewById(galleryId)).performItemClick(position);
		// Idling the main looper runs whatever the click posted before the next step reads the
		// views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tick(Activity a, String name) {
		ListView list = (ListView) a.findViewById(R.id.pairing_listview);
		// populateItems makes the list create its rows so that findItemContainingText can find the
		// ticked name among them.
		shadowOf(list).populateItems();
		shadowOf(list).findItemContainingText(name).performClick();
	}

	@Test
	public void bindsAKnobToALightAndTestsIt() throws Exception {
		Device knob = rig.child(8, "Knob", 0x3001);
		Activity a = open();
		pick(a, R.id.pairing_gallery, 0);
		tick(a, "Warm");
		a.findViewById(R.id.btn_pair_save).performClick();

		assertTrue(paired());
		// The binding is stored under key 0 of the knob, and exactly one 0xA3 went out.
		assertTrue(rig.db.SelectKnobDeviceTable(knob, (byte) 0, light.getDeviceIndex()));
		assertEquals(1, rig.got(0xA3));
		clickDialog(R.id.btn_cancel);
		assertTrue(rig.await(() -> rig.got(0x01) == 1, 8000));
	}

	@Test
	public void unbindsALightFromOneKeyOfAMultiKeyKnob() throws Exception {
		Device knob = rig.child(44, "Scene knob", 0x3010);
		// The binding is stored under key 2 before the screen opens, so saving with Warm ticked
		// again removes it.
		rig.db.AddKnobDeviceTable(knob, (byte) 2, light.getDeviceIndex());
		Activity a = open();
		pick(a, R.id.pairing_gallery, 0);
		// Position 1 of channa_layout picks the key that the binding above was stored under as 2.
		pick(a, R.id.channa_layout, 1);
		tick(a, "Warm");
		a.findViewById(R.id.btn_pair_save).performClick();

		assertTrue(paired());
		assertFalse(rig.db.SelectKnobDeviceTable(knob, (byte) 2, light.getDeviceIndex()));
		// Unbinding sends one 0xA1 and no 0xA3, the reverse of the single 0xA3 in the first test.
		assertEquals(1, rig.got(0xA1));
		assertEquals(0, rig.got(0xA3));
	}

	@Test
	public void testsAnRgbcwKnob() throws Exception {
		rig.child(22, "Knob", 0x3001);
		rig.child(1, "Lamp", 0x3003);
		Activity a = open();
		pick(a, R.id.pairing_gallery, 0);
		tick(a, "Lamp");
		a.findViewById(R.id.btn_pair_save).performClick();

		assertTrue(paired());
		clickDialog(R.id.btn_cancel);
		assertTrue(rig.await(() -> rig.got(0x01) == 1, 8000));
		// The (byte) cast is needed: 0xC2 as an int is 194, while the stored byte reads as -62.
		assertEquals((byte) 0xC2, rig.gateway.state[0]);
	}
}
