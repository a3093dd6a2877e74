package com.soldavel.hls.socketconn;

import com.ValteNor.activity.action.SysApplication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * One way out for a message. Way 1 sends the packet on the local network to an address and port;
 * way 2 marks a message that goes through the relay server, which DeviceSocket hands to the
 * device's RemoteCommonsNet. Packets leave through SysApplication's mDatagramSocket, whose replies
 * DeviceSocket's RemoteUDPServerThread reads.
 */
public class CommonsNet {

    private String mIp = null;
    private int mPort = 0;
    private byte mConnWay = 0;

    /** The MAC and password name the device the packets are for; the local way needs only its address. */
    public void init(String ip, int port, byte[] mac, byte[] pwd) {
        mIp = ip;
        mPort = port;
    }

    public byte getmConnWay() {
        return mConnWay;
    }

    public void setmConnWay(byte connWay) {
        mConnWay = connWay;
    }

    public DatagramPacket CreateDatagramPacket(byte[] data) throws UnknownHostException {
        return new DatagramPacket(data, data.length, InetAddress.getByName(mIp), mPort);
    }

    public void send(DatagramPacket dp) throws IOException {
        SysApplication.getInstance().mDatagramSocket.send(dp);
    }
}
