package com.ValteNor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.datadeal.iWiFisConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** Job 1: a WiFi device edited from its menu on the main screen (the stand-in answers as the device). */
@RunWith(RobolectricTestRunner.class)
public class EditDeviceActivityTest extends DeviceScreenRun {

	/**
	 * The editor is built from the intent the main screen started, and next fails if a different
	 * screen was started.
	 */
	private EditDeviceActivity edit(String name) throws Exception {
		longPress(name);
		AppRun.clickDialog(R.id.editor_btn);
		return next(EditDeviceActivity.class);
	}

	/** The state byte the device last reported (its 0x01 answer, kept in the device list). */
	private static int reportedState(Device d) {
		// Reads the device-list entry for this device's index and returns the first byte of its
		// current parameters.
		return DatabaseManager.getInstance().getFathDeviceFordevList(d.getDeviceIndex()).getCurrentParams()[0];
	}

	@Test
	public void testThenRenameAndSave() throws Exception {
		Device socket = wifiDevice(1, "Socket");
		launch();
		EditDeviceActivity screen = edit("Socket");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.dev_sear_layout).getVisibility());

		// test: off, on, off
		screen.findViewById(R.id.editdevice_testbtn).performClick();
		assertTrue(run.await(() -> run.gateway.commands.contains(1), 5000));
		Thread.sleep(300); // its answer is in before the next press
		screen.findViewById(R.id.editdevice_testbtn).performClick();
		// The second and third presses must make the device report state 1 and then 0.
		assertTrue(run.await(() -> reportedState(socket) == 1, 5000));
		screen.findViewById(R.id.editdevice_testbtn).performClick();
		assertTrue(run.await(() -> reportedState(socket) == 0, 5000));

		((EditText) screen.findViewById(R.id.device_et)).setText("Desk lamp");
		// wifiDevice stored search and remote control as 1, so one tap on each should save them as
		// 0.
		screen.findViewById(R.id.img_dev_search).performClick();
		screen.findViewById(R.id.img_dev_remote).performClick();
		screen.findViewById(R.id.editdevice_savebtn).performClick();
		// MainActivity is single, so the intent it is started with is delivered to the existing
		// screen through newIntent.
		backToMain();

		// the device's 0x03 answer renames it in the database; the main screen shows the new name
		assertTrue(run.await(() -> stored("Desk lamp") != null, 5000));
		assertEquals(0, stored("Desk lamp").getOpenSearch());
		assertEquals(0, stored("Desk lamp").getOpenRemoteControl());
		// The list must hold exactly one row, now under the new name.
		assertEquals("Desk lamp;", shownNames());
		// reopened, search and remote control show off
		screen = edit("Desk lamp");
		// The search icon must be created from dev_choose, and the password button is hidden.
		assertEquals(R.drawable.dev_choose, shadowOf(((ImageView) screen.findViewById(R.id.img_dev_search)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, screen.findViewById(R.id.img_dev_pswd).getVisibility());
	}

	/**
	 * Fills the current, new and confirm fields of the front dialog and clicks its OK.
	 */
	private static void password(String current, String next, String confirm) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText(current);
		((EditText) dialog.findViewById(R.id.editText2)).setText(next);
		((EditText) dialog.findViewById(R.id.editText3)).setText(confirm);
		AppRun.clickDialog(R.id.btn_ok);
	}

	@Test
	public void remotePasswordNeedsTheCurrentOneAndAMatchingConfirmation() throws Exception {
		wifiDevice(1, "Socket");
		launch();
		EditDeviceActivity screen = edit("Socket");
		screen.findViewById(R.id.img_dev_pswd).performClick();
		// A wrong current password must show curr_pswd_err.
		password("11111111", "87654321", "87654321");
		assertEquals(screen.getString(R.string.curr_pswd_err), AppRun.dialogText());
		screen.findViewById(R.id.img_dev_pswd).performClick();
		// A confirmation that differs from the new password must show new_pswd_err.
		password("12345678", "87654321", "87654320");
		assertEquals(screen.getString(R.string.new_pswd_err), AppRun.dialogText());
		screen.findViewById(R.id.img_dev_pswd).performClick();
		password("12345678", "87654321", "87654321");
		// Correct entries close the dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		screen.findViewById(R.id.editdevice_savebtn).performClick();
		assertTrue(run.await(() -> Arrays.equals("87654321".getBytes(), run.gateway.password), 5000));
	}

	@Test
	public void pictureFromTheGalleryFollowsTheNewName() throws Exception {
		shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A 40x40 PNG in the cache directory, handed back as a file Uri as though the gallery had
		// picked it.
		File picked = new File(run.app.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		wifiDevice(1, "Socket");
		launch();
		EditDeviceActivity screen = edit("Socket");
		screen.findViewById(R.id.img_editdev_devimg).performClick();
		AppRun.clickDialog(R.id.choosefromphoto_btn);
		// The gallery is started for a result, so it is read from the result queue.
		Intent gallery = shadowOf(screen).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		((EditText) screen.findViewById(R.id.device_et)).setText("Desk lamp");
		screen.findViewById(R.id.editdevice_savebtn).performClick();
		// The picture is stored under the name in force at save, "Desk lamp.jpg", not under the
		// old name.
		assertTrue(new File(iWiFisConstants.STR_DEV_PATH, "Desk lamp.jpg").exists());
	}
}
