package com.ValteNor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ValteNor.activity.action.DataStorage;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.socketconn.DeviceSocket;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The app started from the launcher onto the main screen, on the home WiFi, with the gateway
 * stand-in; the devices a test puts in the database first are on the main screen's list.
 */
abstract class DeviceScreenRun {

	static final String WIFI = "HomeNet";

	AppRun run;
	ActivityController<MainActivity> main;

	@Before
	public void startApp() throws Exception {
		run = new AppRun("Gateway");
		run.onWifi(WIFI);
		DataStorage.getInstance(run.app).putBoolean("GUIDE_INIT", true);
		DatabaseManager.getInstance().DatabaseInit(run.app);
	}

	@After
	public void stopApp() {
		run.stop();
		// what a run left unanswered is not sent in the next one
		DeviceSocket.getInstance().initsendlist();
	}

	void launch() throws Exception {
		Robolectric.buildActivity(LogoActivity.class).setup();
		main = Robolectric.buildActivity(MainActivity.class, run.nextStarted(3000)).setup();
	}

	/** The screen the app starts next, built from the intent it started it with. */
	<T extends android.app.Activity> T next(Class<T> screen) throws Exception {
		Intent intent = run.nextStarted(3000);
		if (!screen.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("started " + intent.getComponent().getClassName());
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** A long press on the main screen's entry of that device. */
	void longPress(String name) {
		ListView list = main.get().findViewById(R.id.deviceview);
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((Device) list.getItemAtPosition(i)).getDeviceName())) {
				list.getOnItemLongClickListener().onItemLongClick(list, AppRun.row(list, i), i, 0);
				idle();
				return;
			}
		}
		throw new AssertionError(name + " is not on the main screen");
	}

	/** The names on the main screen's device list, as shown. */
	String shownNames() {
		ListView list = main.get().findViewById(R.id.deviceview);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			View row = AppRun.row(list, i);
			names.append(((TextView) row.findViewById(R.id.tv_dev_name)).getText()).append(';');
		}
		return names.toString();
	}

	/** Back on the main screen as a screen returns there (MainActivity is single). */
	void backToMain() throws Exception {
		main.newIntent(run.nextStarted(3000));
		idle();
	}

	/** A WiFi device in the database; the stand-in answers as that device (its MAC, its name). */
	Device wifiDevice(int type, String name) {
		run.gateway.name = name;
		Device d = new Device();
		d.setDeviceType((short) type);
		d.setMacAddress(AppRun.MAC.getBytes());
		d.setPassword("12345678".getBytes());
		d.setDeviceName(name);
		d.setSSID(WIFI.getBytes());
		d.setIP("127.0.0.1".getBytes());
		d.setIDN("127.0.0.1".getBytes());
		d.setOpenSearch((short) 1); // as discovery found it
		d.setOpenRemoteControl((short) 1);
		DatabaseManager.getInstance().addDevice(d);
		return d;
	}

	/** A ZigBee device under the gateway in the database. */
	static Device zigbeeDevice(Device gw, int subtype, int address, String name) {
		Device d = new Device();
		d.setDeviceType((short) 10);
		d.setSubDeviceType((short) subtype);
		d.setFathDevIndex(gw.getDeviceIndex());
		d.setDeviceAddress((short) address);
		d.setChannelInfo((short) 1);
		d.setDeviceName(name);
		DatabaseManager.getInstance().addDevice(d);
		return d;
	}

	/** The device of that name as the database holds it, or null. */
	static Device stored(String name) {
		android.database.Cursor c = DatabaseManager.getInstance().mDataBase.rawQuery(
				"SELECT * FROM DeviceInfoTable WHERE DeviceName = ?", new String[] { name });
		try {
			return c.moveToFirst() ? DatabaseManager.getInstance().getDeviceinfo(c) : null;
		} finally {
			c.close();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
