/*
 * Holds one device's settings and state as a serializable bean and converts it to and from byte
 * records. encodeDevice builds a record from the getters, starting with the 2-byte address.
 * createDevice parses a record that starts with the type byte and fills a new Device through the
 * setters. Both methods ask SysApplication's IsSwitch whether the device type uses the image byte.
 * compareTo sorts devices by display name.
 */
package com.soldavel.hls.database;

import com.ValteNor.activity.action.SysApplication;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * 设备信息
 * 
 */
public class Device implements Serializable, Comparable{
	
	private byte[] IP = null;
	private byte[] IDN = null;
	private int Port = 0;
	private byte[] PassWord = null;
	private byte[] CurrentParams = null; //设备状态参数byte[10]
	private byte[] OpenDevParams = null; //设备开放类型信息
	private byte[] SceneParams = null; //该设备在某情景模式下的额外开放特征 Byte[10]
	private short FathDevIndex = 0;	//父设备索引
	private short SubDeviceType = 0; //设备子类
	private short DeviceID = 0; //设备ID
	private short DeviceIndex = 0; //设备索引
	/**
	 * Starts as 12 zero bytes; setMacAddress swaps the array rather than copying into it.
	 */
	private byte[] MacAddress = new byte[12];	//MAC地址
	private String DeviceName = null;	//设备别名（显示名称）
	private short DeviceType = 0; 	//设备类型
	private short ChannelInfo = 0;	//通道信息（设备类型为8时使用）
	private short OpenSearch = 0;
	private short OpenRemoteControl = 0; //远程控制
	
	
	private short ImgIndex = 0; //图片索引
	/**
	 * Four ints, all zero until setColorPosition replaces the array.
	 */
	private int []ColorPosition = new int[4]; //RGB坐标点

	
	private short DeviceAddress;//设备地址
	private short ChannelMark;//通道标记
	
	private byte[] SSID = null; //SSID，最长64字节
	
	private short SceneId ; //场景模式编号
	private int []ColorPositionForScene; // 存储某一场景下，RGB灯的坐标点
	
	private boolean ischoose;//该设备是否被选中(true：被选中)
	private boolean isClick; //判断设备的开关是否被触发过
	private boolean isDown; //记录设备是否被按下过
	private boolean isstart;

	public Device() {
		super();
		IP = null;

		IDN = null;
		Port = 0;
		// Sized 8 and 3 to match the fixed copies in encodeDevice.
		PassWord = new byte[8];
		DeviceAddress = 0;
		ChannelMark = 0;
		// Starts at 10 bytes, but createDevice swaps in an 8-byte array.
		CurrentParams = new byte[10];
		OpenDevParams = new byte[3];

		SceneId =0;
		SceneParams = new byte[10];
		ColorPositionForScene = new int[4];
		ischoose = false;
		isClick = false;
		isDown = false;
		isstart = false;
	}
	public boolean isIsstart() {
		return isstart;
	}


	public void setIsstart(boolean isstart) {
		this.isstart = isstart;
	}


	public short getDeviceIndex() {
		return DeviceIndex;
	}


	public void setDeviceIndex(short deviceIndex) {
		DeviceIndex = deviceIndex;
	}


	public short getDeviceType() {
		return DeviceType;
	}


	public void setDeviceType(short deviceType) {
		DeviceType = deviceType;
	}


	public short getDeviceAddress() {
		return DeviceAddress;
	}


	public void setDeviceAddress(short deviceAddress) {
		DeviceAddress = deviceAddress;
	}


	public short getChannelInfo() {
		return ChannelInfo;
	}


	public void setChannelInfo(short channelInfo) {
		ChannelInfo = channelInfo;
	}


	public byte[] getCurrentParams() {
		return CurrentParams;
	}


	public void setCurrentParams(byte[] currentParams) {
		CurrentParams = currentParams;
	}


	public byte[] getOpenDevParams() {
		return OpenDevParams;
	}


	public void setOpenDevParams(byte[] openDevParams) {
		OpenDevParams = openDevParams;
	}


	public short getChannelMark() {
		return ChannelMark;
	}


	public void setChannelMark(short channelMark) {
		ChannelMark = channelMark;
	}


	public short getSceneId() {
		return SceneId;
	}


	public void setSceneId(short sceneId) {
		SceneId = sceneId;
	}

	public byte[] getSceneParams() {
		return SceneParams;
	}


	public void setSceneParams(byte[] sceneParams) {
		SceneParams = sceneParams;
	}


	public boolean isIschoose() {
		return ischoose;
	}


	public void setIschoose(boolean ischoose) {
		this.ischoose = ischoose;
	}




	public boolean isDown() {
		return isDown;
	}


	public void setDown(boolean isdown) {
		this.isDown = isdown;
	}


