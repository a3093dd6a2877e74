package com.ValteNor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.ValteNor.activity.action.DataStorage;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.datadeal.iWiFisConstants;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 7's screens as a user reaches them: the phone on the home WiFi with the gateway stand-in,
 * the gateway kept in the database, and the app started from the launcher to its main screen.
 */
class GatewayRig extends AppRun {
	final DatabaseManager db = DatabaseManager.getInstance();
	final Device mFathDev = new Device();
	MainActivity main;

	GatewayRig() throws Exception {
		super("Gateway");
		onWifi("HomeNet");
		DataStorage.getInstance(app).putBoolean("GUIDE_INIT", true);
		db.DatabaseInit(app);
		mFathDev.setDeviceType((short) 10);
		mFathDev.setMacAddress(MAC.getBytes());
		mFathDev.setPassword(gateway.password.clone());
		mFathDev.setDeviceName("Gateway");
		mFathDev.setSSID("HomeNet".getBytes());
		mFathDev.setIP("127.0.0.1".getBytes());
		mFathDev.setIDN("127.0.0.1".getBytes());
		mFathDev.setPort(iWiFisConstants.DEVICE_PORT);
		db.addDevice(mFathDev);
	}

	/** A ZigBee device under the gateway. */
	Device child(int subtype, String name, int address) {
		Device d = new Device();
		d.setDeviceType((short) 10);
		d.setSubDeviceType((short) subtype);
		d.setDeviceName(name);
		d.setDeviceAddress((short) address);
		d.setChannelInfo((short) 1);
		d.setFathDevIndex(mFathDev.getDeviceIndex());
		db.addDevice(d);
		return d;
	}

	/** The launcher's way in: the splash, then the main screen it opens. */
	MainActivity launch() throws Exception {
		Robolectric.buildActivity(LogoActivity.class).setup();
		main = Robolectric.buildActivity(MainActivity.class, nextStarted(3000)).setup().get();
		return main;
	}

	/** A long press on the device's entry on the main screen. */
	void longPress(Device d) {
		ListView list = main.findViewById(R.id.deviceview);
		int i = 0;
		for (int k = 0; k < main.alldeviceList.size(); k++) {
			if (main.alldeviceList.get(k).getDeviceIndex() == d.getDeviceIndex()) {
				i = k;
			}
		}
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, i), i, 0);
	}

	/** The gateway's menu on the main screen: taps the row and opens the screen it starts, if any. */
	Activity fromGatewayMenu(int button) throws Exception {
		longPress(mFathDev);
		clickDialog(button);
		Intent next = shadowOf(app).getNextStartedActivity();
		return next == null ? null : open(next);
	}

	static <T extends Activity> T open(Intent intent) throws Exception {
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		@SuppressWarnings("unchecked")
		T a = (T) Robolectric.buildActivity(c, intent).setup().get();
		return a;
	}

	/** The screen the activity started last. */
	static <T extends Activity> T next(Activity from) throws Exception {
		return open(shadowOf(from).getNextStartedActivity());
	}

	/** How many times the gateway got the command. */
	int got(int cmd) {
		int n = 0;
		for (int c : gateway.commands) {
			if (c == cmd) {
				n++;
			}
		}
		return n;
	}

	/** The device of that name in the database, or null. */
	Device named(String name) {
		for (Device d : db.getDeviceList().getmDeviceList()) {
			if (name.equals(d.getDeviceName())) {
				return d;
			}
		}
		return null;
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}
}
