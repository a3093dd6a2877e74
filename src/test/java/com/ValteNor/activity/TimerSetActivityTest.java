/*
 * Tests a device's timer list and timer editor against run.gateway, which keeps timers per device
 * address in run.gateway.timers. setUp stores a gateway and a socket under it. launch goes through
 * the splash to the main screen, openTimers taps a row's timer icon, and next builds whatever
 * activity was started after asserting its class. save stops run.gateway before the save click and
 * restarts it once the new list exists, so the list's own request is the one answered. Some tests
 * skip the main screen and fill SysApplication.timerSetListMap and time_mDevice directly before
 * building the list.
 */
package com.ValteNor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ValteNor.activity.action.DataStorage;
import com.ValteNor.activity.action.SysApplication;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.datadeal.iWiFisConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.TreeMap;

/** A device's timers, opened from its entry on the main screen, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TimerSetActivityTest {

	private AppRun run;
	private Device gateway;
	/** A socket under the gateway (row 1 on the main screen, after the gateway). */
	private Device socket;

	@Before
	public void setUp() throws Exception {
		run = new AppRun("Gateway");
		run.onWifi("HomeNet");
		DataStorage.getInstance(run.app).putBoolean("GUIDE_INIT", true);
		DatabaseManager.getInstance().DatabaseInit(run.app);
		// The gateway has father index 0 and address 0, and it shows as row 0 on the main screen.
		gateway = device(10, 0, 0, (short) 0);
		// The socket's father index is the gateway's index, which puts it under the gateway as row
		// 1, at address 0x0102.
		socket = device(10, 5, 0x0102, gateway.getDeviceIndex());
	}

	@After
	public void tearDown() {
		run.stop();
	}

	private Device device(int type, int subtype, int address, short father) {
		Device d = new Device();
		d.setDeviceType((short) type);
		d.setSubDeviceType((short) subtype);
		d.setDeviceName("Device " + address);
		// Every device shares AppRun.MAC and the password and differs by address; the name uses
		// the decimal address, so 0x0102 becomes "Device 258".
		d.setMacAddress(AppRun.MAC.getBytes());
		d.setPassword("12345678".getBytes());
		d.setSSID("HomeNet".getBytes());
		d.setIP("127.0.0.1".getBytes());
		d.setDeviceAddress((short) address);
		d.setFathDevIndex(father);
		DatabaseManager.getInstance().addDevice(d);
		return d;
	}

	/** A timer as the gateway keeps it: on/off, hour, minute, days, action (5 bytes), 0, 0, channel. */
	private static byte[] timer(int hour, int minute, int days, int on) {
		// Byte 0 is 0x11 when on, and switching the timer off leaves 0x10 there; bytes 4 and 5
		// open the action with 0x3a and the on/off value, and a colour action has 0xC0 in byte 4
		// instead.
		return new byte[]{0x11, (byte) hour, (byte) minute, (byte) days, 0x3a, (byte) on, 0, 0, 0, 0, 0, 0};
	}

	/** The timers the gateway keeps for a device, by index. */
	private Map<Integer, byte[]> kept(Device d) {
		// The & 0xFFFF makes the short address unsigned, so 0x0102 is key 258; computeIfAbsent
		// creates an empty TreeMap on first use, which lets tests add timers before a screen asks
		// and keeps the indexes in order.
		return run.gateway.timers.computeIfAbsent(d.getDeviceAddress() & 0xFFFF, k -> new TreeMap<Integer, byte[]>());
	}

	private MainActivity launch() throws Exception {
		Robolectric.buildActivity(LogoActivity.class).setup();
		return Robolectric.buildActivity(MainActivity.class, run.nextStarted(3000)).setup().get();
	}

	/** The timer icon on the device's entry on the main screen. */
	private TimerSetListActivity openTimers(MainActivity main, int row) {
		ListView devices = main.findViewById(R.id.deviceview);
		// Rows follow the devices as added: 0 is the gateway, 1 the socket, and 2 any device added
		// later in a test.
		AppRun.row(devices, row).findViewById(R.id.img_device_timer).performClick();
		return next(main, TimerSetListActivity.class);
	}

	private <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity takes the intent off the queue, so each call sees the next start;
		// if nothing was started, the getComponent call fails with a NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Saves on the timer screen and opens the list it starts. The list takes the device's answer
	 * (event 17) once it is up, so the gateway is away during the first try and answers the next.
	 */
	private TimerSetListActivity save(TimerSetNewActivity n) throws Exception {
		run.gateway.stop();
		n.findViewById(R.id.save).performClick();
		TimerSetListActivity b = next(n, TimerSetListActivity.class);
		// Restarted on DEVICE_PORT, where the devices' commands arrive.
		run.gateway.start(iWiFisConstants.DEVICE_PORT);
		return b;
	}

	private static ListView list(TimerSetListActivity a) {
		return a.findViewById(R.id.timelistview);
	}

	private static String rowText(TimerSetListActivity a, int row, int id) {
		return ((TextView) AppRun.row(list(a), row).findViewById(id)).getText().toString();
	}

	@Test
	public void timersOfTheDeviceShowFromTheMainScreen() throws Exception {
		// Indexes 1 and 2 appear as rows 0 and 1 in that order.
		kept(socket).put(1, timer(7, 30, 0x82, 1));
		kept(socket).put(2, timer(22, 5, 0x01, 0));

		TimerSetListActivity a = openTimers(launch(), 1);

		// The list fills only when the answer arrives, so the count is polled.
		assertTrue(run.await(() -> list(a).getCount() == 2, 5000));
		assertEquals("07:30", rowText(a, 0, R.id.tv_alarm_timestr));
		assertEquals(a.getString(R.string.open), rowText(a, 0, R.id.tv_close1));
		assertEquals(View.VISIBLE, AppRun.row(list(a), 0).findViewById(R.id.tv_info).getVisibility());
		assertEquals("22:05", rowText(a, 1, R.id.tv_alarm_timestr));
		assertEquals(a.getString(R.string.close), rowText(a, 1, R.id.tv_close1));
	}

	@Test
	public void unansweredTimerRequestShowsTheSendError() throws Exception {
		MainActivity main = launch();
		// run.gateway is stopped after launch, so only the timer request goes unanswered.
		run.gateway.stop();
		TimerSetListActivity a = openTimers(main, 1);

		// three tries, 2 s apart, then event 19 with arg1 0
		assertTrue(run.await(() -> a.getString(R.string.send_socket_null).equals(AppRun.dialogText()), 15000));
		// After the error the list stays empty.
		assertEquals(0, list(a).getCount());
	}

	@Test
	public void newTimerIsListedWhenTheDeviceConfirms() throws Exception {
		TimerSetListActivity a = openTimers(launch(), 1);
		// The add waits for the list's first 0x11 request, so it comes after that query.
		assertTrue(run.await(() -> run.gateway.commands.contains(0x11), 5000));
		a.findViewById(R.id.btn_addtimerset).performClick();
		TimerSetNewActivity n = next(a, TimerSetNewActivity.class);

		((EditText) n.findViewById(R.id.timer_add_ss)).setText("06");
		((EditText) n.findViewById(R.id.timer_add_ff)).setText("45");
		// img_devonoff sets the action to on, which the row later shows as the open text.
		n.findViewById(R.id.img_devonoff).performClick();
		TimerSetListActivity b = save(n);

		assertTrue(run.await(() -> list(b).getCount() == 1, 8000));
		assertEquals("06:45", rowText(b, 0, R.id.tv_alarm_timestr));
		assertEquals(b.getString(R.string.open), rowText(b, 0, R.id.tv_close1));
		// With no timers kept before, the new timer is expected under index 1.
		byte[] keptTimer = kept(socket).get(1);
		// Hour 6 and minute 45 from the two fields land in bytes 1 and 2.
		assertEquals(6, keptTimer[1]);
		assertEquals(45, keptTimer[2]);
	}

	@Test
	public void eleventhTimerIsRefused() throws Exception {
		for (int i = 1; i <= 10; i++) {
			// Ten entries fill the list. Each is 13 bytes: a leading index, then the 12-byte timer
			// layout.
			SysApplication.timerSetListMap.put(i, new byte[]{(byte) i, 0x11, 8, 0, 1, 0x3a, 1, 0, 0, 0, 0, 0, 0});
		}
		// time_mDevice and the timerSetitem extra replace what openTimers would set up from the
		// main screen.
		SysApplication.time_mDevice = socket;
		Intent intent = new Intent(run.app, TimerSetListActivity.class).putExtra("timerSetitem", "timerSetitem");
		TimerSetListActivity a = Robolectric.buildActivity(TimerSetListActivity.class, intent).setup().get();

		a.findViewById(R.id.btn_addtimerset).performClick();

		assertEquals(a.getString(R.string.aftertimenew_info), AppRun.dialogText());
		// The refusal shows only a dialog and starts no editor.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void timerIsSwitchedEditedAndDeleted() throws Exception {
		kept(socket).put(3, timer(7, 30, 0x82, 1));
		TimerSetListActivity a = openTimers(launch(), 1);
		assertTrue(run.await(() -> list(a).getCount() == 1, 5000));

		// its check box switches it off
		AppRun.row(list(a), 0).findViewById(R.id.checkBox1).performClick();
		// Byte 0 going from 0x11 to 0x10 shows that the check box cleared timer 3's on state.
		assertTrue(run.await(() -> kept(socket).get(3)[0] == 0x10, 5000));

		// long press, edit: an hour later
		ListView lv = list(a);
		lv.getOnItemLongClickListener().onItemLongClick(lv, AppRun.row(lv, 0), 0, 0);
		AppRun.clickDialog(R.id.editor_btn);
		TimerSetNewActivity n = next(a, TimerSetNewActivity.class);
		// The editor opens filled with the kept hour, "07".
		assertEquals("07", ((EditText) n.findViewById(R.id.timer_add_ss)).getText().toString());
		// btn_add_s adds one hour, so 07:30 becomes 08:30.
		n.findViewById(R.id.btn_add_s).performClick();
		TimerSetListActivity b = save(n);
		assertTrue(run.await(() -> "08:30".equals(rowText(b, 0, R.id.tv_alarm_timestr)), 8000));
		assertEquals(8, kept(socket).get(3)[1]);
		// Editing keeps the off state the check box set, so byte 0 stays 0x10.
		assertEquals(0x10, kept(socket).get(3)[0]);

		// long press, delete, confirm: 0x12 with bit 7
		ListView lv2 = list(b);
		lv2.getOnItemLongClickListener().onItemLongClick(lv2, AppRun.row(lv2, 0), 0, 0);
		AppRun.clickDialog(R.id.delete_btn);
		assertEquals(b.getString(R.string.isdelete), AppRun.dialogText());
		AppRun.clickDialog(R.id.btn_ok);
		assertTrue(run.await(() -> lv2.getCount() == 0, 5000));
		// Deleting removes index 3, the socket's only timer, leaving its map empty.
		assertTrue(kept(socket).isEmpty());
	}

	@Test
	public void gatewayKeepsEachDevicesTimers() throws Exception {
		// The lamp at 0x0203 is row 2 and has two timers of its own.
		Device lamp = device(10, 5, 0x0203, gateway.getDeviceIndex());
		kept(lamp).put(1, timer(21, 0, 0x7F, 0));
		kept(lamp).put(2, timer(23, 15, 0x7F, 0));
		MainActivity main = launch();

		// a timer set on the socket
		TimerSetListActivity a = openTimers(main, 1);
		assertTrue(run.await(() -> run.gateway.commands.contains(0x11), 5000));
		a.findViewById(R.id.btn_addtimerset).performClick();
		// The new timer is saved with the editor's defaults.
		TimerSetListActivity b = save(next(a, TimerSetNewActivity.class));
		assertTrue(run.await(() -> list(b).getCount() == 1, 8000));
		b.findViewById(R.id.btn_back_devlist).performClick();

		// the lamp's list is the lamp's, the socket's the one that was set
		TimerSetListActivity c = openTimers(main, 2);
		// The lamp's list holds only its two kept timers, not the one just set on the socket.
		assertTrue(run.await(() -> list(c).getCount() == 2, 5000));
		assertEquals("21:00", rowText(c, 0, R.id.tv_alarm_timestr));
		TimerSetListActivity d = openTimers(main, 1);
		assertTrue(run.await(() -> list(d).getCount() == 1, 5000));
		// The socket ends with the single timer set above.
		assertEquals(1, kept(socket).size());
	}

	@Test
	public void colourPickedOnTheDiscIsSavedAsColourTimer() throws Exception {
		// A bulb at 0x0304 becomes row 2, the one opened below.
		Device bulb = device(10, 1, 0x0304, gateway.getDeviceIndex());
		TimerSetListActivity a = openTimers(launch(), 2);
		assertTrue(run.await(() -> run.gateway.commands.contains(0x11), 5000));
		a.findViewById(R.id.btn_addtimerset).performClick();
		TimerSetNewActivity n = next(a, TimerSetNewActivity.class);

		pickColour(n).findViewById(R.id.btn_ok).performClick();
		// After OK, the brightness view shows.
		assertEquals(View.VISIBLE, n.findViewById(R.id.time1_bright).getVisibility());
		// opened again and closed without OK, the confirmed colour stays
		n.findViewById(R.id.imageViewsdasgf).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is cancelled rather than confirmed, which must leave the first colour in
		// place.
		ShadowDialog.getLatestDialog().cancel();

		TimerSetListActivity b = save(n);
		assertTrue(run.await(() -> list(b).getCount() == 1, 8000));
		// The row shows 100%, the brightness stored in byte 8.
		assertEquals("100%", rowText(b, 0, R.id.tv_param));
		byte[] keptTimer = kept(bulb).get(1);
		// Byte 4 is 0xC0 for a colour action, where a switch timer has 0x3a.
		assertEquals((byte) 0xC0, keptTimer[4]);
		assertEquals(100, keptTimer[8]);
	}

	@Test
	public void switchTurnsAPickedColourOff() throws Exception {
		device(10, 1, 0x0304, gateway.getDeviceIndex());
		TimerSetListActivity a = openTimers(launch(), 2);
		assertTrue(run.await(() -> run.gateway.commands.contains(0x11), 5000));
		a.findViewById(R.id.btn_addtimerset).performClick();
		TimerSetNewActivity n = next(a, TimerSetNewActivity.class);

		Dialog dialog = pickColour(n);
		dialog.findViewById(R.id.image_switch).performClick();
		dialog.findViewById(R.id.btn_ok).performClick();

		// The switch in the colour dialog turns the action off, so the editor shows the close text
		// after OK.
		assertEquals(n.getString(R.string.close), ((TextView) n.findViewById(R.id.tv_close1)).getText().toString());
	}

	@Test
	public void redrawnColourTimerRowsKeepOneColourView() throws Exception {
		// A colour timer in the list layout: index 1, then 0x11, and 0xC0 at byte 5 because of the
		// leading index.
		SysApplication.timerSetListMap.put(1, new byte[]{1, 0x11, 8, 0, 1, (byte) 0xC0, (byte) 200, 100, 50, 80, 0, 0, 0});
		// The same colour timer is drawn for two devices of different types.
		for (Device d : new Device[]{device(4, 2, 0x0405, gateway.getDeviceIndex()), device(10, 1, 0x0304, gateway.getDeviceIndex())}) {
			SysApplication.time_mDevice = d;
			Intent intent = new Intent(run.app, TimerSetListActivity.class).putExtra("timerSetitem", "timerSetitem");
			TimerSetListActivity a = Robolectric.buildActivity(TimerSetListActivity.class, intent).setup().get();
			for (int i = 0; i < 3; i++) {
				((BaseAdapter) list(a).getAdapter()).notifyDataSetChanged();
				AppRun.row(list(a), 0);
			}
			ViewGroup bright = AppRun.row(list(a), 0).findViewById(R.id.time1_bright);
			// After three redraws the brightness view still has exactly three children.
			assertEquals(3, bright.getChildCount());
		}
	}

	/** Opens the colour dialog from the action and taps the middle of its colour disc. */
	private static Dialog pickColour(TimerSetNewActivity n) {
		n.findViewById(R.id.imageViewsdasgf).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View gallery = dialog.findViewById(R.id.gallery3);
		View disc = dialog.findViewById(R.id.imageView0);
		int[] g = new int[2];
		int[] d = new int[2];
		gallery.getLocationInWindow(g);
		disc.getLocationInWindow(d);
		// The tap is placed relative to the gallery: with the disc at (40,60) in the window, the
		// gallery at (10,20) and a 100x80 disc, x = 30 + 50 = 80 and y = 40 + 40 = 80.
		float x = d[0] - g[0] + disc.getWidth() / 2f;
		float y = d[1] - g[1] + disc.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down and up share the same down time, with the up 50 ms later, so the gallery sees a
		// single tap.
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		return dialog;
	}
}
