package com.ValteNor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ValteNor.activity.action.DataStorage;
import com.soldavel.hls.datadeal.iWiFisConstants;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest {

	/**
	 * The logo file itself. Tests check whether it exists and its length to see what picking and
	 * deleting did.
	 */
	private final File logo = new File(iWiFisConstants.STR_LOGO_PATH + "logo.jpg");

	private AppRun run;

	@Before
	public void setUp() throws Exception {
		// With no logo, the chooser's delete row is expected to be hidden, as asserted in the
		// first test.
		logo.delete();
		run = new AppRun("Gateway");
	}

	@After
	public void tearDown() {
		run.stop();
	}

	/** From the launcher to the main screen, its settings page, and the app info entry. */
	private AppInfoActivity openFromSettings() throws Exception {
		// Starts as after the guide was seen once. The screen the splash starts next is then built
		// as MainActivity.
		DataStorage.getInstance(run.app).putBoolean("GUIDE_INIT", true);
		Robolectric.buildActivity(LogoActivity.class).setup();
		// The splash starts the next screen later, so nextStarted idles the main looper for up to
		// 3000 ms until an intent appears.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, run.nextStarted(3000)).setup().get();
		GridView menu = main.findViewById(R.id.bottom_gridview);
		// row lays the grid out at 480x800 first, so child 2 (the third entry) exists to be
		// clicked.
		menu.performItemClick(AppRun.row(menu, 2), 2, 0);
		ListView settings = main.findViewById(R.id.setting_list);
		settings.performItemClick(AppRun.row(settings, 0), 0, 0);
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(AppInfoActivity.class, next).setup().get();
	}

	/** Taps the logo and returns the chooser dialog's view. */
	private static View chooser(Activity activity) {
		activity.findViewById(R.id.imageView2).performClick();
		// Runs the posted work so the dialog is showing before getLatestDialog reads it.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The cancel button's root view is the whole dialog, where callers look up its other
		// buttons.
		return dialog.findViewById(R.id.cancle_btn).getRootView();
	}

	@Test
	public void replacesTheLogoFromTheGalleryThenDeletesItAndReturnsToSettings() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppInfoActivity activity = openFromSettings();

		View dialog = chooser(activity);
		assertEquals(View.GONE, dialog.findViewById(R.id.rllt_delimg).getVisibility());
		dialog.findViewById(R.id.choosefromphoto_btn).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The resolver serves the blue JPEG from AppRun.picture for this Uri, as though the
		// gallery had returned that photo.
		Uri photo = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(AppRun.picture()));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		// Receiving the result has written the picked image to the logo file.
		assertTrue(logo.length() > 0);
		// the splash shows it from the next start on
		LogoActivity splash = Robolectric.buildActivity(LogoActivity.class).setup().get();
		assertTrue(splash.findViewById(R.id.logo).getBackground() instanceof BitmapDrawable);

		// Now that a logo exists, the chooser shows its delete row.
		dialog = chooser(activity);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.rllt_delimg).getVisibility());
		dialog.findViewById(R.id.delimg_btn).performClick();
		// Delete only opens a confirmation, so the file stays until its OK is clicked.
		View confirm = ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok);
		assertTrue(logo.exists());
		confirm.performClick();
		assertFalse(logo.exists());

		activity.findViewById(R.id.btn_back_appinfo).performClick();
		Intent back = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		// The back intent must carry the extra "mainactivity" with value 3. A missing extra would
		// read as 0 and fail.
		assertEquals(3, back.getIntExtra("mainactivity", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theGalleryOpensWithoutTheCameraPermission() throws Exception {
		// Only storage is granted, yet the gallery intent must still start.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppInfoActivity activity = openFromSettings();

		chooser(activity).findViewById(R.id.choosefromphoto_btn).performClick();
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void takesThePhotoTheCameraSavedAndAsksForPermissionFirst() throws Exception {
		// Registers one back-facing camera at id 0 with the camera shadow.
		android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
		back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
		AppInfoActivity activity = openFromSettings();

		chooser(activity).findViewById(R.id.photograph_btn).performClick();
		// Nothing is granted yet, so the photograph button asks for permissions with request code
		// 1 instead of starting the camera.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		// Clears earlier intents, so the next one read is the one started after the grant.
		shadowOf(activity).clearNextStartedActivities();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Grant results of 0 are PERMISSION_GRANTED for both permissions.
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0, 0 });
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes the blue JPEG through the EXTRA_OUTPUT Uri. The result therefore carries no data.
		run.takePhoto(camera);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		ImageView shown = activity.findViewById(R.id.imageView2);
		// isPhoto checks the centre pixel is blue, in both the shown drawable and the saved logo
		// file.
		assertTrue(AppRun.isPhoto(((BitmapDrawable) shown.getDrawable()).getBitmap()));
		assertTrue(AppRun.isPhoto(logo.getPath()));
	}
}
