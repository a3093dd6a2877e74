/*
 * Integer event codes, each distinct, that other code can pass and compare to tell socket errors,
 * send progress, remote-access failures, device discovery and gateway get/set waits apart.
 */
package com.soldavel.hls.datadeal;

/**
 * 事件定义
 */
public class Event {
	
	public final static int EVENT_SOCKET_NULL			= 0x0001;	//套接字错误
	public final static int EVENT_SEND_ERROR			= 0x0002;	//数据发送错误
	public final static int EVENT_SENDDING_BEGIN		= 0x0003;	//线程发送开始
	public final static int EVENT_REMOTE_PASSWORD_ERROR = 0x0004;	//远程密码错误
	public final static int EVENT_REMOTE_MACADDRESS_ERROR = 0x0005;	//远程mac地址错误
	public final static int EVENT_REMOTE_REMOTEOPEN_ERROR = 0x0006;	//远程未开启
	public final static int EVENT_SENDDING_END			= 0x0007;	//线程发送结束
	public final static int EVENT_WIFI_SUCCESS			= 0x0008;	//连接到网关通知
	public final static int EVENT_NEW_DEVICE			= 0x0009;	//发现新设备的通知
	
	/**
	 * The codes jump from 0x0009 to 0x0011 in hex, so 0x000A through 0x0010 are not used here.
	 */
	public final static int EVENT_DEV_TIMER_UPDATA		= 0x0011;
	public final static int EVENT_MAIN_DEV_UPDATA			= 0x0012;
	
	public final static int EVENT_TIME_STATE = 0x0013;//定时状态
	
	public final static int EVENT_GET_POST_DEVTYPE = 0x0014;//POST获取设备类型
	
	public final static int EVENT_DATA_SENDFINISH = 0x0015;//监控到发送消息
	
	public final static int EVENT_GETDATA_FORGATEWAY	= 0x0016;//主动向网关获取设备数据
	public final static int EVENT_SETDATA_TOGATEWAY		= 0x0017;//主动向网关设置设备数据
	
	/**
	 * The get-wait code is 0x0019 and the set-wait code just below is 0x0018, so the numbers do
	 * not follow the order of declaration.
	 */
	public final static int EVENT_GETDATA_FORGATEWAY_STAIT	= 0x0019;//向网关获取设备数据等待
	public final static int EVENT_SETDATA_TOGATEWAY_STAIT	= 0x0018;//向网关设置设备数据等待
	
	/**
	 * 0x0022 is declared before 0x0020, 0x0021 and 0x0023.
	 */
	public final static int EVENT_GETDATA_DEVMODE_STAIT = 0x0022;//获取设备模式数据
	public final static int EVENT_SCENE_INFO_STAIT		= 0x0020;	//场景信息更新
	public final static int EVENT_INPUT_SCENE			= 0x0021;	//输入场景数据
	public final static int EVENT_SET_DNS_STAIT			= 0x0023;	//设置DNS
}
