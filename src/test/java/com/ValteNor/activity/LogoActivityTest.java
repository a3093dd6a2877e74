/*
 * Drives the splash screen under Robolectric with an AppRun built around the port a RelayStandIn
 * was started with, and checks which screen the splash starts next for each WiFi name and stored
 * flag. Every test sets the WiFi before it builds LogoActivity, then waits up to three seconds for
 * the next started intent. Some tests go on to check what discovery left in the application or
 * which commands reached run.gateway. tearDown stops the run before the relay it was given.
 */
package com.ValteNor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ValteNor.activity.action.DataStorage;
import com.soldavel.hls.stubs.RelayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the splash, discovery, and where it leads. */
@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {

	private final RelayStandIn relay = new RelayStandIn();
	private AppRun run;

	@Before
	public void setUp() throws Exception {
		run = new AppRun("Gateway", relay.start(0));
	}

	@After
	public void tearDown() {
		run.stop();
		relay.stop();
	}

	@Test
	public void firstStartFindsTheGatewayAndOpensTheGuide() throws Exception {
		run.onWifi("HomeNet");
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();

		Intent next = run.nextStarted(3000);
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(logo.isFinishing());
		// Discovery can finish after the next screen has started, so the device map is polled for
		// up to five seconds rather than read once.
		assertTrue(run.await(() -> run.app.NewdeviceMap.containsKey(AppRun.MAC.getBytes()), 5000));
		// with the relay's port from the answer, for control away from home
		assertEquals(run.gateway.relayPort, run.app.getDeviceformap().getPort());
	}

	@Test
	public void afterTheGuideTheMainScreenOpens() throws Exception {
		run.onWifi("HomeNet");
		// With GUIDE_INIT stored as true, the splash leads to MainActivity instead of
		// GuideActivity.
		DataStorage.getInstance(run.app).putBoolean("GUIDE_INIT", true);
		Robolectric.buildActivity(LogoActivity.class).setup();

		Intent next = run.nextStarted(3000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The default of -1 makes a missing extra fail this check instead of passing as 0.
		assertEquals(0, next.getIntExtra("mainactivity", -1));
	}

	@Test
	public void onTheGatewaysAccessPointTheGatewayScreenOpens() throws Exception {
		run.onWifi("iWiFis-E5F6");
		Robolectric.buildActivity(LogoActivity.class).setup();

		Intent next = run.nextStarted(3000);
		// A WiFi named as the gateway's own access point sends the splash to GateWayActivity
		// instead of the guide or the main screen.
		assertEquals(GateWayActivity.class.getName(), next.getComponent().getClassName());
		// discovery went to the gateway's own address (DEV_IP_ADDR, here the stand-in)
		assertTrue(run.await(() -> run.gateway.commands.contains(0x75), 3000));
	}

	@Test
	public void backAsksAndStaysUntilOk() throws Exception {
		run.onWifi("HomeNet");
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		AppRun.pressBack(logo);

		assertEquals(logo.getString(R.string.finishask), AppRun.dialogText());
		// The back press only opens the confirmation dialog; the splash stays open until OK is
		// clicked.
		assertFalse(logo.isFinishing());
		AppRun.clickDialog(R.id.btn_ok);
		assertTrue(logo.isFinishing());
		// The splash still starts its next screen after OK, and the test waits for that start
		// before it ends.
		run.nextStarted(3000);
	}
}
