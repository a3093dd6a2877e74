package com.ValteNor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ValteNor.activity.action.DataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

/**
 * Not one of the tests (its name keeps it out of `mvn test`): starts the app the way the launcher
 * does, with the gateway stand-in running, and prints what the screen it reaches shows.
 *
 *   mvn -q test -Dtest=AppStart [-Dstart.ssid=HomeNet] [-Dstart.guideSeen=true]
 *
 * start.ssid is the WiFi the phone is on (a name with "iWiFis" is the gateway's own access point);
 * start.guideSeen=true starts as after the guide was seen once.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppRun run = new AppRun("Gateway");
		try {
			String ssid = System.getProperty("start.ssid", "HomeNet");
			run.onWifi(ssid);
			// the networks the phone sees: the one it is on and the home WiFi
			WifiManager wm = (WifiManager) run.app.getSystemService(Context.WIFI_SERVICE);
			shadowOf(wm).setScanResults(Arrays.asList(
					ShadowScanResult.newInstance(ssid, "00:11:22:33:44:66", "[ESS]", -40, 2437),
					ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -60, 2412)));
			shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			if (Boolean.getBoolean("start.guideSeen")) {
				DataStorage.getInstance(run.app).putBoolean("GUIDE_INIT", true);
			}
			Robolectric.buildActivity(LogoActivity.class).setup();
			Intent next = run.nextStarted(3000);
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, next).setup().get();
			// time for the gateway's answer to the discovery and the new-device offer
			run.await(() -> false, 4000);

			System.out.println("Screen: " + screen.getSimpleName());
			print(activity.getWindow().getDecorView(), "  ");
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog over it:");
				print(dialog.getWindow().getDecorView(), "  ");
			}
		} finally {
			run.stop();
		}
	}

	/** The texts on view and its visible children; list rows as they are laid out. */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) {
				System.out.println(indent + text);
			}
		}
		if (view instanceof ViewFlipper) {
			ViewFlipper pages = (ViewFlipper) view;
			System.out.println(indent + "page " + (pages.getDisplayedChild() + 1) + " of " + pages.getChildCount());
			print(pages.getCurrentView(), indent);
		} else if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			AppRun.row(list, 0);
			for (int i = 0; i < list.getChildCount(); i++) {
				System.out.println(indent + "[" + i + "]");
				print(list.getChildAt(i), indent + "  ");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
