/*
 * Exercises scene editing against the database singleton, which is initialised before each test
 * and has its helper closed after. The first test goes from a long press on the scenes page
 * through the edit screen and the device chooser and back again. It then checks the stored scene
 * name, each member's stored parameter bytes and the renamed picture file. The second test redraws
 * the chooser list repeatedly and checks two things: the thumbnail list stays bounded, and the
 * thumbnails still on screen hold bitmaps that have not been recycled.
 */
package com.ValteNor.activity;

import static com.ValteNor.activity.SceneTestSupport.clickInDialog;
import static com.ValteNor.activity.SceneTestSupport.device;
import static com.ValteNor.activity.SceneTestSupport.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.database.Scene;
import com.soldavel.hls.datadeal.iWiFisConstants;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditSceneActivityTest {
	/**
	 * The same singleton is used by the activities under test, so data added here is what they
	 * read.
	 */
	private DatabaseManager db;

	@Before
	public void open() {
		db = DatabaseManager.getInstance();
		// Initialising against the current test's application gives each test a database bound to
		// that run.
		db.DatabaseInit(RuntimeEnvironment.getApplication());
	}

	@After
	public void close() {
		// Closes the helper that DatabaseInit opened, so the next test's initialisation opens its
		// own.
		db.mDBHelper.close();
	}

	@Test
	public void renamesTheSceneAndItsPictureAndChangesItsDevices() throws Exception {
		// The gateway has father index 0, and the three children below point at the gateway's
		// index.
		Device gateway = device(10, 0, "Gateway", 0, (short) 0);
		Device dimmer = device(10, 3, "Dimmer", 0x2710, gateway.getDeviceIndex());
		Device curtain = device(10, 15, "Curtain", 0x2711, gateway.getDeviceIndex());
		Device lamp = device(10, 1, "Lamp", 0x2712, gateway.getDeviceIndex());
		db.getDeviceList();
		Scene evening = new Scene();
		evening.setSceneName("Evening");
		db.addScene(evening);
		// The last two parameter bytes, 0x27 and 0x10, equal the dimmer's address 0x2710.
		dimmer.setSceneParams(new byte[] { 0x11, 60, 0, 0, 0, 0, 0, 0, 0x27, 0x10 });
		dimmer.setColorPositionForScene(new int[4]);
		db.AddSceneDevice(evening, dimmer);
		// The lamp's parameters also end with its own address, 0x27 0x12, and are compared
		// unchanged at the end.
		byte[] colour = { (byte) 0xc0, (byte) 200, 100, 50, 80, 0, 0, 0, 0x27, 0x12 };
		lamp.setSceneParams(colour);
		lamp.setColorPositionForScene(new int[4]);
		db.AddSceneDevice(evening, lamp);
		new File(iWiFisConstants.STR_SCENE_PATH).mkdirs();
		// The picture is named after the scene, which is what the rename is later expected to
		// move.
		Files.write(new File(iWiFisConstants.STR_SCENE_PATH + "Evening.jpg").toPath(), AppRun.picture());

		MainActivity main = SceneTestSupport.scenesPage();
		// Index 0 is the only scene on the page.
		SceneTestSupport.longPress(main, 0);
		clickInDialog(R.id.editor_btn);
		EditSceneActivity edit = Robolectric
				.buildActivity(EditSceneActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) edit.findViewById(R.id.addscene_name)).setText("Night");
		edit.findViewById(R.id.addscene_choose_device).performClick();

		// The dimmer leaves the scene, the curtain joins it going up.
		ChooseDeviceActivity choose = Robolectric
				.buildActivity(ChooseDeviceActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
		ListView list = (ListView) choose.findViewById(R.id.listView1);
		// Ticking toggles membership: the dimmer was in the scene and leaves, and the curtain was
		// not and joins.
		row(list, "Dimmer").findViewById(R.id.device_pic_tick).performClick();
		row(list, "Curtain").findViewById(R.id.device_pic_tick).performClick();
		row(list, "Curtain").findViewById(R.id.imageView4).performClick();
		// The lamp's colour dialog, closed with OK and nothing changed, keeps its colour.
		row(list, "Lamp").findViewById(R.id.dev_up_layout).performClick();
		clickInDialog(R.id.btn_ok);
		// Saving the chooser starts a fresh edit screen, and the name typed before the chooser
		// opened must survive that round trip.
		choose.findViewById(R.id.btn_save_choosedevice).performClick();

		EditSceneActivity edit2 = Robolectric
				.buildActivity(EditSceneActivity.class, shadowOf(choose).getNextStartedActivity()).setup().get();
		assertEquals("Night", ((EditText) edit2.findViewById(R.id.addscene_name)).getText().toString());
		edit2.findViewById(R.id.addscene_save).performClick();
		ImageView picture = (ImageView) edit2.findViewById(R.id.addscene_iv);
		// After saving, the displayed scene picture must still hold a bitmap that has not been
		// recycled while the success dialog is up.
		assertFalse(((BitmapDrawable) picture.getDrawable()).getBitmap().isRecycled());
		clickInDialog(R.id.btn_ok);
		GridView page = (GridView) SceneTestSupport.mainFrom(edit2).findViewById(R.id.sceneview);
		assertEquals("Night", ((TextView) AppRun.row(page, 0).findViewById(R.id.scene_tv)).getText().toString());

		ArrayList<Scene> scenes = db.getSceneList().getSceneArrayList();
		assertEquals(1, scenes.size());
		assertEquals("Night", scenes.get(0).getSceneName());
		// The scene is looked up through the original object, whose index is unchanged by the
		// rename.
		ArrayList<Device> devices = db.getDeviceListofScene(evening).getmDeviceList();
		// Two members remain: the lamp that stayed and the curtain that joined.
		assertEquals(2, devices.size());
		// The curtain's stored parameters end with 0x27 0x11, which is its address 0x2711, like
		// the other members' bytes.
		assertArrayEquals(new byte[] { 0x11, 1, 0, 0, 0, 0, 0, 0, 0x27, 0x11 },
				db.getScenelightingofDevice(curtain.getDeviceIndex(), evening.getSceneInfoIndex()));
		assertArrayEquals(colour, db.getScenelightingofDevice(lamp.getDeviceIndex(), evening.getSceneInfoIndex()));
		// The rename moves the picture file rather than copying it, so only Night.jpg remains.
		assertTrue(new File(iWiFisConstants.STR_SCENE_PATH + "Night.jpg").exists());
		assertFalse(new File(iWiFisConstants.STR_SCENE_PATH + "Evening.jpg").exists());
	}

	@Test
	public void deviceThumbnailsPastThirtyAreReleased() throws Exception {
		Device gateway = device(10, 0, "Gateway", 0, (short) 0);
		new File(iWiFisConstants.STR_DEV_PATH).mkdirs();
		for (int i = 0; i < 3; i++) {
			device(10, 3, "Dimmer " + i, 0x2710 + i, gateway.getDeviceIndex());
			// Each dimmer gets a thumbnail file named after the device, giving three
			// thumbnail-bearing rows.
			Files.write(new File(iWiFisConstants.STR_DEV_PATH + "Dimmer " + i + ".jpg").toPath(), AppRun.picture());
		}
		db.getDeviceList();
		Scene evening = new Scene();
		evening.setSceneName("Evening");
		db.addScene(evening);
		// The chooser is opened directly with the scene as its "scene" extra, skipping the edit
		// screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseDeviceActivity.class)
				.putExtra("scene", evening);
		ChooseDeviceActivity choose = Robolectric.buildActivity(ChooseDeviceActivity.class, intent).setup().get();
		ListView list = (ListView) choose.findViewById(R.id.listView1);

		// each redraw of the list draws every row's thumbnail again
		for (int i = 0; i < 12; i++) {
			((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
			AppRun.row(list, 0);
		}
		// Twelve redraws of three rows load at least 36 thumbnails, so staying at or below 31
		// entries requires older ones to be dropped.
		assertTrue(choose.bitMaplist_device.size() <= 31);
		// Whatever was dropped must not include a bitmap that a visible row still shows.
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView thumbnail = (ImageView) list.getChildAt(i).findViewById(R.id.imageView2);
			assertFalse(((BitmapDrawable) thumbnail.getDrawable()).getBitmap().isRecycled());
		}
	}
}
