/*
 * Runs the splash screen and starts the app's networking. onCreate sets a background image, opens
 * Wi-Fi, prepares the shared UDP socket, the database and the device socket, and subscribes
 * mHandler to socket and gateway events. When an SSID is available it sends a discovery packet,
 * and SleepThread moves on to the gateway, guide or main screen after one second. The handler also
 * drives the gateway exchange: a confirmation dialog or a password dialog leads to
 * GetDataForGatewayThread, which either sends local devices or asks for the gateway's devices. The
 * static flags boolgetpswdtogateway and boolsetpswdtogateway in SysApplication link each later
 * status event to the request that started it.
 */
package com.ValteNor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ValteNor.activity.action.DataStorage;
import com.ValteNor.activity.action.SysApplication;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.datadeal.DevicePacket;
import com.soldavel.hls.datadeal.Event;
import com.soldavel.hls.datadeal.iWiFisConstants;
import com.soldavel.hls.socketconn.DeviceSocket;
import com.soldavel.hls.widgetcustom.CustomProgressDialog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

public class LogoActivity extends Activity {
	/**
	 * Paths of the three candidate logo files, checked in jpg, png, bmp order in onCreate and
	 * cleared in onDestroy.
	 */
	String sdpath1 = null;
	String sdpath2 = null;
	String sdpath3 = null;
	File file1 = null;
	File file2 = null;
	File file3 = null;

	/**
	 * mdialog holds either the exit prompt or the latest message from DialogShow, which cancels it
	 * before building a new one.
	 */
	Dialog mdialog = null;
	/**
	 * mdialog1 holds the gateway confirmation dialog or the password dialog, and stopmdialog1
	 * closes it.
	 */
	Dialog mdialog1 = null;
	/**
	 * mdialognewDev holds the prompt shown for a newly reported device.
	 */
	Dialog mdialognewDev = null;
	private CustomProgressDialog progressDialog = null;
	LayoutInflater inflater = null;
	
