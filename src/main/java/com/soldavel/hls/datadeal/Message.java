/*
 * Describes one outgoing packet: the packet itself, where it goes (MAC, password, SSID, domain
 * name, IP, port) and the counters and flags of its sending. Id is assigned only in createMessage,
 * which takes a fresh id and, when a packet is given, writes that id into it as the command
 * sequence together with the MAC and copies the packet's device address. The setters change only
 * the sending state, never the destination.
 */
package com.soldavel.hls.datadeal;

import android.content.Context;

/**
 * 发送消息: a packet with where it goes, and the state of its sending. Its id is also the
 * packet's command sequence, by which DeviceSocket matches the reply.
 */
public class Message {

	/**
	 * Shared by every Message in the process; only newId reads or changes it.
	 */
	private static int mNextId = 0;

	private int Id = 0;
	private byte DataType = 0;
	private DevicePacket Packet = null;
	private byte[] Macaddr = null;
	private byte[] Password = null;
	private byte[] SSID = null;
	private byte[] DNS = null;
	private byte[] IP = null;
	private int Port = 0;
	private Context mContext = null;
	private int Devtype = 0x0a;
	private short DeviceAddress = 0;
	private int TimerCount = 0;
	private int MAX_SEND = 3;
	private boolean IsRemote = false;
	private boolean IsGetGatewayinfo = false;

	private static synchronized int newId() {
		// Ids run from 1 to 65535 and then wrap: 65534 gives 65535, and 65535 % 65535 + 1 gives 1,
		// so no message gets 0. The method is synchronized so two threads never take the same id.
		mNextId = mNextId % 0xFFFF + 1;
		return mNextId;
	}

	/**
	 * The arrays are kept as passed, not copied. With a null packet nothing is written into a
	 * packet and DeviceAddress stays 0.
	 */
	public static Message createMessage(byte type, DevicePacket packet, byte[] mac, byte[] pwd, byte[] ssid,
			byte[] idn, byte[] ip, int port, Context context) {
		Message msg = new Message();
		msg.Id = newId();
		msg.DataType = type;
		msg.Packet = packet;
		msg.Macaddr = mac;
		msg.Password = pwd;
		msg.SSID = ssid;
		msg.DNS = idn;
		msg.IP = ip;
		msg.Port = port;
		msg.mContext = context;
		if (packet != null) {
			packet.setCommandsequence(msg.Id);
			packet.setMacAddr(mac);
			msg.DeviceAddress = packet.getDeviceAddress();
		}
		return msg;
	}

	public int getId() {
		return Id;
	}

	public byte getDataType() {
		return DataType;
	}

	public int getCommandId() {
		// The mask reads the command byte as unsigned, so (byte) 0xA0 gives 160 rather than -96;
		// without a packet the result is 0.
		return Packet == null ? 0 : Packet.getCommand() & 0xFF;
	}

	public DevicePacket getPacket() {
		return Packet;
	}

	public byte[] getMacaddr() {
		return Macaddr;
	}

	public byte[] getPassword() {
		return Password;
	}

	public byte[] getSSID() {
		return SSID;
	}

	public byte[] getDNS() {
		return DNS;
	}

	public byte[] getIP() {
		return IP;
	}

	public int getPort() {
		return Port;
	}

	public int getDevtype() {
		return Devtype;
	}

	public void setDevtype(int devtype) {
		Devtype = devtype;
	}

	public short getDeviceAddress() {
		return DeviceAddress;
	}

	public void setDeviceAddress(short deviceAddress) {
		DeviceAddress = deviceAddress;
	}

	public int getTimerCount() {
		return TimerCount;
	}

	public void setTimerCount(int timerCount) {
		TimerCount = timerCount;
	}

	public int getMAX_SEND() {
		return MAX_SEND;
	}

	public void setMAX_SEND(int maxSend) {
		MAX_SEND = maxSend;
	}

	public boolean getIsRemote() {
		return IsRemote;
	}

	public void setIsRemote(boolean isRemote) {
		IsRemote = isRemote;
	}

	public boolean getIsGetGatewayinfo() {
		return IsGetGatewayinfo;
	}

	public void setIsGetGatewayinfo(boolean isGetGatewayinfo) {
		IsGetGatewayinfo = isGetGatewayinfo;
	}
}
