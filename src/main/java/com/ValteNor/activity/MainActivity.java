package com.ValteNor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ValteNor.activity.action.SysApplication;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.database.Scene;
import com.soldavel.hls.database.SceneList;
import com.soldavel.hls.datadeal.DevicePacket;
import com.soldavel.hls.datadeal.Event;
import com.soldavel.hls.datadeal.iWiFisConstants;
import com.soldavel.hls.socketconn.DeviceSocket;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * The main screen: the devices, scenes and settings pages, switched by the bottom menu and by the
 * int extra "mainactivity" (0 devices, 1 scenes, 2 settings; 3, which the app info screen sends
 * when it is left, also means settings). Every other screen returns here.
 */
public class MainActivity extends Activity
{
	private GridView gridViewMenu = null;
	String[] bottomGridViewMenuText = null;
	/** The page shown: 0 devices, 1 scenes, 2 settings. */
	int iCurrPage = 0;

	ListView mDeviceListView = null;
	DeviceAdapter mDeviceAdapter = null;
	GridView mSceneGridView = null;
	SceneAdapter mSceneAdapter = null;
	ListView mSettingListView = null;
	String[] settingListText = null;

	/** DatabaseManager's own device list, so state changes DeviceSocket writes into it show here. */
	ArrayList<Device> alldeviceList = null;
	ArrayList<Scene> mSceneList = null;

	Dialog mdialog = null;
	LayoutInflater inflater = null;
	/** The gateway a device found by the scanner (request 1) is added under. */
	Device mFathDev = null;

	public Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			// A device reported a new state or new info.
			case Event.EVENT_MAIN_DEV_UPDATA:
				if (mDeviceAdapter != null)
				{
					mDeviceAdapter.notifyDataSetChanged();
				}
				break;
			// LogoActivity saved the devices imported from a gateway.
			case 32:
				if (msg.arg1 == 1)
				{
					DatabaseManager.getInstance().getDeviceList();
					if (mDeviceAdapter != null)
					{
						mDeviceAdapter.notifyDataSetChanged();
					}
					DialogTip(getResources().getString(R.string.inputsuccess));
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (DatabaseManager.getInstance().mDBHelper == null)
		{
			DatabaseManager.getInstance().DatabaseInit(this);
			DatabaseManager.getInstance().getDeviceList();
		}
		alldeviceList = DatabaseManager.getInstance().getAllDeviceList().getmDeviceList();
		SysApplication.getInstance().subscibeEvent("MainActivity", Event.EVENT_MAIN_DEV_UPDATA, mHandler);
		SysApplication.getInstance().subscibeEvent("MainActivity", 32, mHandler);
		ShowPage(getIntent().getIntExtra("mainactivity", 0));
	}

