/*
 * Exercises the main screen reached the way the launcher reaches it: the splash is built first,
 * and the intent it starts is used to build MainActivity. Each test seeds the DatabaseManager
 * singleton before launching, then drives list rows, the bottom menu and dialogs, and reads back
 * the views, run.gateway's command list and the database. setUp marks the guide as seen so that
 * the splash leads to the main screen.
 */
package com.ValteNor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ValteNor.activity.action.DataStorage;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.database.Scene;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main screen, reached from the launcher after the guide was seen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private AppRun run;

	@Before
	public void setUp() throws Exception {
		// the stand-in plays a WiFi socket here: it answers 0x01 with the state it was sent
		run = new AppRun("Lamp");
		run.onWifi("HomeNet");
		// This flag makes the splash start MainActivity rather than the guide, as LogoActivityTest
		// checks.
		DataStorage.getInstance(run.app).putBoolean("GUIDE_INIT", true);
	}

	@After
	public void tearDown() {
		run.stop();
	}

	/** The launcher's way in: the splash, then the main screen it opens. */
	private ActivityController<MainActivity> launch() throws Exception {
		Robolectric.buildActivity(LogoActivity.class).setup();
		Intent next = run.nextStarted(3000);
		// Building from the splash's own intent keeps the extras the splash put on it, such as the
		// page extra of 0 that LogoActivityTest checks.
		return Robolectric.buildActivity(MainActivity.class, next).setup();
	}

	private static Device device(int type, int subtype, String name, String mac) {
		Device d = new Device();
		d.setDeviceType((short) type);
		d.setSubDeviceType((short) subtype);
		d.setDeviceName(name);
		// The MAC is stored as the bytes of its hex text and is not parsed, so "0A0B0C0D0E0F"
		// becomes 12 bytes.
		d.setMacAddress(mac.getBytes());
		d.setSSID("HomeNet".getBytes());
		d.setIP("127.0.0.1".getBytes());
		return d;
	}

	/**
	 * The view is cast without a check, so an id that is not a TextView fails the test with a
	 * ClassCastException.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void devicesShowTheirStateAndSwitch() throws Exception {
		DatabaseManager.getInstance().DatabaseInit(run.app);
		DatabaseManager.getInstance().addDevice(device(1, 0, "Lamp", AppRun.MAC));
		MainActivity main = launch().get();
		ListView list = main.findViewById(R.id.deviceview);
		View row = AppRun.row(list, 0);
		assertEquals("Lamp", text(row, R.id.tv_dev_name));
		// Before any tap, the row shows the close text.
		assertEquals(main.getString(R.string.close), text(row, R.id.status_text));

		row.findViewById(R.id.img_onoff).performClick();

		// The row is fetched again on each poll, so the check reads whichever view the list shows
		// at that moment rather than the earlier reference.
		assertTrue(run.await(() -> main.getString(R.string.open).equals(text(AppRun.row(list, 0), R.id.status_text)), 5000));
		assertTrue(run.gateway.commands.contains(0x01));
		// the splash's second discovery, 3 s after the first, still finds it on
		assertTrue(run.await(() -> run.gateway.commands.lastIndexOf(0x75) > run.gateway.commands.indexOf(0x01), 5000));
		// A condition that is never true turns await into a plain 500 ms pause, giving any late
		// answer time to arrive before the state is read again.
		run.await(() -> false, 500);
		assertEquals(main.getString(R.string.open), text(AppRun.row(list, 0), R.id.status_text));
	}

	@Test
	public void pagesFollowTheMenuAndTheExtra() throws Exception {
		DatabaseManager.getInstance().DatabaseInit(run.app);
		Scene scene = new Scene();
		scene.setSceneName("Evening");
		DatabaseManager.getInstance().addScene(scene);
		ActivityController<MainActivity> controller = launch();
		MainActivity main = controller.get();
		// as the app info screen comes back
		controller.newIntent(new Intent(run.app, MainActivity.class).putExtra("mainactivity", 3));
		ListView settings = main.findViewById(R.id.setting_list);
		// The settings list has exactly one row for each entry of the setting_list_text array.
		assertEquals(main.getResources().getStringArray(R.array.setting_list_text).length, settings.getCount());
		assertEquals(main.getString(R.string.appinfo), text(AppRun.row(settings, 0), R.id.setting_list_item_tv));

		GridView menu = main.findViewById(R.id.bottom_gridview);
		// Position 1 of the bottom menu is the scenes page; passing the row's view gives the
		// listener the same view a real tap would.
		menu.performItemClick(AppRun.row(menu, 1), 1, 0);
		GridView scenes = main.findViewById(R.id.sceneview);
		assertEquals("Evening", text(AppRun.row(scenes, 0), R.id.scene_tv));
	}

	@Test
	public void deletingAGatewayTakesItsSensors() throws Exception {
		DatabaseManager.getInstance().DatabaseInit(run.app);
		Device gw = device(10, 0, "Hall", "0A0B0C0D0E0F");
		DatabaseManager.getInstance().addDevice(gw);
		Device sensor = device(10, 5, "Hall_Sensor", "000000000000");
		// The sensor is linked to the gateway through the gateway's device index, which is what
		// lets deleting the gateway take the sensor with it.
		sensor.setFathDevIndex(gw.getDeviceIndex());
		DatabaseManager.getInstance().addDevice(sensor);
		DatabaseManager.getInstance().addDevice(device(1, 0, "Lamp", AppRun.MAC));
		// With run.gateway stopped, discovery cannot add or change entries, so the list holds
		// exactly the three seeded devices.
		run.gateway.stop(); // no discovery answers here
		MainActivity main = launch().get();
		ListView list = main.findViewById(R.id.deviceview);
		assertEquals(3, list.getCount());

		// Row 0 is the gateway; the long press opens its menu.
		list.getOnItemLongClickListener().onItemLongClick(list, AppRun.row(list, 0), 0, 0);
		AppRun.clickDialog(R.id.delete_btn);
		// The gateway has a sensor under it, and the confirmation uses the
		// delete_dev_yesorno_other text.
		assertEquals(main.getString(R.string.delete_dev_yesorno_other), AppRun.dialogText());
		AppRun.clickDialog(R.id.btn_ok);

		assertEquals(main.getString(R.string.del_success), AppRun.dialogText());
		assertEquals("Lamp", text(AppRun.row(list, 0), R.id.tv_dev_name));
		// The count drops from 3 to 1: the gateway and its sensor both leave the list and the
		// database, and only Lamp stays.
		assertEquals(1, list.getCount());
		assertEquals(1, DatabaseManager.getInstance().getDeviceList().getmDeviceList().size());
	}
}
