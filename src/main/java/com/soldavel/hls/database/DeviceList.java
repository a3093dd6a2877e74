/*
 * Holds devices in the order they were added; getmDeviceList hands out the live list itself, so
 * changes callers make to it show up here.
 */
package com.soldavel.hls.database;

import java.util.ArrayList;

/**
 * 设备列表
 */
public class DeviceList {

	private ArrayList<Device> mDeviceList = new ArrayList<Device>();

	public ArrayList<Device> getmDeviceList() {
		return mDeviceList;
	}

	public void pushDevice(Device mDevice) {
		mDeviceList.add(mDevice);
	}

	public void clearAllDevice() {
		mDeviceList.clear();
	}
}