	/**
	 * The screen is single (launchMode singleTask): the other screens come back here with a new
	 * intent naming the page.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		ShowPage(intent.getIntExtra("mainactivity", 0));
	}

	/**
	 * AddDeviceActivity (request 0) answers "resultadddev": "0".."2" the page its bottom menu
	 * chose, "4" back to the page shown before, which is redrawn with the added devices.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK && data != null)
		{
			AddScannedDevice(data.getStringExtra("result"));
		}
		if (requestCode == 0 && resultCode == RESULT_OK && data != null)
		{
			String result = data.getStringExtra("resultadddev");
			if (result != null)
			{
				if (result.equals("4"))
				{
					ShowPage(iCurrPage);
				}
				else
				{
					ShowPage(Integer.parseInt(result));
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		SysApplication.getInstance().removeEvent("MainActivity", Event.EVENT_MAIN_DEV_UPDATA);
		SysApplication.getInstance().removeEvent("MainActivity", 32);
		if (mdialog != null && mdialog.isShowing())
		{
			mdialog.cancel();
		}
		mdialog = null;
		if (gridViewMenu != null)
		{
			gridViewMenu.setAdapter(null);
			gridViewMenu = null;
		}
	}

	/**
	 * Back asks, and OK leaves the app through LoopThenExit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			View view = inflater.inflate(R.layout.msg_dialog, null);
			Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
			Button btn_no = (Button) view.findViewById(R.id.btn_cancel);
			TextView textinfor = (TextView) view.findViewById(R.id.textinfor);
			textinfor.setText(getResources().getString(R.string.finishask));
			ShowDialog(view);
			btn_no.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CancelDialog();
				}
			});
			btn_ok.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CancelDialog();
					SysApplication.getInstance().LoopThenExit();
				}
			});
			// Consumed, so the screen stays until the user answers.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void ShowPage(int page)
	{
		if (page == 3)
		{
			page = 2;
		}
		iCurrPage = page;
		if (page == 0)
		{
			setContentView(R.layout.activity_view_devicelist);
			LoadDeviceList();
		}
		else if (page == 1)
		{
			setContentView(R.layout.activity_view_scene);
			LoadSceneList();
		}
		else
		{
			setContentView(R.layout.activity_view_setting);
			LoadSettingList();
		}
		loadBottomGridViewMenu();
	}

	private void loadBottomGridViewMenu()
	{
		gridViewMenu = (GridView) findViewById(R.id.bottom_gridview);
		bottomGridViewMenuText = getResources().getStringArray(R.array.bottom_menu_text_data);
		gridViewMenu.setAdapter(new GridViewMenuAdapter());
		gridViewMenu.setSelector(new ColorDrawable(0));
		gridViewMenu.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ShowPage(position);
			}
		});
	}

	private void LoadDeviceList()
	{
		mDeviceListView = (ListView) findViewById(R.id.deviceview);
		mDeviceAdapter = new DeviceAdapter();
		mDeviceListView.setAdapter(mDeviceAdapter);
		// A gateway or a WiFi device (sub type 0) has a menu.
		mDeviceListView.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				Device mDevice = alldeviceList.get(position);
				if (mDevice.getSubDeviceType() == 0)
				{
					ShowDevMenu(mDevice);
					return true;
				}
				// A group (the sub types AddGroupActivity gives) opens its edit screen.
				short devsubtype = mDevice.getSubDeviceType();
				if (mDevice.getDeviceType() == 10 && ((devsubtype >= 97 && devsubtype <= 100)
						|| devsubtype == 110 || devsubtype == 111 || devsubtype == 149 || devsubtype == 150))
				{
					Intent intent = new Intent(MainActivity.this, EditGroupActivity.class);
					intent.putExtra("GroupDevice", mDevice);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					return true;
				}
				// Any other entry under a gateway (or a channel of a switch or curtain) has its
				// edit screen.
				Intent intent = new Intent(MainActivity.this, EditDevicezigbeeActivity.class);
				intent.putExtra("device", mDevice);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				return true;
			}
		});
	}

	private void LoadSceneList()
	{
		SceneList scenes = DatabaseManager.getInstance().getSceneList();
		mSceneList = scenes == null ? new ArrayList<Scene>() : scenes.getSceneArrayList();
		mSceneGridView = (GridView) findViewById(R.id.sceneview);
		mSceneAdapter = new SceneAdapter();
		mSceneGridView.setAdapter(mSceneAdapter);
		// A long press offers edit, delete, delete all and input to a knob.
		mSceneGridView.setOnItemLongClickListener(new SceneItemLongClickListener(this));
		// The add entry opens the add-scene screen, which comes back here when it is left.
		ImageView img_right = (ImageView) findViewById(R.id.img_right);
		img_right.setVisibility(View.VISIBLE);
		img_right.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(MainActivity.this, AddSceneActivity.class));
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				finish();
			}
		});
	}

	private void LoadSettingList()
	{
		settingListText = getResources().getStringArray(R.array.setting_list_text);
		mSettingListView = (ListView) findViewById(R.id.setting_list);
		mSettingListView.setAdapter(new SettingAdapter());
		// Entry 0 is the app info; that screen comes back here with "mainactivity" 3.
		mSettingListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (position == 0)
				{
					startActivity(new Intent(MainActivity.this, AppInfoActivity.class));
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});
	}

	/**
	 * The menu of a gateway or a WiFi device: edit it, delete it, and a gateway's own rows.
	 */
	private void ShowDevMenu(final Device mDevice)
	{
		View view = inflater.inflate(R.layout.dev_menu_dialog, null);
		TextView textinfor = (TextView) view.findViewById(R.id.textinfor);
		textinfor.setText(mDevice.getDeviceName());
		view.findViewById(R.id.rllt_editor).setVisibility(View.VISIBLE);
		view.findViewById(R.id.editor_btn).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CancelDialog();
				Intent intent = new Intent(MainActivity.this, EditDeviceActivity.class);
				intent.putExtra("device", mDevice);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		RelativeLayout rllt_delete = (RelativeLayout) view.findViewById(R.id.rllt_delete);
		rllt_delete.setVisibility(View.VISIBLE);
		Button delete_btn = (Button) view.findViewById(R.id.delete_btn);
		Button cancle_btn = (Button) view.findViewById(R.id.cancle_btn);
		if (mDevice.getDeviceType() == 10)
		{
			ShowGatewayMenu(view, mDevice);
		}
		ShowDialog(view);
		cancle_btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CancelDialog();
			}
		});
		delete_btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CancelDialog();
				DeleteDevice(mDevice);
			}
		});
	}

	/**
	 * The gateway's rows of its menu: add a ZigBee device, add a group, pair knobs, and its device
	 * list in from the gateway (event 22) or out to it (event 23), which LogoActivity carries out
	 * for SysApplication.input_mDevice.
	 */
	private void ShowGatewayMenu(View view, final Device mDevice)
	{
		view.findViewById(R.id.rllt_adddev).setVisibility(View.VISIBLE);
		view.findViewById(R.id.btn_adddev).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CancelDialog();
				ShowNewDeviceMode(mDevice);
			}
		});
		int[] rows = { R.id.rllt_addgroup, R.id.rllt_pairing, R.id.rllt_input, R.id.rllt_output };
		for (int row : rows)
		{
			view.findViewById(row).setVisibility(View.VISIBLE);
		}
		OnClickListener listener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CancelDialog();
				switch (v.getId())
				{
				case R.id.btn_addgroup:
				case R.id.btn_pairing:
					Intent intent = new Intent(MainActivity.this,
							v.getId() == R.id.btn_addgroup ? AddGroupActivity.class : PairingActivity.class);
					intent.putExtra("mFathDev", mDevice);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					break;
				case R.id.btn_input:
					SysApplication.getInstance().input_mDevice = mDevice;
					SysApplication.getInstance().broadcastEvent(Event.EVENT_GETDATA_FORGATEWAY, 0, null);
					break;
				case R.id.btn_output:
					SysApplication.getInstance().input_mDevice = mDevice;
					SysApplication.getInstance().broadcastEvent(Event.EVENT_SETDATA_TOGATEWAY, 0, null);
					break;
				}
			}
		};
		view.findViewById(R.id.btn_addgroup).setOnClickListener(listener);
		view.findViewById(R.id.btn_pairing).setOnClickListener(listener);
		view.findViewById(R.id.btn_input).setOnClickListener(listener);
		view.findViewById(R.id.btn_output).setOnClickListener(listener);
	}

	/**
	 * How a ZigBee device is added under the gateway: by hand in AddDevicezigbeeActivity, or by its
	 * QR code through the scanner (request 1, see AddScannedDevice).
	 */
	private void ShowNewDeviceMode(final Device gateway)
	{
		View view = inflater.inflate(R.layout.newdevice_mode, null);
		ShowDialog(view);
		view.findViewById(R.id.btn_newtoqrcode).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CancelDialog();
				mFathDev = gateway;
				startActivityForResult(new Intent(MainActivity.this, CaptureActivity.class), 1);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		view.findViewById(R.id.btn_newtomanualpair).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CancelDialog();
				Intent intent = new Intent(MainActivity.this, AddDevicezigbeeActivity.class);
				intent.putExtra("mFathDev", gateway);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		view.findViewById(R.id.cancle_btn).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CancelDialog();
			}
		});
	}

	/**
	 * A scanned code read the way AddDevicezigbeeActivity reads the codes its scanner returns: 7
	 * digits, the type in the first two ("52" and "55" are the sensor type 5 on channel 2 and 4; a
	 * '1' in second place leaves the type to the first digit alone), the address in the last five,
	 * at most 65500; type 2 is refused. The device it describes is added under mFathDev in
	 * AddDevicezigbeeActivity's scan mode.
	 */
	private void AddScannedDevice(String contents)
	{
		try
		{
			if (contents != null && contents.length() == 7)
			{
				int devtype;
				int subdevtype = 0;
				int first = Integer.parseInt(contents.substring(0, 1));
				int second = Integer.parseInt(contents.substring(1, 2));
				if (first == 5 && second == 2)
				{
					devtype = 5;
					subdevtype = 2;
				}
				else if (first == 5 && second == 5)
				{
					devtype = 5;
					subdevtype = 4;
				}
				else if (second != 1)
				{
					devtype = Integer.parseInt(contents.substring(0, 2));
				}
				else
				{
					devtype = first;
				}
				if (devtype == 2)
				{
					Toast.makeText(this, getResources().getString(R.string.scanerfail), Toast.LENGTH_SHORT).show();
					return;
				}
				int address = Integer.parseInt(contents.substring(2));
				if (address <= 65500)
				{
					Device mDevice = new Device();
					if (subdevtype > 0)
					{
						mDevice.setChannelInfo((short) subdevtype);
					}
					mDevice.setSubDeviceType((short) devtype);
					mDevice.setDeviceAddress((short) address);
					Intent intent = new Intent(this, AddDevicezigbeeActivity.class);
					intent.putExtra("mFathDev", mFathDev);
					intent.putExtra("mDevice", mDevice);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					return;
				}
			}
		}
		catch (NumberFormatException e)
		{
			// not one of the device codes
		}
		DialogTip(getResources().getString(R.string.qrcode_err));
	}

	/**
	 * Asks, then deletes the device; a gateway, a multi-channel switch or a curtain takes the
	 * entries under it along (DatabaseManager.deleteDevice).
	 */
	private void DeleteDevice(final Device mDevice)
	{
		View view = inflater.inflate(R.layout.msg_dialog, null);
		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		Button btn_no = (Button) view.findViewById(R.id.btn_cancel);
		TextView textinfor = (TextView) view.findViewById(R.id.textinfor);
		short devtype = mDevice.getDeviceType();
		if (devtype == 10 || devtype == 12 || devtype == 13 || devtype == 4)
		{
			textinfor.setText(getResources().getString(R.string.delete_dev_yesorno_other));
		}
		else
		{
			textinfor.setText(getResources().getString(R.string.delete_dev_yesorno));
		}
		ShowDialog(view);
		btn_no.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CancelDialog();
			}
		});
		btn_ok.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CancelDialog();
				if (DatabaseManager.getInstance().deleteDevice(mDevice))
				{
					mDeviceAdapter.notifyDataSetChanged();
					DialogTip(getResources().getString(R.string.del_success));
				}
				else
				{
					DialogTip(getResources().getString(R.string.del_fail));
				}
			}
		});
	}

	/**
	 * The devices TimerSetNewActivity sets timers for: WiFi sockets, colour lights, curtains and
	 * switches, and under a gateway the lights, sockets and curtains and their groups.
	 */
	private boolean HasTimer(Device mDevice)
	{
		short idevtype = mDevice.getDeviceType();
		if (idevtype == 10)
		{
			switch (mDevice.getSubDeviceType())
			{
			case 1: case 3: case 4: case 5: case 14: case 15: case 22: case 53: case 54:
			case 97: case 99: case 100: case 110: case 111: case 149: case 150:
				return true;
			default:
				return false;
			}
		}
		return idevtype == 1 || idevtype == 4 || idevtype == 8 || SysApplication.getInstance().IsSwitch(idevtype);
	}

	/**
	 * Opens the device's timers: TimerSetListActivity asks the device for them. The cached list
	 * (timerSetListMap) is that of the device shown last, so it is emptied first.
	 */
	private void ShowTimers(Device mDevice)
	{
		SysApplication.time_mDevice = mDevice;
		SysApplication.timerSetListMap.clear();
		startActivity(new Intent(MainActivity.this, TimerSetListActivity.class));
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/** The device types AddDeviceActivity's test button switches. */
	private boolean IsOnOffDevice(Device mDevice)
	{
		short idevtype = mDevice.getDeviceType();
		return mDevice.getSubDeviceType() == 0
				&& (idevtype == 1 || idevtype == 4 || idevtype == 8 || SysApplication.getInstance().IsSwitch(idevtype));
	}

	/**
	 * On or off as the device's current params tell it: byte 1 for the colour light (type 4) and
	 * the curtain (type 8), whose byte 0 is the mode; byte 0 (the channel bits) for the others.
	 */
	private boolean IsDevOpen(Device mDevice)
	{
		byte[] params = mDevice.getCurrentParams();
		if (mDevice.getDeviceType() == 4 || mDevice.getDeviceType() == 8)
		{
			return params[1] != 0;
		}
		return params[0] != 0;
	}

	/**
	 * Sends command 0x01 with the params AddDeviceActivity's test button builds for the type. The
	 * row changes when the device reports its state (event 18).
	 */
	private void SendOnOff(Device mDevice, boolean bolopen)
	{
		int idevtype = mDevice.getDeviceType();
		byte[] curparams = new byte[10];
		if (bolopen)
		{
			if (idevtype == 1)
			{
				curparams[0] = 1;
			}
			else if (idevtype == 8)
			{
				curparams[0] = (byte) 0x11;
				curparams[1] = (byte) 0x2;
			}
			else if (idevtype == 4)
			{
				curparams[0] = (byte) 0xC2;
				curparams[1] = (byte) 0x1;
			}
			else if (idevtype == 11)
			{
				curparams[0] = (byte) 0x1;
				curparams[7] = 1;
			}
			else if (idevtype == 12)
			{
				curparams[0] = (byte) 0x3;
				curparams[7] = (byte) 0x3;
			}
			else if (idevtype == 13)
			{
				curparams[0] = (byte) 0x7;
				curparams[7] = (byte) 0x7;
			}
		}
		else
		{
			if (idevtype == 4)
			{
				curparams[0] = (byte) 0xC2;
			}
			else if (idevtype == 8)
			{
				curparams[0] = (byte) 0x11;
			}
			else if (idevtype == 11)
			{
				curparams[7] = (byte) 0x1;
			}
			else if (idevtype == 12)
			{
				curparams[7] = (byte) 0x3;
			}
			else if (idevtype == 13)
			{
				curparams[7] = (byte) 0x7;
			}
		}
		DevicePacket packet = DevicePacket.createGatewayPacket((byte) 0x1, (byte) 0x1, (short) curparams.length, (short) 0, curparams);
		com.soldavel.hls.datadeal.Message msg = com.soldavel.hls.datadeal.Message.createMessage((byte) 0x1, packet,
				mDevice.getMacAddress(), mDevice.getPassword(), mDevice.getSSID(), mDevice.getIDN(), mDevice.getIP(),
				mDevice.getPort(), MainActivity.this);
		msg.setDevtype(mDevice.getDeviceType());
		DeviceSocket.getInstance().send(msg);
	}

	/**
	 * The device's own picture (STR_DEV_PATH/<name>.jpg) or the built-in one for its type.
	 */
	private void SetDevImage(ImageView img, Device mDevice)
	{
		String picturePath = iWiFisConstants.STR_DEV_PATH + mDevice.getDeviceName() + ".jpg";
		if (new File(picturePath).exists())
		{
			Bitmap bm = BitmapFactory.decodeFile(picturePath);
			if (bm != null)
			{
				img.setImageBitmap(bm);
				return;
			}
		}
		short devtype = mDevice.getDeviceType();
		short devsubtype = mDevice.getSubDeviceType();
		// A type not matched below shows the plain device picture, not the one a reused row had.
		img.setImageResource(R.drawable.device_pic_border);
		if (devtype == 1)
		{
			img.setImageResource(R.drawable.dev_a);
		}
		else if (devtype == 8)
		{
			img.setImageResource(R.drawable.dev_c);
		}
		else if (devtype == 4)
		{
			img.setImageResource(R.drawable.dev_rgblight);
		}
		else if (devtype == 11)
		{
			img.setImageResource(R.drawable.dev_switch_a);
		}
		else if (devtype == 12)
		{
			img.setImageResource(R.drawable.dev_switch_b);
		}
		else if (devtype == 13)
		{
			img.setImageResource(R.drawable.dev_switch_c);
		}
		else if (devtype == 10)
		{
			if (devsubtype == 0)
			{
				// As AddDeviceActivity shows the gateway: ChannelInfo 0 without the sensors.
				img.setImageResource(mDevice.getChannelInfo() == 0 ? R.drawable.dev_b_a : R.drawable.dev_b);
			}
			else if (devsubtype >= 1 && devsubtype <= 4)
			{
				img.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[devsubtype - 1]);
			}
			else if (devsubtype >= 97 && devsubtype <= 100)
			{
				img.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[devsubtype - 97]);
			}
			else if (devsubtype == 15)
			{
				img.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[4]);
			}
			else if (devsubtype == 14)
			{
				img.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[5]);
			}
			else if (devsubtype == 22)
			{
				img.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[6]);
			}
			else if (devsubtype == 53)
			{
				img.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[7]);
			}
			else if (devsubtype == 54)
			{
				img.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[8]);
			}
			else if (devsubtype == 111)
			{
				img.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[4]);
			}
			else if (devsubtype == 110)
			{
				img.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[5]);
			}
			else if (devsubtype == 149)
			{
				img.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[6]);
			}
			else if (devsubtype == 150)
			{
				img.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[7]);
			}
			else if (devsubtype == 5)
			{
				if (mDevice.getChannelInfo() == 1)
				{
					img.setImageResource(R.drawable.induction);
				}
				else if (mDevice.getChannelInfo() == 3)
				{
					img.setImageResource(R.drawable.temperature);
				}
				else
				{
					img.setImageResource(R.drawable.sensor);
				}
			}
			else if (devsubtype == 6)
			{
				img.setImageResource(R.drawable.remote);
			}
			else if (devsubtype == 7)
			{
				img.setImageResource(R.drawable.post);
			}
			else if (devsubtype == 8)
			{
				img.setImageResource(R.drawable.knob);
			}
			else if (devsubtype == 9)
			{
				img.setImageResource(R.drawable.knob_temp);
			}
			else if (devsubtype == 13)
			{
				img.setImageResource(R.drawable.knob_rgb);
			}
			else if (devsubtype == 43)
			{
				img.setImageResource(R.drawable.knob_temp_t);
			}
			else if (devsubtype == 44)
			{
				img.setImageResource(R.drawable.knob_t);
			}
			else if (devsubtype == 62)
			{
				img.setImageResource(R.drawable.panel_switch);
			}
			else if (devsubtype == 63)
			{
				img.setImageResource(R.drawable.panel_switch_two);
			}
			else if (devsubtype == 64)
			{
				img.setImageResource(R.drawable.panel_switch_three);
			}
			else if (devsubtype == 72)
			{
				img.setImageResource(R.drawable.panel_switch_six);
			}
			else if (devsubtype == 82)
			{
				img.setImageResource(R.drawable.panel_curtain);
			}
			else if (devsubtype == 83)
			{
				img.setImageResource(R.drawable.panel_curtain_two);
			}
		}
	}

	private void ShowDialog(View view)
	{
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
	}

	private void CancelDialog()
	{
		if (mdialog != null && mdialog.isShowing())
		{
			mdialog.cancel();
			mdialog = null;
		}
	}

	void DialogTip(String message)
	{
		View view = inflater.inflate(R.layout.msg_dialog_ok, null);
		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		TextView textinfor = (TextView) view.findViewById(R.id.textinfor);
		textinfor.setText(message);
		// ShowDialog cancels a dialog still showing first.
		ShowDialog(view);
		btn_ok.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CancelDialog();
			}
		});
	}

	/** Deletes a file, or a folder with everything in it. */
	void DeleteRecursive(File fileOrDirectory)
	{
		if (fileOrDirectory.isDirectory())
		{
			File[] children = fileOrDirectory.listFiles();
			if (children != null)
			{
				for (File child : children)
				{
					DeleteRecursive(child);
				}
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * The three-entry bottom menu; the entry of the page shown is drawn pressed.
	 */
	class GridViewMenuAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return 3;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.bottom_menu_item, null);
			}
			ImageView img = (ImageView) convertView.findViewById(R.id.img_item_data);
			TextView btextView = (TextView) convertView.findViewById(R.id.text_item_data);
			RelativeLayout layout_item = (RelativeLayout) convertView.findViewById(R.id.layout_item);
			btextView.setText(bottomGridViewMenuText[position]);
			if (position == iCurrPage)
			{
				btextView.setTextColor(getResources().getColor(R.color.bomtvclickcolor));
				img.setImageResource(iWiFisConstants.IMG_BOTTOM_MENU_CLICK[position]);
				layout_item.setBackgroundResource(R.drawable.bottom_menu_bgr_click);
			}
			else
			{
				btextView.setTextColor(getResources().getColor(R.color.bomtvcolor));
				img.setImageResource(iWiFisConstants.IMG_BOTTOM_MENU[position]);
				layout_item.setBackgroundResource(R.drawable.bottom_menu_bgr);
			}
			return convertView;
		}
	}

	/**
	 * Every device of DatabaseManager's list: picture, name, and for the types that switch, the
	 * state and the on/off control.
	 */
	class DeviceAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return alldeviceList == null ? 0 : alldeviceList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return alldeviceList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.main_dev_item, null);
			}
			final Device mDevice = alldeviceList.get(position);
			ImageView img_device = (ImageView) convertView.findViewById(R.id.img_device);
			TextView tv_dev_name = (TextView) convertView.findViewById(R.id.tv_dev_name);
			ImageView img_onoff = (ImageView) convertView.findViewById(R.id.img_onoff);
			TextView status_text = (TextView) convertView.findViewById(R.id.status_text);
			SetDevImage(img_device, mDevice);
			tv_dev_name.setText(mDevice.getDeviceName());
			if (IsOnOffDevice(mDevice))
			{
				final boolean bolopen = IsDevOpen(mDevice);
				img_onoff.setVisibility(View.VISIBLE);
				status_text.setVisibility(View.VISIBLE);
				img_onoff.setImageResource(bolopen ? R.drawable.dev_on : R.drawable.dev_off);
				status_text.setText(getResources().getString(bolopen ? R.string.open : R.string.close));
				img_onoff.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						SendOnOff(mDevice, !bolopen);
					}
				});
			}
			else
			{
				img_onoff.setVisibility(View.GONE);
				status_text.setVisibility(View.GONE);
				img_onoff.setOnClickListener(null);
			}
			ImageView img_device_timer = (ImageView) convertView.findViewById(R.id.img_device_timer);
			if (HasTimer(mDevice))
			{
				img_device_timer.setVisibility(View.VISIBLE);
				img_device_timer.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ShowTimers(mDevice);
					}
				});
			}
			else
			{
				img_device_timer.setVisibility(View.GONE);
				img_device_timer.setOnClickListener(null);
			}
			return convertView;
		}
	}

	/**
	 * The scenes: name and picture (STR_SCENE_PATH/<name>.jpg, or the placeholder).
	 */
	class SceneAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mSceneList == null ? 0 : mSceneList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mSceneList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.main_scene_item, null);
			}
			ImageView img_scenebgr = (ImageView) convertView.findViewById(R.id.img_scenebgr);
			TextView scene_tv = (TextView) convertView.findViewById(R.id.scene_tv);
			String strname = mSceneList.get(position).getSceneName();
			scene_tv.setText(strname);
			Bitmap bm = null;
			String picturePath = iWiFisConstants.STR_SCENE_PATH + strname + ".jpg";
			if (new File(picturePath).exists())
			{
				bm = BitmapFactory.decodeFile(picturePath);
			}
			if (bm != null)
			{
				img_scenebgr.setImageBitmap(bm);
			}
			else
			{
				img_scenebgr.setImageResource(R.drawable.pic_broder);
			}
			return convertView;
		}
	}

	/**
	 * The entries of setting_list_text.
	 */
	class SettingAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return settingListText.length;
		}

		@Override
		public Object getItem(int position)
		{
			return settingListText[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.main_setting_item, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.setting_list_item_tv);
			ImageView img = (ImageView) convertView.findViewById(R.id.setting_list_item_image);
			tv.setText(settingListText[position]);
			img.setImageResource(R.drawable.setting_item_right);
			return convertView;
		}
	}
}
