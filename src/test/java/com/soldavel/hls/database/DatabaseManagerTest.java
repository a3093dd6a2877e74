/*
 * Exercises the DatabaseManager under Robolectric: each test stores devices and scenes in the
 * app's database and checks what later reads give back. Setup initialises the manager with the
 * application context and reads the device list once, and teardown closes the helper. Two helpers
 * build a Device from type, subtype, name, MAC text, address and parent index, and copy one
 * through Java serialization. The tests cover a gateway with lamp, group and knob links and its
 * cascading delete, reads after UnInit, sorting a device without names, and scenes with per-device
 * settings.
 */
package com.soldavel.hls.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

	private DatabaseManager db;

	@Before
	public void open() {
		db = DatabaseManager.getInstance();
		db.DatabaseInit(RuntimeEnvironment.getApplication());
		// Reads the device table once at setup; the returned list is not kept.
		db.getDeviceList();
	}

	@After
	public void close() {
		// Reached through the package-visible mDBHelper field, since the test holds no other
		// handle on the open database.
		db.mDBHelper.close();
	}

	/**
	 * Builds an unsaved Device: the MAC text is kept as its bytes (12 ASCII characters here), and
	 * father is the parent's index, which the tests pass as 0 for a gateway.
	 */
	private static Device device(int type, int subtype, String name, String mac, int address, short father) {
		Device d = new Device();
		d.setDeviceType((short) type);
		d.setSubDeviceType((short) subtype);
		d.setDeviceName(name);
		d.setMacAddress(mac.getBytes());
		d.setDeviceAddress((short) address);
		d.setFathDevIndex(father);
		return d;
	}

	/**
	 * Returns an equal but separate object through Java serialization, so deleteDevice is tested
	 * against an instance the manager never stored.
	 */
	private static Device copy(Device device) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(device);
		return (Device) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	public void keepsFindsAndUpdatesAGatewayWithItsChildrenAndLinks() {
		Device gateway = device(10, 0, "Gateway", "A1B2C3D4E5F6", 0, (short) 0);
		gateway.setPort(50000);
		gateway.setIDN("127.0.0.1".getBytes());
		// The gateway's index must be set by addDevice, because the children below use it as their
		// father index.
		assertTrue(db.addDevice(gateway));
		// The children share the gateway's MAC and differ by subtype (1, 97, 6) and by address
		// 0x2710 to 0x2712.
		Device lamp = device(10, 1, "Lamp", "A1B2C3D4E5F6", 0x2710, gateway.getDeviceIndex());
		Device group = device(10, 97, "Lamps", "A1B2C3D4E5F6", 0x2711, gateway.getDeviceIndex());
		Device knob = device(10, 6, "Knob", "A1B2C3D4E5F6", 0x2712, gateway.getDeviceIndex());
		db.addDevice(lamp);
		db.addDevice(group);
		db.addDevice(knob);
		db.AddGroupDeviceData_AddGroup(group, lamp);
		// Links the lamp to the knob's key 2, so key 1 stays empty, as the checks below expect.
		db.AddKnobDeviceTable(knob, (byte) 2, lamp.getDeviceIndex());

		// A fresh read of the table gives back what was kept.
		ArrayList<Device> all = db.getDeviceList().getmDeviceList();
		// Four rows: the gateway and its three children.
		assertEquals(4, all.size());
		// The MAC is shared by all four devices, so address 0 is what singles out the gateway.
		Device readGateway = db.findDeviceMacForList("A1B2C3D4E5F6".getBytes(), (short) 0);
		assertEquals("Gateway", readGateway.getDeviceName());
		assertEquals(50000, readGateway.getPort());
		assertArrayEquals("127.0.0.1".getBytes(), readGateway.getIDN());
		assertTrue(db.findDeviceAddress((short) 0x2710));
		// Lower-case "lamp" must still match "Lamp", so the name search is expected to ignore
		// case.
		assertTrue(db.findDeviceNameForList("lamp"));
		assertEquals("Lamp", db.getDeviceOfGroup(group).getmDeviceList().get(0).getDeviceName());
		assertEquals(1, db.getDeviceOfKnob(knob, 2).getmDeviceList().size());
		assertEquals(0, db.getDeviceOfKnob(knob, 1).getmDeviceList().size());

		lamp.setDeviceName("Desk lamp");
		db.updateDeviceName(lamp);
		// The rename reaches the name search only after the list is read again.
		db.getDeviceList();
		assertTrue(db.findDeviceNameForList("Desk lamp"));
		assertFalse(db.findDeviceNameForList("Lamp"));

		// Deleting the gateway takes its children with their scene, group and knob links.
		Scene scene = new Scene();
		scene.setSceneName("Evening");
		db.addScene(scene);
		db.AddSceneDevice(scene, lamp);
		assertTrue(db.deleteDevice(gateway));
		assertEquals(0, db.getDeviceList().getmDeviceList().size());
		for (String table : new String[] { "SceneDeviceTable", "GroupDeviceTable", "KnobDeviceTable" }) {
			// Counts rows directly in the package-visible database, so the link tables are checked
			// without going through the manager's lists.
			assertEquals(table, 0, android.database.DatabaseUtils.queryNumEntries(db.mDataBase, table));
		}
	}

	@Test
	public void listsAreReadAgainAfterUnInit() {
		db.addDevice(device(10, 0, "Gateway", "A1B2C3D4E5F6", 0, (short) 0));
		Scene scene = new Scene();
		scene.setSceneName("Evening");
		db.addScene(scene);
		// After UnInit the lists come through getInstance again and must still hold what was
		// stored before.
		db.UnInit();
		assertEquals("Gateway", DatabaseManager.getInstance().getDeviceList().getmDeviceList().get(0).getDeviceName());
		assertEquals("Evening", DatabaseManager.getInstance().getSceneList().getSceneArrayList().get(0).getSceneName());
	}

	@Test
	public void sortsDevicesWhenOneCameWithoutAName() {
		// a device record with no domain name and no device name
		Device nameless = Device.createDevice(new byte[26]);
		ArrayList<Device> devices = new ArrayList<Device>();
		devices.add(device(10, 0, "Gateway", "A1B2C3D4E5F6", 0, (short) 0));
		devices.add(nameless);
		// Uses Device's natural ordering, which must place the device with no names ahead of
		// "Gateway".
		java.util.Collections.sort(devices);
		assertEquals(nameless, devices.get(0));
	}

	@Test
	public void keepsScenesWithTheirDevicesAndSettings() throws Exception {
		Device gateway = device(10, 0, "Gateway", "0A0B0C0D0E0F", 0, (short) 0);
		db.addDevice(gateway);
		Device lamp = device(10, 1, "Lamp", "0A0B0C0D0E0F", 0x1001, gateway.getDeviceIndex());
		db.addDevice(lamp);
		Scene scene = new Scene();
		scene.setSceneName("Evening");
		assertTrue(db.addScene(scene));
		// The settings are written into the array getSceneParams returns; byte 1 (80) is the value
		// read back below.
		lamp.getSceneParams()[0] = 1;
		lamp.getSceneParams()[1] = 80;
		db.AddSceneDevice(scene, lamp);

		assertEquals("Evening", db.getSceneList().getSceneArrayList().get(0).getSceneName());
		assertEquals("Lamp", db.getDeviceListofScene(scene).getmDeviceList().get(0).getDeviceName());
		// Settings are found by the device's index and the scene's index, both set when they were
		// added.
		byte[] settings = db.getScenelightingofDevice(lamp.getDeviceIndex(), scene.getSceneInfoIndex());
		assertNotNull(settings);
		assertEquals(80, settings[1]);

		scene.setSceneName("Night");
		db.updateScene(scene);
		assertEquals("Night", db.getSceneList().getSceneArrayList().get(0).getSceneName());

		// Deleting the device, through a copy as a screen gets it in an intent, drops it from the
		// list and the scene; deleting the scene drops the scene.
		db.deleteDevice(copy(lamp));
		// A null lookup by the lamp's index shows it left the device list even though the object
		// deleted was a copy.
		assertNull(db.getFathDeviceFordevList(lamp.getDeviceIndex()));
		assertEquals(0, db.getDeviceListofScene(scene).getmDeviceList().size());
		assertTrue(db.deleteScene(scene));
		assertEquals(0, db.getSceneList().getSceneArrayList().size());
	}
}
