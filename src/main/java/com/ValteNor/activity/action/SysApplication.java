/*
 * Holds app-wide state for the screens: the list of open activities and the one last resumed, an
 * event bus that maps an event id to tagged Handlers so socket threads can post
 * android.os.Messages to screens, and flags and maps shared while devices are added, paired and
 * timed. Helper methods read WiFi and network state, pick a message's connection way, format
 * addresses and times, handle photos and attach input filters to text fields. Until onCreate has
 * run, getInstance hands back a separate object that Android did not create.
 */
package com.ValteNor.activity.action;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import com.soldavel.hls.database.Device;
import com.soldavel.hls.datadeal.Message;
import com.soldavel.hls.datadeal.iWiFisConstants;
import com.soldavel.hls.socketconn.CommonsNet;
import com.soldavel.hls.socketconn.DeviceSocket;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用全局: the screens, the event bus between the socket threads and the screens, the network
 * state and the values the screens share.
 */
public class SysApplication extends Application {

	/**
	 * Set to the running application in onCreate; getInstance fills it with its own object only if
	 * asked earlier.
	 */
	private static SysApplication instance = null;

	/**
	 * Screens registered through addActivity, oldest first; every change synchronizes on the list
	 * itself, because lifecycle callbacks and callers both modify it.
	 */
	private final ArrayList<Activity> mActivityList = new ArrayList<Activity>();
	/**
	 * Set on each resume; when that screen is destroyed it moves to the newest listed screen, or
	 * null.
	 */
	private Activity mCurrentActivity = null;
	/**
	 * Event id to a map of subscriber tag to Handler; both levels are concurrent maps, so
	 * broadcastEvent can run on socket threads while screens subscribe.
	 */
	private final Map<Integer, Map<String, Handler>> mEventMap = new ConcurrentHashMap<Integer, Map<String, Handler>>();

	public DatagramSocket mDatagramSocket = null;

	public static int PacketNum = 0;					//待发送的配对包数
	public static boolean boolgetpswdtogateway = false;	//正在从网关获取设备
	public static boolean boolsetpswdtogateway = false;	//正在向网关设置设备
	public static int ipackindex = 0;					//当前包序号
	public static boolean boolgetdevtype = false;		//等待门铃类型
	public static Device time_mDevice = null;			//定时的设备
	/**
	 * Timer records by index, sized for NUM_TIMER_ALL_NUM entries; static, so every user of the
	 * class shares it.
	 */
	public static Map<Integer, byte[]> timerSetListMap = new HashMap<Integer, byte[]>(iWiFisConstants.NUM_TIMER_ALL_NUM);
	public boolean boolgetmode = false;
	public boolean boolNewgettime = false;
	public Device input_mDevice = null;					//导入导出的网关
	public ArrayList<Device> deviceList = new ArrayList<Device>(); //从网关导入的设备
	public int iaddbeginnum = 1;

	/**
	 * 新发现的设备, keyed by MAC; the keys are compared by content.
	 */
	public Map<byte[], Device> NewdeviceMap = new TreeMap<byte[], Device>(new Comparator<byte[]>() {
		@Override
		public int compare(byte[] a, byte[] b) {
			// Compares byte by byte as signed values, and the first difference decides, e.g. {1,2}
			// sorts before {1,3}; when one array is a prefix of the other the shorter comes first.
			// Equal contents therefore map to one entry, where a HashMap would key arrays by
			// identity.
			for (int i = 0; i < a.length && i < b.length; i++) {
				if (a[i] != b[i]) {
					return a[i] - b[i];
				}
			}
			return a.length - b.length;
		}
	});
	private boolean bolAddDevOver = true;
	private byte[] Dev_Macaddress = null;
	private boolean boolSendmsg = false;

