package com.ValteNor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Putting the gateway on the home WiFi from its own access point. */
@RunWith(RobolectricTestRunner.class)
public class GateWayActivityTest {

	private AppRun run;
	private WifiManager wm;
	private ActivityController<GateWayActivity> screen;

	@Before
	public void setUp() throws Exception {
		run = new AppRun("Gateway");
		run.onWifi("iWiFis-E5F6");
		shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		wm = (WifiManager) run.app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -60, 2412),
				ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:66", "[ESS]", -80, 2437)));
	}

	@After
	public void tearDown() {
		run.stop();
	}

	/** From the launcher on the gateway's access point to the gateway screen. */
	private GateWayActivity launch() throws Exception {
		Robolectric.buildActivity(LogoActivity.class).setup();
		screen = Robolectric.buildActivity(GateWayActivity.class, run.nextStarted(3000)).setup();
		return screen.get();
	}

	@Test
	public void theGatewayJoinsTheHomeWifiAndTheMainScreenOpens() throws Exception {
		GateWayActivity gw = launch();
		ListView list = gw.findViewById(R.id.listView1);
		assertEquals("HomeNet", ((TextView) AppRun.row(list, 0).findViewById(R.id.skjnjg)).getText().toString());

		list.performItemClick(AppRun.row(list, 0), 0, 0);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText1)).setText("secret99");
		AppRun.clickDialog(R.id.btn_ok);

		// 0x70: flag, WPA, SSID length, SSID, password length, password
		assertTrue(run.await(() -> run.gateway.wifiSettings != null, 5000));
		assertEquals("\u0001\u0002\u0007HomeNet\u0008secret99", new String(run.gateway.wifiSettings, StandardCharsets.ISO_8859_1));
		// the phone joins the home network, where the gateway answers
		run.onWifi("HomeNet");
		Intent next = run.nextStarted(20000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("\"HomeNet\"", wm.getConfiguredNetworks().get(0).SSID);
	}

	@Test
	public void theJoinGoesOnWhenTheScreenIsLeftMeanwhile() throws Exception {
		GateWayActivity gw = launch();
		ListView list = gw.findViewById(R.id.listView1);
		list.performItemClick(AppRun.row(list, 0), 0, 0);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText1)).setText("secret99");
		AppRun.clickDialog(R.id.btn_ok);
		assertTrue(run.await(() -> run.gateway.wifiSettings != null, 5000));
		screen.pause().stop().destroy();

		run.onWifi("HomeNet");
		assertTrue(run.await(() -> wm.getConfiguredNetworks().size() == 1, 10000));
		assertTrue(run.await(() -> !run.app.GetboolSendmsg(), 20000));
	}

	@Test
	public void aRefusedJoinShowsTheFailure() throws Exception {
		shadowOf(wm).setAddNetworkFailure();
		GateWayActivity gw = launch();
		ListView list = gw.findViewById(R.id.listView1);
		// an open network goes out without asking for a password
		list.performItemClick(AppRun.row(list, 1), 1, 1);

		assertTrue(run.await(() -> gw.getString(R.string.wifi_connt_filed).equals(AppRun.dialogText()), 10000));
		assertEquals(0, run.gateway.wifiSettings[1]);
	}

	@Test
	public void backAsksAndStaysUntilAnswered() throws Exception {
		GateWayActivity gw = launch();
		AppRun.pressBack(gw);
		assertEquals(gw.getString(R.string.finishask), AppRun.dialogText());
		AppRun.clickDialog(R.id.btn_cancel);
		assertFalse(gw.isFinishing());

		AppRun.pressBack(gw);
		AppRun.clickDialog(R.id.btn_ok);
		assertTrue(gw.isFinishing());
		assertNull(run.app.mDatagramSocket);
	}
}
