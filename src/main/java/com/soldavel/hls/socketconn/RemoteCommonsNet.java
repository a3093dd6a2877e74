package com.soldavel.hls.socketconn;

import com.ValteNor.activity.action.SysApplication;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.datadeal.DeviceRemotePacket;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * The way to one device away from home: the relay server named by the device's domain name (IDN)
 * and port. Packets leave through SysApplication's mDatagramSocket, so the relay's answers are
 * read by DeviceSocket's RemoteUDPServerThread. mItime counts the seconds to the next keep-alive.
 * Keep-alive: a DeviceRemotePacket of type 1 with sequence 0 (no message has id 0) and data {0}.
 */
public class RemoteCommonsNet {

    public final static byte TYPE_KEEPALIVE = 1;

    private String mHost = null;
    private int mPort = 0;
    private byte[] mMacaddr = null;
    private byte[] mPassword = null;
    private int mItime = 0;

    public void init(Device device) throws SocketException, UnsupportedEncodingException {
        if (null != device.getIDN()) {
            mHost = new String(device.getIDN(), "UTF-8");
        }
        mPort = device.getPort();
        mMacaddr = device.getMacAddress();
        mPassword = device.getPassword();
    }

    public void sendtest() throws IOException {
        DeviceRemotePacket drp = DeviceRemotePacket.createRemotePacket(TYPE_KEEPALIVE, mMacaddr, mPassword, (byte) 1, new byte[]{0}, 0);
        send(drp);
    }

    public void send(DeviceRemotePacket drp) throws IOException {
        if (null == mHost) {
            return;
        }
        byte[] data = DeviceRemotePacket.encodePacket(drp);
        DatagramPacket dp = new DatagramPacket(data, data.length, InetAddress.getByName(mHost), mPort);
        SysApplication.getInstance().mDatagramSocket.send(dp);
    }

    public int getmItime() {
        return mItime;
    }

    public void setmItime(int itime) {
        mItime = itime;
    }

    public void unInit() {
        mHost = null;
        mMacaddr = null;
        mPassword = null;
    }
}