	public boolean isClick() {
		return isClick;
	}


	public void setClick(boolean isClick) {
		this.isClick = isClick;
	}

	public void setDeviceName(String deviceName) {
		// A null argument is ignored, so an earlier name is kept, and the field stays null until a
		// non-null name arrives.
		if(deviceName != null)
		DeviceName = deviceName;
	}
	public String getDeviceName() {
		return DeviceName;
	}
	@Override
	public int compareTo(Object another) {
		// A device parsed without a name has none, and sorts as an empty name.
		String name = getDeviceName() == null ? "" : getDeviceName();
		// The argument is cast to Device, so any other type throws ClassCastException. Ordering is
		// String.compareTo on UTF-16 code units, so it is case-sensitive and a nameless device
		// ("") sorts before "Lamp".
		String anotherName = ((Device)another).getDeviceName() == null ? "" : ((Device)another).getDeviceName();
		return name.compareTo(anotherName);
	}
	
	public int[] getColorPosition() {
		return ColorPosition;
	}


	public void setColorPosition(int[] colorPosition) {
		ColorPosition = colorPosition;
	}
	
	
	public int[] getColorPositionForScene() {
		return ColorPositionForScene;
	}


	public void setColorPositionForScene(int[] colorPositionForScene) {
		ColorPositionForScene = colorPositionForScene;
	}

	public short getOpenSearch() {
		return OpenSearch;
	}


	public void setOpenSearch(short openSearch) {
		OpenSearch = openSearch;
	}


	public short getOpenRemoteControl() {
		return OpenRemoteControl;
	}


	public void setOpenRemoteControl(short openRemoteControl) {
		OpenRemoteControl = openRemoteControl;
	}

    public int getPort() {
        return Port;
    }
    public void setPort(int port) {
        Port = port;
    }

	public void setImgIndex(short ImgIndex)
	{
		this.ImgIndex = ImgIndex;
	}
	
	
	public short getImgIndex() {
		return ImgIndex;
	}


	public byte[] getMacAddress() {
		return MacAddress;
	}


	public void setMacAddress(byte[] macAddress) {
		MacAddress = macAddress;
	}


	public byte[] getSSID() {
		return SSID;
	}


	public void setSSID(byte[] sSID) {
		// Only the first non-null array takes effect, and later calls leave SSID unchanged.
		if(SSID ==null && sSID != null) {
			if (sSID.length <= 64) {
				// Arrays of up to 64 bytes are stored as given, not copied.
				SSID = sSID;
			} else {
				// Longer input is cut to its first 64 bytes; for example, 70 bytes keeps indexes 0
				// to 63.
				SSID = new byte[64];
				System.arraycopy(sSID, 0, SSID, 0, 64);
			}
		}
	}


	public byte[] getIP() {
		return IP;
	}


	public void setIP(byte[] IP) {
		this.IP = IP;
	}


	public byte[] getIDN() {
		return IDN;
	}


	public void setIDN(byte[] IDN) {
		this.IDN = IDN;
	}

	public byte[] getPassword() {
		return PassWord;
	}
	public void setPassword(byte[] passWord) {
		this.PassWord = passWord;
	}

	public short getDeviceID() {
		return DeviceID;
	}
	public void setDeviceID(short deviceID) {
		this.DeviceID = deviceID;
	}
	public short getSubDeviceType() {
		return SubDeviceType;
	}
	public void setSubDeviceType(short subDeviceType) {
		SubDeviceType = subDeviceType;
	}

	public short getFathDevIndex() {
		return FathDevIndex;
	}

	public void setFathDevIndex(short fathDevIndex) {
		FathDevIndex = fathDevIndex;
	}
	
