/*
 * Robolectric tests of adding ZigBee devices under a WiFi gateway through its long-press menu,
 * either by choosing a type by hand or by reading a QR code with CaptureActivity. The helpers
 * build on each other: addDevice creates the gateway and opens the menu, scanner and scanned carry
 * out one scanner round trip, and scanFromMenu combines them and returns the add screen. After a
 * QR save the add screen opens the scanner again itself, so later codes come back to that screen.
 */
package com.ValteNor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.soldavel.hls.database.Device;
import com.zxing.activity.CaptureActivity;
import com.zxing.activity.QrFrames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 4: ZigBee devices added under the gateway from its menu, by hand or by QR code. */
@RunWith(RobolectricTestRunner.class)
public class AddDevicezigbeeActivityTest extends DeviceScreenRun {

	/**
	 * This is set by addDevice, and its index is the parent index expected for every added device.
	 */
	private Device gw;

	/** The gateway's menu: add a device, then how. */
	private void addDevice(int how) throws Exception {
		gw = wifiDevice(10, "Gateway");
		launch();
		longPress("Gateway");
		AppRun.clickDialog(R.id.btn_adddev);
		AppRun.clickDialog(how);
	}

	/** The scanner the screen opened for a result, started from that intent. */
	private CaptureActivity scanner(Activity screen) {
		// Fails unless the screen asked for CaptureActivity. It builds the scanner from that very
		// intent, so the scanner's result can be matched back.
		ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		// Also takes this start off the application's list, so a later look for the next screen
		// does not find the scanner.
		shadowOf(run.app).getNextStartedActivity();
		return Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
	}

	/** What the scanner hands back to the screen that opened it. */
	private static void scanned(Activity screen, CaptureActivity scanner) {
		// Hands back whatever result code and intent the scanner set, a cancel included, then lets
		// queued work run.
		shadowOf(screen).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		idle();
	}

