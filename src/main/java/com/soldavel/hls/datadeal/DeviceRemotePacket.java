/*
 * Builds, encodes and decodes the relay packet laid out in the class comment, using DevicePacket's
 * MAC conversion and checksum. createRemotePacket fills the fields, encodePacket turns them into
 * bytes, and decodePacket reads a received frame back, storing the MAC as 12 hex characters.
 */
package com.soldavel.hls.datadeal;

/**
 * 远程数据包, exchanged with the relay server (24 + n bytes on the wire):
 * 0: 0x09 | 1: type | 2-7: MAC (6 bytes) | 8-15: password | 16-19: sequence | 20: 0
 * | 21: data length n | 22: 0 | 23..: data | last: checksum, the sum of all bytes before it.
 * Type 5 carries a local packet; a refusal of the relay is the data {1, code}.
 */
public class DeviceRemotePacket {

	public final static byte PACKET_HEAD = 0x09;
	public final static int HEAD_LENGTH = 23;

	private byte Type = 0;
	private byte[] MacAddr = new byte[12];
	private byte[] Password = new byte[8];
	private int Commandsequence = 0;
	private byte[] Data = new byte[0];

	public static DeviceRemotePacket createRemotePacket(byte type, byte[] mac, byte[] pwd, byte len, byte[] data, int sequence) {
		DeviceRemotePacket packet = new DeviceRemotePacket();
		packet.Type = type;
		if (mac != null) {
			// The caller's MAC array is kept as given, in the 12-character form that macToWire
			// expects.
			packet.MacAddr = mac;
		}
		if (pwd != null) {
			// A password longer than 8 bytes is cut, and a shorter one is padded with zeros.
			System.arraycopy(pwd, 0, packet.Password, 0, Math.min(pwd.length, 8));
		}
		packet.Commandsequence = sequence;
		// As in DevicePacket, only the low byte of len sets the data size.
		packet.Data = new byte[len & 0xFF];
		if (data != null) {
			System.arraycopy(data, 0, packet.Data, 0, Math.min(data.length, packet.Data.length));
		}
		return packet;
	}

	public static byte[] encodePacket(DeviceRemotePacket packet) {
		byte[] wire = new byte[HEAD_LENGTH + packet.Data.length + 1];
		wire[0] = PACKET_HEAD;
		wire[1] = packet.Type;
		System.arraycopy(DevicePacket.macToWire(packet.MacAddr), 0, wire, 2, 6);
		System.arraycopy(packet.Password, 0, wire, 8, 8);
		for (int i = 0; i < 4; i++) {
			// The 32-bit sequence goes high byte first; e.g. 0x01020304 gives 1, 2, 3, 4.
			wire[16 + i] = (byte) ((packet.Commandsequence >> (24 - 8 * i)) & 0xFF);
		}
		// Bytes 20 and 22 stay 0.
		wire[21] = (byte) packet.Data.length;
		System.arraycopy(packet.Data, 0, wire, HEAD_LENGTH, packet.Data.length);
		wire[wire.length - 1] = DevicePacket.checkSum(wire, wire.length - 1);
		return wire;
	}

	public static DeviceRemotePacket decodePacket(byte[] wire) {
		DeviceRemotePacket packet = new DeviceRemotePacket();
		packet.Type = wire[1];
		byte[] mac = new byte[6];
		System.arraycopy(wire, 2, mac, 0, 6);
		packet.MacAddr = DevicePacket.macFromWire(mac);
		System.arraycopy(wire, 8, packet.Password, 0, 8);
		for (int i = 0; i < 4; i++) {
			// Shifts each byte in from the right, undoing the encoding; a sequence with its top
			// bit set comes back negative.
			packet.Commandsequence = (packet.Commandsequence << 8) | (wire[16 + i] & 0xFF);
		}
		// The length byte at 21 decides how many data bytes are read, so the array must hold at
		// least 23 plus that many.
		packet.Data = new byte[wire[21] & 0xFF];
		System.arraycopy(wire, HEAD_LENGTH, packet.Data, 0, packet.Data.length);
		return packet;
	}

	public byte getType() {
		return Type;
	}

	public byte[] getMacAddr() {
		return MacAddr;
	}

	public byte[] getPassword() {
		return Password;
	}

	public int getCommandsequence() {
		return Commandsequence;
	}

	public byte[] getData() {
		return Data;
	}
}
