/*
 * Lets the user pick a nearby Wi-Fi network from a scan list and pass its name and password to a
 * gateway device over UDP, then joins the phone to that network and keeps announcing itself on it.
 * Initwifi runs from onCreate, or from the location-permission callback on API 23 and up. It
 * switches Wi-Fi on, starts a two-shot discovery send and fills listResult, which MyGatewayAdapter
 * draws. Tapping a row builds a byte payload, shows a progress dialog and starts JoinWifiThread.
 * That thread sends the payload, subscribes mHandler to EVENT_WIFI_SUCCESS, adds or enables the
 * network, and repeats UDPSetGatewayDevice while the shared send flag in SysApplication stays
 * true. mHandler closes the progress dialog and either opens MainActivity or shows a failure
 * dialog.
 */
package com.ValteNor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ValteNor.activity.action.SysApplication;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.datadeal.DevicePacket;
import com.soldavel.hls.datadeal.Event;
import com.soldavel.hls.datadeal.iWiFisConstants;
import com.soldavel.hls.widgetcustom.CustomProgressDialog;
import com.soldavel.hls.widgetcustom.WifiAdmin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class GateWayActivity extends Activity
{

	Button btn_sd_input = null;
	ListView mListView = null;
	MyGatewayAdapter gatewayadapter = null;
	
	private CustomProgressDialog progressDialog = null;
	WifiManager mWifiManager = null;
	ArrayList<String> SSIDList = new ArrayList<String>();
	
	RelativeLayout gateway_llt = null, basis_network = null, custom_network = null;
	Button update_wlan = null;
	WifiAdmin wifiadmin = null;
	WifiManager wifii = null;
	
	/**
	 * One field serves the password dialog, the exit confirmation and the failure dialog; every
	 * close path cancels it and sets it back to null.
	 */
	Dialog mdialog = null;
	LayoutInflater inflater = null;
	/**
	 * Matched again in onRequestPermissionsResult to recognise the answer to this screen's
	 * location request.
	 */
	private static final int REQUEST_PERMISSION_LOCATION_CODE = 1;

	/**
	 * Built on the main thread as a field initialiser, so handleMessage runs on the UI thread even
	 * though JoinWifiThread is the one that registers it.
	 */
	public Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			// Event 8 is subscribed by JoinWifiThread. It is removed first so that later broadcasts
			// of 8 are not handled again. The progress dialog closes for any arg1, but only 1
			// (success) or 0 (failure) changes the screen.
			case Event.EVENT_WIFI_SUCCESS:
				SysApplication.getInstance().removeEvent("GateWayActivity", Event.EVENT_WIFI_SUCCESS);
				stopProgressDialog();
				
				if (msg.arg1 == 1)
				{
					// The add-device flag is set before leaving, then MainActivity is opened with
					// extra "mainactivity" set to 0.
					SysApplication.getInstance().SetbolAddDevOver(true);															
					Intent intent = new Intent(GateWayActivity.this,MainActivity.class);
					intent.putExtra("mainactivity", 0);
					startActivity(intent);
					// Zero resources for both arguments turn off the transition animation.
					overridePendingTransition(0, 0);
					finish();																											
				}
				else if (msg.arg1 == 0)
				{
					DialogShow(getResources().getString(R.string.wifi_connt_filed));
				}
				
				break;
			default:
				break;
			}
			
		};
	};

	@TargetApi(Build.VERSION_CODES.M)
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gateway);
		
		findViewsById();

		// Kept in a field because the row-click handler and onKeyDown both inflate dialog layouts
		// from it.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		SysApplication.getInstance().addActivity(this);
		
		// The database is set up only if no helper exists yet, so reopening this screen reuses the
		// existing one.
		if(DatabaseManager.getInstance().mDBHelper == null)
		{
			DatabaseManager.getInstance().DatabaseInit(GateWayActivity.this);
		}
		
		// On API 23 and up the scan list needs location permission, so Wi-Fi setup waits for
		// checkPermission or the permission callback instead of running at once.
		if (Build.VERSION.SDK_INT >= 23)
		{
			checkPermission();
		}
		else
		{
			Initwifi();
		}
		
		// The adapter reads listResult directly; if permission is still pending, listResult is
		// null and the list shows zero rows.
		gatewayadapter = new MyGatewayAdapter();
		mListView.setAdapter(gatewayadapter);

		mListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3)
			{
				// The password layout is inflated on every tap, but it is only shown for protected
				// networks.
				View view = inflater.inflate(R.layout.verify_password, null);
				TextView textView = (TextView) view.findViewById(R.id.tv_name);
				// arg2 is the row position and indexes listResult the same way the adapter does.
				textView.setText(listResult.get(arg2).SSID.toString());
				final EditText et = (EditText) view.findViewById(R.id.editText1);
				CheckBox box = (CheckBox) view.findViewById(R.id.chkbox_select);
				Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
				Button btn_no = (Button) view.findViewById(R.id.btn_cancel);

				box.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton Arg0, boolean Arg1)
					{
						if (Arg1)
						{
							// Changing the input type switches the field between plain and masked
							// text, and setSelection then puts the cursor back at the end.
							et.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
							et.setSelection(et.length());
						}
						else
						{
							et.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
							et.setSelection(et.length());
						}

					}

				});

				et.setOnKeyListener(new OnKeyListener()
				{

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event)
					{
						boolean bol = false;
						
						// Consuming KEYCODE_ENTER hides the keyboard instead of passing
						// Enter on to the field.
						if (keyCode == KeyEvent.KEYCODE_ENTER)
						{
							InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							if (imm.isActive())
							{
								imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
							}
							bol = true;
						}
						return bol;
					}
				});

				// The capabilities text lists the security schemes, for example
				// "[WPA2-PSK-CCMP][ESS]", and it drives both the open check and the security byte
				// below.
				final String strcapa = listResult.get(arg2).capabilities;
				
				// the gateway's own access points are not offered as targets
				if (listResult.get(arg2).SSID.indexOf("iWiFis") == -1 && listResult.get(arg2).SSID.indexOf("Inno") == -1)
				{
					// Open networks skip the password dialog and start the join straight away with
					// type 1 and no password.
					if (checkwifiisopen(strcapa))
					{
						// payload: flag, security type, SSID length, SSID bytes, password length (0)
						byte[] data = new byte[4 + listResult.get(arg2).SSID.length()];
						data[0] = 0x01;
						data[1] = 0x00;
						// Example: SSID "Home" gives an 8-byte array [1, 0, 4, 'H', 'o', 'm', 'e',
						// 0]. Each char is cast to a single byte.
						data[2] = (byte) listResult.get(arg2).SSID.length();
						for (int i = 0; i < listResult.get(arg2).SSID.length(); i++)
						{
							data[i + 3] = (byte) listResult.get(arg2).SSID.charAt(i);
						}
						data[listResult.get(arg2).SSID.length() + 3] = 0x00;
						
						startProgressDialog();
						
						// A null password and type 1 select the open-network branch of
						// CreateWifiInfo in JoinWifiThread.
						JoinWifiThread joinThread = new JoinWifiThread(listResult.get(arg2).SSID, null, 1, data);
						joinThread.start();
						
					}
					else
					{
						mdialog = new Dialog(GateWayActivity.this, R.style.Theme_dialog);
						WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();
						lp.dimAmount = 0.3f;
						mdialog.getWindow().setAttributes(lp);
						mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
						// The dialog can be dismissed with back but not by touching outside it.
						mdialog.setCancelable(true);
						mdialog.setCanceledOnTouchOutside(false);
						
						mdialog.setContentView(view);
						mdialog.show();
						
						btn_no.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								
								if (mdialog != null && mdialog.isShowing())
								{
									mdialog.cancel();
									mdialog = null;
								}
								
							}
						});

						btn_ok.setOnClickListener(new OnClickListener()
						{
							@SuppressWarnings("static-access")
							@Override
							public void onClick(View v)
							{
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
								// The 1 to 32 character SSID check applies only on this protected
								// path; a failing SSID shows a toast, and the dialog closes in
								// both cases.
								if (listResult.get(arg2).SSID != null && listResult.get(arg2).SSID.length() >= 1 && listResult.get(arg2).SSID.length() <= 32)
								{

									String strpswd = et.getText().toString();
									// Two numbering schemes are used. itype goes to CreateWifiInfo
									// as 1 open, 2 WEP, 3 WPA, while data[1] goes to the device as
									// 0, 1, 2. WPA is tested first, so capabilities naming both
									// count as WPA.
									int itype = 3;
									
									// payload: flag, security type, SSID length, SSID bytes, password length, password bytes
									byte[] data = new byte[4 + listResult.get(arg2).SSID.length() + strpswd.length()];
									data[0] = 0x01;

									if (strcapa.contains("WPA") || strcapa.contains("wpa"))
									{
										data[1] = 0x02;
										itype = 3;
									}
									else
									{
										if (strcapa.contains("WEP") || strcapa.contains("wep"))
										{
											data[1] = 0x01;
											itype = 2;
										}
										else
										{
											data[1] = 0x00;
											itype = 1;
										}
									}

									data[2] = (byte) listResult.get(arg2).SSID.length();
									for (int i = 0; i < listResult.get(arg2).SSID.length(); i++)
									{
										data[i + 3] = (byte) listResult.get(arg2).SSID.charAt(i);
									
									}
									data[listResult.get(arg2).SSID.length() + 3] = (byte) strpswd.length();
									for (int i = 0; i < strpswd.length(); i++)
									{
										data[listResult.get(arg2).SSID.length() + 4 + i] = (byte) strpswd.charAt(i);										
									}
									
									startProgressDialog();
									
									JoinWifiThread joinThread = new JoinWifiThread(listResult.get(arg2).SSID, strpswd, itype, data);
									joinThread.start();
									
								}
								else
								{
									Toast.makeText(GateWayActivity.this, getResources().getString(R.string.wifi_lag), Toast.LENGTH_SHORT).show();
								}

								if (mdialog != null && mdialog.isShowing())
								{
									mdialog.cancel();
									mdialog = null;
								}
							}
						});
					}
				}
			}
		});
		
		// The refresh button checks location permission again and asks for it if it is missing.
		// Otherwise it reloads listResult from wifiadmin and redraws the list.
		btn_sd_input.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				
				if (Build.VERSION.SDK_INT >= 23)
				{
					if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					{
						requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_PERMISSION_LOCATION_CODE);
					}
					else
					{
						if(gatewayadapter != null)
						{
							if (SSIDList != null)
							{
								SSIDList.clear();
							}
							
							listResult = wifiadmin.getWifiList();
							if (listResult != null && listResult.size() > 0)
							{
								for (int i = 0; i < listResult.size(); i++)
								{
									SSIDList.add(listResult.get(i).SSID);
								}
							}
							gatewayadapter.notifyDataSetChanged();
						}
					}
				}
				else
				{
					if(gatewayadapter != null)
					{
						if (SSIDList != null)
						{
							SSIDList.clear();
						}
						
						listResult = wifiadmin.getWifiList();
						if (listResult != null && listResult.size() > 0)
						{
							for (int i = 0; i < listResult.size(); i++)
							{
								SSIDList.add(listResult.get(i).SSID);
							}
						}
						gatewayadapter.notifyDataSetChanged();
					}
				}
				
			}
		});
		
	}
	
	/**
	 * This is the only source for both the adapter rows and the click handler; Initwifi and
	 * refresh replace it, and onDestroy clears and nulls it.
	 */
	private List<ScanResult> listResult;

	/**
	 * Rows are bound purely by position into listResult; getItem and getItemId return fixed
	 * placeholders.
	 */
	class MyGatewayAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return listResult == null ? 0 : listResult.size();
		}

		@Override
		public Object getItem(int arg0)
		{
			return null;
		}

		@Override
		public long getItemId(int arg0)
		{
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2)
		{
			View view = arg1;
			// A recycled row view is reused when the list supplies one, and a new one is inflated
			// only otherwise.
			if(view == null)
			{
				view = LayoutInflater.from(GateWayActivity.this).inflate(R.layout.wifi_list_item, null);
			}
			TextView ssid_text = (TextView)view.findViewById(R.id.skjnjg);
			ImageView img_signal = (ImageView) view.findViewById(R.id.signal_img);
			ImageView img_signal_pswd = (ImageView) view.findViewById(R.id.signal_pswd);
			ssid_text.setText(listResult.get(arg0).SSID);
			// level is in dBm. The buckets are 0 to -50 for signal_4, -51 to -70 for signal_3 and
			// -71 to -100 for signal_2, with anything else, including positive values, giving
			// signal_1. For example, -65 shows signal_3.
			int i_level = listResult.get(arg0).level;
			
			if(i_level <= 0 && i_level >= -50)
			{
				img_signal.setImageResource(R.drawable.signal_4);
			}
			else if (i_level < -50 && i_level >= -70)
			{
				img_signal.setImageResource(R.drawable.signal_3);
			}
			else if (i_level < -70 && i_level >= -100)
			{
				img_signal.setImageResource(R.drawable.signal_2);
			}
			else
			{
				img_signal.setImageResource(R.drawable.signal_1);
			}
			
			// The lock icon is hidden only when checkwifiisopen finds no WPA or WEP in the
			// capabilities.
			if (checkwifiisopen(listResult.get(arg0).capabilities))
			{
				img_signal_pswd.setVisibility(View.GONE);
			}
			else
			{
				img_signal_pswd.setVisibility(View.VISIBLE);
			}
			return view;
		}	
	}
	
	/**
	 * Sends the discovery packet to the fixed device address at most twice, two seconds apart.
	 * Each send happens only while no device MAC is stored yet.
	 */
	class sendFindDeviceThread extends Thread
	{
		@Override
		public void run()
		{	
			super.run();
			DatagramPacket dp = null;	
			dp = UDPScannerDevice(GateWayActivity.this);
			// Leaving the app closes the socket and drops the field; a closed socket only fails to send.
			DatagramSocket socket = SysApplication.getInstance().mDatagramSocket;
			// A null packet means the address lookup failed, and then nothing is sent and there is
			// no wait.
			if (dp != null)
			{
				if (SysApplication.getInstance().GetDev_Macaddress() == null)
				{
					try
					{
						socket.send(dp);	
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}			
				}
				try
				{
					sleep(2000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				if (SysApplication.getInstance().GetDev_Macaddress() == null)
				{
					try
					{
						socket.send(dp);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}		
			}
		}
	}
	
	
	/**
	 * Builds command 117 with no payload, aimed at DEV_IP_ADDR on DEVICE_PORT. An
	 * UnknownHostException is printed and null is returned.
	 */
	public DatagramPacket UDPScannerDevice(Context context)
	{
		DatagramPacket dp = null;
		String BroadcastAddress;
		BroadcastAddress = iWiFisConstants.DEV_IP_ADDR;
		
		try
		{
			
				DevicePacket packet = DevicePacket.createGatewayPacket((byte) 1, (byte) 117, (short) 0, (short) 0, null);

				dp = new DatagramPacket(DevicePacket.encodePacket(packet), DevicePacket.encodePacket(packet).length, InetAddress.getByName(BroadcastAddress), iWiFisConstants.DEVICE_PORT);
		
		} catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		return dp;
	}
	
	 /**
	  * Runs the join sequence off the UI thread. Its fields hold the SSID, password (null for open
	  * networks), CreateWifiInfo type and device payload chosen by the click handler.
	  */
	 class JoinWifiThread extends Thread
	{
		String ssid = null;
		String pswd = null;
		int Type = 0;
		byte[] data = null;
		
		public JoinWifiThread(String ssid, String pswd, int Type, byte[] data)
		{
			this.ssid = ssid;
			this.pswd = pswd;
			this.Type = Type;
			this.data = data;
		}
		
		@Override
		public void run()
		{	
			super.run();
			// onDestroy drops the field while this thread may still be sleeping below.
			WifiAdmin wifiadmin = GateWayActivity.this.wifiadmin;
			boolean issuccess = false;
			
			// The payload length goes in the packet's length field and the bytes follow as its
			// body. Send or lookup failures are only printed, and the thread carries on.
			DevicePacket packet = DevicePacket.createGatewayPacket((byte) 1, (byte) 112, (short) data.length, (short) 0, data);		
			
			DatagramPacket dp = null;
			try
			{
				dp = new DatagramPacket(DevicePacket.encodePacket(packet), DevicePacket.encodePacket(packet).length, InetAddress.getByName(iWiFisConstants.DEV_IP_ADDR), iWiFisConstants.DEVICE_PORT);
				SysApplication.getInstance().mDatagramSocket.send(dp);
			}
			catch (UnknownHostException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}	
			
			// Subscribing after the send means mHandler receives every later EVENT_WIFI_SUCCESS
			// broadcast, including this thread's own failure broadcast at the end.
			SysApplication.getInstance().subscibeEvent("GateWayActivity", Event.EVENT_WIFI_SUCCESS, mHandler);
			
			try
			{
				// Five seconds pass before the phone's own Wi-Fi configuration is touched.
				sleep(5000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			// On API 23 and up, a configuration already saved for this SSID is found through
			// IsExists and enabled. A new one is created only when none exists. Below 23 a new
			// configuration is always added.
			if (Build.VERSION.SDK_INT >= 23)
			{
				WifiConfiguration tempConfig = wifiadmin.IsExists(ssid);
				if(tempConfig != null)
				{
					issuccess = wifiadmin.enableNetwork(tempConfig.networkId);
				}
				else
				{
					if (Type == 1)
					{
						WifiConfiguration wcg = wifiadmin.CreateWifiInfo(ssid, null, 1);
						issuccess = wifiadmin.addNetwork(wcg);
					}
					else
					{
						WifiConfiguration wcg = wifiadmin.CreateWifiInfo(ssid, pswd, Type);
						issuccess = wifiadmin.addNetwork(wcg);
					}
				}
			}
			else
			{
				if(Type == 1)
				{
					WifiConfiguration wcg = wifiadmin.CreateWifiInfo(ssid, null, 1);
					issuccess = wifiadmin.addNetwork(wcg);
				}
				else
				{
					WifiConfiguration wcg = wifiadmin.CreateWifiInfo(ssid, pswd, Type);
					issuccess = wifiadmin.addNetwork(wcg);
				}
			}
			
			// From here the retry loop and the final check both read this shared flag. Whatever
			// clears it stops the loop and suppresses the failure broadcast.
			SysApplication.getInstance().SetboolSendmsg(true);
			
			if (issuccess)
			{
				try
				{
					sleep(5000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				if(ssid != null)
				{
					// Up to 25 announcements two seconds apart, which is about 50 seconds after
					// the extra 5-second wait.
					int tries = 25;
					while(tries > 0 && SysApplication.getInstance().GetboolSendmsg())
					{
						UDPSetGatewayDevice();
						tries--;
						try
						{
							sleep(2000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}					
					}
				}
			}
			// Reached with the flag still set either when joining failed, because the loop was
			// skipped, or when 25 tries passed. The flag is cleared and arg1 0 is broadcast, which
			// mHandler shows as the failure dialog.
			if(SysApplication.getInstance().GetboolSendmsg())
			{
				SysApplication.getInstance().SetboolSendmsg(false);
				SysApplication.getInstance().broadcastEvent(Event.EVENT_WIFI_SUCCESS, 0, null);
			}	
		}
	}
	
	
	/**
	 * An existing dialog is reused. stopProgressDialog nulls the field, so the next start creates
	 * a fresh one.
	 */
	private void startProgressDialog()
	{
		if (progressDialog == null)
		{
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.deal));
		}
		progressDialog.show();
	}

	private void stopProgressDialog()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Returns true when the capabilities mention neither WPA nor WEP in upper or lower case. For
	 * example, "[ESS]" gives true and "[WPA2-PSK-CCMP][ESS]" gives false.
	 */
	private boolean checkwifiisopen(String strcapa)
	{
		boolean bolis = false;
		
		if (strcapa.contains("WPA") || strcapa.contains("wpa") || strcapa.contains("WEP") || strcapa.contains("wep"))
		{
			bolis = false;
		}
		else
		{
			bolis = true;
		}
		return bolis;
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// The event subscription is dropped first, so broadcasts that come after the screen is
		// destroyed no longer reach mHandler.
		SysApplication.getInstance().removeEvent("GateWayActivity", Event.EVENT_WIFI_SUCCESS);
	
		mWifiManager = null;
		wifii = null;
		mdialog = null;
		
		gatewayadapter = null;
		
		if (listResult != null)
		{
			listResult.clear();
			listResult = null;				
		}
				
		if (SSIDList != null)
		{
			SSIDList.clear();
			SSIDList = null;
		}
		
		// This dismisses a progress dialog still shown by a join in progress.
		stopProgressDialog();
		
		if(wifiadmin != null)
		{
			wifiadmin = null;
		}
		
		System.gc();
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed and a confirmation dialog is shown instead. Only its OK button leaves,
		// through LoopThenExit.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			View view = inflater.inflate(R.layout.msg_dialog, null);

			Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
			Button btn_no = (Button) view.findViewById(R.id.btn_cancel);
			TextView textinfor = (TextView) view.findViewById(R.id.textinfor);
			textinfor.setText(getResources().getString(R.string.finishask));
			// Any dialog already held in mdialog is closed first, because the field is about to be
			// replaced.
			if (mdialog != null && mdialog.isShowing())
			{
				mdialog.cancel();
				mdialog = null;
			}
			
			mdialog = new Dialog(this, R.style.Theme_dialog);
			WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();
			lp.dimAmount = 0.3f;
			mdialog.getWindow().setAttributes(lp);
			mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			mdialog.setContentView(view);
			mdialog.setCancelable(true);
			mdialog.setCanceledOnTouchOutside(false);
			mdialog.show();
			
			btn_no.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mdialog != null && mdialog.isShowing())
					{
						mdialog.cancel();
						mdialog = null;
					}
				}
			});

			btn_ok.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (mdialog != null && mdialog.isShowing())
					{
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
	
	
	private void findViewsById()
	{
		
		mListView = (ListView) findViewById(R.id.listView1);
		
		btn_sd_input = (Button) findViewById(R.id.btn_sd_input);
		
	}
	
	/**
	 * Announces to the LAN broadcast address on DEVICE_PORT. While no device MAC is known it sends
	 * discovery command 117 with no payload. Otherwise it sends command 118 carrying the MAC with
	 * a declared length of 12. Nothing is sent when the current SSID is null.
	 */
	public void UDPSetGatewayDevice()
	{
		try
		{
			DevicePacket packet;
			
			if (SysApplication.getInstance().GetDev_Macaddress() == null)
			{
				packet = DevicePacket.createGatewayPacket((byte) 1, (byte) 117, (short) 0, (short) 0,null);
			}
			else
			{
				packet = DevicePacket.createGatewayPacket((byte) 1, (byte) 118, (short) 12, (short) 0, SysApplication.getInstance().GetDev_Macaddress());
			}
						
			byte[] curSSID = SysApplication.getInstance().getWifiSSID(GateWayActivity.this);						
			if(curSSID != null)
			{
				
				// This local WifiManager shadows the field of the same name.
				WifiManager wifii = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				DhcpInfo d = wifii.getDhcpInfo();
				String s_netmask = String.valueOf(d.netmask);
				// The broadcast address is worked out from the DHCP netmask and the phone's local
				// address through SysApplication helpers. The int netmask is turned into a string
				// and parsed back before formatting.
				String BroadcastAddress = SysApplication.getInstance().execCalc(SysApplication.getInstance().FormatString(Integer.parseInt(s_netmask)), SysApplication.getInstance().getLocalIpAddress(GateWayActivity.this));

				DatagramPacket dp = new DatagramPacket(DevicePacket.encodePacket(packet), DevicePacket.encodePacket(packet).length, InetAddress.getByName(BroadcastAddress), iWiFisConstants.DEVICE_PORT);

				SysApplication.getInstance().mDatagramSocket.send(dp);
			}
			
		} catch (UnknownHostException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Shows a single-button message dialog held in mdialog. Its OK button cancels it and nulls the
	 * field.
	 */
	private void DialogShow(String message)
	{
		View view = inflater.inflate(R.layout.msg_dialog_ok, null);
		
		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		TextView textinfor = (TextView) view.findViewById(R.id.textinfor);
		textinfor.setText(message);
		
		mdialog = new Dialog(GateWayActivity.this, R.style.Theme_dialog);
		WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();
		lp.dimAmount = 0.3f;
		mdialog.getWindow().setAttributes(lp);
		mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mdialog.setContentView(view);
		mdialog.setCancelable(true);
		mdialog.setCanceledOnTouchOutside(false);
		mdialog.show();
		
		btn_ok.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mdialog != null && mdialog.isShowing())
				{
					mdialog.cancel();
					mdialog = null;
				}
			}
		});
}
	
	/**
	 * If permission is already granted, Wi-Fi starts now. Otherwise it waits for
	 * onRequestPermissionsResult.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void checkPermission()
	{
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_PERMISSION_LOCATION_CODE);
		}
		else
		{
			Initwifi();
		}
	}
		
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only a single-permission answer to this screen's request code is handled. A denial does
		// nothing, so the list stays empty until the refresh button asks again.
		if (requestCode == REQUEST_PERMISSION_LOCATION_CODE && permissions.length == 1)
		{
			switch (grantResults[0])
			{
			case PackageManager.PERMISSION_GRANTED:
				
				Initwifi();
				
				if(gatewayadapter != null)
				{
					// Initwifi does not notify the adapter itself, so the list is redrawn here
					// after the late load.
					gatewayadapter.notifyDataSetChanged();
				}
				
				break;
			}
		}
	}

	/**
	 * Creates a new WifiAdmin on each call and turns Wi-Fi on if it is disabled. It starts the
	 * discovery thread and loads the current scan list into listResult and SSIDList.
	 */
	private void Initwifi()
	{
		wifiadmin = new WifiAdmin(this);
		
		if (wifiadmin.checkState() == WifiManager.WIFI_STATE_DISABLED)
		{
			wifiadmin.openWifi();
		}
		
		sendFindDeviceThread mServerThread = new sendFindDeviceThread();
		mServerThread.start();

		if (SSIDList != null)
		{
			SSIDList.clear();
		}

		listResult = wifiadmin.getWifiList();
		if (listResult != null && listResult.size() > 0)
		{
			for (int i = 0; i < listResult.size(); i++)
			{
				SSIDList.add(listResult.get(i).SSID);
			}
		}
	}
	
	
}
