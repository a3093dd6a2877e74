/*
 * Tests sending a scene to a knob key through SceneInputActivity, which is reached by a long press
 * on the scenes page. setUp builds what the splash would: a datagram socket in the application,
 * the database, DeviceSocket, a gateway record on the home WiFi and a knob under it; scene() adds
 * a scene with the given number of lamps under that gateway. The tests count the 0x7E commands
 * run.gateway received, read the stored knob back, and check that a scene with no devices or with
 * more than twenty is refused with a dialog.
 */
package com.ValteNor.activity;

import static android.os.Looper.getMainLooper;
import static com.ValteNor.activity.SceneTestSupport.clickInDialog;
import static com.ValteNor.activity.SceneTestSupport.device;
import static com.ValteNor.activity.SceneTestSupport.longPress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.database.Scene;
import com.soldavel.hls.datadeal.iWiFisConstants;
import com.soldavel.hls.socketconn.DeviceSocket;

import java.net.DatagramSocket;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Input of a scene to a knob of a gateway on the home WiFi, from the scenes page's long press. */
@RunWith(RobolectricTestRunner.class)
public class SceneInputActivityTest {
	private AppRun run;
	private DatabaseManager db;
	private Device home;
	private Device knob;

	@Before
	public void setUp() throws Exception {
		run = new AppRun("Gateway");
		run.onWifi("HomeNet");
		// as LogoActivity starts the socket layer
		run.app.mDatagramSocket = new DatagramSocket();
		db = DatabaseManager.getInstance();
		db.DatabaseInit(run.app);
		DeviceSocket.getInstance().init(run.app);
		home = new Device();
		home.setDeviceType((short) 10);
		home.setMacAddress(AppRun.MAC.getBytes());
		home.setPassword("12345678".getBytes());
		home.setDeviceName("Gateway");
		home.setSSID("HomeNet".getBytes());
		home.setIP("127.0.0.1".getBytes());
		home.setIDN("127.0.0.1".getBytes());
		// The gateway's port is the fixed DEVICE_PORT and not a relay port, so it is reached
		// directly on the home WiFi.
		home.setPort(iWiFisConstants.DEVICE_PORT);
		db.addDevice(home);
		knob = device(10, 7, "Knob", 0x3001, home.getDeviceIndex());
	}

	@After
	public void tearDown() {
		run.stop();
		// tearDown stops the run before it closes the database helper.
		db.mDBHelper.close();
	}

	/** A scene of that many lamps under the home gateway. */
	private Scene scene(String name, int lamps) {
		Scene scene = new Scene();
		scene.setSceneName(name);
		db.addScene(scene);
		for (int i = 0; i < lamps; i++) {
			// Lamp addresses start at 0x2710 and count up, so lamp 3 gets 0x2713.
			Device lamp = device(10, 1, name + " " + i, 0x2710 + i, home.getDeviceIndex());
			// The last two parameter bytes repeat the lamp's address: for lamp 3 they are 0x27 and
			// 0x13.
			lamp.setSceneParams(new byte[] { (byte) 0xc2, 1, 0, 0, 0, 0, 0, 0, 0x27, (byte) (0x10 + i) });
			lamp.setColorPositionForScene(new int[4]);
			db.AddSceneDevice(scene, lamp);
		}
		db.getDeviceList();
		return scene;
	}

	@Test
	public void inputsAFourteenDeviceSceneToAKnobKeyInTwoPackets() throws Exception {
		Scene scene = scene("Evening", 14);
		MainActivity main = SceneTestSupport.scenesPage();
		longPress(main, 0);
		clickInDialog(R.id.input_btn);
		SceneInputActivity input = Robolectric
				.buildActivity(SceneInputActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Key 2 of the knob, save, confirm.
		input.findViewById(R.id.scene2).performClick();
		input.findViewById(R.id.time_sequence).performClick();
		clickInDialog(R.id.btn_ok);

		assertTrue(run.await(() -> input.isFinishing(), 5000));
		// Fourteen lamps go out in exactly two 0x7E packets.
		assertEquals(2, Collections.frequency(run.gateway.commands, 0x7E));
		Device stored = db.getFathDeviceFordevList(knob.getDeviceIndex());
		// The & 0xffff reads the stored value as unsigned before it is compared with the scene's
		// index.
		assertEquals(scene.getSceneInfoIndex(), stored.getColorPosition()[0] & 0xffff);
	}

	@Test
	public void refusesAnEmptySceneAndOneOfMoreThanTwentyEntries() throws Exception {
		// The scenes appear in the order added: Empty at position 0 and Big at position 1.
		scene("Empty", 0);
		scene("Big", 21);
		MainActivity main = SceneTestSupport.scenesPage();
		longPress(main, 0);
		clickInDialog(R.id.input_btn);
		assertEquals(main.getString(R.string.scene_nodevice), AppRun.dialogText());
		longPress(main, 1);
		clickInDialog(R.id.input_btn);
		// Twenty-one entries, one over the limit, give sce_download_top.
		assertEquals(main.getString(R.string.sce_download_top), AppRun.dialogText());
		shadowOf(getMainLooper()).idle();
		// Idling first runs anything still posted; a null next activity means neither press opened
		// the input screen.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
