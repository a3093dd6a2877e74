/*
 * Shared constants for the app: buffer and field sizes, directories on external storage, arrays of
 * drawable resource ids for icons, socket settings and device type codes. Fields declared in an
 * interface are implicitly public static final, so callers read them directly or by implementing
 * the interface. The directory strings and the two system-property values are computed once, when
 * the interface is first initialized, so they reflect the storage location and properties at that
 * moment.
 */
package com.soldavel.hls.datadeal;

import android.os.Environment;

import com.ValteNor.activity.R;

/**
 * iWiFis公用常量.
 */

public interface iWiFisConstants {
	
//*****************************************************************************************************
	//系统相关
	public final static byte DATA_TYPE = 1;						//数据类别
	public final static int DATABASE_VERSION = 7;					//数据库版本号
	public final static int NAME_BUFFER_SIZE = 30;				//设备名称最大值
	public final static int RECV_BUFFER_SIZE = 500;				//接收缓冲区大小
	public final static int TAKE_PHOTO = 1;
	public final static int CHOOSE_PICTURE = 2;					//拍照和选择图片
	/**
	 * A fraction from 0 to 1; 0.3 dims the background to thirty percent.
	 */
	public final static	float BGR_DIMAMOUNT = (float) 0.3;		//图片背景透明度
	public final static int IMG_MAX_NUM = 30;					//最多图片数
	
//*****************************************************************************************************
	//路径相关
	public final static String STR_IWIFIS_PATH = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ValteNor/";//预设目录
	public final static String STR_LOGO_PATH = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ValteNor/LogoImage/";//logo所在目录
	public final static String STR_SCENE_PATH = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ValteNor/SceneImage/";
	public final static String STR_DEV_PATH = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ValteNor/DeviceImage/";
	public final static String STR_BULB_IMG_PATH = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ValteNor/BulbImage/";
	
	/**
	 * Parallel to IMG_BOTTOM_MENU_CLICK: index i in both arrays names the normal and pressed image
	 * of the same menu item, and both have three entries.
	 */
	public final static int[] IMG_BOTTOM_MENU = new int[]
	{
		R.drawable.bottom_menu_a,R.drawable.bottom_menu_b,R.drawable.bottom_menu_d
	};
	public final static int[] IMG_BOTTOM_MENU_CLICK = new int[]
	{
		R.drawable.bottom_menu_a_click,R.drawable.bottom_menu_b_click,R.drawable.bottom_menu_d_click
	};//按下后效果背景

	/**
	 * Nine entries, the first two the same drawable; the group array below has eight.
	 */
	public final static int[] IMG_DEV_ZIGBEE = new int[]
	{
		 R.drawable.device_pic_border,R.drawable.device_pic_border,R.drawable.panel_pic,R.drawable.colortemp_pic,R.drawable.curtain_pic,R.drawable.rgbcw,R.drawable.rgbcw_m,R.drawable.switchcontr_3,R.drawable.switchcontr_4
	};
	
	public final static int[] IMG_GROUP_ZIGBEE = new int[]
	{
		 R.drawable.device_pic_border_group,R.drawable.device_pic_border_group,R.drawable.panel_group_pic,R.drawable.colortemp_group_pic,R.drawable.curtain_group_pic,R.drawable.rgbcw_group_pic,R.drawable.switchcontr_3_group,R.drawable.switchcontr_4_group
	};
	
	
	
	/**
	 * Ten interval images, the same count as NUM_TIMER_ALL_NUM.
	 */
	public final static int[] IMG_INTERVAL = new int[]
	{
		 R.drawable.time_interval_1,R.drawable.time_interval_2,R.drawable.time_interval_3,R.drawable.time_interval_4,R.drawable.time_interval_5,
		 R.drawable.time_interval_6,R.drawable.time_interval_7,R.drawable.time_interval_8,R.drawable.time_interval_9,R.drawable.time_interval_10
	};
	public final static int[] IMG_EFFECT_5 = new int[]
    {
		R.drawable.effect_a,R.drawable.effect_b,R.drawable.effect_c,R.drawable.effect_d,R.drawable.effect_e
    };
	
	/**
	 * Holds the first, fourth and fifth images of IMG_EFFECT_5.
	 */
	public final static int[] IMG_EFFECT_3 = new int[]
	    {
			R.drawable.effect_a,R.drawable.effect_d,R.drawable.effect_e
	    };
	
	/**
	 * Positions 2 and 4 reuse effect_a and effect_e from the plain set; only the other three
	 * differ.
	 */
	public final static int[] IMG_EFFECT_5_RGB = new int[]
    {
		R.drawable.effect_rgb_a,R.drawable.effect_rgb_b,R.drawable.effect_a,R.drawable.effect_rgb_d,R.drawable.effect_e
    };
	
//*****************************************************************************************************
	//套接字通信相关
	public final static int NUM_TIMER_ALL_NUM = 10;//  一个插座的总计时器数目
	public final static int NUM_DEVICE_PAIRING = 7;//配对设备的参数的个数
	public final static int NUM_DEVICE_CLOLR_POSITION = 4;
	public final static int NUM_DEVICE_PARAMS = 8;//设备参数的的个数  发送到插座的消息
	public final static int NUM_HONGW_DEV = 20;//支持的设备的个数
	
	public final static int NUM_DEVICE_PARAMS_OPEN = 3;// 在配对池里单个设备的参数的个数  发送到插座的消息  只有3个字节长度的消息
	public final static int NUM_ZIGBEE_DEV = 200;//支持的Zigbee设备的个数
	public final static int SSID_BUFFER_SIZE = 64;
	public final static int PASSWORD_BUFFER_SIZE = 8;
	public final static int IDN_BUFFER_SIZE = 20;
	public final static int MACADDR_BUFFER_SIZE = 12;

	// Settings (system properties of the same names), read once when the interface is first
	// initialized: the gateway's own access-point address and the port devices listen on.
	public final static String DEV_IP_ADDR = System.getProperty("DEV_IP_ADDR", "192.168.1.1");
	/**
	 * Integer.getInteger falls back to 50000 when the property is missing or cannot be parsed as
	 * an integer.
	 */
	public final static int DEVICE_PORT = Integer.getInteger("DEVICE_PORT", 50000);

	//设备处的值
	public final static int TYPE_DEV_SMART_SOCKET = 1;//插座
	public final static int TYPE_DEV_RGB_LIGHT = 4;//彩灯
	public final static int TYPE_DEV_CURTAIN = 8;//窗帘
	
	public final static int TYPE_DEV_ZIGBEE_GATEW = 10;//zigbee网关
	public final static int TYPE_DEV_SWITCH_ONE = 11;//一路
	public final static int TYPE_DEV_SWITCH_TWO = 12;//两路
	public final static int TYPE_DEV_SWITCH_THREE = 13;//三路
}