	/** A code read by the scanner the gateway's menu opened: the screen it leads to. */
	private AddDevicezigbeeActivity scanFromMenu(String code) throws Exception {
		// The camera permission is granted before the menu opens the scanner.
		shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA);
		addDevice(R.id.btn_newtoqrcode);
		CaptureActivity scanner = scanner(main.get());
		QrFrames.show(scanner, code);
		scanned(main.get(), scanner);
		return next(AddDevicezigbeeActivity.class);
	}

	private static void save(Activity screen, String name) {
		((EditText) screen.findViewById(R.id.editText1)).setText(name);
		screen.findViewById(R.id.adddevice_savebtn).performClick();
		idle();
	}

	private static String address(Activity screen) {
		return ((TextView) screen.findViewById(R.id.device_addr)).getText().toString();
	}

	@Test
	public void addByHandUnderTheGateway() throws Exception {
		addDevice(R.id.btn_newtomanualpair);
		AddDevicezigbeeActivity screen = next(AddDevicezigbeeActivity.class);
		screen.findViewById(R.id.choose_devicetype_btn).performClick();
		// the type list leaves type 2 out: position 6 is the three key switch (53)
		((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView1)).performItemClick(null, 6, 0);
		save(screen, "Hall");

		assertEquals(screen.getString(R.string.add_success), AppRun.dialogText());
		// A three key switch is stored as three devices, Hall_1 to Hall_3, each under the
		// gateway's index.
		Device hall = stored("Hall_1");
		assertEquals(gw.getDeviceIndex(), hall.getFathDevIndex());
		assertEquals(53, hall.getSubDeviceType());
		assertNotNull(stored("Hall_3"));
		// The gateway is expected to receive command 0xA0 within 5 s.
		assertTrue(run.await(() -> run.gateway.commands.contains(0xA0), 5000));
		AppRun.clickDialog(R.id.btn_ok);
		screen.findViewById(R.id.btn_back_adddevice).performClick();
		backToMain();
		// After going back, the main screen lists the gateway and its three new devices in this
		// order.
		assertEquals("Gateway;Hall_1;Hall_2;Hall_3;", shownNames());
	}

	@Test
	public void addByQrCodeThenTheScannerOpensAgain() throws Exception {
		AddDevicezigbeeActivity screen = scanFromMenu("1112345");
		// In these tests the expected address is the last five digits of the code written in
		// hexadecimal: 12345 is 0x3039, and 12346 from the next code is 0x303a.
		assertEquals("0x3039", address(screen));
		save(screen, "Lamp");
		AppRun.clickDialog(R.id.btn_ok);
		assertEquals(gw.getDeviceIndex(), stored("Lamp").getFathDevIndex());

		// The save reopened the scanner from this screen, so the second code comes back here
		// rather than to the main screen.
		CaptureActivity scanner = scanner(screen);
		QrFrames.show(scanner, "3112346");
		scanned(screen, scanner);
		assertEquals("0x303a", address(screen));
		save(screen, "Lamp two");
		assertEquals(3, stored("Lamp two").getSubDeviceType());
	}

	@Test
	public void badCodesAreRefused() throws Exception {
		AddDevicezigbeeActivity screen = scanFromMenu("1112345");
		save(screen, "Lamp");
		AppRun.clickDialog(R.id.btn_ok);
		CaptureActivity scanner = scanner(screen);
		// Each of these codes brings up the qrcode_err dialog. The code is passed as the assertion
		// message, so a failure names it.
		for (String code : new String[] { "123456", "1170000", "1A12345" }) {
			shadowOf(screen).receiveResult(scanner.getIntent(), Activity.RESULT_OK, new Intent().putExtra("result", code));
			idle();
			assertEquals(code, screen.getString(R.string.qrcode_err), AppRun.dialogText());
		}
		AppRun.clickDialog(R.id.btn_ok);
		// This code is refused in a different way, with a scanerfail toast, and the address from
		// the first scan stays.
		shadowOf(screen).receiveResult(scanner.getIntent(), Activity.RESULT_OK, new Intent().putExtra("result", "2112348"));
		idle();
		assertEquals(screen.getString(R.string.scanerfail), ShadowToast.getTextOfLatestToast());
		assertEquals("0x3039", address(screen));
	}

	@Test
	public void cancelledScanChangesNothing() throws Exception {
		AddDevicezigbeeActivity screen = scanFromMenu("1112345");
		save(screen, "Lamp");
		AppRun.clickDialog(R.id.btn_ok);
		CaptureActivity scanner = scanner(screen);
		scanner.findViewById(R.id.btn_cancel_scan).performClick();
		scanned(screen, scanner);

		// Cancelling sets RESULT_CANCELED, leaves no dialog showing and keeps the address.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("0x3039", address(screen));
	}

	@Test
	public void doorbellIsAddedWithTheTypeTheGatewayReports() throws Exception {
		// The doorbell type the gateway reports is stored as the device's channel info, and
		// command 0x7F reaches the gateway.
		run.gateway.doorbellType = 3;
		AddDevicezigbeeActivity screen = scanFromMenu("7112347");
		save(screen, "Door");

		// The doorbell is stored only after the gateway's answer, so the test waits up to 5 s for
		// it.
		assertTrue(run.await(() -> stored("Door") != null, 5000));
		assertEquals(3, stored("Door").getChannelInfo());
		assertTrue(run.gateway.commands.contains(0x7F));
	}

	@Test
	public void doorbellWithoutAnswerIsNotAdded() throws Exception {
		AddDevicezigbeeActivity screen = scanFromMenu("7112347");
		// With the gateway stopped before the save, the doorbell gets no answer: within 9 s the
		// add_fail_langdown dialog shows and nothing is stored.
		run.gateway.stop();
		save(screen, "Door");

		assertTrue(run.await(() -> screen.getString(R.string.add_fail_langdown).equals(AppRun.dialogText()), 9000));
		assertNull(stored("Door"));
	}
}
