package com.ValteNor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** What the scene tests share: devices in the database and finding rows and dialog views. */
final class SceneTestSupport {
	private SceneTestSupport() {
	}

	static Device device(int type, int subtype, String name, int address, short father) {
		Device d = new Device();
		d.setDeviceType((short) type);
		d.setSubDeviceType((short) subtype);
		d.setDeviceName(name);
		d.setMacAddress("A1B2C3D4E5F6".getBytes());
		d.setDeviceAddress((short) address);
		d.setFathDevIndex(father);
		DatabaseManager.getInstance().addDevice(d);
		return d;
	}

	/** The main screen as the app opens it, switched to its scenes page by the bottom menu. */
	static MainActivity scenesPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView menu = (GridView) main.findViewById(R.id.bottom_gridview);
		menu.performItemClick(AppRun.row(menu, 1), 1, 0);
		return main;
	}

	/** The main screen a finished screen starts, on the page it names. */
	static MainActivity mainFrom(Activity screen) {
		return Robolectric.buildActivity(MainActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
	}

	/** A long press on the scene at position i of the scenes page; its menu opens. */
	static void longPress(MainActivity main, int i) {
		GridView scenes = (GridView) main.findViewById(R.id.sceneview);
		scenes.getOnItemLongClickListener().onItemLongClick(scenes, AppRun.row(scenes, i), i, 0);
	}

	/** The list row that shows the device with this name. */
	static View row(ListView list, String name) {
		shadowOf(getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.textView1)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	static void clickInDialog(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(id).performClick();
		shadowOf(getMainLooper()).idle();
	}
}
