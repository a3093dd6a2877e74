package com.ValteNor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ValteNor.activity.action.SysApplication;
import com.soldavel.hls.datadeal.iWiFisConstants;
import com.soldavel.hls.socketconn.DeviceSocket;
import com.soldavel.hls.stubs.GatewayStandIn;
import com.soldavel.hls.stubs.MediaStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.concurrent.Callable;

/**
 * What the screen tests share: the phone's WiFi and storage card as it would report them, its
 * media provider, the gateway stand-in on DEVICE_PORT, and waiting for the app's threads while
 * the main looper runs.
 */
class AppRun {
	static final String MAC = "A1B2C3D4E5F6";

	final SysApplication app = (SysApplication) RuntimeEnvironment.getApplication();
	final GatewayStandIn gateway;

	AppRun(String gatewayName) throws Exception {
		this(gatewayName, 0);
	}

	/** The stand-in logged in at the relay stand-in on that port (0: none). */
	AppRun(String gatewayName, int relayPort) throws Exception {
		// the storage card as the phone reports it, and the phone's media provider, through which
		// the camera gets its output file on SDK 35
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// one card for every run, as a phone has one: iWiFisConstants fixes its folders on it when
		// the class is first loaded, and the splash makes the app's folder where the card is now
		File card = new File(iWiFisConstants.STR_IWIFIS_PATH).getParentFile();
		card.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());
		Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
		gateway = new GatewayStandIn(MAC, "12345678", gatewayName, relayPort);
		gateway.start(iWiFisConstants.DEVICE_PORT);
	}

	void stop() {
		gateway.stop();
		DeviceSocket.getInstance().unInit();
	}

	/** The phone on a WiFi network: that SSID, address 127.0.0.1, netmask 255.255.255.255. */
	void onWifi(String ssid) throws Exception {
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wm).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0xFFFFFFFF;
		shadowOf(wm).setDhcpInfo(dhcp);
	}

	/** A photo as the camera saves it: a blue JPEG. */
	static byte[] picture() {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The camera app: writes the photo through the Uri the app handed it. */
	void takePhoto(Intent camera) throws Exception {
		try (OutputStream out = app.getContentResolver().openOutputStream(
				(Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			out.write(picture());
		}
	}

	/** Whether the bitmap is the blue photo. */
	static boolean isPhoto(Bitmap bitmap) {
		int c = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		return Color.blue(c) > 200 && Color.red(c) < 50 && Color.green(c) < 50;
	}

	/** Whether the image file at that path is the blue photo. */
	static boolean isPhoto(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		return bitmap != null && isPhoto(bitmap);
	}

	/** Runs the main looper until the condition holds or the time is up. */
	boolean await(Callable<Boolean> cond, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** The next screen the app starts, waiting for it up to ms. */
	Intent nextStarted(long ms) throws Exception {
		final Intent[] found = new Intent[1];
		await(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null, ms);
		return found[0];
	}

	/** The text of the dialog in front, or null. */
	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return null;
		}
		TextView text = d.findViewById(R.id.textinfor);
		return text == null ? null : text.getText().toString();
	}

	/** The back key pressed and released, as the phone delivers it. */
	static void pressBack(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clickDialog(int id) {
		((Button) ShadowDialog.getLatestDialog().findViewById(id)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A list's rows as laid out now. */
	static View row(ViewGroup list, int i) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(i);
	}
}
