/*
 * Keeps the app's UDP traffic with its devices. One shared instance holds a queue of Message
 * objects. SendThread wakes every 50 ms to send, retry and time out those messages, either
 * directly or through per-device RemoteCommonsNet channels. Two receive threads read from local
 * port 50000 and from the application's shared datagram socket. Every reply goes through DataCheck
 * and UDPuserSessionCallback, which removes the queued message whose id matches the reply's
 * sequence number and then acts on the command byte to update devices, the database and UI events.
 * PacketTestThread keeps one remote channel per device that is not on the phone's current Wi-Fi,
 * and CheckNewDevice announces newly found devices; init must run with a Context before any of
 * this works.
 */
package com.soldavel.hls.socketconn;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ValteNor.activity.R;
import com.ValteNor.activity.action.SysApplication;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.datadeal.DevicePacket;
import com.soldavel.hls.datadeal.DeviceRemotePacket;
import com.soldavel.hls.datadeal.Event;
import com.soldavel.hls.datadeal.Message;
import com.soldavel.hls.datadeal.iWiFisConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DeviceSocket {

    /**
     * The queue is static and every constructor replaces it with a new empty one, so all instances
     * share the most recently created queue. Its iterator is weakly consistent, so entries can be
     * removed while another pass is iterating over it.
     */
    private static ConcurrentLinkedQueue<Message> mSendList;
    /**
     * Created on the first getInstance call and reused after that; every internal send goes
     * through getInstance().send.
     */
    static DeviceSocket mDeviceSession = null;
    /**
     * Guards whole passes over mSendList: the duplicate purge in send, the retry and timeout pass
     * in SendThread, and reply matching in UDPuserSessionCallback. Java monitors are reentrant, so
     * SendThread can call send while it already holds this lock.
     */
    private Object lock = new Object();
    /**
     * Guards sendtestMap, which SendThread reads, PacketTestThread creates and removes entries in,
     * and unInit empties.
     */
    private Object sendtestMapLock = new Object();

    UDPServerThread mUDPServerThread = null;
    SendThread mSendThread = null;
    /**
     * Bound to port 50000 by UDPServerThread; unInit closes it so that the blocked receive call
     * returns.
     */
    DatagramSocket mDatagramSocketLocal = null;
    PacketTestThread mPacketTestThread = null;
    CheckNewDevice mCheckNewDevice = null;
    RemoteUDPServerThread mRemoteUDPServerThread = null;
    /**
     * Maps a device MAC, decoded as a UTF-8 string, to its remote channel. SendThread and
     * PacketTestThread build the key the same way, so their lookups agree. init creates the map,
     * so it is null until init has run.
     */
    Map<String, RemoteCommonsNet> sendtestMap = null;
    /**
     * Android's MulticastLock lets the app receive Wi-Fi multicast packets. init acquires it and
     * unInit releases it.
     */
    public WifiManager.MulticastLock multicastLock = null;

    /**
     * Lazily creates the shared instance; no other code in this class creates one.
     */
    public static DeviceSocket getInstance() {
        if (mDeviceSession == null)
            mDeviceSession = new DeviceSocket();
        return mDeviceSession;
    }

    /**
     * Only resets the send queue. Threads, sockets and the remote map are left to init.
     */
    public DeviceSocket() {
        mSendList = new ConcurrentLinkedQueue<Message>();
    }
    /**
     * Drops every pending message without stopping any thread, so nothing that was queued is
     * retried or reported as failed.
     */
    public void initsendlist() {
        if(null != mSendList && mSendList.size() > 0)
            mSendList.clear();
    }
    /**
     * Restarts the whole session: the multicast lock, a new remote map and all five threads, each
     * replaced if it already exists. A call to stop a thread only clears its running flag, so an
     * old thread can run alongside its replacement until its next loop check. The method returns
     * false in every case.
     */
    public boolean init(Context c) {
        // Stored for the threads and for Message.createMessage. It stays null until the first
        // init, so sending before init fails when the Context is used.
        context =c;
        //获取wifi管理服务
        if(null != multicastLock && multicastLock.isHeld())
            multicastLock.release();
        // An earlier lock is released first so that a second init does not leave it held while
        // this new one replaces it.
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // Reference counting is on, so each acquire needs its own release; init and unInit each do
        // exactly one.
        multicastLock = wm.createMulticastLock(getClass().getName());
        //设置是否需要为我们的应用程序计算引用，如果设置true,每一个Lock()对应一个unLock()
        multicastLock.setReferenceCounted(true);
        if(null != multicastLock && !multicastLock.isHeld())
            multicastLock.acquire();
        // A fresh map on each init; PacketTestThread fills it with one channel per remote device.
        sendtestMap = new HashMap<String,RemoteCommonsNet>();
        // Each thread is stopped and then replaced; the same pattern repeats for the other four
        // threads.
        if(null != mUDPServerThread){
            mUDPServerThread.StopUDPServerThread();
            mUDPServerThread= null;
        }
        // The new thread closes any previous local socket before it binds port 50000 again.
        mUDPServerThread = new UDPServerThread();
        mUDPServerThread.start();
        if(null != mSendThread){
            mSendThread.StopSendThread();
            mSendThread = null;
        }
        mSendThread = new SendThread();
        mSendThread.start();
        if(null != mPacketTestThread){
            mPacketTestThread.StopPacketTestThread();
            mPacketTestThread = null;
        }
        mPacketTestThread = new PacketTestThread();
        mPacketTestThread.start();
        if(null != mCheckNewDevice){
            mCheckNewDevice.StopCheckNewDeviceThread();
            mCheckNewDevice = null;
        }
        mCheckNewDevice = new CheckNewDevice();
        mCheckNewDevice.start();
        if(null != mRemoteUDPServerThread){
            mRemoteUDPServerThread.StopRemoteUDPServerThread();
            mRemoteUDPServerThread = null;
        }
        // Reads from SysApplication's mDatagramSocket, which is created elsewhere; this class only
        // closes it, in unInit.
        mRemoteUDPServerThread = new RemoteUDPServerThread();
        mRemoteUDPServerThread.start();
        // init returns false whether or not the threads started.
        return false;
    }

    /**
     * Clears the running flags first, then frees the remote channels, then closes the sockets.
     * Closing a socket makes a blocked receive throw, and its thread then sees the cleared flag
     * and ends. The send queue is not cleared here.
     */
    public void unInit() {
        if(null != mSendThread){
            mSendThread.StopSendThread();
            mSendThread = null;
        }
        if(null != mRemoteUDPServerThread){
            mRemoteUDPServerThread.StopRemoteUDPServerThread();
            mRemoteUDPServerThread = null;
        }
        if(null != mUDPServerThread){
            mUDPServerThread.StopUDPServerThread();
            mUDPServerThread= null;
        }
        if(null != mPacketTestThread){
            mPacketTestThread.StopPacketTestThread();
            mPacketTestThread = null;
        }
        if(null != mCheckNewDevice){
            mCheckNewDevice.StopCheckNewDeviceThread();
            mCheckNewDevice = null;
        }
        // The send and packet-test threads may still be finishing a pass over the map, so it is
        // emptied under their lock and kept; unInit may also come twice, or before init.
        synchronized (sendtestMapLock) {
            if (null != sendtestMap) {
                for (Map.Entry<String, RemoteCommonsNet> entry : sendtestMap.entrySet()) {
                    RemoteCommonsNet remoteCommonsNet = entry.getValue();
                    remoteCommonsNet.unInit();
                }
                sendtestMap.clear();
            }
        }
        // The shared socket is also used by RemoteUDPServerThread and SendTimeForIP, so after this
        // point both need a new one from SysApplication.
        if (null != SysApplication.getInstance().mDatagramSocket) {
            SysApplication.getInstance().mDatagramSocket.close();
            SysApplication.getInstance().mDatagramSocket = null;
        }
        // Closing this ends UDPServerThread, whose receive loop exits on any IOException.
        if (null != mDatagramSocketLocal) {
            mDatagramSocketLocal.close();
            mDatagramSocketLocal = null;
        }
        // Matches the single acquire in init, since the lock is reference counted.
        if(null != multicastLock && multicastLock.isHeld())
            multicastLock.release();
    }
    /**
     * Queues command 118 (0x76) with a declared data length of 12 and the device's MAC as payload,
     * tagged with devtype 1. PacketTestThread calls this once, just after it opens a new remote
     * channel for the device.
     */
    private void RemoteGetDevInfor(Device mdDevice) {
        DevicePacket packet= DevicePacket.createGatewayPacket((byte)1,(byte)118, (short)12, (short)0, mdDevice.getMacAddress());
        if(packet != null){
            // The message goes through send, so it gets the normal retries, duplicate purge and
            // reply matching.
            Message msg = Message.createMessage((byte)1, packet, mdDevice.getMacAddress(),mdDevice.getPassword(),mdDevice.getSSID(), mdDevice.getIDN(), mdDevice.getIP(), mdDevice.getPort(), context);
            msg.setDevtype(1);
            getInstance().send(msg);
        }
    }
    /**
     * Queues a message after first removing older queued messages that it makes redundant. A
     * queued message counts as a duplicate when its data type, command id and MAC all match those
     * of the new one. Example: two on/off commands for one switch queued quickly; the first is
     * dropped, so only the later state is sent.
     */
    public void send(Message msg1) {
        // When the queue is empty there is nothing to purge, so the message is appended without
        // taking the lock.
        if (mSendList.isEmpty()) {
            mSendList.add(msg1);
            Log.i("addmsgid = ", "" + msg1.getId());
        } else {
            // Removing entries inside this for-each is allowed because the queue's iterator does
            // not throw on concurrent changes.
            synchronized (lock) {
                for (Message msg : mSendList) {
                    if (msg != null
                            && msg1.getDataType() == msg.getDataType()
                            && msg1.getCommandId() == msg.getCommandId()
                            && Arrays.equals(msg1.getMacaddr(),msg.getMacaddr())) {
                        // For gateway messages (devtype 0x0a), one MAC serves many addressed
                        // sub-devices. Only a queued message for the same nonzero device address
                        // is replaced; messages for other addresses behind the same gateway stay
                        // queued.
                        if (msg1.getDevtype() == 0x0a) {//网关
                            if(msg1.getDeviceAddress() == msg.getDeviceAddress() && (0 != msg1.getDeviceAddress()) ){
                                Log.i("deletemsgid = ", "" + msg.getId());
                                mSendList.remove(msg);
                            }
                        } else if(msg1.getDataType() == 0x0C || msg1.getDataType() == 0x0D){
                            if(msg1.getPacket().getDataLength() == 0x0A && msg.getPacket().getDataLength() == 0x0A){
                                if(msg1.getPacket().getData()[7] == msg.getPacket().getData()[7]){
                                    Log.i("deletemsgid = ", "" + msg.getId());
                                    mSendList.remove(msg);
                                }
                            }
                        } else {
                            // Any other match is a plain duplicate and the older message is
                            // removed.
                            Log.i("deletemsgid = ", "" + msg.getId());
                            mSendList.remove(msg);
                        }
                    }
                }
            }
            // The new message always goes to the tail of the queue, so the newest request for a
            // target is sent last.
            mSendList.add(msg1);
            Log.i("addmsgid = ", "" + msg1.getId());
        }
    }
    /**
     * Shared by every thread in this class and by the messages they build.
     */
    public Context context = null;

    /**
     * Runs every 50 ms. It sends each message that is due, schedules its next attempt, and decides
     * the outcome once its attempts are used up. Replies, handled in UDPuserSessionCallback, take
     * a message out of the queue; a message that is still queued when its last wait runs out is
     * treated as failed.
     */
    private class SendThread extends Thread {
        volatile boolean running = true;
        public void StopSendThread(){
            running = false;
        }

        @Override
        public void run() {
            // Per-MAC pacing in milliseconds, used only by this thread. Its value counts down 50
            // each tick; while it is above zero, further due messages for that MAC wait. Example:
            // a gateway on the phone's SSID gets 400, so its next message goes out 8 ticks later;
            // any other device on the phone's SSID gets 50, which allows one message per tick.
            Map<String, Integer> sendMap = new HashMap<String, Integer>();
            // Starts at 20 so that the first busy pass reads the Wi-Fi and network state at once.
            // After that the state is refreshed every 20 ticks, about once a second.
            int igetssid =20;
            byte[] curSSID = null;
            boolean bolisnetwork = false;
            boolean boliswifi = false;
            // Stopping only clears this flag, so the loop ends after its current sleep.
            while (running) {
                // When the queue is empty nothing is sent and no timer changes, but igetssid still
                // counts up, so the next message triggers a fresh network check.
                if (!mSendList.isEmpty()) {
                    if(igetssid >= 20){
                        igetssid = 0;
                        // A null SSID means the phone is not on Wi-Fi; the cached flag feeds
                        // JudgeConnWay and the local-or-remote choice below.
                        curSSID = SysApplication.getInstance().getWifiSSID(context);
                        if (null == curSSID) {
                            boliswifi = false;
                        } else {
                            boliswifi = true;
                        }
                        if (!SysApplication.getInstance().isNetworkConnected(context)) {//有无网络
                            bolisnetwork = false;
                        } else {
                            bolisnetwork = true;
                        }
                    }
                    // The whole pass, including the timer decrement at its end, runs under the
                    // queue lock, so replies can't remove messages halfway through it.
                    synchronized (lock) {
                        for (Message msg : mSendList) {
                            // A timer at zero or below means the message is due, either for its
                            // next attempt or for its final verdict.
                            if (msg != null && msg.getTimerCount() <= 0) {
                                // MAX_SEND counts the attempts left. At zero, the last wait ran
                                // out without a matching reply, so the failure is reported by
                                // command and the message is removed.
                                if (msg.getMAX_SEND() <= 0 && mSendList.contains(msg)) {
                                    if(msg.getIsRemote()){
                                        SysApplication.getInstance().broadcastEvent(Event.EVENT_SENDDING_END, 0, null);
                                    }
                                    Log.i("deletemsgid = ", "" + msg.getId());
                                    // These commands each have their own failure event: 0x11,
                                    // 0x7E, the set group 0x33/0x3D/0x3F (event 34), 0x7D and
                                    // 0x7B.
                                    if(msg.getCommandId() == 0x11){
                                        SysApplication.getInstance().broadcastEvent(Event.EVENT_TIME_STATE, 0, null);
                                    } else if(msg.getCommandId() == 0x7E) { //查询模式
                                        SysApplication.getInstance().broadcastEvent(Event.EVENT_INPUT_SCENE, 0, null);
                                    } else if(msg.getCommandId() == 0x33 || msg.getCommandId() == 0x3D || msg.getCommandId() == 0x3F) { //设置模式
                                        SysApplication.getInstance().broadcastEvent(34, 0, null);
                                    } else if(msg.getCommandId() == 0X7D){
                                        SysApplication.getInstance().broadcastEvent(Event.EVENT_GETDATA_FORGATEWAY_STAIT, 0, null);
                                    } else if(msg.getCommandId() == 0x7B){
                                        SysApplication.getInstance().broadcastEvent(Event.EVENT_SETDATA_TOGATEWAY_STAIT, 0, null);
                                    } else if(msg.getCommandId() != 0x12 && (msg.getIsGetGatewayinfo() || msg.getCommandId() != 0x76)){
                                        if(!msg.getIsGetGatewayinfo() && !msg.getIsRemote()){
                                            //本地发送失败时，广播查询网关信息
                                            DevicePacket packet= DevicePacket.createGatewayPacket((byte)1,(byte)118, (short)12, (short)0, msg.getMacaddr());
                                            // Copies the failed message's routing fields, so the
                                            // query goes to the same MAC, password, SSID, address
                                            // and port.
                                            Message msg1 = Message.createMessage((byte)1, packet, msg.getMacaddr(),msg.getPassword(),msg.getSSID(),msg.getDNS(), msg.getIP(), msg.getPort(), context);
                                            msg1.setIsGetGatewayinfo(true);
                                            msg1.setDevtype(msg.getDevtype());
                                            getInstance().send(msg1);
                                        } else {
                                            SysApplication.getInstance().broadcastEvent(Event.EVENT_SEND_ERROR, 0, null);
                                        }
                                    }
                                    // Removed whichever failure event was chosen, so a failed
                                    // message is reported only once.
                                    mSendList.remove(msg);
                                } else if (msg.getMAX_SEND() > 0 && msg.getMAX_SEND() <= 3){
                                    boolean boolCanSend = false;
                                    String macaddr = null;
                                    try {
                                        macaddr = new String(msg.getMacaddr(),"UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    // A MAC seen for the first time can send at once. A known MAC
                                    // must wait until its pacing value is back at zero.
                                    boolean boolIshave = sendMap.containsKey(macaddr);
                                    // Commands 0xA0 to 0xA4 get a 500 ms gap instead of 400
                                    // between messages to the same gateway or remote device.
                                    int timeout = 400;
                                    if (msg.getCommandId() == 0xA0 || msg.getCommandId() == 0xA1 || msg.getCommandId() == 0xA2
                                            || msg.getCommandId() == 0xA3 || msg.getCommandId() == 0xA4) {
                                        timeout = 500;
                                    }
                                    // Sending updates the MAC's pacing value. Only a non-gateway
                                    // device on the phone's current SSID gets the short 50 ms gap.
                                    if (sendMap.isEmpty() || !boolIshave) {
                                        boolCanSend = true;
                                        if (null != curSSID && Arrays.equals(msg.getSSID(), curSSID)) {
                                            if (msg.getDevtype() == 0x0a) {
                                                sendMap.put(macaddr, timeout);
                                            } else {
                                                sendMap.put(macaddr, 50);
                                            }
                                        } else {
                                            sendMap.put(macaddr, timeout);
                                        }
                                    } else if (sendMap.get(macaddr) <= 0) {
                                        // Same pacing rule as above, applied once the MAC's
                                        // earlier gap has run out.
                                        boolCanSend = true;
                                        if (null != curSSID && Arrays.equals(msg.getSSID(), curSSID)) {
                                            if (msg.getDevtype() == 0x0a) {
                                                sendMap.put(macaddr, timeout);
                                            } else {
                                                sendMap.put(macaddr, 50);
                                            }
                                        } else {
                                            sendMap.put(macaddr, timeout);
                                        }
                                    }
                                    // A message that loses the pacing check keeps its timer, so it
                                    // is due again on the next tick and tried then.
                                    if (boolCanSend) {
                                        // The local-or-remote choice is made once, on the first
                                        // attempt: a message whose SSID equals the phone's current
                                        // Wi-Fi is local, any other is remote. Later attempts keep
                                        // that choice.
                                        if (msg.getMAX_SEND() == 3) {
                                            if (null != curSSID && Arrays.equals(msg.getSSID(), curSSID)) {
                                                msg.setIsRemote(false);
                                            } else {
                                                if (msg.getDevtype() != 0x0a && msg.getCommandId() == 1) {
                                                    SysApplication.getInstance().broadcastEvent(Event.EVENT_SENDDING_BEGIN, 0, null);
                                                }
                                                msg.setIsRemote(true);
                                            }
                                        } else if (msg.getMAX_SEND() == 2) {
                                            // On the second attempt, remote messages other than
                                            // commands 1, 0x11 and 0x76 show the
                                            // sending-in-progress state; remote command 1 to
                                            // non-gateway devices already showed it on the first
                                            // attempt.
                                            if (msg.getIsRemote() && msg.getCommandId() != 1 && msg.getCommandId() != 0x11 && msg.getCommandId() != 0x76){
                                                SysApplication.getInstance().broadcastEvent(Event.EVENT_SENDDING_BEGIN, 0, null);
                                            }
                                        }
                                        // Sets the wait before the next attempt or the verdict, in
                                        // milliseconds, since every tick subtracts 50. For
                                        // gateways, the listed query and set commands wait 4000 ms
                                        // remote or 2000 ms local, and other commands 3000 or
                                        // 1000. Example: a local switch command is sent at 0 s,
                                        // resent at about 1 s and 2 s, and reported failed at
                                        // about 3 s if no reply arrived.
                                        if (msg.getDevtype() == 0x0a) {//网关
                                            if(msg.getCommandId() == 0x7D
                                                    || msg.getCommandId() == 0x7B
                                                    || msg.getCommandId() == 0X7E //查询模式
                                                    || msg.getCommandId() == 0x7F
                                                    || msg.getCommandId() == 0x11
                                                    || msg.getCommandId() == 0x32 || msg.getCommandId() == 0x33
                                                    || msg.getCommandId() == 0x3C || msg.getCommandId() == 0x3D
                                                    || msg.getCommandId() == 0x3E || msg.getCommandId() == 0x3F
                                                    || msg.getCommandId() == 0xA0 || msg.getCommandId() == 0xA1 || msg.getCommandId() == 0xA2
                                                    || msg.getCommandId() == 0xA3 || msg.getCommandId() == 0xA4){
                                                if(msg.getIsRemote()){
                                                    msg.setTimerCount(4000);
                                                } else {
                                                    msg.setTimerCount(2000);
                                                }
                                            } else {
                                                if(msg.getIsRemote()){
                                                    msg.setTimerCount(3000);
                                                } else {
                                                    msg.setTimerCount(1000);
                                                }
                                            }
                                        } else {
                                            // Non-gateway devices get the longer waits only for
                                            // commands 0x11 and 0x12.
                                            if(msg.getCommandId() == 0x12 || msg.getCommandId() == 0x11){
                                                if(msg.getIsRemote()){
                                                    msg.setTimerCount(4000);
                                                } else {
                                                    msg.setTimerCount(2000);
                                                }
                                            } else {
                                                if(msg.getIsRemote()){
                                                    msg.setTimerCount(3000);
                                                } else {
                                                    msg.setTimerCount(1000);
                                                }
                                            }
                                        }
                                        // The attempt counter is lowered before the send, so after
                                        // the first send MAX_SEND is 2 and the log shows 3 - 2 =
                                        // attempt 1.
                                        msg.setMAX_SEND(msg.getMAX_SEND() - 1);
                                        Log.i("msgid = ", "" + msg.getId());
                                        Log.i("msgsend = ", "" + (3 - msg.getMAX_SEND()) + "次");
                                        // A flagged gateway-info query skips JudgeConnWay. It is
                                        // sent once to the subnet broadcast address on the device
                                        // port and then removed at once, so it gets no retries and
                                        // no failure event.
                                        if (msg.getCommandId() == 0x76 && msg.getIsGetGatewayinfo()) {
                                            // The broadcast address is computed from the DHCP
                                            // netmask and the phone's local IP by SysApplication
                                            // helpers.
                                            WifiManager my_wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                            DhcpInfo d=my_wifiManager.getDhcpInfo();
                                            String s_netmask= String.valueOf(d.netmask);
                                            String BroadcastAddress = SysApplication.getInstance().execCalc(SysApplication.getInstance().FormatString(Integer.parseInt(s_netmask)),
                                                    SysApplication.getInstance().getLocalIpAddress(context)); //根据子网掩码和IP地址计算广播地址
                                            if(BroadcastAddress != null){
                                                // This replaces the shared commonNet field, which
                                                // the normal send path below then overwrites with
                                                // JudgeConnWay's result.
                                                commonNet = new CommonsNet();
                                                commonNet.init(BroadcastAddress, iWiFisConstants.DEVICE_PORT, msg.getMacaddr(), msg.getPassword());
                                                commonNet.setmConnWay((byte)1);
                                                byte[] data = DevicePacket.encodePacket(msg.getPacket());
                                                try {
                                                    Log.i("sendcommid = ", "" + msg.getCommandId());
                                                    commonNet.send(commonNet.CreateDatagramPacket(data));
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // continue skips the normal send path for this message
                                            // only; the pass then moves on to the rest of the
                                            // queue.
                                            mSendList.remove(msg);
                                            continue;
                                        }
                                        // Picks the channel from the message and the cached Wi-Fi
                                        // and network flags. A null result means there is no
                                        // usable route and is handled below.
                                        commonNet = SysApplication.getInstance().JudgeConnWay(msg,bolisnetwork,boliswifi);//判断网络

                                        // The encoded bytes are needed both to check the batch
                                        // counter below and to send the frame.
                                        byte[] data = DevicePacket.encodePacket(msg.getPacket());
                                        // For frames whose encoded byte 1 is 0xA3 or 0xA1, only
                                        // the first send (MAX_SEND now 2) counts. Each one lowers
                                        // the shared PacketNum while it is above 1, and the one
                                        // that finds it at 1 or below raises
                                        // EVENT_DATA_SENDFINISH. Example: PacketNum 3 goes to 2,
                                        // then 1, and the third frame raises the event. The event
                                        // follows the first send, not a reply.
                                        if(SysApplication.PacketNum > 1 && null != data && data[1] == (byte)0xA3 && msg.getMAX_SEND() == 2){
                                            SysApplication.PacketNum--;
                                        } else if(SysApplication.PacketNum <= 1 && null != data && data[1] == (byte)0xA3 && msg.getMAX_SEND() == 2){
                                            SysApplication.getInstance().broadcastEvent(Event.EVENT_DATA_SENDFINISH, 0, null);
                                        }
                                        // Same batch counting as above, for frames whose byte 1 is
                                        // 0xA1.
                                        if(SysApplication.PacketNum > 1 && null != data && data[1] == (byte)0xA1 && msg.getMAX_SEND() == 2){
                                            SysApplication.PacketNum--;
                                        } else if(SysApplication.PacketNum <= 1 && null != data && data[1] == (byte)0xA1 && msg.getMAX_SEND() == 2){
                                            SysApplication.getInstance().broadcastEvent(Event.EVENT_DATA_SENDFINISH, 0, null);
                                        }
                                        // A channel whose getmConnWay is 2 gets the frame wrapped
                                        // in a DeviceRemotePacket and sent through that MAC's
                                        // RemoteCommonsNet. Any other channel sends the raw frame
                                        // as a datagram.
                                        if(null != commonNet){
                                            if(commonNet.getmConnWay() == 2){
                                                // The message id goes in as the command sequence,
                                                // and that is what UDPuserSessionCallback compares
                                                // with msg.getId() to match the reply.
                                                DeviceRemotePacket drp = DeviceRemotePacket.createRemotePacket((byte) 5,msg.getMacaddr(),msg.getPassword(),(byte)data.length,data,msg.getId());
                                                // If PacketTestThread has no channel for this MAC
                                                // yet, nothing is sent on this attempt, but the
                                                // attempt still counts.
                                                synchronized (sendtestMapLock) {
                                                    if(null != macaddr && (sendtestMap.containsKey(macaddr) || sendtestMap.containsKey(macaddr))){
                                                        RemoteCommonsNet remoteCommonsNet = sendtestMap.get(macaddr);
                                                        try {
                                                            remoteCommonsNet.send(drp);
                                                            Log.i("remotesendcommid = ", "" + msg.getCommandId());
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Send errors are only logged. The attempt counts
                                                // and the timer decides what happens next.
                                                try {
                                                    commonNet.send(commonNet.CreateDatagramPacket(data));
                                                    Log.i("sendcommid = ", "" + msg.getCommandId());
                                                } catch (IOException e1) {
                                                    e1.printStackTrace();
                                                }
                                            }
                                        } else {
                                            // Without a channel the message is dropped at once
                                            // instead of being retried. The UI gets the matching
                                            // status event, or EVENT_SOCKET_NULL for commands
                                            // other than 118 and 80.
                                            if(msg.getIsRemote()){
                                                SysApplication.getInstance().broadcastEvent(Event.EVENT_SENDDING_END, 0, null);
                                            }
                                            if(msg.getCommandId() != 118){
                                                if(msg.getCommandId() == 0X7D) {
                                                    SysApplication.getInstance().broadcastEvent(Event.EVENT_GETDATA_FORGATEWAY_STAIT, 0, null);
                                                } else if(msg.getCommandId() == 0x7B) {
                                                    SysApplication.getInstance().broadcastEvent(Event.EVENT_SETDATA_TOGATEWAY_STAIT, 0, null);
                                                } else if(msg.getCommandId() == 0x11) {
                                                    SysApplication.getInstance().broadcastEvent(Event.EVENT_TIME_STATE, 0, null);
                                                } else if(msg.getCommandId() == 0x7E) { //查询模式
                                                    SysApplication.getInstance().broadcastEvent(Event.EVENT_INPUT_SCENE, 0, null);
                                                } else if(msg.getCommandId() == 0x33 || msg.getCommandId() == 0x3D || msg.getCommandId() == 0x3F) { //设置模式
                                                    SysApplication.getInstance().broadcastEvent(34, 0, null);
                                                } else if(msg.getCommandId() != 80){
                                                    SysApplication.getInstance().broadcastEvent(Event.EVENT_SOCKET_NULL, 0, null);
                                                }
                                            }
                                            // Removed here, so the failure branch above never
                                            // handles this message again.
                                            mSendList.remove(msg);
                                        }
                                    }
                                }
                            }
                        }
                        // Every queued message, including those just sent, loses 50 ms per tick;
                        // that makes the 1000 to 4000 values behave as milliseconds.
                        for (Message msg : mSendList) {
                            msg.setTimerCount(msg.getTimerCount() - 50);
                        }
                    }
                    // Done outside the queue lock, because only this thread uses sendMap. Values
                    // are multiples of 50, so they stop exactly at zero.
                    for (Map.Entry<String, Integer> entry : sendMap.entrySet()) {
                        Integer mapvalue = entry.getValue();
                        if (mapvalue > 0) {
                            mapvalue -=50;
                            entry.setValue(mapvalue);
                        }
                    }
                }
                // The 50 ms sleep plus processing time makes up one tick, so real waits run
                // slightly longer than the nominal values.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Counts every tick, including idle ones, toward the roughly one-second network
                // refresh.
                igetssid ++;
            }
            // The pacing map dies with the thread; a restarted SendThread starts with no MAC gaps.
            if (null != sendMap)
                sendMap.clear();
        }
    }
    /**
     * Every 2 s, announces at most one newly found device. This happens only while a foreground
     * activity is known, the pending-device map is not empty, the activity is none of the four
     * excluded screens, and the previous add flow has finished. Clearing the add-over flag holds
     * back further announcements until something sets it again.
     */
    private class CheckNewDevice extends Thread {
        volatile boolean running = true;
        public void StopCheckNewDeviceThread(){
            running = false;
        }
        @Override
        public void run() {
            super.run();
            String className = "";
            while (running) {
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The class name of the current activity decides whether an announcement may
                // interrupt it.
                if(null != SysApplication.getInstance().getCurrentActivity()) {
                    className = SysApplication.getInstance().getCurrentActivity().getComponentName().getClassName();
                    if(null != SysApplication.getInstance().NewdeviceMap && SysApplication.getInstance().NewdeviceMap.size() > 0){
                        // Announcements are held back on these four screens; the device stays
                        // pending and is checked again 2 s later.
                        if(!className.equalsIgnoreCase("com.ValteNor.activity.GateWayActivity")
                                && !className.equalsIgnoreCase("com.ValteNor.activity.LogoActivity")
                                && !className.equalsIgnoreCase("com.ValteNor.activity.GuideActivity")
                                && !className.equalsIgnoreCase("com.ValteNor.activity.GuideMenuActivity")){
                            if(SysApplication.getInstance().GetbolAddDevOver()) {
                                // If getDeviceformap returns null, the flag stays set and the next
                                // poll tries again.
                                Device mDevalue = SysApplication.getInstance().getDeviceformap();
                                if (null != mDevalue) {
                                    SysApplication.getInstance().SetbolAddDevOver(false);
                                    SysApplication.getInstance().broadcastEvent(Event.EVENT_NEW_DEVICE, 0, mDevalue);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    //远程通信
    class PacketTestThread extends Thread {
        /**
         * PacketTestThread runs once a second while the phone has Wi-Fi or any network. It goes
         * through every saved top-level device, opens and keeps up a remote channel for each
         * device it judges remote, probes it with sendtest, and closes channels for devices that
         * are local again. Each new channel is followed by a queued device-info request.
         */
        volatile boolean running = true;
        /**
         * Shared across loop iterations but reset to false before each device is judged, so one
         * device's result never carries over to the next.
         */
        boolean bolisremote = true ;
        public void StopPacketTestThread(){
            running = false;
        }

        @Override
        public void run() {
            super.run();
            // Stopping only clears this flag; the thread ends after its current pass and its
            // one-second sleep.
            while (running) {
                byte[] SSID = SysApplication.getInstance()
                        .getWifiSSID(context);
                // With neither Wi-Fi nor network, the pass and the probe countdown are both
                // skipped, so channels keep their state until a connection returns.
                if (null != SSID || SysApplication.getInstance().isNetworkConnected(context)) {//有WIFI或者网络
                    // Reads the device list on every pass, so devices added or deleted take effect
                    // within about a second.
                    ArrayList<Device> alldeviceList = DatabaseManager.getInstance().getAllDeviceList().getmDeviceList();
                    for (int i = 0; i < alldeviceList.size(); i++) {
                        Device mDevice = alldeviceList.get(i);
                        String macaddr = null;
                        if (null != mDevice) {
                            // Devices matching any of these three sub-device conditions get no
                            // channel of their own; the empty branch skips them.
                            if ((mDevice.getDeviceType() == 0x0a && mDevice.getSubDeviceType() > 0)//网关添加的设备
                                    || (SysApplication.getInstance().IsSwitchTwoAndThree(mDevice.getDeviceType())  && mDevice.getSubDeviceType() > 0)//开关添加的设备
                                    || (mDevice.getDeviceType() == 4  && mDevice.getSubDeviceType() > 0)){//窗帘添加的设备
                            } else { //网关设备、开关、窗帘
                                // The default is local; only the test below can make this device
                                // remote.
                                bolisremote = false;
                                try {
                                    // A device counts as remote only when all three hold: the
                                    // phone's SSID is null or contains neither marker substring,
                                    // the device's saved SSID is null or contains neither marker,
                                    // and the two SSIDs are not equal. Example: phone on
                                    // "HomeNet", device saved with "OfficeNet", so remote; both on
                                    // "HomeNet", so local.
                                    if ((null == SSID || (new String(SSID, "UTF-8").indexOf("iWiFis") == -1
                                            && new String(SSID, "UTF-8").indexOf("Inno") == -1))
                                            && (null == mDevice.getSSID()
                                            || (new String(mDevice.getSSID(), "UTF-8").indexOf("iWiFis") == -1
                                            && new String(mDevice.getSSID(), "UTF-8").indexOf("Inno") == -1))
                                            && (null == mDevice.getSSID() || null == SSID
                                            || !Arrays.equals(mDevice.getSSID(), SSID))){
                                        bolisremote = true ;
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // Decoded the same way as in SendThread, so both threads use
                                    // the same key for one device.
                                    macaddr = new String(mDevice.getMacAddress(), "UTF-8");
                                } catch (UnsupportedEncodingException e1) {
                                    e1.printStackTrace();
                                }
                                boolean bolisend =false;
                                // The whole decision for one device happens under the map lock, so
                                // SendThread never sees a channel that is half added or half
                                // removed.
                                synchronized (sendtestMapLock) {
                                    boolean boolIshave = sendtestMap.containsKey(macaddr);
                                    if(boolIshave){
                                        RemoteCommonsNet remoteCommonsNet = sendtestMap.get(macaddr);
                                        if(bolisremote){
                                            // mItime counts passes since the last probe. When it
                                            // reaches zero, the probe is sent again and the
                                            // countdown starts again from 24, so an idle remote
                                            // device is probed about every 24 seconds.
                                            if(remoteCommonsNet.getmItime() <= 0){
                                                try {
                                                    remoteCommonsNet.sendtest();
                                                    Log.i("Mapresendtest :",macaddr);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                remoteCommonsNet.setmItime(24);
                                            }
                                        } else {
                                            // The device is now local, so its channel is closed
                                            // and removed. SendThread's remote sends to this MAC
                                            // then find no entry.
                                            remoteCommonsNet.unInit();
                                            sendtestMap.remove(macaddr);
                                            Log.i("Mapremove :",macaddr);
                                        }
                                    }else {
                                        if(bolisremote){
                                            // New remote device: the channel is created, stored,
                                            // probed at once and given a fresh countdown.
                                            RemoteCommonsNet remoteCommonsNet = new RemoteCommonsNet();
                                            try {
                                                remoteCommonsNet.init(mDevice);
                                            } catch (SocketException e) {
                                                e.printStackTrace();
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                            sendtestMap.put(macaddr, remoteCommonsNet);
                                            Log.i("Mapreput :",macaddr);
                                            try {
                                                remoteCommonsNet.sendtest();
                                                Log.i("Mapresendtest :",macaddr);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            // Stored after the probe, so the end-of-pass decrement
                                            // brings it to 23 and the next probe comes after 23
                                            // more passes.
                                            remoteCommonsNet.setmItime(24);
                                            bolisend =true;
                                        }
                                    }
                                }
                                // Only a newly opened channel leads to a device-info request. It
                                // is queued after the map lock is released, so send's queue lock
                                // is never taken while this thread holds sendtestMapLock.
                                if(bolisend){
                                    try {
                                        sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Goes through the normal queue, so the request gets retries
                                    // and pacing like any other message.
                                    RemoteGetDevInfor(mDevice);
                                }
                            }
                        }
                    }
                    // Decrements every channel's countdown once per pass and stops at zero; zero
                    // marks the next probe as due.
                    synchronized (sendtestMapLock) {
                        for (Map.Entry<String, RemoteCommonsNet> entry : sendtestMap.entrySet()) {
                            RemoteCommonsNet remoteCommonsNet = entry.getValue();
                            if(remoteCommonsNet.getmItime() >0)
                                remoteCommonsNet.setmItime(remoteCommonsNet.getmItime()-1);
                        }
                    }
                }
                try {
                    // This one-second sleep sets the pass rate that the 24-pass probe countdown
                    // relies on.
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Receives from the socket SysApplication holds and hands each datagram to
     * UDPuserSessionCallback on this same thread. An IOException is logged and the loop goes on,
     * so after unInit closes the socket the thread ends only because its flag was cleared first.
     */
    public class RemoteUDPServerThread extends Thread{
        volatile boolean running = true;
        public void StopRemoteUDPServerThread(){
            running = false;
        }
        /**
         * A single 500-byte buffer is reused for every receive. A longer datagram is cut to 500
         * bytes, which the length check in DataCheck then rejects.
         */
        byte[] data = new byte[500];
        @Override
        public void run() {
            super.run();
            while (running) {
                try {
                    DatagramPacket dpt = new DatagramPacket(data, data.length);
                    // Blocks until a datagram arrives or the socket is closed.
                    SysApplication.getInstance().mDatagramSocket.receive(dpt);
                    // Processing happens before the next receive, so the shared buffer is not
                    // overwritten while the callback is still reading it.
                    UDPuserSessionCallback(dpt);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //本地通信
    public class UDPServerThread extends Thread{
        /**
         * Stopping clears this flag, but a thread blocked in receive ends only when its socket is
         * closed.
         */
        volatile boolean running = true;
        public void StopUDPServerThread(){
            running = false;
        }
        /**
         * Reused like the remote thread's buffer; this is safe only because the callback finishes
         * before the next receive.
         */
        byte[] data = new byte[500];
        public void run() {
            try {
                // A previous local socket is closed first so that port 50000 can be bound again.
                if(null != mDatagramSocketLocal){
                    mDatagramSocketLocal.close();
                    mDatagramSocketLocal=null;
                }
                // If binding fails, for example because the port is still in use, the
                // SocketException ends the thread and nothing is received locally.
                mDatagramSocketLocal = new DatagramSocket(50000);
                // Any IOException leaves this loop, because the catch is outside it; that is how
                // closing the socket in unInit ends the thread.
                while (running) {
                    DatagramPacket dpt = new DatagramPacket(data, data.length);
                    mDatagramSocketLocal.receive(dpt);
                    // Runs on this thread, so it can overlap with the same callback running on
                    // RemoteUDPServerThread; the queue matching inside takes the queue lock.
                    UDPuserSessionCallback(dpt);
                }

            } catch (SocketException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Holds the channel that SendThread picked most recently; only SendThread writes it in this
     * class.
     */
    CommonsNet commonNet = null;
    /**
     * Parses one 36-byte device record from a gateway page and appends it to
     * SysApplication.deviceList. Bytes 0 and 1 are the address, high byte first, so 0x01 0x2C
     * gives 300. Then come type, sub type and channel, a name length at byte 5 and the name from
     * byte 6. Returns false only for a bad name length.
     */
    private boolean GetDevData(byte[] devdata,Device mFdDevice) {
        // Both bytes are masked with 0xFF so that a byte above 0x7F adds to the address instead of
        // sign-extending it.
        short devaddress = (short) (((devdata[0] & 0xFF) << 8) | (devdata[1] & 0xFF));
        byte devtype = devdata[2];
        byte devsubtype = devdata[3];
        byte devchannel = devdata[4];
        // The bytes are signed, so a type or sub type of 0 or of 0x80 and above skips the record;
        // true is still returned.
        if (devtype > 0 && devsubtype > 0) {
            Device mDevice = new Device();
            mDevice.setDeviceType(devtype);
            mDevice.setDeviceAddress(devaddress);
            mDevice.setSubDeviceType(devsubtype);
            mDevice.setChannelInfo(devchannel);
            int namelength = devdata[5];
            // The name must fit in the record after the 6 header bytes: at most 30 bytes in a
            // 36-byte record, and never negative.
            if (namelength < 0 || namelength > devdata.length - 6) {
                return false;
            }
            byte[] devname = new byte[namelength];
            System.arraycopy(devdata, 6, devname, 0, namelength);
            try {
                mDevice.setDeviceName(new String(devname,"UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Added only to the in-memory list, not to the database.
            SysApplication.getInstance().deviceList.add(mDevice);
        }
        // A skipped record also returns true, so the caller cannot tell a skipped record from a
        // stored one.
        return true;
    }
    //给网关发送本地时间
    private void SendTimeToGateway(Device mdevice) {
        // Queues command 0x50 carrying the current time from SysApplication to the given device,
        // with its routing fields, so it gets retries and reply matching.
        byte[] data = SysApplication.getInstance()._getTimeFromCurrentTo();
        DevicePacket packet= DevicePacket.createGatewayPacket((byte)1,(byte)0x50, (short)data.length, (short)0, data);
        Message msg1 = Message.createMessage((byte)1, packet, mdevice.getMacAddress(),mdevice.getPassword(),mdevice.getSSID(),mdevice.getIDN(), mdevice.getIP(), mdevice.getPort(), context);
        msg1.setDevtype(mdevice.getDeviceType());
        getInstance().send(msg1);
        Log.i("SendTimeToGateway","SendTimeToGateway");
    }
    /**
     * Sends the same 0x50 time packet once, straight to the given IP on the device port through
     * the shared socket. It bypasses the queue, so there is no retry or matching, and it returns
     * true even when the send fails.
     */
    private boolean SendTimeForIP(String mIp) {
        byte[] data = SysApplication.getInstance()._getTimeFromCurrentTo();
        DevicePacket packet= DevicePacket.createGatewayPacket((byte)1,(byte)0x50, (short)data.length, (short)0, data);
        try {
            // Encoded from the same packet object, so the byte array and its length agree.
            DatagramPacket dp = new DatagramPacket(DevicePacket.encodePacket(packet), DevicePacket.encodePacket(packet).length,
                    InetAddress.getByName(mIp),iWiFisConstants.DEVICE_PORT);
            // Uses SysApplication's shared socket, so the reply comes back through
            // RemoteUDPServerThread.
            SysApplication.getInstance().mDatagramSocket.send(dp);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }
    //校验数据包的长度和校验和
    private boolean DataCheck(byte[] data,int datalength) {
        // Only two frame kinds are accepted, those whose first byte is 6 or 9; any other first
        // byte, or a null buffer, fails the check.
        if (null != data && (data[0] == 6 || data[0] == 9)) {
            short CheckSum = 0;
            // A frame starting with 9 is a wrapped remote frame. Byte 21 holds its payload length,
            // unsigned, and the total must be exactly 24 plus that length; since the total must be
            // over 24, the payload is at least 1 byte.
            if (data[0] == 9 && datalength > 24) {//本地搜素到的远程通信的数据
                // The & 0xFF makes lengths from 128 to 255 read as positive.
                int lenght = (data[21] & 0xFF);
                // The received length must match exactly; an extra or missing byte fails the
                // check.
                if (datalength == (24 + lenght)) {
                    int i=0;
                    // All bytes except the last are summed as signed values into a short. The
                    // short may wrap around, but its low 8 bits are still the sum mod 256, so
                    // wrapping does not change the result.
                    for (i = 0; i < (datalength - 1); i++) {
                        CheckSum += data[i];
                    }
                    // Only the low byte is compared. Example: if the sum comes to 0x1234, the
                    // frame's last byte must be 0x34.
                    byte datachecksum = (byte) (CheckSum & 0xFF);
                    if (datachecksum == data[i]) {
                        return true;
                    }
                }
            } else if (data[0] == 6 && datalength >= 17) {//不是转发的数据，只能网关的数据
                // A frame starting with 6 is a plain local frame, with its payload length at byte
                // 14 and a total of 17 plus that length. Example: byte 14 = 3 gives a 20-byte
                // frame whose checksum byte is at index 19.
                int lenght = (data[14] & 0xFF);
                if (datalength == (17 + lenght)) {
                    int i=0;
                    for (i = 0; i < (datalength - 1); i++) {
                        CheckSum += data[i];
                    }
                    byte datachecksum = (byte) (CheckSum & 0xFF);
                    if (datachecksum == data[i]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Runs only for a gateway entry itself (type 0x0a, sub type 0). It adds two child devices with
     * the gateway as parent, at addresses derived from the gateway's first two open parameters,
     * unless the database already has them. It returns true in every case.
     */
    boolean AddSensors(Device mdDevice) {
        if (mdDevice.getDeviceType() == 0x0a && mdDevice.getSubDeviceType() == 0) {//添加网关的时候，初始化气感和温度设备到数据库
            // The two parameter bytes come from the gateway record; this indexes the first two
            // bytes of that array.
            byte height = mdDevice.getOpenDevParams()[0];
            byte low = mdDevice.getOpenDevParams()[1];
            // The first address is the high byte shifted 8 left plus the low byte. Example: params
            // 0x12, 0x34 give 0x1234.
            short devs = (short) ((height << 8) | (low & 0xFF));
            // The second address adds 0x20 to the high byte, so params 0x12, 0x34 give 0x3234.
            short devsw = (short) (((height + 0x20) << 8) | (low & 0xFF));
            // If either address is zero, neither child is added.
            if (devs != 0x0000 && devsw != 0x0000) {//气感,温度
                if (!DatabaseManager.getInstance().findDeviceAddress(devs)) {
                    Device mDevices = new Device();
                    mDevices.setDeviceType((byte) 0x0a);
                    mDevices.setSubDeviceType((byte) 5);
                    mDevices.setChannelInfo((byte) 0x02);
                    mDevices.setDeviceAddress(devs);
                    mDevices.setFathDevIndex(mdDevice.getDeviceIndex());
                    // Name suffix counter: the first free name out of base, base1, base2 and so on
                    // is used.
                    int stri = 0;
                    String devicesname = context.getResources().getString(R.string.sensor);
                    // The loop ends on the first name the device list does not already hold, so
                    // each child gets a unique name.
                    while (true) {
                        String devicename_sub = mdDevice.getDeviceName() +"_" + devicesname;
                        if (stri > 0) {
                            devicename_sub = devicename_sub + stri;
                        }
                        // The name is checked against all saved names, so two gateways with the
                        // same name still give their children different names.
                        if(DatabaseManager.getInstance().findDeviceNameForList(devicename_sub)){
                            stri ++;
                        } else {
                            mDevices.setDeviceName(devicename_sub);
                            DatabaseManager.getInstance().addDevice(mDevices);
                            break;
                        }
                    }
                }
                // The second child repeats the steps for the first, with channel 3 and the
                // temperature-sensor string.
                if (!DatabaseManager.getInstance().findDeviceAddress(devsw)) {
                    Device mDevices = new Device();
                    mDevices.setDeviceType((byte) 0x0a);
                    mDevices.setSubDeviceType((byte) 5);
                    mDevices.setChannelInfo((byte) 0x03);
                    mDevices.setDeviceAddress(devsw);
                    mDevices.setFathDevIndex(mdDevice.getDeviceIndex());
                    int stri = 0;
                    String devicesname = context.getResources().getString(R.string.temperature_sensor);
                    while (true) {
                        String devicename_sub = mdDevice.getDeviceName() +"_" + devicesname;
                        if (stri > 0) {
                            devicename_sub = devicename_sub + stri;
                        }
                        if(DatabaseManager.getInstance().findDeviceNameForList(devicename_sub)){
                            stri ++;
                        } else {
                            mDevices.setDeviceName(devicename_sub);
                            DatabaseManager.getInstance().addDevice(mDevices);
                            break;
                        }
                    }
                }
            }
        }
        return true;
    }
    /**
     * Handles one received datagram. It checks the frame, removes the queued message the reply
     * answers (which stops its retries), then acts on the command byte. Both receive threads call
     * this, so it can run on two threads at once; only the queue matching is done under the lock.
     */
    void UDPuserSessionCallback(DatagramPacket packet) {
        // getData returns the whole reused receive buffer, so datalength below limits every check.
        byte[] data = packet.getData();
        byte command = 0;
        Log.i("+++","+++");
        // Frames that fail the check are dropped silently; no queued message is touched.
        int datalength = packet.getLength() ;
        // Only frames that pass the check reach the matching and command handling below.
        if (DataCheck(data,datalength)) {
            boolean bolisremote =false;
            DevicePacket DPacket = null;
            // Frames starting with 9 are remote replies. Their inner device frame is decoded only
            // when the remote payload is longer than 2 bytes.
            if (data[0] == 9) {//本地搜素到的远程通信的数据
                bolisremote =true;
                DeviceRemotePacket RemotePacket = DeviceRemotePacket.decodePacket(data);
                // A payload of 2 bytes or fewer is a status reply with no device frame. command
                // stays 0, and the switch below falls to default without touching DPacket.
                if (RemotePacket.getData().length > 2) {
                    DPacket = DevicePacket.decodePacket(RemotePacket.getData());
                    command = DPacket.getCommand();
                }
                // The reply is matched to a queued message by the sequence number, which
                // SendThread set from the message id.
                synchronized (lock) {
                    if (!mSendList.isEmpty()) {
                        for (Message msg : mSendList) {
                            if (null != msg) {
                                // At most one message is matched, thanks to the break, and it is
                                // removed whatever the status says.
                                if (msg.getId() == RemotePacket.getCommandsequence()) {
                                    SysApplication.getInstance().broadcastEvent(Event.EVENT_SENDDING_END, 0, null);
                                    // For a two-byte status reply starting with 0x01 to any
                                    // command but 0x76, the event is chosen first by the command
                                    // (0x11, 0x7D, 0x7B, 0x7E, the 0x33 group) and otherwise by
                                    // the second byte.
                                    if(msg.getCommandId() != 0x76 && RemotePacket.getData().length == 2 && RemotePacket.getData()[0] == 0x01){
                                        if(msg.getCommandId() == 0x11){
                                            SysApplication.getInstance().broadcastEvent(Event.EVENT_TIME_STATE, 0, null);
                                        } else if(msg.getCommandId() == 0X7D) {
                                            SysApplication.getInstance().broadcastEvent(Event.EVENT_GETDATA_FORGATEWAY_STAIT, 0, null);
                                        } else if(msg.getCommandId() == 0x7B) {
                                            SysApplication.getInstance().broadcastEvent(Event.EVENT_SETDATA_TOGATEWAY_STAIT, 0, null);
                                        } else if(msg.getCommandId() == 0x7E) { //查询模式
                                            SysApplication.getInstance().broadcastEvent(Event.EVENT_INPUT_SCENE, 0, null);
                                        } else if(msg.getCommandId() == 0x33 || msg.getCommandId() == 0x3D || msg.getCommandId() == 0x3F) { //设置模式
                                            SysApplication.getInstance().broadcastEvent(34, 0, null);
                                        } else if(RemotePacket.getData()[1] == 0x01) {
                                            SysApplication.getInstance().broadcastEvent(Event.EVENT_REMOTE_MACADDRESS_ERROR, RemotePacket.getData()[1], null);
                                        } else if(RemotePacket.getData()[1] == 0x02) {
                                            SysApplication.getInstance().broadcastEvent(Event.EVENT_REMOTE_PASSWORD_ERROR, RemotePacket.getData()[1], null);
                                        } else if(RemotePacket.getData()[1] == 0x03) {
                                            SysApplication.getInstance().broadcastEvent(Event.EVENT_REMOTE_REMOTEOPEN_ERROR, RemotePacket.getData()[1], null);
                                        }
                                    }
                                    // Removing the message here means SendThread neither retries
                                    // it nor reports it failed.
                                    mSendList.remove(msg);
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                // A local frame is decoded directly and matched to a queued message the same way,
                // but without the status-code handling.
                DPacket = DevicePacket.decodePacket(data);
                command = DPacket.getCommand();
                synchronized (lock) {
                    if (!mSendList.isEmpty()) {
                        for (Message msg : mSendList) {
                            // A local queue entry is never null, because send only adds real
                            // messages; the remote branch checks anyway.
                            if (msg.getId() == DPacket.getCommandsequence()) {
                                SysApplication.getInstance().broadcastEvent(Event.EVENT_SENDDING_END, 0, null);
                                mSendList.remove(msg);
                                break;
                            }
                        }
                    }
                }
            }
            // command is 0 when a remote reply carried no device frame, which leads to default.
            Log.i("command = ", "" + command);
            // Each case reads DPacket's data at fixed offsets. Cases that need extra state check
            // one-shot SysApplication flags, which are cleared on first use so a repeated reply is
            // ignored.
            switch (command){
                // A state update is accepted only with exactly 10 data bytes. It updates the first
                // matching in-memory device, with no database write, and broadcasts the MAC when
                // that device's index is above 0.
                case 0x01: //更新设备的当前状态
                    if(null != DPacket.getData() && DPacket.getDataLength() == 10) {
                        String strdevmac = null;
                        try {
                            strdevmac = new String(DPacket.getMacAddr(),"UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        if(null != strdevmac){
                            ArrayList<Device> alldeviceList = DatabaseManager.getInstance().getAllDeviceList().getmDeviceList();
                            if (alldeviceList != null && alldeviceList.size() > 0) {
                                int idevindex = 0;
                                for (int i = 0; i < alldeviceList.size(); i++) {
                                    Device mlDevice = alldeviceList.get(i);
                                    // The search stops at the first device that matches by MAC and
                                    // is accepted. A gateway (0x0a) match stops the search without
                                    // any update.
                                    if (Arrays.equals(mlDevice.getMacAddress(),DPacket.getMacAddr())) {
                                        if(mlDevice.getDeviceType() == 0x0a){
                                            break;
                                        }
                                        //窗帘的子设备按数据首字节区分
                                        if(mlDevice.getDeviceType() != 4
                                                || (mlDevice.getSubDeviceType() != 0
                                                && (DPacket.getData()[0] != (byte)0xC7 || mlDevice.getSubDeviceType() == 1)
                                                && (DPacket.getData()[0] == (byte)0xC7 || mlDevice.getSubDeviceType() != 1))){
                                            // A curtain (type 4) accepts only a sub-device with a
                                            // nonzero sub type: one whose data starts with 0xC7
                                            // goes to sub type 1, and other data to any other sub
                                            // type. Non-curtain devices take the first MAC match.
                                            // Only accepted devices set idevindex.
                                            idevindex = mlDevice.getDeviceIndex();
                                            // Every type except 12 and 13 simply takes the new 10
                                            // data bytes as its current parameters.
                                            if(mlDevice.getDeviceType() != 12 && mlDevice.getDeviceType() != 13){
                                                mlDevice.setCurrentParams(DPacket.getData());
                                                break;
                                            }
                                            // Types 12 and 13 merge bits 0 to 2 of parameter byte
                                            // 0: for each bit set in the mask at data[7], that bit
                                            // is copied from data[0]. Example: current 0b101, data
                                            // 0b010, mask 0b011 gives 0b110.
                                            byte bparam = mlDevice.getCurrentParams()[0];
                                            byte dparam = DPacket.getData()[0];
                                            byte cparam = DPacket.getData()[7];
                                            // Bits 3 to 7 and any bit not in the mask keep their
                                            // stored values.
                                            for (int m = 0; m < 3; m++) {
                                                byte MASK = (byte)(1 << m);
                                                if ((cparam & MASK) != 0) {
                                                    byte mak = (byte)(dparam & MASK);
                                                    if (mak != 0) {
                                                        bparam |= mak;
                                                    } else {
                                                        bparam = (byte)(bparam & ~MASK);
                                                    }
                                                }
                                            }
                                            // Written into the device's existing parameter array
                                            // in place, not into a copy.
                                            mlDevice.getCurrentParams()[0] = bparam;
                                            break;
                                        }
                                    }
                                }
                                // No update event is sent when no accepted device was found or its
                                // index is 0.
                                if(idevindex > 0){
                                    SysApplication.getInstance().broadcastEvent(Event.EVENT_MAIN_DEV_UPDATA, 1, DPacket.getMacAddr());
                                }
                            }
                        }
                    }
                    break;
                case 0x03:
                    // A device-info reply needs at least 20 data bytes, because the name length
                    // sits at offset 19. It is applied to the first saved device with the same
                    // MAC.
                    if(null != DPacket.getData() && null != DPacket.getMacAddr() && DPacket.getData().length >= 20) {
                        ArrayList<Device> alldeviceList = DatabaseManager.getInstance().getAllDeviceList().getmDeviceList();
                        if (alldeviceList != null && alldeviceList.size() > 0) {
                            Device mcdDevice = null;
                            //查询收到广播的mac是否设备中存在
                            for (int i = 0; i < alldeviceList.size(); i++) {
                                if (Arrays.equals(alldeviceList.get(i).getMacAddress(),DPacket.getMacAddr())) {
                                    mcdDevice = alldeviceList.get(i);
                                    break;
                                }
                            }
                            if(null != mcdDevice){
                                // Layout: bytes 0 and 1 address, 2 search flag, 3 remote flag, 4
                                // to 11 password, 12 to 14 open parameters, 15 image index, 16
                                // channel, 17 and 18 unused, 19 name length, then the name from
                                // byte 20.
                                int offset = 0;
                                short addr = (short) ((DPacket.getData()[offset++] & 0xFF) << 8);
                                addr = (short) (addr | (DPacket.getData()[offset++] & 0xFF));
                                mcdDevice.setDeviceAddress(addr);
                                mcdDevice.setOpenSearch(DPacket.getData()[offset++]);
                                mcdDevice.setOpenRemoteControl(DPacket.getData()[offset++]);
                                byte[] password =new byte[8];
                                System.arraycopy(DPacket.getData(),offset, password,0, 8);
                                mcdDevice.setPassword(password);
                                offset +=8;
                                byte[] openparams =new byte[3];
                                System.arraycopy(DPacket.getData(),offset, openparams,0, 3);
                                mcdDevice.setOpenDevParams(openparams);
                                offset += 3;
                                // The image index is stored only for switches and for type 8, and
                                // the channel only for type 8. Other types skip those bytes so the
                                // later offsets stay the same.
                                if(SysApplication.getInstance().IsSwitch(mcdDevice.getDeviceType()) || (mcdDevice.getDeviceType() == 8)){// 开关，遥控
                                    mcdDevice.setImgIndex(DPacket.getData()[offset++]);//展示的类型
                                } else {
                                    offset++;
                                }
                                if(mcdDevice.getDeviceType() == 8){//遥控
                                    mcdDevice.setChannelInfo(DPacket.getData()[offset++]);
                                } else {
                                    offset++;
                                }
                                // Skips the two unused bytes at offsets 17 and 18.
                                offset +=2;
                                // A zero or negative name length, or one longer than the remaining
                                // bytes, leaves the saved name unchanged.
                                int devnamelength = DPacket.getData()[offset++];
                                if(devnamelength > 0 && devnamelength <= DPacket.getData().length - offset){
                                    byte[] Devname =new byte[devnamelength];
                                    System.arraycopy(DPacket.getData(),offset, Devname,0, devnamelength);
                                    offset +=devnamelength;
                                    try {
                                        mcdDevice.setDeviceName(new String(Devname,"UTF-8"));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Saved through updateDeviceInfoSml and broadcast, even when the
                                // name was left unchanged.
                                DatabaseManager.getInstance().updateDeviceInfoSml(mcdDevice);
                                SysApplication.getInstance().broadcastEvent(Event.EVENT_MAIN_DEV_UPDATA, 1, DPacket.getMacAddr());
                            }
                        }
                    }
                    break;
                case 0x12:
                    // Timer data is forwarded only for the device in time_mDevice. A gateway child
                    // matches by the address in data bytes 0 and 1, and the case ends either way.
                    if(null != DPacket.getData() && null != SysApplication.getInstance().time_mDevice){
                        if(SysApplication.getInstance().time_mDevice.getDeviceType() == 0x0a){
                            short devaddress = (short) (((DPacket.getData()[0] & 0xFF) << 8) | (DPacket.getData()[1] & 0xFF));
                            if(devaddress == SysApplication.getInstance().time_mDevice.getDeviceAddress()){
                                SysApplication.getInstance().broadcastEvent(Event.EVENT_DEV_TIMER_UPDATA, 1, DPacket.getData());
                            }
                            break;
                        }
                        // Types 1, 0x0B, 8 and 4 match by MAC; a match forwards the data and ends
                        // the case.
                        if(SysApplication.getInstance().time_mDevice.getDeviceType() == 1 || SysApplication.getInstance().time_mDevice.getDeviceType() == 0x0B || SysApplication.getInstance().time_mDevice.getDeviceType() == 8 || SysApplication.getInstance().time_mDevice.getDeviceType() == 4){
                            if(Arrays.equals(SysApplication.getInstance().time_mDevice.getMacAddress(),DPacket.getMacAddr())){
                                SysApplication.getInstance().broadcastEvent(Event.EVENT_DEV_TIMER_UPDATA, 1, DPacket.getData());
                                break;
                            }
                        }
                        // A two- or three-way switch child matches when data byte 1 equals its sub
                        // type and the reply came from its parent's MAC.
                        if(SysApplication.getInstance().IsSwitchTwoAndThree(SysApplication.getInstance().time_mDevice.getDeviceType())){
                            if(DPacket.getData()[1] == SysApplication.getInstance().time_mDevice.getSubDeviceType()){
                                if(Arrays.equals(DatabaseManager.getInstance().getFathDeviceFordevList(SysApplication.getInstance().time_mDevice.getFathDevIndex()).getMacAddress(),DPacket.getMacAddr())){
                                    SysApplication.getInstance().broadcastEvent(Event.EVENT_DEV_TIMER_UPDATA, 1, DPacket.getData());
                                }
                            }
                        }
                    }
                    break;
                case 0x13:
                    // Like 0x12, but guarded by the one-shot boolNewgettime flag. The address sits
                    // at data bytes 1 and 2, the sub type at byte 2, and EVENT_TIME_STATE is
                    // raised.
                    if(null != DPacket.getData()){
                        // The flag is cleared before matching, so a reply for another device still
                        // uses up the pending query.
                        if(SysApplication.getInstance().boolNewgettime){//查询定时开关专用
                            SysApplication.getInstance().boolNewgettime = false;
                            if(null != SysApplication.getInstance().time_mDevice){
                                if(SysApplication.getInstance().time_mDevice.getDeviceType() == 0x0a){
                                    // Same address rule as in 0x12, shifted by one byte.
                                    short devaddress = (short) (((DPacket.getData()[1] & 0xFF) << 8) | (DPacket.getData()[2] & 0xFF));
                                    if(devaddress == SysApplication.getInstance().time_mDevice.getDeviceAddress()){
                                        SysApplication.getInstance().broadcastEvent(Event.EVENT_TIME_STATE, 1, DPacket.getData());
                                    }
                                    break;
                                }
                                if(SysApplication.getInstance().time_mDevice.getDeviceType() == 1 || SysApplication.getInstance().time_mDevice.getDeviceType() == 0x0B || SysApplication.getInstance().time_mDevice.getDeviceType() == 8 || SysApplication.getInstance().time_mDevice.getDeviceType() == 4){
                                    if(Arrays.equals(SysApplication.getInstance().time_mDevice.getMacAddress(),DPacket.getMacAddr())){
                                        SysApplication.getInstance().broadcastEvent(Event.EVENT_TIME_STATE, 1, DPacket.getData());
                                        break;
                                    }
                                }
                                if(SysApplication.getInstance().IsSwitchTwoAndThree(SysApplication.getInstance().time_mDevice.getDeviceType())){
                                    // Here the sub type is compared at data byte 2.
                                    if(DPacket.getData()[2] == SysApplication.getInstance().time_mDevice.getSubDeviceType()){
                                        if(Arrays.equals(DatabaseManager.getInstance().getFathDeviceFordevList(SysApplication.getInstance().time_mDevice.getFathDevIndex()).getMacAddress(),DPacket.getMacAddr())){
                                            SysApplication.getInstance().broadcastEvent(Event.EVENT_TIME_STATE, 1, DPacket.getData());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Commands 50, 60 and 62 (0x32, 0x3C, 0x3E) are mode replies. Each is passed on as
                // event 34 only while boolgetmode is set, and the flag is cleared on the first
                // one.
                case 50:
                    if(SysApplication.getInstance().boolgetmode){
                        SysApplication.getInstance().boolgetmode = false;
                        SysApplication.getInstance().broadcastEvent(34, 1, DPacket.getData());
                    }
                    break;
                case 60:
                    if(SysApplication.getInstance().boolgetmode){
                        SysApplication.getInstance().boolgetmode = false;
                        SysApplication.getInstance().broadcastEvent(34, 1, DPacket.getData());
                    }
                    break;
                case 62:
                    if(SysApplication.getInstance().boolgetmode){
                        SysApplication.getInstance().boolgetmode = false;
                        SysApplication.getInstance().broadcastEvent(34, 1, DPacket.getData());
                    }
                    break;
                // Command 82 (0x52): answered by sending the time directly to the sender's IP, but
                // only for local frames, since remote frames carry no usable source address.
                case (byte)82:
                    // Remote replies start with 9 in the raw buffer, so this test excludes them.
                    if(data[0] != 9){
                        String mIp = packet.getAddress().getHostAddress();
                        if (null != mIp) {
                            SendTimeForIP(mIp);
                        }
                    }
                    break;
                // One-shot reply to a device-type query, forwarded only while boolgetdevtype is
                // set.
                case (byte)0X7F:
                    if(SysApplication.getInstance().boolgetdevtype){
                        SysApplication.getInstance().boolgetdevtype = false;
                        SysApplication.getInstance().broadcastEvent(Event.EVENT_GET_POST_DEVTYPE, 1, DPacket.getData());
                    }
                    break;
                // A paged read from a gateway. Data bytes 0 and 1 give the total count, byte 2 the
                // page index, byte 3 the number of records in this page (0 to 5), and 36-byte
                // records follow from offset 4.
                case (byte)0X7B:
                    if(SysApplication.getInstance().boolgetpswdtogateway && null != DPacket.getData() && DPacket.getData().length >= 4){
                        // A page is accepted only if its index equals the expected ipackindex,
                        // which then goes up by one; duplicates and pages out of order are logged
                        // and dropped.
                        if(SysApplication.getInstance().ipackindex == DPacket.getData()[2]){
                            SysApplication.getInstance().ipackindex++;
                            Log.i("getDataForGateway_ipackindex = ", "" + SysApplication.getInstance().ipackindex);
                            // Pages run from 0 to 40; any other index, or a record count outside 0
                            // to 5, raises the failure event.
                            if((DPacket.getData()[2]) >= 0 && (DPacket.getData()[2]) <= 40){
                                int currpck = (DPacket.getData()[2]);
                                if(DPacket.getData()[3] >= 0 && DPacket.getData()[3] <= 5){
                                    Device mFathDev = SysApplication.getInstance().input_mDevice;
                                    if(null == mFathDev){
                                        SysApplication.getInstance().broadcastEvent(Event.EVENT_GETDATA_FORGATEWAY_STAIT,0,null);
                                    } else {
                                        // The total count is read as unsigned 16 bits, high byte
                                        // first.
                                        short devallnum = (short)((DPacket.getData()[0] << 8) | (DPacket.getData()[1] & 0xff));
                                        int allnum = devallnum & 0x000FFFF;
                                        byte[] mdevdata =new byte[36];
                                        // The loop also stops when the payload is too short for
                                        // the next full record, so a short page cannot read past
                                        // its end.
                                        for (int k =0 ; k<(DPacket.getData()[3]) && 4+(k+1)*36 <= DPacket.getData().length; k++){
                                            System.arraycopy(DPacket.getData(),4+k*36, mdevdata,0, 36);
                                            GetDevData(mdevdata,mFathDev);
                                        }
                                        // allpck is the index of the last page. Example: 12
                                        // devices gives 12 / 5 - 1 = 1, plus 1 for the remainder,
                                        // so 2, and pages 0, 1 and 2 hold 5, 5 and 2 records. Five
                                        // devices or fewer fit on the single page 0.
                                        int allpck = 0;
                                        if(allnum > 5){
                                            allpck = allnum /5 - 1;
                                            if ((allnum % 5) != 0) {
                                                allpck++;
                                            }
                                        }
                                        // Before the last page, the next page index is requested
                                        // with command 0x7D. Page 40 is the hard stop and ends the
                                        // read as finished.
                                        if(currpck < allpck){
                                            // Page 40 is the highest index accepted above, so no
                                            // further page is requested after it.
                                            if(currpck == 40){
                                                SysApplication.getInstance().broadcastEvent(Event.EVENT_GETDATA_FORGATEWAY_STAIT,1,null);
                                            } else {
                                                currpck++;
                                                DevicePacket packetget= DevicePacket.createGatewayPacket((byte)0x01,(byte)0x7D, (short)1, (short)0, new byte[]{(byte)currpck});
                                                Message msg = Message.createMessage((byte)1, packetget, mFathDev.getMacAddress(), mFathDev.getPassword(), mFathDev.getSSID(), mFathDev.getIDN(), mFathDev.getIP(), mFathDev.getPort(), context);
                                                getInstance().send(msg);
                                            }
                                        } else if(currpck == allpck){
                                            SysApplication.getInstance().broadcastEvent(Event.EVENT_GETDATA_FORGATEWAY_STAIT,1,null);
                                        }
                                        Log.i("getDataForGateway_currpck = ", "" + currpck);
                                    }
                                } else {
                                    SysApplication.getInstance().broadcastEvent(Event.EVENT_GETDATA_FORGATEWAY_STAIT,0,null);
                                }
                            } else {
                                SysApplication.getInstance().broadcastEvent(Event.EVENT_GETDATA_FORGATEWAY_STAIT,0,null);
                            }
                        } else {
                            Log.i("break:currpck","" +DPacket.getData()[2] );
                        }
                    }
                    break;
                // The gateway confirms a written page. Data byte 0 is the page it confirmed and
                // must equal ipackindex, which then goes up by one. The next page is then built
                // from the output device list and sent as command 0x7B, until the last page is
                // confirmed.
                case (byte)0X79:
                    if(SysApplication.getInstance().boolsetpswdtogateway){
                        // Unlike 0x7B, no payload length is checked here before data byte 0 is
                        // read.
                        if(SysApplication.getInstance().ipackindex == DPacket.getData()[0]){
                            SysApplication.getInstance().ipackindex++;
                            Log.i("setDataForGateway_ipackindex = ", "" + SysApplication.getInstance().ipackindex);
                            if((DPacket.getData()[0]) >= 0 && (DPacket.getData()[0]) <= 40){
                                int currpck = (DPacket.getData()[0]);
                                Device mFathDev = SysApplication.getInstance().input_mDevice;
                                if(null == mFathDev){
                                    SysApplication.getInstance().broadcastEvent(Event.EVENT_SETDATA_TOGATEWAY_STAIT,0,null);
                                } else {
                                    // The data is taken from the output device list at the time
                                    // each page is confirmed.
                                    ArrayList<Device> mDeviceList = DatabaseManager.getInstance().getoutputDeviceList().getmDeviceList();
                                    if(null != mDeviceList && mDeviceList.size() > 0){
                                        int idevallnum = mDeviceList.size();
                                        // At most 200 devices are written.
                                        if( idevallnum > 200)
                                            idevallnum = 200;
                                        short devallnum = (short) (idevallnum & 0xFFFF);
                                        byte hight = (byte)((devallnum >> 8) & 0xFF);
                                        byte low = (byte)(devallnum & 0xFF);
                                        // Same last-page formula as in the read. Example: 12
                                        // devices gives allpck 2.
                                        int allpck = 0;
                                        if(devallnum > 5){
                                            allpck = devallnum/5 -1 ;
                                            if((devallnum % 5) != 0){
                                                allpck++;
                                            }
                                        }
                                        // Confirming a page before the last moves on to the next
                                        // one. Confirming the last page, or page 40, raises the
                                        // finished event, and the break ends the switch.
                                        if(currpck < allpck){
                                            if(currpck == 40){
                                                SysApplication.getInstance().broadcastEvent(Event.EVENT_SETDATA_TOGATEWAY_STAIT,1,null);
                                                break;
                                            } else {
                                                currpck++;
                                            }
                                        } else if(currpck == allpck){
                                            SysApplication.getInstance().broadcastEvent(Event.EVENT_SETDATA_TOGATEWAY_STAIT,1,null);
                                            break;
                                        }
                                        Log.i("setDatatoGateway_currpck = ", "" + currpck);
                                        // Every page carries 5 devices except the last, which
                                        // carries the remainder. Example: 12 devices, page 1
                                        // confirmed, so page 2 holds devices 10 and 11.
                                        int sendDevnum =5;
                                        if(currpck == allpck){
                                            if(devallnum % 5 == 0){
                                                sendDevnum = 5;
                                            } else {
                                                sendDevnum = (devallnum % 5);
                                            }
                                        }
                                        // Payload: count high and low byte, page index and records
                                        // in the page, then one 36-byte record per device; 2
                                        // devices give 4 + 72 = 76 bytes.
                                        int senddatalen =4 + sendDevnum*36;
                                        byte[] sendData = new byte[senddatalen];
                                        sendData[0] = hight;
                                        sendData[1] = low;
                                        sendData[2] = (byte)(currpck);
                                        sendData[3] = (byte)sendDevnum;
                                        // j runs over the list from page × 5, while k runs over
                                        // record slots inside this page.
                                        for (int j=currpck*5, k=0;j< (currpck*5 + sendDevnum);j++,k++){
                                            short devtype = mDeviceList.get(j).getSubDeviceType();
                                            short devaddr = mDeviceList.get(j).getDeviceAddress();
                                            byte devsubtype = (byte)mDeviceList.get(j).getChannelInfo();
                                            // For sub type 7, the channel is clamped to the range
                                            // 1 to 3. Example: 0 becomes 1 and 5 becomes 3.
                                            if (devtype == 7) {
                                                if (devsubtype < 1) {
                                                    devsubtype = 1;
                                                } else if (devsubtype > 3) {
                                                    devsubtype = 3;
                                                }
                                            }
                                            // Record layout: address high and low byte, type, sub
                                            // type, channel, name length, then a 30-byte name
                                            // field padded with zeros.
                                            sendData[4+k*36] = (byte)(devaddr >> 8 );
                                            sendData[5+k*36] = (byte)(devaddr & 0xFF);
                                            sendData[6+k*36] = (byte) mDeviceList.get(j).getDeviceType();
                                            sendData[7+k*36] = (byte) devtype;
                                            sendData[8+k*36] = devsubtype;
                                            byte[] Devstrname =null;
                                            try {
                                                Devstrname = SysApplication.getInstance().FormatStringForByte(mDeviceList.get(j).getDeviceName().getBytes("UTF-8"));
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                            // Names longer than 30 bytes are cut to 30; the stored
                                            // length always matches the bytes copied.
                                            if(Devstrname.length > 30)
                                                sendData[9+k*36] = 30;
                                            else
                                                sendData[9+k*36] = (byte)(Devstrname.length);
                                            byte[] devname =new byte[30];
                                            System.arraycopy(Devstrname,0, devname,0, sendData[9+k*36]);
                                            System.arraycopy(devname,0,sendData,10+k*36,30);
                                        }
                                        // Sent through the queue, so each page gets retries until
                                        // the gateway confirms it.
                                        DevicePacket packetset= DevicePacket.createGatewayPacket((byte)0x01,(byte)0x7B, (short)sendData.length, (short)0, sendData);
                                        Message msg = Message.createMessage((byte)1, packetset, mFathDev.getMacAddress(), mFathDev.getPassword(), mFathDev.getSSID(), mFathDev.getIDN(), mFathDev.getIP(), mFathDev.getPort(), context);
                                        getInstance().send(msg);
                                    } else {
                                        SysApplication.getInstance().broadcastEvent(Event.EVENT_SETDATA_TOGATEWAY_STAIT,0,null);
                                    }
                                }
                            } else {
                                SysApplication.getInstance().broadcastEvent(Event.EVENT_SETDATA_TOGATEWAY_STAIT,0,null);
                            }
                        } else {
                            Log.i("break:currpck","" +DPacket.getData()[0] );
                        }
                    }
                    break;
                // Command 126 (0x7E): one-shot scene reply, forwarded as EVENT_INPUT_SCENE while
                // boolgetmode is set.
                case (byte)126:
                    if(SysApplication.getInstance().boolgetmode){
                        SysApplication.getInstance().boolgetmode = false;
                        SysApplication.getInstance().broadcastEvent(Event.EVENT_INPUT_SCENE, 1, DPacket.getData());
                    }
                    break;
                // Command 114 (0x72): a device reports its full record. Known devices get the
                // record merged into the database; unknown ones are handed to addNewDevice when
                // the phone is on an ordinary network. A pending Wi-Fi setup is marked successful
                // when the reporting MAC matches the one recorded for it.
                case (byte)114:
                    if(null != DPacket.getData()){
                        // SSID of the phone's current Wi-Fi, or null when not on Wi-Fi; the
                        // branches below depend on it.
                        byte[] SSID = SysApplication.getInstance()
                                .FormatStringForByte(SysApplication.getInstance().getWifiSSID(context));
                        boolean boolisiwifis = false;
                        try {
                            if(null != SSID && ((new String(SSID,"UTF-8")).indexOf("iWiFis") != -1 || (new String(SSID,"UTF-8")).indexOf("Inno") != -1)){
                                // On an SSID containing a marker substring, the first device to
                                // report has its MAC recorded. That same report then skips every
                                // database step below.
                                if(null == SysApplication.getInstance().GetDev_Macaddress()){
                                    boolisiwifis = true;
                                    SysApplication.getInstance().SetDev_Macaddress(DPacket.getMacAddr());
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // Built from the reported data; the MAC comes from the packet header, not
                        // from the data.
                        Device mDevice = Device.createDevice(DPacket.getData());
                        mDevice.setMacAddress(DPacket.getMacAddr());
                        // Only a local report on Wi-Fi stores the phone's SSID and the sender's IP
                        // on the device. Remote reports keep the saved values, copied in below.
                        if(null != SSID && !bolisremote){
                            mDevice.setSSID(SSID);
                            String mIp = packet.getAddress().getHostAddress();
                            try {
                                byte[] ip = SysApplication.getInstance().FormatStringForByte((mIp).getBytes("UTF-8"));
                                mDevice.setIP(ip);
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                        }
                        int iport = mDevice.getPort();
                        // A device reporting one particular IDN value is sent SetDNS with another
                        // value, and the UI is told through EVENT_SET_DNS_STAIT.
                        if(null != SSID && new String(mDevice.getIDN()).equals("203.0.113.10")){
                            SetDNS(mDevice,iport,"203.0.113.20");
                            SysApplication.getInstance().broadcastEvent(Event.EVENT_SET_DNS_STAIT, 0, null);
                        }
                        try {
                            //用户端软件时间发送给网关 不是iWiFis网络--->为本地请求路由器,网关非当前网络--->为远程通信
                            if(null != SSID && ((new String(SSID,"UTF-8")).indexOf("iWiFis") == -1 && (new String(SSID,"UTF-8")).indexOf("Inno") == -1)){
                                // Only a local report gets the time through the queue; remote
                                // reports do not.
                                if(!bolisremote){
                                    SendTimeToGateway(mDevice);
                                }
                                // A MAC already waiting in NewdeviceMap is skipped, so a device
                                // that keeps reporting is not added twice.
                                if(!boolisiwifis && !SysApplication.getInstance().NewdeviceMap.containsKey(mDevice.getMacAddress())){
                                    // Looks up the device by MAC with sub type 0, which is the
                                    // top-level entry rather than one of its children.
                                    Device mdDevice = DatabaseManager.getInstance().findDeviceMacForList(mDevice.getMacAddress(),(short)0);
                                    if(null == mdDevice){
                                        SysApplication.getInstance().addNewDevice(mDevice);
                                    } else {
                                        mDevice.setDeviceIndex(mdDevice.getDeviceIndex());
                                        if(null == mDevice.getDeviceName()){
                                            mDevice.setDeviceName(mdDevice.getDeviceName());
                                        }
                                        // Adds the two sensor children if this is a gateway entry
                                        // and they don't exist yet.
                                        AddSensors(mDevice);//气感和温度添加
                                        Device mdDevice_1 = null;
                                        Device mdDevice_2 = null;
                                        if(mdDevice.getDeviceType() == 4){//窗帘
                                            mdDevice_1 = DatabaseManager.getInstance().findDeviceMacForList(mDevice.getMacAddress(),(short)1);
                                            mdDevice_2 = DatabaseManager.getInstance().findDeviceMacForList(mDevice.getMacAddress(),(short)2);
                                        }
                                        // A remote report keeps the saved SSID and IP for the
                                        // device and both curtain children, so later
                                        // local-or-remote decisions use the last local values.
                                        if(bolisremote){
                                            mDevice.setSSID(mdDevice.getSSID());
                                            mDevice.setIP(mdDevice.getIP());
                                            if(null != mdDevice_1){
                                                mdDevice_1.setSSID(mdDevice.getSSID());
                                                mdDevice_1.setIP(mdDevice.getIP());
                                            }
                                            if(null != mdDevice_2){
                                                mdDevice_2.setSSID(mdDevice.getSSID());
                                                mdDevice_2.setIP(mdDevice.getIP());
                                            }
                                        }
                                        // Curtain child 1 gets parameters 0xC7 and report byte 7,
                                        // child 2 gets report bytes 0 to 4. 0xC7 is the first byte
                                        // that routes later 0x01 updates to sub type 1.
                                        if(mdDevice.getDeviceType() == 4){//窗帘
                                            if(null != mdDevice_1){
                                                byte[] OpenDevParams =new byte[8];
                                                OpenDevParams[0] = (byte)0xC7;
                                                OpenDevParams[1] = mDevice.getCurrentParams()[7];
                                                mdDevice_1.setCurrentParams(OpenDevParams);
                                                DatabaseManager.getInstance().updateDeviceInfo(mdDevice_1);
                                            }
                                            if(null != mdDevice_2){
                                                byte[] OpenDevParams =new byte[8];
                                                OpenDevParams[0] = mDevice.getCurrentParams()[0];
                                                OpenDevParams[1] = mDevice.getCurrentParams()[1];
                                                OpenDevParams[2] = mDevice.getCurrentParams()[2];
                                                OpenDevParams[3] = mDevice.getCurrentParams()[3];
                                                OpenDevParams[4] = mDevice.getCurrentParams()[4];
                                                mdDevice_2.setCurrentParams(OpenDevParams);
                                                DatabaseManager.getInstance().updateDeviceInfo(mdDevice_2);
                                            }
                                        }
                                        // The merged device is saved and its MAC broadcast so that
                                        // screens refresh.
                                        DatabaseManager.getInstance().updateDeviceInfo(mDevice);
                                        SysApplication.getInstance().broadcastEvent(Event.EVENT_MAIN_DEV_UPDATA, 1, DPacket.getMacAddr());
                                    }
                                }
                            } else if(!boolisiwifis && !SysApplication.getInstance().NewdeviceMap.containsKey(mDevice.getMacAddress())){
                                // Without an ordinary SSID, only devices already saved are
                                // updated; unknown devices are ignored here.
                                Device mdDevice = DatabaseManager.getInstance().findDeviceMacForList(mDevice.getMacAddress(),(short)0);
                                if(null != mdDevice){
                                    mDevice.setDeviceIndex(mdDevice.getDeviceIndex());
                                    Device mdDevice_1 = null;
                                    Device mdDevice_2 = null;
                                    if(mdDevice.getDeviceType() == 4){//窗帘
                                        mdDevice_1 = DatabaseManager.getInstance().findDeviceMacForList(mDevice.getMacAddress(),(short)1);
                                        mdDevice_2 = DatabaseManager.getInstance().findDeviceMacForList(mDevice.getMacAddress(),(short)2);
                                    }
                                    // With no Wi-Fi at all, the saved SSID and IP are kept for the
                                    // device and its curtain children.
                                    if(null == SSID){//不是本地网络
                                        mDevice.setSSID(mdDevice.getSSID());
                                        mDevice.setIP(mdDevice.getIP());
                                        if(null != mdDevice_1){
                                            mdDevice_1.setSSID(mdDevice.getSSID());
                                            mdDevice_1.setIP(mdDevice.getIP());
                                        }
                                        if(null != mdDevice_2){
                                            mdDevice_2.setSSID(mdDevice.getSSID());
                                            mdDevice_2.setIP(mdDevice.getIP());
                                        }
                                    }
                                    if(mDevice.getDeviceName() == null){
                                        mDevice.setDeviceName(mdDevice.getDeviceName());
                                    }
                                    if(mdDevice.getDeviceType() == 4){//窗帘
                                        if(null != mdDevice_1){
                                            byte[] OpenDevParams =new byte[8];
                                            OpenDevParams[0] = (byte)0xC7;
                                            OpenDevParams[1] = mDevice.getCurrentParams()[7];
                                            mdDevice_1.setCurrentParams(OpenDevParams);
                                            DatabaseManager.getInstance().updateDeviceInfo(mdDevice_1);
                                        }
                                        if(null != mdDevice_2){
                                            // On this path, child 2 gets a copy of the first 8
                                            // current parameter bytes rather than 5.
                                            mdDevice_2.setCurrentParams(mDevice.getCurrentParams());
                                            byte[] OpenDevParams =new byte[8];
                                            System.arraycopy(mDevice.getCurrentParams(),0,OpenDevParams,0,8);
                                            mdDevice_2.setCurrentParams(OpenDevParams);
                                            DatabaseManager.getInstance().updateDeviceInfo(mdDevice_2);
                                        }
                                    }
                                    DatabaseManager.getInstance().updateDeviceInfo(mDevice);
                                    SysApplication.getInstance().broadcastEvent(Event.EVENT_MAIN_DEV_UPDATA, 1, DPacket.getMacAddr());
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // Reports success for a pending Wi-Fi setup once, when the reporting MAC
                        // equals the recorded one, and then clears the pending flag.
                        if(SysApplication.getInstance().GetboolSendmsg() && null != SysApplication.getInstance().GetDev_Macaddress() && Arrays.equals(SysApplication.getInstance().GetDev_Macaddress(),DPacket.getMacAddr())){
                            SysApplication.getInstance().SetboolSendmsg(false);
                            SysApplication.getInstance().broadcastEvent(Event.EVENT_WIFI_SUCCESS, 1, null);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Queues command 0xC1 with an 18-byte payload to the given device, with the same routing
     * fields as other messages. Returns false only when the address string gives no bytes.
     */
    private boolean SetDNS(Device mdevice,int icurrport, String stripaddr) {
        //设置DNS
        byte[] bipaddr = null;
        int iplenght = 0;
        try {
            bipaddr = stripaddr.getBytes("UTF-8");
            iplenght = bipaddr.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (iplenght == 0 || null == bipaddr) {
            return false;
        }
        // The port is split high byte first; for example 8080 gives 0x1F and 0x90.
        byte portheight = (byte) (icurrport >> 8 & 0xff);
        byte portlow = (byte) (icurrport & 0xff);
        // Fixed 18-byte payload: two port bytes, a fixed 0x0F, then the address string's bytes
        // from index 3. Unused bytes stay zero.
        byte[] data = new byte[18];
        data[0] = portheight;
        data[1] = portlow;
        // This fixed value sits between the port and the address bytes.
        data[2] = 0x0F;
        for (int i = 0; i < iplenght; i++) {
            data[i + 3] = bipaddr[i];
        }

        // Command 0xC1 travels with the device's current routing fields, so it takes the local or
        // remote path like any other message.
        DevicePacket packet = DevicePacket.createGatewayPacket((byte) 0x01,
                (byte) 0xC1, (short) data.length, (short) 0, data);
        Message msg1 = Message.createMessage((byte) 1, packet,
                mdevice.getMacAddress(), mdevice.getPassword(),
                mdevice.getSSID(), mdevice.getIDN(), mdevice.getIP(),
                mdevice.getPort(), context);
        msg1.setDevtype(mdevice.getDeviceType());
        getInstance().send(msg1);
        // The return reports only that the message was queued, not that the device accepted it.
        return true;
    }
}