	/**
	 * Writes the address (big-endian), open-search, remote-control, 8 password bytes, 3 open
	 * params, an image byte, a channel byte, 2 blank bytes, a name-length byte and then the UTF-8
	 * name. The fixed part is 2+1+1+8+3+1+1+2+1 = 20 bytes. The device needs a non-null name,
	 * because getBytes is called on it directly.
	 */
	public static byte[] encodeDevice(Device device){
			byte[] devna = null;
			try {
				devna = device.getDeviceName().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte devnamelength = 0;
			if(devna != null) {
				devnamelength = (byte) devna.length;
			}
				byte[] data = new byte[20 + devnamelength];
				int i =0;
				data[i++] = (byte)((device.getDeviceAddress()>>8) & 0xFF);
				data[i++] = (byte)(device.getDeviceAddress() & 0xFF);
				data[i++] = (byte)device.getOpenSearch();
				data[i++] = (byte)device.getOpenRemoteControl();
				// The password and open-param arrays must hold at least 8 and 3 bytes, or
				// arraycopy throws.
				System.arraycopy(device.getPassword(), 0, data, i, 8);
				i+=8;
				System.arraycopy(device.getOpenDevParams(), 0, data, i, 3);
				i+=3;
				// Only switch types and type 8 write the image byte; for others the new array's
				// zero stays.
				if(SysApplication.getInstance().IsSwitch(device.getDeviceType()) || device.getDeviceType() == 8){
					data[i++] = (byte)device.getImgIndex();
				}else{
					i++; //8 bit
				}
				// Only type 8 writes the channel byte.
				if(device.getDeviceType() == 8){
				    data[i++] = (byte)device.getChannelInfo();
                }else{
                    i++; //8 bit
                }
				// These two bytes are left as zero.
				i+=2;
				// For example, the name "Hall" gives a 24-byte record with 4 at index 19 and the
				// name at 20 to 23.
				data[i++] =  devnamelength;
				if(devnamelength >0){
					System.arraycopy(devna, 0,data, i, devnamelength);
				}
				return data;
	}



	/**
	 * Reads this layout: type, open-search, remote-control, 8 password bytes, 3 open params, 8
	 * current params, one image/channel byte, a 2-byte big-endian port, then a length-prefixed
	 * domain name and device name. The fixed part needs at least 26 bytes, and shorter input
	 * throws. Null input returns null. The layout differs from the one encodeDevice writes.
	 */
	public static Device createDevice(byte[] device){
			Device mDevice = null;
			if(device != null){
			int i = 0;
			mDevice = new Device();
			// Each byte widens to short with its sign, so 0xFF becomes -1.
			mDevice.setDeviceType(device[i++]);
			mDevice.setOpenSearch(device[i++]);
			mDevice.setOpenRemoteControl(device[i++]);
			byte[] password = new byte[8];
			System.arraycopy(device, i, password, 0, 8);
			mDevice.setPassword(password);
			i+=8;
			byte[] openparams = new byte[3];
			System.arraycopy(device, i, openparams, 0, 3);
			mDevice.setOpenDevParams(openparams);
			i+=3;
			byte[] currParams = new byte[8];
			System.arraycopy(device, i, currParams, 0, 8);
			i+=8;
			// Switch types store the whole byte as the image index. Type 8 splits it into bit 0
			// for the image and bit 1 for the channel, so 0x03 gives image 1 and channel 1. Other
			// types skip the byte.
			if(SysApplication.getInstance().IsSwitch(mDevice.getDeviceType())){
				mDevice.setImgIndex(device[i++]);
			}else if(mDevice.getDeviceType() == 8)
			{
				byte b = device[i++];
				mDevice.setImgIndex((byte)(b & 0x01));
				mDevice.setChannelInfo((byte)((b & 0x02)>>1));
			}else{
				i++;
			}
			mDevice.setCurrentParams(currParams);
			// The port is big-endian, so bytes 0x1F 0x90 give 8080.
			int port = (device[i++] & 0xFF) << 8;
			port |= device[i++] & 0xFF;
			mDevice.setPort(port);

				// A length byte of 0x80 or more is negative, and boundedLength turns it into 0.
				// Larger lengths are clipped to the bytes that remain.
				byte DNSlength = device[i++];
				byte inlen = (byte) boundedLength(device, i, DNSlength);
				DNSlength = inlen;
				// 域名遇到0即结束
				for(int ii=0; ii<DNSlength; ii++){
					if(device[i+ii] == 0){
                        DNSlength = (byte)ii;
                        break;
                    }
				}
				byte[] IDN = new byte[DNSlength];
                System.arraycopy(device, i, IDN, 0, DNSlength);
                mDevice.setIDN(IDN);
			// The index moves on by the declared length, not by the cut IDN length. For example,
			// with length 5 and bytes a, b, 0, x, y, IDN gets 2 bytes and the name length is read
			// 5 bytes later.
			i+=inlen;
			// When the record ends after the domain, the name length defaults to 0 and the name
			// stays null.
			byte devnamelength = i < device.length ? device[i++] : 0;
			devnamelength = (byte) boundedLength(device, i, devnamelength);
			if(devnamelength > 0){
				byte[] Devname = new byte[devnamelength];
				System.arraycopy(device, i, Devname, 0, devnamelength);
				try {
					mDevice.setDeviceName(new String(Devname,"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
			i+=devnamelength;
			}
			return mDevice;
	}

	/**
	 * Returns how many bytes can be read from offset, at most length. It returns 0 for a
	 * non-positive length or an offset past the end; for example, 30 bytes, offset 27 and length
	 * 10 give 3.
	 */
	private static int boundedLength(byte[] data, int offset, int length) {
		if (length <= 0 || offset >= data.length) {
			return 0;
		}
		return Math.min(length, data.length - offset);
	}
	
}
