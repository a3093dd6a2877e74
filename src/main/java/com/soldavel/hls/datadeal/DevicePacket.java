/*
 * Builds, encodes and decodes the local device packet laid out in the class comment. Callers make
 * a packet with createGatewayPacket, set its sequence and MAC, and turn it into bytes with
 * encodePacket. decodePacket reads received bytes back, storing the MAC as 12 hex characters while
 * the wire carries 6 raw bytes.
 */
package com.soldavel.hls.datadeal;

/**
 * 本地数据包 (17 + n bytes on the wire):
 * 0: 0x06 | 1: command | 2: data type | 3-4: command sequence | 5-6: device address
 * | 7-12: MAC (6 bytes) | 13: 0 | 14: data length n | 15: 0 | 16..: data | last: checksum,
 * the sum of all bytes before it.
 */
public class DevicePacket {

	public final static byte PACKET_HEAD = 0x06;
	public final static int HEAD_LENGTH = 16;

	private byte Command = 0;
	private byte DataType = 0;
	private int Commandsequence = 0;
	private short DeviceAddress = 0;
	/**
	 * Held as 12 ASCII hex characters; macToWire packs them into the 6 wire bytes.
	 */
	private byte[] MacAddr = new byte[12];
	private byte[] Data = new byte[0];

	/**
	 * 功能描述：创建发往网关或设备的数据包
	 */
	public static DevicePacket createGatewayPacket(byte type, byte cmd, short len, short addr, byte[] data) {
		DevicePacket packet = new DevicePacket();
		packet.DataType = type;
		packet.Command = cmd;
		packet.DeviceAddress = addr;
		// Only the low byte of len counts, so data is 0 to 255 bytes; data shorter than len is
		// padded with zeros, and longer data is cut.
		packet.Data = new byte[len & 0xFF];
		if (data != null) {
			System.arraycopy(data, 0, packet.Data, 0, Math.min(data.length, packet.Data.length));
		}
		return packet;
	}

	/**
	 * 功能描述：数据包转为发送的字节
	 */
	public static byte[] encodePacket(DevicePacket packet) {
		if (packet == null) {
			return null;
		}
		// A 16-byte head, then the data, then one checksum byte; bytes 13 and 15 stay 0.
		byte[] wire = new byte[HEAD_LENGTH + packet.Data.length + 1];
		wire[0] = PACKET_HEAD;
		wire[1] = packet.Command;
		wire[2] = packet.DataType;
		// Sequence and address go high byte first; e.g. sequence 0x0102 gives the bytes 1, 2.
		wire[3] = (byte) ((packet.Commandsequence >> 8) & 0xFF);
		wire[4] = (byte) (packet.Commandsequence & 0xFF);
		wire[5] = (byte) ((packet.DeviceAddress >> 8) & 0xFF);
		wire[6] = (byte) (packet.DeviceAddress & 0xFF);
		System.arraycopy(macToWire(packet.MacAddr), 0, wire, 7, 6);
		wire[14] = (byte) packet.Data.length;
		System.arraycopy(packet.Data, 0, wire, HEAD_LENGTH, packet.Data.length);
		// The checksum covers every byte before it, head included.
		wire[wire.length - 1] = checkSum(wire, wire.length - 1);
		return wire;
	}

	/**
	 * 功能描述：收到的字节转为数据包
	 */
	public static DevicePacket decodePacket(byte[] wire) {
		// Expects a complete frame: the length byte at 14 decides how many data bytes are read,
		// and an array too short for them throws ArrayIndexOutOfBoundsException.
		DevicePacket packet = new DevicePacket();
		packet.Command = wire[1];
		packet.DataType = wire[2];
		packet.Commandsequence = ((wire[3] & 0xFF) << 8) | (wire[4] & 0xFF);
		packet.DeviceAddress = (short) (((wire[5] & 0xFF) << 8) | (wire[6] & 0xFF));
		byte[] mac = new byte[6];
		System.arraycopy(wire, 7, mac, 0, 6);
		packet.MacAddr = macFromWire(mac);
		packet.Data = new byte[wire[14] & 0xFF];
		System.arraycopy(wire, HEAD_LENGTH, packet.Data, 0, packet.Data.length);
		return packet;
	}

	public static byte checkSum(byte[] data, int length) {
		int sum = 0;
		for (int i = 0; i < length; i++) {
			// Adds the bytes as signed values; the low 8 bits equal the unsigned sum mod 256, e.g.
			// 0x06 + 0xFF + 0x02 gives 0x07.
			sum += data[i];
		}
		return (byte) (sum & 0xFF);
	}

	/**
	 * 12位十六进制字符的MAC转为6字节
	 */
	public static byte[] macToWire(byte[] mac) {
		byte[] wire = new byte[6];
		for (int i = 0; mac != null && i < 6 && 2 * i + 1 < mac.length; i++) {
			// Each pair of hex characters makes one byte, e.g. 'A','1' gives 0xA1; input shorter
			// than 12 characters leaves the remaining bytes at 0.
			wire[i] = (byte) ((Character.digit(mac[2 * i], 16) << 4) | Character.digit(mac[2 * i + 1], 16));
		}
		return wire;
	}

	/**
	 * 6字节MAC转为12位大写十六进制字符
	 */
	public static byte[] macFromWire(byte[] wire) {
		byte[] mac = new byte[12];
		for (int i = 0; i < 6; i++) {
			// E.g. 0xA1 gives 'A','1'; forDigit yields lower case, hence toUpperCase.
			mac[2 * i] = (byte) Character.toUpperCase(Character.forDigit((wire[i] >> 4) & 0x0F, 16));
			mac[2 * i + 1] = (byte) Character.toUpperCase(Character.forDigit(wire[i] & 0x0F, 16));
		}
		return mac;
	}

	public byte getCommand() {
		return Command;
	}

	public int getCommandsequence() {
		return Commandsequence;
	}

	public void setCommandsequence(int commandsequence) {
		// Kept to 16 bits to fit the two wire bytes; e.g. 0x10001 becomes 1.
		Commandsequence = commandsequence & 0xFFFF;
	}

	public short getDeviceAddress() {
		return DeviceAddress;
	}

	public byte[] getMacAddr() {
		return MacAddr;
	}

	public void setMacAddr(byte[] macAddr) {
		MacAddr = macAddr;
	}

	public byte[] getData() {
		return Data;
	}

	public int getDataLength() {
		return Data.length;
	}
}
