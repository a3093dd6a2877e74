/*
 * Robolectric tests of creating a scene. The first test goes the whole way from launch: the main
 * screen's scenes page, the add screen, a camera photo, ChooseDeviceActivity for the devices and
 * their settings, then back to the add screen to save. It then checks the scene page, the stored
 * scene rows and the photo file. The second test builds the add screen straight from an intent and
 * checks the three refusals. Before each test the database is opened on the application and an
 * AppRun is started; both are closed afterwards.
 */
package com.ValteNor.activity;

import static com.ValteNor.activity.SceneTestSupport.clickInDialog;
import static com.ValteNor.activity.SceneTestSupport.device;
import static com.ValteNor.activity.SceneTestSupport.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ValteNor.activity.action.DataStorage;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.database.Scene;
import com.soldavel.hls.datadeal.iWiFisConstants;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddSceneActivityTest {
	private DatabaseManager db;
	private AppRun run;

	@Before
	public void open() throws Exception {
		db = DatabaseManager.getInstance();
		db.DatabaseInit(RuntimeEnvironment.getApplication());
		run = new AppRun("Gateway");
	}

	/**
	 * Releases what open started, in reverse order.
	 */
	@After
	public void close() {
		run.stop();
		db.mDBHelper.close();
	}

	@Test
	public void addsASceneWithItsDevicesTheirSettingsAndAPhoto() throws Exception {
		Device gateway = device(10, 0, "Gateway", 0, (short) 0);
		// The fourth argument comes back as the last two bytes of the stored scene setting, as
		// 0x2710 gives 0x27, 0x10 and 0x2711 gives 0x27, 0x11.
		Device dimmer = device(10, 3, "Dimmer", 0x2710, gateway.getDeviceIndex());
		Device curtain = device(10, 15, "Curtain", 0x2711, gateway.getDeviceIndex());
		db.getDeviceList();

		// From the launcher: the splash (which makes the app's folder on the card), the main
		// screen's scenes page and its add button.
		DataStorage.getInstance(run.app).putBoolean("GUIDE_INIT", true);
		Robolectric.buildActivity(LogoActivity.class).setup();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, run.nextStarted(3000)).setup().get();
		GridView menu = (GridView) main.findViewById(R.id.bottom_gridview);
		// Item 1 of the bottom menu is the scenes page, where img_right opens AddSceneActivity.
		menu.performItemClick(AppRun.row(menu, 1), 1, 0);
		main.findViewById(R.id.img_right).performClick();
		AddSceneActivity add = Robolectric
				.buildActivity(AddSceneActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) add.findViewById(R.id.addscene_name)).setText("Evening");

		// The photo: a phone with a back camera; the user allows the camera and takes a picture,
		// which the camera writes through the Uri it is given.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// A single back-facing camera at index 0, with both permissions granted, lets the
		// photograph button start the camera.
		ShadowCamera.addCameraInfo(0, back);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ImageView photo = (ImageView) add.findViewById(R.id.addscene_iv);
		photo.performClick();
		clickInDialog(R.id.photograph_btn);
		Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// run.takePhoto writes a picture where the camera intent points. The result carries no
		// data, so the photo shown comes from what was written there.
		run.takePhoto(camera);
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(AppRun.isPhoto(((BitmapDrawable) photo.getDrawable()).getBitmap()));

		// The devices: the dimmer at 60 % through its dialog, the curtain switched on (up).
		add.findViewById(R.id.addscene_choose_device).performClick();
		ChooseDeviceActivity choose = Robolectric
				.buildActivity(ChooseDeviceActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
		ListView list = (ListView) choose.findViewById(R.id.listView1);
		row(list, "Dimmer").findViewById(R.id.device_pic_tick).performClick();
		row(list, "Dimmer").findViewById(R.id.dev_up_layout).performClick();
		SeekBar bar = (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar1);
		bar.setProgress(60);
		// The seek bar's listener is also called by hand with fromUser true, so the dialog takes
		// 60 as a change made by the user.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60, true);
		clickInDialog(R.id.btn_ok);
		View curtainRow = row(list, "Curtain");
		curtainRow.findViewById(R.id.device_pic_tick).performClick();
		// imageView4 switches the curtain on, which is stored below as level 1.
		curtainRow.findViewById(R.id.imageView4).performClick();
		choose.findViewById(R.id.btn_save_choosedevice).performClick();

		// Saving the choice starts a new AddSceneActivity, which still holds the name typed
		// earlier.
		AddSceneActivity back2 = Robolectric
				.buildActivity(AddSceneActivity.class, shadowOf(choose).getNextStartedActivity()).setup().get();
		assertEquals("Evening", ((EditText) back2.findViewById(R.id.addscene_name)).getText().toString());
		back2.findViewById(R.id.addscene_save).performClick();
		clickInDialog(R.id.btn_ok);
		GridView page = (GridView) SceneTestSupport.mainFrom(back2).findViewById(R.id.sceneview);
		assertEquals(1, page.getCount());
		assertEquals("Evening", ((TextView) AppRun.row(page, 0).findViewById(R.id.scene_tv)).getText().toString());

		ArrayList<Scene> scenes = db.getSceneList().getSceneArrayList();
		assertEquals(1, scenes.size());
		Scene scene = scenes.get(0);
		assertEquals("Evening", scene.getSceneName());
		assertEquals(2, db.getDeviceListofScene(scene).getmDeviceList().size());
		// Each setting has 10 bytes: 0x11, then the level (60 for the dimmer, 1 for the curtain),
		// six zeros, and the high and low bytes of the fourth device argument.
		assertArrayEquals(new byte[] { 0x11, 60, 0, 0, 0, 0, 0, 0, 0x27, 0x10 },
				db.getScenelightingofDevice(dimmer.getDeviceIndex(), scene.getSceneInfoIndex()));
		assertArrayEquals(new byte[] { 0x11, 1, 0, 0, 0, 0, 0, 0, 0x27, 0x11 },
				db.getScenelightingofDevice(curtain.getDeviceIndex(), scene.getSceneInfoIndex()));
		// The photo is saved under STR_SCENE_PATH with the scene's name as its file name.
		assertTrue(AppRun.isPhoto(iWiFisConstants.STR_SCENE_PATH + "Evening.jpg"));
	}

	@Test
	public void refusesAnEmptyOrTakenNameAndASceneWithoutDevices() {
		Device gateway = device(10, 0, "Gateway", 0, (short) 0);
		Device dimmer = device(10, 3, "Dimmer", 0x2710, gateway.getDeviceIndex());
		// The chosen dimmer gets zeroed scene settings and colour positions before it is put in
		// the intent.
		dimmer.setSceneParams(new byte[10]);
		dimmer.setColorPositionForScene(new int[4]);
		Scene evening = new Scene();
		evening.setSceneName("Evening");
		// An existing scene named Evening serves the check for a taken name.
		db.addScene(evening);
		ArrayList<Device> chosen = new ArrayList<Device>();
		chosen.add(dimmer);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddSceneActivity.class);
		intent.putExtra("mDeviceListOfCurrAreaOrScene", chosen);
		AddSceneActivity add = Robolectric.buildActivity(AddSceneActivity.class, intent).setup().get();
		EditText name = (EditText) add.findViewById(R.id.addscene_name);
		// With no name typed, saving gives fail_name.
		add.findViewById(R.id.addscene_save).performClick();
		assertEquals(add.getString(R.string.fail_name), tip());
		// EVENING differs from Evening only in case and is still refused with fail_ov, so the name
		// check ignores case.
		name.setText("EVENING");
		add.findViewById(R.id.addscene_save).performClick();
		assertEquals(add.getString(R.string.fail_ov), tip());

		// A screen built without extras has no devices. A valid name then gives fail_dev, and the
		// count of scenes stays at 1.
		AddSceneActivity none = Robolectric.buildActivity(AddSceneActivity.class).setup().get();
		((EditText) none.findViewById(R.id.addscene_name)).setText("Night");
		none.findViewById(R.id.addscene_save).performClick();
		assertEquals(none.getString(R.string.fail_dev), tip());
		assertEquals(1, db.getSceneList().getSceneArrayList().size());
	}

	/**
	 * Reads the text of the latest dialog's textinfor view, which is where the refusals appear.
	 */
	private static String tip() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textinfor)).getText().toString();
	}
}