	public static SysApplication getInstance() {
		// Before onCreate this makes a separate object, which onCreate then replaces in the field;
		// callers that kept the earlier one keep using it.
		if (instance == null) {
			instance = new SysApplication();
		}
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Published first, so getInstance returns this object from here on.
		instance = this;
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
				// Tracks the front screen for getCurrentActivity, whether or not it was added to
				// the list.
				mCurrentActivity = activity;
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			public void onActivityDestroyed(Activity activity) {
				synchronized (mActivityList) {
					mActivityList.remove(activity);
					// If the destroyed screen was the current one, the newest remaining listed
					// screen takes its place; e.g. with [A, B, C] and C destroyed, B becomes
					// current.
					if (mCurrentActivity == activity) {
						mCurrentActivity = mActivityList.isEmpty() ? null : mActivityList.get(mActivityList.size() - 1);
					}
				}
			}
		});
	}

	// ---------------------------------------------------------------- 界面

	public void addActivity(Activity activity) {
		synchronized (mActivityList) {
			// Duplicate adds are ignored, so each screen appears in the list once.
			if (!mActivityList.contains(activity)) {
				mActivityList.add(activity);
			}
		}
	}

	/**
	 * Finishes every listed screen of that class.
	 */
	public void DelActivity(String className) {
		synchronized (mActivityList) {
			// Iterates a copy, so removing from the list inside the loop does not throw
			// ConcurrentModificationException.
			for (Activity activity : new ArrayList<Activity>(mActivityList)) {
				if (activity.getComponentName().getClassName().equals(className)) {
					mActivityList.remove(activity);
					activity.finish();
				}
			}
		}
	}

	/**
	 * The screen last brought to the front.
	 */
	public Activity getCurrentActivity() {
		return mCurrentActivity;
	}

	/**
	 * Ends every screen and the sockets.
	 */
	public void LoopThenExit() {
		synchronized (mActivityList) {
			for (Activity activity : mActivityList) {
				activity.finish();
			}
			mActivityList.clear();
		}
		// The current screen is finished separately, since it may never have been added to the
		// list.
		if (mCurrentActivity != null) {
			mCurrentActivity.finish();
			mCurrentActivity = null;
		}
		// The sockets are closed only after every screen has been asked to finish.
		DeviceSocket.getInstance().unInit();
	}

	// ---------------------------------------------------------------- 事件

	public void subscibeEvent(String tag, int id, Handler handler) {
		Map<String, Handler> handlers = mEventMap.get(id);
		// The inner map is made on the first subscription to an id; subscribing again with the
		// same tag replaces its earlier Handler.
		if (handlers == null) {
			handlers = new ConcurrentHashMap<String, Handler>();
			mEventMap.put(id, handlers);
		}
		handlers.put(tag, handler);
	}

	public void removeEvent(String tag, int id) {
		Map<String, Handler> handlers = mEventMap.get(id);
		if (handlers != null) {
			// The inner map stays even when it becomes empty; broadcastEvent then simply finds no
			// handlers.
			handlers.remove(tag);
		}
	}

	/**
	 * Hands an android.os.Message (what = id, arg1, obj) to every subscriber of the id.
	 */
	public void broadcastEvent(int id, int arg1, Object obj) {
		Map<String, Handler> handlers = mEventMap.get(id);
		if (handlers != null) {
			for (Handler handler : handlers.values()) {
				// Each Handler gets its own Message with arg2 set to 0, delivered on that
				// Handler's thread, so a socket thread can reach a screen's thread; obj is the
				// same object for all of them.
				handler.obtainMessage(id, arg1, 0, obj).sendToTarget();
			}
		}
	}

	// ---------------------------------------------------------------- 网络

	/**
	 * The SSID of the WiFi the phone is on, without quotes, or null when it is on none.
	 */
	public byte[] getWifiSSID(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null || !wifiManager.isWifiEnabled()) {
			return null;
		}
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null || info.getSSID() == null) {
			return null;
		}
		String ssid = info.getSSID();
		// Android reports a named network in double quotes, so a quoted Home becomes Home; a name
		// without quotes is kept as it is.
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		// An empty name, the unknown-SSID marker and "0x" all count as not connected.
		if (ssid.length() == 0 || ssid.equals(WifiManager.UNKNOWN_SSID) || ssid.equals("0x")) {
			return null;
		}
		try {
			// Every Java platform supports UTF-8, so the catch below returns null only in theory.
			return ssid.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service counts as not connected.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The phone's address on the WiFi, dotted.
	 */
	public String getLocalIpAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// An address of 0 formats as 0.0.0.0.
		return FormatString(wifiManager.getConnectionInfo().getIpAddress());
	}

	/**
	 * An address as Android's WiFi classes give it (first byte lowest), dotted.
	 */
	public String FormatString(int value) {
		// Reads the low byte first; e.g. 0x0101A8C0 gives 192.168.1.1.
		return (value & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 24) & 0xFF);
	}

	/**
	 * 根据子网掩码和IP地址计算广播地址
	 */
	public String execCalc(String mask, String ip) {
		if (mask == null || ip == null) {
			return null;
		}
		String[] masks = mask.split("\\.");
		String[] ips = ip.split("\\.");
		// Anything other than four dotted parts gives null; a part that is not a number makes
		// parseInt throw NumberFormatException.
		if (masks.length != 4 || ips.length != 4) {
			return null;
		}
		StringBuilder broadcast = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			int part = (Integer.parseInt(ips[i]) | ~Integer.parseInt(masks[i])) & 0xFF;
			broadcast.append(i == 0 ? "" : ".").append(part);
		}
		return broadcast.toString();
	}

	/**
	 * The way out for a message: way 1, on the WiFi the device was found on, sends it to the
	 * device's IP on DEVICE_PORT; way 2, away from it with a network, goes through the relay
	 * server; null when there is no way out. The send thread marks the message remote when the
	 * current SSID differs from the device's.
	 */
	public CommonsNet JudgeConnWay(Message msg, boolean network, boolean wifi) {
		CommonsNet commonsNet = null;
		// All three conditions are needed for the local way; if any one fails, the relay way is
		// taken when network is true.
		if (wifi && !msg.getIsRemote() && msg.getIP() != null) {
			commonsNet = new CommonsNet();
			commonsNet.init(new String(msg.getIP()), iWiFisConstants.DEVICE_PORT, msg.getMacaddr(), msg.getPassword());
			commonsNet.setmConnWay((byte) 1);
		} else if (network) {
			commonsNet = new CommonsNet();
			// The relay way sets no host, port, MAC or password here.
			commonsNet.setmConnWay((byte) 2);
		}
		return commonsNet;
	}

	public void openwifi(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Does nothing when WiFi is already on or the service is missing.
		if (wifiManager != null && !wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	/**
	 * 当前时间, as command 0x50 carries it: year - 2000, month, day, hour, minute, second,
	 * day of the week (1 Sunday .. 7 Saturday).
	 */
	public byte[] _getTimeFromCurrentTo() {
		Calendar now = Calendar.getInstance();
		// Calendar counts months from 0, hence + 1: March is 2 in Calendar and 3 here.
		return new byte[] { (byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
				(byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
				(byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND),
				(byte) now.get(Calendar.DAY_OF_WEEK) };
	}

	/**
	 * The bytes before the first NUL; null for null, empty or NUL-first input.
	 */
	public byte[] FormatStringForByte(byte[] ary) {
		if (ary == null) {
			return null;
		}
		int i = 0;
		// Stops at the first zero byte or at the end; e.g. {'A','B',0,'C'} gives {'A','B'}, and an
		// array with no zero is copied whole.
		while (i < ary.length && ary[i] != '\0') {
			i++;
		}
		if (i == 0) {
			return null;
		}
		byte[] strValue = new byte[i];
		System.arraycopy(ary, 0, strValue, 0, i);
		return strValue;
	}

	// ---------------------------------------------------------------- 设备类型

	public boolean IsSwitch(short devtype) {
		return devtype == iWiFisConstants.TYPE_DEV_SWITCH_ONE || IsSwitchTwoAndThree(devtype);
	}

	public boolean IsSwitchTwoAndThree(short devtype) {
		return devtype == iWiFisConstants.TYPE_DEV_SWITCH_TWO || devtype == iWiFisConstants.TYPE_DEV_SWITCH_THREE;
	}

	// ---------------------------------------------------------------- 新设备

	public void addNewDevice(Device mDevice) {
		synchronized (NewdeviceMap) {
			// A device whose MAC has the same contents replaces the earlier entry, because of the
			// comparator.
			NewdeviceMap.put(mDevice.getMacAddress(), mDevice);
		}
	}

	public Device getDeviceformap() {
		synchronized (NewdeviceMap) {
			// Gives the entry with the smallest MAC in the comparator's order, not the first one
			// added.
			return NewdeviceMap.isEmpty() ? null : NewdeviceMap.values().iterator().next();
		}
	}

	public void delDevice(Device mDevice) {
		synchronized (NewdeviceMap) {
			// Removal also matches by MAC contents, so a new array holding the same bytes removes
			// the entry.
			NewdeviceMap.remove(mDevice.getMacAddress());
		}
	}

	public void SetbolAddDevOver(boolean over) {
		bolAddDevOver = over;
	}

	public boolean GetbolAddDevOver() {
		return bolAddDevOver;
	}

	public void SetDev_Macaddress(byte[] mac) {
		// Keeps the caller's array itself, not a copy.
		Dev_Macaddress = mac;
	}

	public byte[] GetDev_Macaddress() {
		return Dev_Macaddress;
	}

	public void SetboolSendmsg(boolean send) {
		boolSendmsg = send;
	}

	public boolean GetboolSendmsg() {
		return boolSendmsg;
	}

	// ---------------------------------------------------------------- 图片

	public boolean checkSDcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The id of the back camera, or -1 when there is none.
	 */
	public int FindBackCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Returns the lowest-numbered back camera when there are several.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * How far a photo is turned, in degrees, from its EXIF orientation.
	 */
	public int readPictureDegree(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Mirrored orientations and a missing tag fall to the default and count as 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			// An unreadable file also gives 0.
			return 0;
		}
	}

	public Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// The result is sized to the turned picture, so 90 or 270 swaps width and height; true
		// asks for filtering.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * The picture scaled to the given size.
	 */
	public Bitmap ImgRoom(Bitmap bitmap, int width, int height) {
		// A null picture or a size of zero or less hands the input back unchanged.
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	// ---------------------------------------------------------------- 输入

	/**
	 * Names are kept within NAME_BUFFER_SIZE bytes of UTF-8.
	 */
	public static class AdnNameLengthFilter implements InputFilter {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// The room left is the byte limit minus the UTF-8 size of the text kept before and
			// after the replaced range. E.g. with 2 bytes of room, two ASCII letters fit but a
			// 3-byte Chinese character does not.
			int keep = iWiFisConstants.NAME_BUFFER_SIZE - utf8Length(dest.subSequence(0, dstart))
					- utf8Length(dest.subSequence(dend, dest.length()));
			int i = start;
			// Grows the accepted prefix of the input one char at a time while its UTF-8 size stays
			// within the room.
			while (i < end && utf8Length(source.subSequence(start, i + 1)) <= keep) {
				i++;
			}
			// null accepts the whole input; otherwise only the prefix that fits is inserted, which
			// is empty when there is no room.
			return i == end ? null : source.subSequence(start, i);
		}

		private static int utf8Length(CharSequence text) {
			try {
				return text.toString().getBytes("UTF-8").length;
			} catch (UnsupportedEncodingException e) {
				return text.length();
			}
		}
	}

	/**
	 * Only 1-byte characters are taken.
	 */
	public void SetEditType(EditText et) {
		addFilter(et, new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				StringBuilder kept = new StringBuilder();
				for (int i = start; i < end; i++) {
					// Keeps only chars below 0x80, which is ASCII; e.g. pasting a1中 keeps a1.
					if (source.charAt(i) < 0x80) {
						kept.append(source.charAt(i));
					}
				}
				// null accepts the input as typed; a shorter result replaces it with the kept
				// chars.
				return kept.length() == end - start ? null : kept;
			}
		});
	}

	public void SetEditTypehour(EditText et) {
		// The filter's limit is 23 for hours and 59 for minutes.
		addFilter(et, new NumberFilter(23));
	}

	public void SetEditTypeminute(EditText et) {
		addFilter(et, new NumberFilter(59));
	}

	/**
	 * Digits only, the whole number at most max.
	 */
	private static class NumberFilter implements InputFilter {
		private final int max;

		NumberFilter(int max) {
			this.max = max;
		}

		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Builds the text as it would read after the edit, so the check also covers deletions
			// and pastes in the middle.
			String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
					+ dest.subSequence(dend, dest.length());
			if (!result.matches("[0-9]*") || (result.length() > 0 && Integer.parseInt(result) > max)) {
				// Returning an empty string rejects the whole edit; e.g. with max 23, typing 4
				// after 2 gives 24 and is refused, while an empty field passes.
				return "";
			}
			return null;
		}
	}

	private static void addFilter(EditText et, InputFilter filter) {
		// Appends to the field's existing filters instead of replacing them, so a limit set
		// earlier stays and the new filter runs last.
		InputFilter[] old = et.getFilters();
		InputFilter[] filters = new InputFilter[old.length + 1];
		System.arraycopy(old, 0, filters, 0, old.length);
		filters[old.length] = filter;
		et.setFilters(filters);
	}
}
