/*
 * Checks the packet formats without any network. Message wraps a DevicePacket and gives it a
 * sequence id, and DevicePacket and DeviceRemotePacket encode to bytes and decode back to equal
 * fields. A shared helper checks every encoding against the length and checksum rule. A local
 * packet starts with 6; a remote one starts with 9 and carries a whole encoded local packet
 * together with the MAC, password and sequence.
 */
package com.soldavel.hls.datadeal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class PacketTest {

	private static final byte[] MAC = "A1B2C3D4E5F6".getBytes();

	/** DeviceSocket.DataCheck's rule: marker, length byte, total length and trailing sum. */
	private static void assertPassesDataCheck(byte[] wire, int lengthAt, int overhead) {
		// Total length is the length byte plus a fixed overhead: 17 for a local packet (length
		// byte at index 14) and 24 for a remote one (index 21).
		assertEquals(overhead + (wire[lengthAt] & 0xFF), wire.length);
		// Signed bytes are summed into a short, and only the low byte must equal the last byte, so
		// overflow past 8 bits changes nothing.
		short sum = 0;
		for (int i = 0; i < wire.length - 1; i++) {
			sum += wire[i];
		}
		assertEquals((byte) (sum & 0xFF), wire[wire.length - 1]);
	}

	@Test
	public void aMessagePacketDecodesBackToItsCommandSequenceMacAndData() {
		byte[] data = { 1, 0, 0, 0, 0, 0, 0, (byte) 0xFF, 0, 0 };
		DevicePacket packet = DevicePacket.createGatewayPacket((byte) 1, (byte) 0xA3, (short) data.length, (short) 0x2710, data);
		Message first = Message.createMessage((byte) 1, packet, MAC, new byte[8], null, null, null, 0, null);
		Message second = Message.createMessage((byte) 1, DevicePacket.createGatewayPacket((byte) 1, (byte) 1, (short) 0, (short) 0, null),
				MAC, new byte[8], null, null, null, 0, null);
		// Each createMessage takes a new id, so consecutive messages differ.
		assertNotEquals(first.getId(), second.getId());

		byte[] wire = DevicePacket.encodePacket(first.getPacket());
		assertEquals(6, wire[0]);
		assertEquals((byte) 0xA3, wire[1]);
		// With 10 data bytes the length byte holds 10 and the packet is 27 bytes.
		assertPassesDataCheck(wire, 14, 17);

		DevicePacket back = DevicePacket.decodePacket(wire);
		// getCommandId gives the command as an unsigned int (0xA3 is 163), while getCommand gives
		// the signed byte.
		assertEquals(0xA3, first.getCommandId());
		assertEquals((byte) 0xA3, back.getCommand());
		assertEquals(first.getId(), back.getCommandsequence());
		assertEquals(0x2710, back.getDeviceAddress());
		assertArrayEquals(MAC, back.getMacAddr());
		assertArrayEquals(data, back.getData());
	}

	@Test
	public void aRemotePacketWrapsALocalOneWithMacPasswordAndSequence() {
		byte[] local = DevicePacket.encodePacket(DevicePacket.createGatewayPacket((byte) 1, (byte) 0x11, (short) 0, (short) 0, null));
		// Sequence 70000 is above 16 bits and must still decode unchanged.
		DeviceRemotePacket remote = DeviceRemotePacket.createRemotePacket((byte) 5, MAC, "1234".getBytes(), (byte) local.length, local, 70000);

		byte[] wire = DeviceRemotePacket.encodePacket(remote);
		assertEquals(9, wire[0]);
		// Here the length byte holds the size of the wrapped local packet.
		assertPassesDataCheck(wire, 21, 24);

		DeviceRemotePacket back = DeviceRemotePacket.decodePacket(wire);
		assertEquals(5, back.getType());
		assertEquals(70000, back.getCommandsequence());
		assertArrayEquals(MAC, back.getMacAddr());
		// The 4-byte password comes back zero padded to 8 bytes.
		assertArrayEquals(new byte[] { '1', '2', '3', '4', 0, 0, 0, 0 }, back.getPassword());
		assertArrayEquals(local, back.getData());
	}

	@Test
	public void messageIdsCycleWithinTheSixteenBitSequence() {
		int last = 0;
		// 70000 messages pass 65535 at least once, and no id may be 0 or go above 16 bits.
		for (int i = 0; i < 70000; i++) {
			last = Message.createMessage((byte) 1, DevicePacket.createGatewayPacket((byte) 1, (byte) 1, (short) 0, (short) 0, null),
					MAC, null, null, null, null, 0, null).getId();
			assertNotEquals(0, last);
		}
		assertEquals(true, last <= 0xFFFF);
	}
}