	/**
	 * Set in onCreate when the SSID contains either marker substring. It sends discovery to a
	 * fixed address and makes SleepThread open GateWayActivity.
	 */
	private boolean boolSetGateway = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logo);
		// Registers this activity with the app-wide registry, then asks the registry to drop the
		// main and timer-list activities by their class names.
		SysApplication.getInstance().addActivity(LogoActivity.this);
		SysApplication.getInstance().DelActivity(
				"com.ValteNor.activity.MainActivity");
		SysApplication.getInstance().DelActivity(
				"com.ValteNor.activity.TimerSetListActivity");
		DeviceSocket.getInstance().initsendlist();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout rllt = (RelativeLayout) findViewById(R.id.logo);

		sdpath1 = iWiFisConstants.STR_LOGO_PATH + "logo.jpg";
		sdpath2 = iWiFisConstants.STR_LOGO_PATH + "logo.png";
		sdpath3 = iWiFisConstants.STR_LOGO_PATH + "logo.bmp";
		file1 = new File(sdpath1);
		file2 = new File(sdpath2);
		file3 = new File(sdpath3);
		// The first existing file wins. If decoding throws, an error toast is shown and the layout
		// keeps its own background. If no file exists, the built-in logo drawable is used.
		if (file1.exists()) {
			try {
				rllt.setBackgroundDrawable(new BitmapDrawable(BitmapFactory
						.decodeFile(sdpath1)));
			} catch (Exception e) {
				Toast.makeText(LogoActivity.this,
						LogoActivity.this.getString(R.string.error),
						Toast.LENGTH_SHORT).show();
			}
		} else if (file2.exists()) {
			try {
				rllt.setBackgroundDrawable(new BitmapDrawable(BitmapFactory
						.decodeFile(sdpath2)));
			} catch (Exception e) {
				Toast.makeText(LogoActivity.this,
						LogoActivity.this.getString(R.string.error),
						Toast.LENGTH_SHORT).show();
			}
		} else if (file3.exists()) {
			try {
				rllt.setBackgroundDrawable(new BitmapDrawable(BitmapFactory
						.decodeFile(sdpath3)));
			} catch (Exception e) {
				Toast.makeText(LogoActivity.this,
						LogoActivity.this.getString(R.string.error),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			rllt.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.logo));
		}
		SysApplication.getInstance().openwifi(LogoActivity.this);
		try {
			// The socket is replaced when it is missing or reports not connected. A socket that
			// was never connect()ed reports false here, so it is replaced as well. The old socket
			// is closed first so its port is released.
			if(SysApplication.getInstance().mDatagramSocket==null||(!SysApplication.getInstance().mDatagramSocket.isConnected()))
			{
				if(SysApplication.getInstance().mDatagramSocket!=null)
				{
					SysApplication.getInstance().mDatagramSocket.close();
					SysApplication.getInstance().mDatagramSocket = new DatagramSocket();
				}
				else
				{
					SysApplication.getInstance().mDatagramSocket = new DatagramSocket();
				}
			}
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		// The database must be initialised before the device and scene lists are loaded from it.
		createSDCardDir();
		DatabaseManager.getInstance().DatabaseInit(this);
		DatabaseManager.getInstance().getDeviceList();
		DatabaseManager.getInstance().getSceneList();
		DeviceSocket.getInstance().init(LogoActivity.this);
		// Resets the add-device state: the add is marked over and no device MAC address is stored.
		SysApplication.getInstance().SetbolAddDevOver(true);
		SysApplication.getInstance().SetDev_Macaddress(null);
		// Each subscription is registered under the key "LogoActivity" and delivers to mHandler.
		// Every event id subscribed here has a case in the handler's switch.
		SysApplication.getInstance().subscibeEvent("LogoActivity",
				Event.EVENT_SOCKET_NULL, mHandler);
		SysApplication.getInstance().subscibeEvent("LogoActivity",
				Event.EVENT_SEND_ERROR, mHandler);
		SysApplication.getInstance().subscibeEvent("LogoActivity",
				Event.EVENT_REMOTE_PASSWORD_ERROR, mHandler);
		SysApplication.getInstance().subscibeEvent("LogoActivity",
				Event.EVENT_REMOTE_MACADDRESS_ERROR, mHandler);
		SysApplication.getInstance().subscibeEvent("LogoActivity",
				Event.EVENT_REMOTE_REMOTEOPEN_ERROR, mHandler);
		SysApplication.getInstance().subscibeEvent("LogoActivity",
				Event.EVENT_NEW_DEVICE, mHandler);
		SysApplication.getInstance().subscibeEvent("LogoActivity",
				Event.EVENT_SENDDING_BEGIN, mHandler);
		SysApplication.getInstance().subscibeEvent("LogoActivity",
				Event.EVENT_SENDDING_END, mHandler);
		SysApplication.getInstance().subscibeEvent("LogoActivity",
				Event.EVENT_GETDATA_FORGATEWAY, mHandler);
		SysApplication.getInstance().subscibeEvent("LogoActivity",
				Event.EVENT_SETDATA_TOGATEWAY, mHandler);
		SysApplication.getInstance().subscibeEvent("LogoActivity",
				Event.EVENT_GETDATA_FORGATEWAY_STAIT, mHandler);
		SysApplication.getInstance().subscibeEvent("LogoActivity",
				Event.EVENT_SETDATA_TOGATEWAY_STAIT, mHandler);
		SysApplication.getInstance().subscibeEvent("LogoActivity",
				Event.EVENT_SET_DNS_STAIT, mHandler);
		
		// Discovery runs only when an SSID can be read. SleepThread starts either way, so
		// navigation never waits on discovery.
		byte[] SSID = SysApplication.getInstance().getWifiSSID(this);
		if(SSID!=null)
		{
			String cuString = null;
			try {
				cuString = new String(SSID, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			// The match is a case-sensitive substring test on the UTF-8 decoded SSID. If decoding
			// failed, cuString stays null and the gateway flag stays false.
			if(cuString!=null&&((cuString.indexOf("iWiFis")!=-1)||cuString.indexOf("Inno")!=-1))
			{
				boolSetGateway=true;
			}
			sendFindDeviceThread sendfindthread = new sendFindDeviceThread();
			sendfindthread.start();
		}
		SleepThread sleepthread = new SleepThread();
		sleepthread.start();
	}

	/**
	 * An existing dialog is reused, and its message is set only when the dialog is created. A
	 * second call with different text while the dialog exists still shows the first text. The
	 * dialog is attached to the app's current activity.
	 */
	private void startProgressDialog(String strmsg) {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog
					.createDialog(SysApplication.getInstance()
							.getCurrentActivity());
			progressDialog.setMessage(strmsg);
		}
		progressDialog.show();
	}

	/**
	 * Dropping the reference makes the next startProgressDialog create a fresh dialog with the new
	 * message.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * The handler is created during construction on the main thread, so handleMessage runs on the
	 * UI thread and may build dialogs.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Socket and send failures stop the progress dialog. The remote errors below only show
			// a message and leave any progress dialog running.
			case Event.EVENT_SOCKET_NULL:
				LogoActivity.this.DialogShow(getResources().getString(
						R.string.send_socket_null));
				LogoActivity.this.stopProgressDialog();
				break;
			case Event.EVENT_SEND_ERROR:
				LogoActivity.this.DialogShow(getResources().getString(
						R.string.send_error));
				LogoActivity.this.stopProgressDialog();
				break;
			case Event.EVENT_REMOTE_PASSWORD_ERROR:
				LogoActivity.this.DialogShow(getResources().getString(
						R.string.password_error));
				break;
			case Event.EVENT_REMOTE_MACADDRESS_ERROR:
				LogoActivity.this.DialogShow(getResources().getString(
						R.string.macaddress_error));
				break;
			case Event.EVENT_REMOTE_REMOTEOPEN_ERROR:
				LogoActivity.this.DialogShow(getResources().getString(
						R.string.remote_open_error));
				break;
			case Event.EVENT_NEW_DEVICE:
				// A null device only marks the add as over. A real device opens the
				// confirm-or-discard prompt.
				Device newdevice = (Device) msg.obj;
				if (newdevice != null) {
					_reportNewDevice(newdevice);
				} else {
					SysApplication.getInstance().SetbolAddDevOver(true);
				}
				break;
			case Event.EVENT_SENDDING_BEGIN:
				LogoActivity.this.startProgressDialog(LogoActivity.this
						.getResources().getString(R.string.deal));
				break;
			case Event.EVENT_SENDDING_END:
				LogoActivity.this.stopProgressDialog();
				break;
			case Event.EVENT_GETDATA_FORGATEWAY:
				LogoActivity.this.stopProgressDialog();
				LogoActivity.this.stopmdialog1();
				LogoActivity.this.GetDataForGateway();
				break;
			case Event.EVENT_SETDATA_TOGATEWAY:
				// The stored password is compared against eight zero bytes. On a match, sending
				// starts at once. Any other value first asks for the password, with true selecting
				// the send-to-gateway request.
				byte[] pwd = new byte[8];
				if (SysApplication.getInstance().input_mDevice != null) {
					if (Arrays.equals(SysApplication.getInstance().input_mDevice
							.getPassword(), pwd)) {
						LogoActivity.this.startProgressDialog(LogoActivity.this
								.getResources().getString(R.string.deal));
						GetDataForGatewayThread getdataforgatewaythread = new GetDataForGatewayThread(
								true);
						getdataforgatewaythread.start();
					} else {
						GetGatewayPswd(true);
					}
				}
				break;
			case Event.EVENT_GETDATA_FORGATEWAY_STAIT:
				// The flag is true only after GetDataForGatewayThread started a fetch, so a status
				// event without that request is ignored. arg1 1 saves the fetched devices; any
				// other value discards them and reports an error. The flag is cleared in both
				// cases.
				if (SysApplication.boolgetpswdtogateway) {
					int msgarg = msg.arg1;
					if (msgarg == 1) {
						updatedatabaseThread updatethread = new updatedatabaseThread();
						updatethread.start();
					} else {
						SysApplication.getInstance().deviceList.clear();
						Log.i("deviceList", "clear");
						LogoActivity.this.stopProgressDialog();
						LogoActivity.this.DialogShow(LogoActivity.this
								.getResources().getString(
										R.string.getdata_forgateway_err));
					}
					SysApplication.boolgetpswdtogateway = false;
				}
				break;
			case Event.EVENT_SETDATA_TOGATEWAY_STAIT:
				// The same guard as the fetch case, for the send request. The progress dialog
				// stops before the result dialog is shown.
				if (SysApplication.boolsetpswdtogateway) {
					int msgarg = msg.arg1;
					LogoActivity.this.stopProgressDialog();
					if (msgarg == 1) {
						LogoActivity.this.DialogShow(LogoActivity.this
								.getResources().getString(R.string.outputsuccess));
					} else {
						LogoActivity.this.DialogShow(LogoActivity.this
								.getResources().getString(
										R.string.senddata_togateway_err));
					}
					SysApplication.boolsetpswdtogateway = false;
				}
				break;

			case Event.EVENT_SET_DNS_STAIT:
				// When arg1 is 0, DnsTipThread re-broadcasts event 35 with arg1 1 two seconds
				// later. That second event shows the DNS dialog.
				byte msgarg = (byte) msg.arg1;
				// arg1 is narrowed to a byte before the test, so an arg1 of 256 also counts as 0
				// and starts the delayed re-broadcast.
				if (msgarg == 0) {
					DnsTipThread th = new DnsTipThread();
					th.start();
				} else {
					LogoActivity.this.DialogShow(LogoActivity.this.getResources().getString(
							R.string.set_dns));
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens a confirmation dialog instead of leaving. Returning true consumes the key. OK
		// calls LoopThenExit and cancel only closes the dialog. Each press builds a new dialog and
		// replaces the reference in mdialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			View view = this.inflater.inflate(R.layout.msg_dialog, null);
			Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
			Button btn_no = (Button) view.findViewById(R.id.btn_cancel);
			TextView textinfor = (TextView) view.findViewById(R.id.textinfor);
			textinfor.setText(getResources().getString(R.string.finishask));
			mdialog = new Dialog(this, R.style.Theme_dialog);
			WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();
			lp.dimAmount = 0.3f;
			mdialog.getWindow().setAttributes(lp);
			mdialog.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			mdialog.setContentView(view);

			mdialog.setCancelable(true);
			mdialog.setCanceledOnTouchOutside(false);
			mdialog.show();
			btn_no.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					if ((mdialog != null) && (mdialog.isShowing())) {
						mdialog.cancel();
						mdialog = null;
					}
				}
			});
			btn_ok.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					if ((mdialog != null) && (mdialog.isShowing())) {
						mdialog.cancel();
						mdialog = null;
					}
					SysApplication.getInstance().LoopThenExit();
				}
			});
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Builds the discovery packet, sent to the gateway's own address or to the subnet broadcast address. */
	public DatagramPacket UDPScannerDevice(Context context) {
		String BroadcastAddress = null;
		DatagramPacket dp = null;
		// SSIDs containing "iWiFis" or "Inno" set boolSetGateway, which sends discovery to
		// DEV_IP_ADDR (192.168.1.1 unless set). Otherwise the address comes from the DHCP netmask
		// and the local IP.
		if(boolSetGateway)
		{
			BroadcastAddress=iWiFisConstants.DEV_IP_ADDR;
		}
		else
		{
			WifiManager wifii = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo d = wifii.getDhcpInfo();
			// The DHCP netmask integer is turned into a String and parsed back before
			// FormatString. execCalc combines that result with the local IP to produce the target
			// address.
			String s_netmask = String.valueOf(d.netmask);
			
			BroadcastAddress = SysApplication.getInstance().execCalc(
					SysApplication.getInstance().FormatString(Integer.parseInt(s_netmask)),
					SysApplication.getInstance().getLocalIpAddress(context));
		}
		
		try {

				// The discovery packet uses command byte 0x75 and carries no payload. encodePacket
				// runs twice, once for the bytes and once for their length. If the host cannot be
				// resolved, dp stays null and the caller sends nothing.
				DevicePacket packet = DevicePacket.createGatewayPacket((byte) 1,
						(byte) 0x75, (short) 0, (short) 0, null);
				dp = new DatagramPacket(DevicePacket.encodePacket(packet),
						DevicePacket.encodePacket(packet).length,
						InetAddress.getByName(BroadcastAddress),
						iWiFisConstants.DEVICE_PORT);
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return dp;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clears the file references and closes any dialogs this activity still holds. System.gc
		// is only a request to the runtime.
		sdpath1 = null;
		sdpath2 = null;
		sdpath3 = null;
		file1 = null;
		file2 = null;
		file3 = null;

		if (mdialog != null && mdialog.isShowing()) {
			mdialog.cancel();
			mdialog = null;
		}
		stopmdialog1();
		stopProgressDialog();
		System.gc();
	}

	/**
	 * Returns true only when the device address is not yet in the database, and only then stores
	 * the device. Before storing, it makes the name unique, sets type 0xa, takes the parent index
	 * from input_mDevice and assigns an ID.
	 */
	private boolean GetDevDataSaveDatabase(Device mDevice) {
		boolean isNew = false;
		if (DatabaseManager.getInstance().findDeviceAddress(
				mDevice.getDeviceAddress())) {
			isNew = false;
		} else {
			isNew = true;
			if (DatabaseManager.getInstance().findDeviceNameForList(
					mDevice.getDeviceName())) {
				// append the first free number to make the name unique
				int i = SysApplication.getInstance().iaddbeginnum;
				for (; DatabaseManager.getInstance().findDeviceNameForList(
						mDevice.getDeviceName() + i); i++) {
				}
				SysApplication.getInstance().iaddbeginnum = i;
				mDevice.setDeviceName(mDevice.getDeviceName() + i);
			}
			mDevice.setDeviceType((short) 0xa);
			mDevice.setFathDevIndex(SysApplication.getInstance().input_mDevice
					.getDeviceIndex());
			int idevid = DatabaseManager.getInstance().findDeviceIDForList(
					mDevice.getFathDevIndex(), iWiFisConstants.NUM_ZIGBEE_DEV);
			// A lookup result of 0 is stored as device ID 1. Any other result is used directly as
			// the ID.
			if (idevid == 0) {
				mDevice.setDeviceID((short) 1);
			} else {
				mDevice.setDeviceID((short) idevid);
			}
			DatabaseManager.getInstance().addDevice(mDevice);
		}
		return isNew;
	}

	/**
	 * Asks for confirmation before fetching the gateway's devices. OK follows the same
	 * zero-password test as the handler, but passes false to select the fetch request.
	 */
	private void GetDataForGateway() {
		View view = this.inflater.inflate(R.layout.msg_dialog, null);
		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		TextView textinfor = (TextView) view.findViewById(R.id.textinfor);
		textinfor
				.setText(getResources().getString(R.string.putintfor_getway));

		mdialog1 = new Dialog(SysApplication.getInstance()
				.getCurrentActivity(), R.style.Theme_dialog);
		WindowManager.LayoutParams lp = mdialog1.getWindow().getAttributes();
		lp.dimAmount = 0.3f;
		mdialog1.getWindow().setAttributes(lp);
		mdialog1.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mdialog1.setContentView(view);

		mdialog1.setCancelable(true);
		mdialog1.setCanceledOnTouchOutside(false);

		mdialog1.show();
		btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				stopmdialog1();
			}
		});
		btn_ok.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				stopmdialog1();
				byte[] pwd = new byte[8];
				if (SysApplication.getInstance().input_mDevice != null) {
					if (Arrays.equals(SysApplication.getInstance().input_mDevice
							.getPassword(), pwd)) {
						LogoActivity.this.startProgressDialog(LogoActivity.this
								.getResources().getString(R.string.deal));
						GetDataForGatewayThread getdataforgatewaythread = new GetDataForGatewayThread(
								false);
						getdataforgatewaythread.start();
					} else {
						GetGatewayPswd(false);
					}
				}
			}
		});
	}

	/**
	 * boolisset picks the request that runs after a correct password: true sends local devices to
	 * the gateway, false fetches the gateway's devices.
	 */
	private void GetGatewayPswd(final boolean boolisset) {
		View view = this.inflater.inflate(R.layout.verify_password, null);
		TextView textView1 = (TextView) view.findViewById(R.id.tv_name);
		textView1.setText(getResources()
				.getString(R.string.gateway_password));

		final EditText et = (EditText) view.findViewById(R.id.editText1);
		// The filter caps input at 8 characters, which matches the 8-byte array the password is
		// compared with.
		et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });

		CheckBox box = (CheckBox) view.findViewById(R.id.chkbox_select);
		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		Button btn_no = (Button) view.findViewById(R.id.btn_cancel);
		// Switching the input type moves the cursor, so the selection is put back at the end after
		// each toggle.
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (arg1) {
					et.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					et.setSelection(et.length());
				} else {
					et.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					et.setSelection(et.length());
				}
			}
		});
		et.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter hides the soft keyboard and is consumed, so no newline reaches the field.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager) v
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(
								v.getApplicationWindowToken(), 0);
					}
					return true;
				}
				return false;
			}
		});
		SysApplication.getInstance().SetEditType(et);

		mdialog1 = new Dialog(SysApplication.getInstance()
				.getCurrentActivity(), R.style.Theme_dialog);

		WindowManager.LayoutParams lp = mdialog1.getWindow().getAttributes();
		lp.dimAmount = 0.3f;
		mdialog1.getWindow().setAttributes(lp);
		mdialog1.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mdialog1.setCancelable(true);
		mdialog1.setCanceledOnTouchOutside(false);
		mdialog1.setContentView(view);
		mdialog1.show();
		btn_no.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				stopmdialog1();
			}
		});
		btn_ok.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				try {
					String str1 = et.getText().toString();
					// At least 6 characters are required. The UTF-8 bytes are copied into an
					// 8-byte array whose unused tail stays zero. For example, "123456" becomes six
					// digit bytes followed by two zero bytes before the comparison.
					if (str1 != null && str1.length() >= 6) {
						byte[] datas = str1.getBytes("UTF-8");
						byte[] data1s = new byte[8];
						System.arraycopy(datas, 0, data1s, 0, datas.length);
						if (SysApplication.getInstance().input_mDevice != null) {
							if (Arrays.equals(SysApplication.getInstance().input_mDevice
									.getPassword(), data1s)) {
								stopmdialog1();
								LogoActivity.this.startProgressDialog(LogoActivity.this.getResources().
										getString(R.string.deal));
								GetDataForGatewayThread getdataforgatewaythread = new GetDataForGatewayThread(
										boolisset);
								getdataforgatewaythread.start();
							} else {
								stopmdialog1();
								LogoActivity.this.DialogShow(LogoActivity.this
										.getResources().getString(
												R.string.pswd_err));
							}
						}
					} else {
						LogoActivity.this.DialogShow(LogoActivity.this
								.getResources().getString(
										R.string.password_err));
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Builds the new-device prompt on the current activity. Discard deletes the device through
	 * SysApplication and marks the add as over. Confirm opens AddDeviceActivity with the device as
	 * the "NewDevice" extra.
	 */
	private void _reportNewDevice(final Device mDevice) {
		View view = this.inflater.inflate(R.layout.msg_dialog, null);
		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		Button btn_no = (Button) view.findViewById(R.id.btn_cancel);
		TextView textinfor = (TextView) view.findViewById(R.id.textinfor);
		textinfor.setText(getResources().getString(R.string.find_newlighting));

		mdialognewDev = new Dialog(SysApplication.getInstance()
				.getCurrentActivity(), R.style.Theme_dialog);
		WindowManager.LayoutParams lp = mdialognewDev.getWindow()
				.getAttributes();
		lp.dimAmount = 0.3f;
		mdialognewDev.getWindow().setAttributes(lp);
		mdialognewDev.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mdialognewDev.setContentView(view);

		mdialognewDev.setCancelable(true);
		mdialognewDev.setCanceledOnTouchOutside(false);

		btn_no.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if ((mdialognewDev != null) && (mdialognewDev.isShowing())) {
					mdialognewDev.cancel();
					mdialognewDev = null;
				}
				SysApplication.getInstance().delDevice(mDevice);
				SysApplication.getInstance().SetbolAddDevOver(true);
			}
		});
		btn_ok.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if ((mdialognewDev != null) && (mdialognewDev.isShowing())) {
					mdialognewDev.cancel();
					mdialognewDev = null;
				}
				String className = SysApplication.getInstance()
						.getCurrentActivity().getComponentName().getClassName();
				Intent toAddIntent = new Intent(SysApplication.getInstance()
						.getCurrentActivity(), AddDeviceActivity.class);
				toAddIntent.putExtra("NewDevice", mDevice);
				// When MainActivity is in front, AddDeviceActivity is started for a result with
				// request code 0. Otherwise it is started plainly. The transition override is
				// applied to this activity, not the current one.
				if (className
						.equalsIgnoreCase("com.ValteNor.activity.MainActivity")) {
					SysApplication.getInstance().getCurrentActivity()
							.startActivityForResult(toAddIntent, 0);
				} else {
					SysApplication.getInstance().getCurrentActivity()
							.startActivity(toAddIntent);
				}
				LogoActivity.this.overridePendingTransition(0, 0);
			}
		});
		Activity curt = SysApplication.getInstance().getCurrentActivity();
		// When the current activity is finishing, the prompt is never shown and neither button can
		// run.
		if (!curt.isFinishing()) {
			mdialognewDev.show();
		}
	}

	/**
	 * The reference is cleared only when the dialog is showing. A dialog that was already
	 * dismissed keeps its reference.
	 */
	private void stopmdialog1() {
		if (mdialog1 != null && mdialog1.isShowing()) {
			mdialog1.cancel();
			mdialog1 = null;
		}
	}

	/**
	 * Creates the app folder under external storage if it is missing. The result of mkdirs is not
	 * checked.
	 */
	public void createSDCardDir() {

		File sdcardDir = Environment.getExternalStorageDirectory();
		String path = sdcardDir.getPath() + "/ValteNor";
		File path1 = new File(path);

		if (!path1.exists()) {

			path1.mkdirs();

		}

	}

	/**
	 * Cancels any dialog still showing in mdialog before building a one-button message dialog on
	 * the current activity. OK only closes it.
	 */
	private void DialogShow(String tip) {
		if ((mdialog != null) && (mdialog.isShowing())) {
			mdialog.cancel();
			mdialog = null;
		}
		View view = this.inflater.inflate(R.layout.msg_dialog_ok, null);
		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		TextView textinfor = (TextView) view.findViewById(R.id.textinfor);
		textinfor.setText(tip);
		mdialog = new Dialog(SysApplication.getInstance().getCurrentActivity(),
				R.style.Theme_dialog);
		WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();
		lp.dimAmount = 0.3f;
		mdialog.getWindow().setAttributes(lp);
		mdialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mdialog.setContentView(view);
		mdialog.setCancelable(true);
		mdialog.setCanceledOnTouchOutside(false);
		mdialog.show();
		btn_ok.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if ((mdialog != null) && (mdialog.isShowing())) {
					mdialog.cancel();
					mdialog = null;
				}
			}
		});
	}

	/**
	 * Waits one second and then chooses the next screen. A gateway SSID leads to GateWayActivity.
	 * Otherwise a false "GUIDE_INIT" flag leads to GuideActivity, and a true one leads to
	 * MainActivity with extra "mainactivity" set to 0. This activity then finishes.
	 */
	class SleepThread extends Thread {

		@Override
		public void run() {
			super.run();
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(boolSetGateway)
			{
				Intent intent = new Intent(LogoActivity.this,
						GateWayActivity.class);
				LogoActivity.this.startActivity(intent);
			}
			else
			{
				if (!DataStorage.getInstance(LogoActivity.this).getBoolean(
						"GUIDE_INIT")) {
					Intent intent = new Intent(LogoActivity.this,
							GuideActivity.class);
					LogoActivity.this.startActivity(intent);
				} else {
					Intent intent = new Intent(LogoActivity.this,
							MainActivity.class);
					intent.putExtra("mainactivity", 0);
					LogoActivity.this.startActivity(intent);
				}
			}
			LogoActivity.this.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			LogoActivity.this.finish();
		}
	}

	/**
	 * Sends the same discovery packet twice, three seconds apart, through the shared socket. An
	 * IOException on the first send skips the second.
	 */
	class sendFindDeviceThread extends Thread {

		@Override
		public void run() {
			super.run();
			DatagramPacket dp = UDPScannerDevice(LogoActivity.this);
			// Leaving the app closes the socket and drops the field; a closed socket only fails to send.
			DatagramSocket socket = SysApplication.getInstance().mDatagramSocket;
			try {
		 		if(dp!=null)
		 		{
		 			socket.send(dp);
		 			try {
						sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		 			socket.send(dp);
		 		}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs one gateway request off the UI thread. boolisset true sends local devices with command
	 * 0x7b. False asks for the gateway's devices with command 0x7d. The matching status flag is
	 * set before sending so the handler accepts the reply.
	 */
	class GetDataForGatewayThread extends Thread {
		boolean boolisset = false;

		public GetDataForGatewayThread(boolean boolisset) {
			super();
			this.boolisset = boolisset;
		}

		@Override
		public void run() {
			super.run();
			Device mFathDev = SysApplication.getInstance().input_mDevice;
			if (boolisset) {
				SysApplication.boolsetpswdtogateway = true;
				SysApplication.ipackindex = 0;
				ArrayList<Device> mDeviceList = DatabaseManager.getInstance()
						.getDeviceListofexceptGroup_output(mFathDev).getmDeviceList();
				if (mDeviceList.size() > 0) {
					// The count is masked to 16 bits and capped at NUM_ZIGBEE_DEV, then split into
					// high and low bytes.
					int idevall = (0xffff & mDeviceList.size());
					if (idevall > iWiFisConstants.NUM_ZIGBEE_DEV) {
						idevall = iWiFisConstants.NUM_ZIGBEE_DEV;
					}
					short devallnum = (short) idevall;
					byte hight = (byte) (devallnum >> 8 & 0xff);
					byte low = (byte) (devallnum & 0xff);
					byte Devicenum = 0;
					// Each packet carries at most 5 devices. Example: with 7 devices the header
					// reads 0, 7, 0, 5 and the buffer is 4 + 5 × 36 = 184 bytes. The packet-index
					// byte is always 0 here.
					if (devallnum >= 5) {
						Devicenum = (byte) 5;
					} else {
						Devicenum = (byte) devallnum;
					}

					// header: total count (2 bytes), packet index, devices in this packet; then 36 bytes per device
					int start_index = 4;
					int totalLength = 4 + Devicenum * 36;
					byte[] sendData = new byte[totalLength];
					sendData[0] = hight;
					sendData[1] = low;
					sendData[2] = 0;
					sendData[3] = Devicenum;
					for (int i = 0; i < Devicenum; i++) {
						short devaddr = mDeviceList.get(i)
								.getDeviceAddress();
						byte devsubtype = (byte) mDeviceList.get(i).getChannelInfo();
						short devtype = mDeviceList.get(i)
								.getSubDeviceType();
						// For sub-device type 7, the channel byte is clamped to the range 1 to 3
						// before it is written.
						if (devtype == 7) {
							if (devsubtype < 1) {
								devsubtype = 1;
							} else if (devsubtype > 3) {
								devsubtype = 3;
							}
						}
						// Each 36-byte record holds the address (high byte, low byte), the device
						// type, the sub-device type, the channel, the name length and 30 name
						// bytes.
						sendData[start_index + i * 36] = (byte) (devaddr >> 8 & 0xff);
						sendData[start_index + i * 36 + 1] = (byte) (devaddr & 0xff);
						sendData[start_index + i * 36 + 2] = (byte) (mDeviceList
								.get(i).getDeviceType());
						sendData[start_index + i * 36 + 3] = (byte) (devtype);
						sendData[start_index + i * 36 + 4] = devsubtype;

						byte[] Devstrname = null;
						byte[] devname = null;
						try {
							Devstrname = SysApplication.getInstance()
									.FormatStringForByte(
											mDeviceList.get(i).getDeviceName()
													.getBytes("UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// Names longer than 30 bytes are cut to 30. Shorter names are zero-padded
						// to 30 bytes by the fresh devname array.
						if (Devstrname.length > 30) {
							sendData[start_index + i * 36 + 5] = 30;
						} else {
							sendData[start_index + i * 36 + 5] = (byte) Devstrname.length;
						}
						devname = new byte[30];
						System.arraycopy(Devstrname, 0, devname, 0,
								sendData[start_index + i * 36 + 5]);
						System.arraycopy(devname, 0, sendData, start_index + i
								* 36 + 6,
								30);

					}

					DevicePacket packet = DevicePacket.createGatewayPacket(
							(byte) 0x1, (byte) 0x7b, (short) sendData.length,
							(short) 0, sendData);
					com.soldavel.hls.datadeal.Message msg = com.soldavel.hls.datadeal.Message
							.createMessage((byte) 0x01, packet,
									mFathDev.getMacAddress(),
									mFathDev.getPassword(), mFathDev.getSSID(),
									mFathDev.getIDN(), mFathDev.getIP(),
									mFathDev.getPort(),SysApplication.getInstance().getCurrentActivity());
					DeviceSocket.getInstance().send(msg);
				} else {
					// With no local devices, a send status of 0 is broadcast instead. Because
					// boolsetpswdtogateway is already true, the handler shows the send error.
					SysApplication
							.getInstance()
							.broadcastEvent(
									Event.EVENT_SETDATA_TOGATEWAY_STAIT,
									0, null);
				}
			} else {
				// Before fetching, this clears the shared device list, resets name numbering to 1
				// and the packet index to 0, and sets the fetch flag. The payload is a single zero
				// byte.
				SysApplication.getInstance().deviceList.clear();
				Log.i("deviceList", "clear");
				SysApplication.getInstance().iaddbeginnum = 1;
				SysApplication.ipackindex = 0;
				SysApplication.boolgetpswdtogateway = true;
				DevicePacket packet = DevicePacket.createGatewayPacket(
						(byte) 0x1, (byte) 0x7d, (short) 1, (short) 0,
						new byte[1]);
				com.soldavel.hls.datadeal.Message msg = com.soldavel.hls.datadeal.Message
						.createMessage((byte) 0x01, packet,
								mFathDev.getMacAddress(),
								mFathDev.getPassword(), mFathDev.getSSID(),
								mFathDev.getIDN(), mFathDev.getIP(),
								mFathDev.getPort(),SysApplication.getInstance().getCurrentActivity());
				DeviceSocket.getInstance().send(msg);
			}

		}
	}

	/**
	 * Saves each fetched device through GetDevDataSaveDatabase, where devices already known by
	 * address are skipped. It then clears the shared list and reports success.
	 */
	class updatedatabaseThread extends Thread {
		@Override
		public void run() {
			super.run();
			if (SysApplication.getInstance().deviceList != null) {
				if (SysApplication.getInstance().deviceList.size() > 0) {
					for (int i = 0; i < SysApplication.getInstance().deviceList
							.size(); i++) {
						GetDevDataSaveDatabase(SysApplication.getInstance().deviceList
								.get(i));
					}
				}
			}
			SysApplication.getInstance().deviceList.clear();
			Log.i("deviceList", "clear");
			LogoActivity.this.stopProgressDialog();
			String className = SysApplication.getInstance()
					.getCurrentActivity().getComponentName().getClassName();
			// If MainActivity is in front, it gets event 32 with arg1 1. Otherwise a success
			// dialog is shown from the UI thread.
			if (className
					.equals("com.ValteNor.activity.MainActivity")) {
				SysApplication
						.getInstance()
						.broadcastEvent(
								32,
								1, null);
			} else {
				// DialogShow builds views, so it is posted to the UI thread from this worker
				// thread.
				LogoActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						LogoActivity.this.DialogShow(LogoActivity.this.getResources().getString(
								R.string.inputsuccess));
					}
				});
			}
		}
	}
	
	class DnsTipThread extends Thread {
		@Override
		public void run() {
			super.run();
			// If the sleep is interrupted, the second DNS event is never broadcast and no DNS
			// dialog appears.
			try {
				sleep(2000);
				SysApplication.getInstance()
				.broadcastEvent(
						Event.EVENT_SET_DNS_STAIT,
						1, null);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
