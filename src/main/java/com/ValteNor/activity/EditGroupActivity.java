/*
 * Lets the user rename a group device, change which devices belong to it, send it test commands
 * and delete it, with every packet going out through the parent device's connection details.
 * onCreate binds the views, sets up the bottom menu and button listeners, then loads the group
 * from the "GroupDevice" intent extra. Saving sends one add or remove packet per changed member
 * and counts them in the shared SysApplication.PacketNum. When nothing was sent, the result dialog
 * appears at once. Otherwise mHandler is subscribed to EVENT_DATA_SENDFINISH and shows the same
 * dialog when that event arrives. The fields mDevice, mFathDev, mdialog and testOn are shared by
 * the menu handlers, the dialogs and mHandler.
 */
package com.ValteNor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ValteNor.activity.action.SysApplication;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.datadeal.DevicePacket;
import com.soldavel.hls.datadeal.Event;
import com.soldavel.hls.datadeal.iWiFisConstants;
import com.soldavel.hls.socketconn.DeviceSocket;
import com.soldavel.hls.widgetcustom.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class EditGroupActivity extends Activity
{
	/**
	 * Labels for the bottom menu, read by GridViewMenuAdapter at positions 0 to 2, so the array
	 * needs at least three entries.
	 */
	String[] bottomGridViewMenuText = null;
	private GridView gridViewMenu = null;
	Button mBackButton = null;// 返回键
	Button mSaveButton = null;// 保存按钮
	Button mDelButton = null;// 删除按钮
	Button mNewDeviceButton = null;// 新增列表按钮
	Button btn_right = null;
	Button btn_left = null;
	/**
	 * The group being edited, deserialized from the "GroupDevice" extra. Its address goes into
	 * every packet built here, and onDestroy sets it back to null.
	 */
	Device mDevice = null;// 设备信息对象
	/**
	 * Parent device found through mDevice's father index. It supplies the MAC, password, SSID,
	 * IDN, IP and port passed to every Message.createMessage call, and its SSID is compared with
	 * the phone's current Wi-Fi.
	 */
	Device mFathDev = null;// 父设备信息对象
	EditText edittext = null;// edittext 编辑框
	TextView address_tv = null;
	TextView editsavetip = null;
	ArrayAdapter<String> mAdapter = null;
	View[] view = null;
	/**
	 * Alternates on each tap of the test button in either result dialog, so the two dialogs share
	 * one on/off sequence.
	 */
	boolean testOn = true;
	boolean isResume = true;
	Bitmap bm = null;
	TextView devicetype_text = null;// 模块设备类型
	ImageView img_devicetype = null;
	ImageView img_newdevice_blank = null;
	/**
	 * Device-type labels, indexed in step with iWiFisConstants.IMG_GROUP_ZIGBEE so that a label
	 * and its image come from the same slot.
	 */
	String[] bottomGridViewText = null;
	private CustomProgressDialog progressDialog = null;
	/**
	 * Holds the dialog currently shown. Every creator except the delete confirmation cancels a
	 * showing dialog before replacing this reference, and each OK or Cancel handler cancels it and
	 * sets it to null.
	 */
	Dialog mdialog = null;
	LayoutInflater inflater = null;

	// 用于接收
	public Handler mHandler = new Handler()
	{

		// Acts only on EVENT_DATA_SENDFINISH, which reaches this handler only while the save
		// path's subscription is active.
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			
			case Event.EVENT_DATA_SENDFINISH:
				// Removing the subscription first means a later finish event is ignored until the
				// next save subscribes again, so the result dialog cannot open twice for one save.
				SysApplication.getInstance().removeEvent("EditGroupActivity",
						Event.EVENT_DATA_SENDFINISH);
				stopProgressDialog();
				if (mdialog != null && mdialog.isShowing())
				{
					mdialog.cancel();
					mdialog = null;
				}
				// Builds the same two-button result dialog as the save path uses when no packets
				// were needed, with the cancel button relabelled as the test button.
				final View view = inflater.inflate(R.layout.msg_dialog, null);
				Button btn_ok = (Button) view.findViewById(R.id.btn_ok);// 确定按钮
				Button btn_no = (Button) view.findViewById(R.id.btn_cancel);// 取消按钮
				btn_no.setText(getResources().getString(R.string.test_text));
				TextView textinfor = (TextView) view
						.findViewById(R.id.textinfor);
				textinfor.setText(getResources().getString(
						R.string.update_success));
				// 显示提示框
				mdialog = new Dialog(EditGroupActivity.this,
						R.style.Theme_dialog);
				WindowManager.LayoutParams lp = mdialog.getWindow()
						.getAttributes();
				lp.dimAmount = 0.3f;
				mdialog.getWindow().setAttributes(lp);
				mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				mdialog.setContentView(view);
				mdialog.setCancelable(true);
				mdialog.setCanceledOnTouchOutside(false);
				mdialog.show();
				// 测试按钮
				btn_no.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Skips the whole send once onDestroy has cleared mDevice.
						if (mDevice != null)
						{
							// Layout: byte 0 is the value chosen by subtype, bytes 1 and 2 hold
							// the extra values sent on alternate taps, and bytes 8 and 9 hold the
							// group address high byte first. For address 0x0203 that gives
							// params[8]=0x02 and params[9]=0x03. All other bytes stay zero.
							byte[] params = new byte[10];
							short devaddr = mDevice.getDeviceAddress();
							params[8] = (byte) ((devaddr >> 8) & 0xFF);
							params[9] = (byte) (devaddr & 0xFF);
							// Subtypes in none of these three groups leave params[0] at zero, but
							// the packet is still sent and saved.
							if (mDevice.getSubDeviceType() == 0x61||
									mDevice.getSubDeviceType() == 0x6E)
							{
								params[0] = (byte) 0xC2;
								// When testOn is false, extra bytes follow the leading byte. When
								// it is true, they stay zero.
								if (testOn == false)
								{
									params[1] = (byte) 0x01;
								}
							} else if (mDevice.getSubDeviceType() == 0x63
									|| mDevice.getSubDeviceType() == 0x64
									|| mDevice.getSubDeviceType() == 0x95
									|| mDevice.getSubDeviceType() == 0x96)
							{
								params[0] = (byte) 0x11;
								if (testOn == false)
								{
									params[1] = (byte) 0x64;
									params[2] = (byte) 0x32;
								}
							} else if (mDevice.getSubDeviceType() == 0x6F)
							{
								params[0] = (byte) 0x11;
								if (testOn == false)
								{
									params[1] = (byte) 0x01;
								}
							}
							// Wraps the ten parameter bytes in a gateway packet whose length field
							// is params.length (10), with the fixed header values 1 and 1.
							DevicePacket packet = DevicePacket
									.createGatewayPacket(
											(byte) 1,
											(byte) 1,
											(short) params.length, (short) 0,
											params);
							// The message is addressed to the parent device's connection, and the
							// group's own address is attached separately just below.
							com.soldavel.hls.datadeal.Message msg = com.soldavel.hls.datadeal.Message.createMessage(
									(byte) 1, packet,
									mFathDev.getMacAddress(),
									mFathDev.getPassword(), mFathDev.getSSID(),
									mFathDev.getIDN(), mFathDev.getIP(),
									mFathDev.getPort(),EditGroupActivity.this);
							msg.setDeviceAddress(mDevice.getDeviceAddress());
							DeviceSocket.getInstance().send(msg);
							// For subtype 0x63 whose stored params start C1 03 with params[4]
							// above 1, the params saved afterwards are rewritten rather than kept
							// as built above: C1 03, stored bytes 2 and 3, then 0x64 when testOn
							// is false, else 11 00 00 00 00. The byte comparison is signed, so
							// stored values 0x80 to 0xFF never pass "> 1".
							if ((mDevice.getSubDeviceType() == 0x63)
									&& (mDevice.getCurrentParams()[0] == (byte) 0xC1)
									&& (mDevice.getCurrentParams()[1] == 0x03)
									&& (mDevice.getCurrentParams()[4] > 1))
							{
								if (testOn == false)
								{
									params[0] = (byte) 0xC1;
									params[1] = (byte) 0x03;
									params[2] = mDevice
											.getCurrentParams()[2];
									params[3] = mDevice
											.getCurrentParams()[3];
									params[4] = (byte) 0x64;
								} else
								{
									params[0] = (byte) 0x11;
									params[1] = (byte) 0x00;
									params[2] = (byte) 0x00;
									params[3] = (byte) 0x00;
									params[4] = (byte) 0x00;
								}
							}
							// The toggle comes after the send, so testOn chooses the variant for
							// this tap and the opposite one for the next. It starts true, so the
							// first tap sends only the leading byte.
							testOn = !testOn;
							// The bytes built here become the device's current params and are
							// written to the database, so the subtype 0x63 check on the next tap
							// reads this tap's result.
							mDevice.setCurrentParams(params);
							DatabaseManager.getInstance()
									.updateDevice(mDevice);
						}
					}
				});
				// 确定按钮监听事件
				btn_ok.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (mdialog != null && mdialog.isShowing())
						{
							mdialog.cancel();
							mdialog = null;
						}
						// OK returns to MainActivity with tab index 0 and finishes this screen.
						Intent intent = new Intent(EditGroupActivity.this,
												  MainActivity.class);
						intent.putExtra("mainactivity", 0);
						startActivity(intent);
						overridePendingTransition(R.anim.push_right_in,
								R.anim.push_right_out);
						finish();
					}
				});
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
		setContentView(R.layout.activity_editgroup);
		SysApplication.getInstance().addActivity(this);
		// The calls that follow depend on this order. findViewsById must bind the views before the
		// menu and device info use them, and the database must be initialized before
		// LoadDeviceInfo looks up the parent device.
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// 控件初始化
		findViewsById();

		// 初始化数据库
		if (DatabaseManager.getInstance().mDBHelper == null)
		{
			// Initialization runs only when the shared manager has no helper yet, so an already
			// open database is reused.
			DatabaseManager.getInstance().DatabaseInit(EditGroupActivity.this);

		}
		// 加载底部菜单
		loadBottomGridViewMenu();
		// 监听
		WeightListening();
		// 加载设备信息
		LoadDeviceInfo();

	}

	// 显示转圈对话框
	private void startProgressDialog()
	{
		// Created on first use and reused while it stays non-null.
		if (progressDialog == null)
		{
			progressDialog = CustomProgressDialog
					.createDialog(EditGroupActivity.this);
			progressDialog.setMessage(getResources()
					.getString(R.string.deal));
		}
		progressDialog.show();
	}

	// 关闭转圈对话框
	private void stopProgressDialog()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			// Nulled after dismissing, so the next startProgressDialog builds a fresh dialog.
			progressDialog = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dropping the subscription stops mHandler from receiving the finish event after this
		// screen is gone.
		SysApplication.getInstance().removeEvent("EditGroupActivity",
				Event.EVENT_DATA_SENDFINISH);
		if (mdialog != null && mdialog.isShowing())
		{
			mdialog.dismiss();
		}
		mdialog = null;
		mDevice = null;
		bottomGridViewText = null;
		stopProgressDialog();
		// 重置为空
		if (gridViewMenu != null)
		{
			gridViewMenu.setAdapter(null);
			gridViewMenu = null;
		}
		if (bm != null)
		{
			if (bm.isRecycled() == false)
			{
				bm.recycle();
				bm = null;
			}
		}
		if (view != null)
		{
			view = null;
		}
		if (mAdapter != null)
		{
			mAdapter = null;
		}
		System.gc();
	}

	/**
	 * Binds every view that the later setup steps use, and configures the name field's Enter key
	 * handling and its input filter.
	 */
	private void findViewsById()
	{
		gridViewMenu = (GridView) findViewById(R.id.scene_editdevice_set);// 底部菜单栏
		mBackButton = (Button) findViewById(R.id.btn_back_editdevice);// 返回按钮
		edittext = (EditText) findViewById(R.id.device_et);
		editsavetip = (TextView) findViewById(R.id.adddevice_savetextview);
		// 设置软键盘回车点击事件
		edittext.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean isok = false;

				// Enter hides the soft keyboard and returns true, which consumes the key so no
				// newline is entered.
				if (keyCode == KeyEvent.KEYCODE_ENTER)
				{
					// 隐藏软键盘

					InputMethodManager imm = (InputMethodManager) v
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					if (imm.isActive())
					{
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					isok = true;
				}
				// All other keys return false and fall through to the EditText's normal handling.
				return isok;
			}
		});
		// The name length limit is enforced by SysApplication's filter as the user types, so
		// saving checks only for an empty name.
		InputFilter[] filters =
		{ new SysApplication.AdnNameLengthFilter() };
		edittext.setFilters(filters);
		address_tv = (TextView) findViewById(R.id.device_addr);
		img_devicetype = (ImageView) findViewById(R.id.choose_devicetype_btn);
		// Placeholder image that LoadDeviceInfo replaces with the subtype's own image.
		img_devicetype.setImageResource(R.drawable.device_pic_border_group);
		devicetype_text = (TextView) findViewById(R.id.devicetype_text);
		mSaveButton = (Button) findViewById(R.id.editdevice_savebtn);
		mNewDeviceButton = (Button) findViewById(R.id.editdevice_newdevice);
		mDelButton = (Button) findViewById(R.id.editdevice_delbtn);
		img_newdevice_blank = (ImageView) findViewById(R.id.ed_blank011);
	}

	private void LoadDeviceInfo()
	{
		// Both the group and its parent are needed before anything else here runs, because the
		// network check below reads mFathDev's SSID.
		mDevice = (Device) getIntent().getSerializableExtra("GroupDevice");
		mFathDev = DatabaseManager.getInstance().getFathDeviceFordevList(
				mDevice.getFathDevIndex());
		edittext.setText(mDevice.getDeviceName());
		// Formats the 16-bit address as four lowercase hex digits. Masking with 0xFFFF keeps a
		// negative short intact: (short)0xABCD gives high byte 0xAB and low byte 0xCD, displayed
		// as "0xabcd".
		String address = String
				.format("0x%02x%02x", (((mDevice.getDeviceAddress() & 0xFFFF) >> 8) & 0xFF),(mDevice.getDeviceAddress() & 0xFF));
		// 加载地址
		address_tv.setText(address);
		// 加载设备类型名称
		bottomGridViewText = getResources().getStringArray(
				R.array.choose_devicetype_textgroup_data);
		// 填充图片
		if (mDevice.getSubDeviceType() == 0x6F)
		{
			// Subtypes 0x6F, 0x6E, 0x95 and 0x96 use fixed slots 4 to 7 of both the image and
			// label arrays.
			img_devicetype.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[4]);
			devicetype_text.setText(bottomGridViewText[4]);
		} else if (mDevice.getSubDeviceType() == 0x6E)
		{
			img_devicetype.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[5]);
			devicetype_text.setText(bottomGridViewText[5]);
		} else if (mDevice.getSubDeviceType() == 0x95)
		{
			img_devicetype.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[6]);
			devicetype_text.setText(bottomGridViewText[6]);
		} else if (mDevice.getSubDeviceType() == 0x96)
		{
			img_devicetype.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[7]);
			devicetype_text.setText(bottomGridViewText[7]);
		} else
		{
			// Any other subtype is indexed by its distance from 0x61, so 0x61 uses slot 0 and 0x63
			// uses slot 2.
			img_devicetype
					.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[mDevice
							.getSubDeviceType() - 0x61]);
			devicetype_text.setText(bottomGridViewText[mDevice
					.getSubDeviceType() - 0x61]);
		}

		// Adding member devices is offered only when the phone's current Wi-Fi SSID bytes equal
		// the parent device's stored SSID. A null SSID counts as a different network.
		byte[] SSID = SysApplication.getInstance().getWifiSSID(
				EditGroupActivity.this);
		// 获取当前网络
		if (SSID != null
				&& (Arrays.equals(mFathDev.getSSID(), SSID)) == true)
		{
			mNewDeviceButton.setVisibility(View.VISIBLE);
			img_newdevice_blank.setVisibility(View.VISIBLE);
			editsavetip.setVisibility(View.VISIBLE);
		} else
		{
			mNewDeviceButton.setVisibility(View.GONE);
			editsavetip.setVisibility(View.INVISIBLE);
			img_newdevice_blank.setVisibility(View.GONE);
		}
	}

	private void loadBottomGridViewMenu()
	{
		// 初始化底部导航栏
		bottomGridViewMenuText = getResources().getStringArray(
				R.array.bottom_menu_text_data);
		// The adapter reads bottomGridViewMenuText, so that array is loaded first.
		GridViewMenuAdapter bottomMenuAdapter = new GridViewMenuAdapter();
		gridViewMenu.setAdapter(bottomMenuAdapter);
		// A transparent selector removes the default highlight drawn on pressed grid items.
		gridViewMenu.setSelector(new ColorDrawable(0));
		gridViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id)
			{
				// The tapped position goes to MainActivity as the "mainactivity" extra, so menu
				// item n opens tab n.
				Intent intent = new Intent(EditGroupActivity.this,
						MainActivity.class);
				intent.putExtra("mainactivity", position);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});
	}

	private void WeightListening()
	{
		// Each of the four buttons gets its own instance of the inner WeightListening class, and
		// that class tells the buttons apart by view id.
		mBackButton.setOnClickListener(new WeightListening());
		mSaveButton.setOnClickListener(new WeightListening());
		mDelButton.setOnClickListener(new WeightListening());
		mNewDeviceButton.setOnClickListener(new WeightListening());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back behaves like the back button: it opens MainActivity tab 0 and finishes, then still
		// passes the key to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)// 返回键
		{
			Intent intent = new Intent(EditGroupActivity.this,
					MainActivity.class);
			intent.putExtra("mainactivity", 0);
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	// 显示提示框
	private void DialogTip(String message)
	{
		if (mdialog != null && mdialog.isShowing())
		{
			mdialog.cancel();
			mdialog = null;
		}

		// Single-button variant of the message dialog, used for validation and failure messages
		// that only need to be dismissed.
		View view = inflater.inflate(R.layout.msg_dialog_ok, null);
		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);// 确定按钮
		TextView textinfor = (TextView) view.findViewById(R.id.textinfor);
		textinfor.setText(message);
		// 显示提示框
		mdialog = new Dialog(EditGroupActivity.this, R.style.Theme_dialog);
		WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();
		lp.dimAmount = 0.3f;
		mdialog.getWindow().setAttributes(lp);
		mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mdialog.setContentView(view);
		mdialog.setCancelable(true);
		mdialog.setCanceledOnTouchOutside(false);
		mdialog.show();
		// 确定点击事件
		btn_ok.setOnClickListener(new View.OnClickListener()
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
	 * Bottom navigation with a fixed count of three cells. getItem and getItemId are not
	 * meaningful, because clicks use only the position.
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
			// Recycled cells are reused, and every field is rewritten below, so a reused cell
			// shows no stale text or image.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(EditGroupActivity.this).inflate(
						R.layout.bottom_menu_item, null);
			}

			ImageView img = (ImageView) convertView.findViewById(R.id.img_item_data);
			TextView btextView = (TextView) convertView
					.findViewById(R.id.text_item_data);
			RelativeLayout layout_item = (RelativeLayout) convertView
					.findViewById(R.id.layout_item);
			btextView.setText(bottomGridViewMenuText[position]);
			btextView.setTextColor(getResources().getColor(R.color.bomtvcolor));// 字体颜色
			img.setImageResource(iWiFisConstants.IMG_BOTTOM_MENU[position]);
			// 设置底部选项菜单的样式
			layout_item.setBackgroundResource(R.drawable.bottom_menu_bgr);// 设置布局背景
			return convertView;
		}
	}

	/**
	 * Shared click handler for the back, save, delete and new-device buttons. It hides the
	 * keyboard, then branches on the clicked view's id.
	 */
	class WeightListening implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Hiding the keyboard first keeps it from covering any dialog opened by the branches
			// below.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			switch (v.getId())
			{
			case R.id.btn_back_editdevice:
				Intent intent = new Intent(EditGroupActivity.this,
						MainActivity.class);
				intent.putExtra("mainactivity", 0);
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				finish();
				break;
			case R.id.editdevice_savebtn:
				// 保存按钮
				String devicename = edittext.getText().toString();
				// 设备名称不能为空
				if (devicename.equals(""))
				{
					// An empty name stops the save before any database write or packet.
					DialogTip(getResources()
							.getString(R.string.fail_name));
					return;
				}
				// 判断名称，如果已经存在,提示
				if (DatabaseManager.getInstance().
						_findDeviceEditNameForList(devicename, mDevice.getDeviceIndex()) == true)
				{
					// When the name clashes, this second lookup only decides which of two failure
					// messages to show. Either way the save stops.
					if (DatabaseManager.getInstance().findDeviceNameForList(devicename))
					{
						DialogTip(getResources()
								.getString(R.string.fail_ov));
					} else
					{
						DialogTip(getResources()
								.getString(R.string.fail_dev));
					}
					return;
				}
				// 重新设值
				mDevice.setDeviceName(devicename);
				// The rename is stored before any membership packets are built. If it fails,
				// nothing is sent.
				boolean ok = DatabaseManager.getInstance().updateDeviceName(
						mDevice);
				if (!ok)
				{
					DialogTip(getResources()
							.getString(R.string.fail_dev));
					return;
				} else
				{
					// 添加群组数据库
					// 发送添加/删除群组
					byte[] params = null;
					com.soldavel.hls.datadeal.Message msg;
					DevicePacket packet;
					// Static counter of membership packets sent by this save. It is reset here and
					// incremented once per send, and it decides below between showing the result
					// at once and waiting for the finish event.
					SysApplication.PacketNum = 0;
					ArrayList<Device> list = null;
					// The member list is optional. Without it no packets are sent and the result
					// dialog appears immediately.
					if (getIntent().getSerializableExtra("DeviceList") != null)
					{
						list = (ArrayList<Device>) getIntent()
								.getSerializableExtra("DeviceList");
					}

					if (list != null)
					{
						for (int i = 0; i < list.size(); i++)
						{
							// Only two of the four cases send anything. A chosen device not yet in
							// the group is added, and an unchosen device still in the group is
							// removed. Devices whose membership already matches their choice are
							// skipped.
							if (list.get(i).isIschoose() == true
									&& DatabaseManager.getInstance().IsDeviceInGroup(
											mDevice, list.get(i)) == false)
							{
								// Layout: member address high then low, member subtype, group
								// address high then low, and two trailing zeros. Member 0x0102 of
								// subtype 0x63 in group 0x8001 gives 01 02 63 80 01 00 00.
								params = new byte[7];
								params[0] = (byte) ((list.get(i)
										.getDeviceAddress() >> 8) & 0xFF);
								params[1] = (byte) (list.get(i)
										.getDeviceAddress() & 0xFF);
								params[2] = (byte) list.get(i)
										.getSubDeviceType();
								params[3] = (byte) ((mDevice.getDeviceAddress() >> 8) & 0xFF);
								params[4] = (byte) (mDevice.getDeviceAddress() & 0xFF);
								// The add branch uses command value 0xA3 and the removal branch
								// uses 0xA1. Everything else about the two packets is the same.
								packet = DevicePacket.createGatewayPacket(
										(byte) 1,
										(byte) 0xA3,
										(short) params.length, (short) 0,
										params);
								msg = com.soldavel.hls.datadeal.Message.createMessage(
										(byte) 1, packet,
										mFathDev.getMacAddress(),
										mFathDev.getPassword(),
										mFathDev.getSSID(),
										mFathDev.getIDN(), mFathDev.getIP(),
										mFathDev.getPort(),EditGroupActivity.this);
								msg.setDeviceAddress(list.get(i)
										.getDeviceAddress());
								DeviceSocket.getInstance().send(msg);
								// 添加到数据库
								DatabaseManager.getInstance()
										.AddGroupDeviceData_EditGroup(mDevice,
												list.get(i), false);
								// The membership change is recorded in the database after the
								// send, with flag false for adding and true for removing.
								SysApplication.PacketNum++;
							} else if (list.get(i).isIschoose() == false
									&& DatabaseManager.getInstance().IsDeviceInGroup(
											mDevice, list.get(i)) == true)
							{
								// 发送删除指令
								params = new byte[7];
								// Same seven-byte layout as the add branch: member address, member
								// subtype, then group address.
								params[0] = (byte) ((list.get(i)
										.getDeviceAddress() >> 8) & 0xFF);
								params[1] = (byte) (list.get(i)
										.getDeviceAddress() & 0xFF);
								params[2] = (byte) list.get(i)
										.getSubDeviceType();
								params[3] = (byte) ((mDevice
										.getDeviceAddress() >> 8) & 0xFF);
								params[4] = (byte) (mDevice
										.getDeviceAddress() & 0xFF);
								packet = DevicePacket.createGatewayPacket(
										(byte) 1,
										(byte) 0xA1,
										(short) params.length, (short) 0,
										params);
								msg = com.soldavel.hls.datadeal.Message.createMessage(
										(byte) 1, packet,
										mFathDev.getMacAddress(),
										mFathDev.getPassword(),
										mFathDev.getSSID(),
										mFathDev.getIDN(),
										mFathDev.getIP(),
										mFathDev.getPort(),
										EditGroupActivity.this);
								msg.setDeviceAddress(list.get(i)
										.getDeviceAddress());
								DeviceSocket.getInstance().send(msg);
								// 删除数据库
								DatabaseManager.getInstance()
										.AddGroupDeviceData_EditGroup(mDevice,
												list.get(i), true);
								SysApplication.PacketNum++;
							}

						}
					}
					// 没有添加
					if (SysApplication.PacketNum == 0)
					{
						// No packets were sent, so no finish event will come. The progress dialog
						// is closed and the result dialog is shown straight away.
						stopProgressDialog();
						if (mdialog != null && mdialog.isShowing())
						{
							mdialog.cancel();
							mdialog = null;
						}
						// The guard keeps a dialog from being attached to a window that is already
						// going away.
						if (!isFinishing())
						{
							final View view = inflater.inflate(
									R.layout.msg_dialog, null);
							Button btn_ok = (Button) view
									.findViewById(R.id.btn_ok);// 确定按钮
							Button btn_no = (Button) view
									.findViewById(R.id.btn_cancel);// 取消按钮
							btn_no.setText(getResources().getString(
									R.string.test_text));
							TextView textinfor = (TextView) view
									.findViewById(R.id.textinfor);
							textinfor.setText(getResources().getString(
									R.string.update_success));
							// 显示提示框
							mdialog = new Dialog(EditGroupActivity.this,
									R.style.Theme_dialog);
							WindowManager.LayoutParams lp = mdialog.getWindow()
									.getAttributes();
							lp.dimAmount = 0.3f;
							mdialog.getWindow().setAttributes(lp);
							mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							mdialog.setContentView(view);
							mdialog.setCancelable(true);
							mdialog.setCanceledOnTouchOutside(false);
							mdialog.show();
							// 测试按钮
							btn_no.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									// Same test-button behaviour as the copy in mHandler. Both
									// share testOn, so taps in either dialog alternate one
									// sequence.
									byte[] params = new byte[10];
									short devaddr = mDevice
											.getDeviceAddress();
									params[8] = (byte) ((devaddr >> 8) & 0xFF);
									params[9] = (byte) (devaddr & 0xFF);
									if (mDevice.getSubDeviceType() == 0x61||
											mDevice.getSubDeviceType() == 0x6E)
									{
										params[0] = (byte) 0xC2;
										if (testOn == false)
										{
											params[1] = (byte) 0x01;
										}
									} else if (mDevice.getSubDeviceType() == 0x63
											|| mDevice.getSubDeviceType() == 0x64
											|| mDevice.getSubDeviceType() == 0x95
											|| mDevice.getSubDeviceType() == 0x96)
									{
										params[0] = (byte) 0x11;
										if (testOn == false)
										{
											params[1] = (byte) 0x64;
											params[2] = (byte) 0x32;
										}
									} else if (mDevice.getSubDeviceType() == 0x6F)
									{
										params[0] = (byte) 0x11;
										if (testOn == false)
										{
											params[1] = (byte) 0x01;
										}
									}
									DevicePacket packet = DevicePacket
											.createGatewayPacket(
													(byte) 1,
													(byte) 1,
													(short) params.length,
													(short) 0, params);
									com.soldavel.hls.datadeal.Message msg = com.soldavel.hls.datadeal.Message.createMessage(
											(byte) 1,
											packet, mFathDev.getMacAddress(),
											mFathDev.getPassword(),
											mFathDev.getSSID(),
											mFathDev.getIDN(),
											mFathDev.getIP(),
											mFathDev.getPort(),EditGroupActivity.this);
									msg.setDeviceAddress(mDevice
											.getDeviceAddress());
									DeviceSocket.getInstance().send(msg);
									if ((mDevice.getSubDeviceType() == 0x63)
											&& (mDevice.getCurrentParams()[0] == (byte) 0xC1)
											&& (mDevice.getCurrentParams()[1] == 0x03)
											&& (mDevice.getCurrentParams()[4] > 1))
									{
										if (testOn == false)
										{
											params[0] = (byte) 0xC1;
											params[1] = (byte) 0x03;
											params[2] = mDevice
													.getCurrentParams()[2];
											params[3] = mDevice
													.getCurrentParams()[3];
											params[4] = (byte) 0x64;
										} else
										{
											params[0] = (byte) 0x11;
											params[1] = (byte) 0x00;
											params[2] = (byte) 0x00;
											params[3] = (byte) 0x00;
											params[4] = (byte) 0x00;
										}
									}
									testOn = !testOn;
									mDevice.setCurrentParams(params);
									DatabaseManager.getInstance()
											.updateDevice(mDevice);
								}
							});
							// 确定按钮监听事件
							btn_ok.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									if (mdialog != null && mdialog.isShowing())
									{
										mdialog.cancel();
										mdialog = null;
									}
									Intent intent = new Intent(
											EditGroupActivity.this,
											MainActivity.class);
									intent.putExtra("mainactivity", 0);
									startActivity(intent);
									overridePendingTransition(
											R.anim.push_right_in,
											R.anim.push_right_out);
									finish();

								}
							});
						}
					} else
					// 大于0
					{
						// Subscribing before showing the progress dialog lets mHandler close it
						// and show the result when EVENT_DATA_SENDFINISH is raised.
						SysApplication.getInstance().subscibeEvent(
								"EditGroupActivity",
								Event.EVENT_DATA_SENDFINISH,
								mHandler);
						startProgressDialog();
					}
				}
				break;
			case R.id.editdevice_newdevice:
				// 新增群控设备
				Intent intent2 = new Intent(EditGroupActivity.this,
						DeviceListexceptGroupActivity.class);
				// Forwards the "GroupDevice" extra this screen was started with to the device
				// picker.
				intent2.putExtra("GroupDevice",
						(Device) getIntent().getSerializableExtra("GroupDevice"));
				// The marker string tells the picker which screen opened it.
				intent2.putExtra("EditGroupActivity", "EditGroupActivity");
				startActivity(intent2);// 跳转到下一个Activity
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				finish();
				break;
			case R.id.editdevice_delbtn:
				// 删除设备数据
				final View view = inflater.inflate(R.layout.msg_dialog, null);
				Button btn_ok = (Button) view.findViewById(R.id.btn_ok);// 确定按钮
				Button btn_no = (Button) view.findViewById(R.id.btn_cancel);// 取消按钮
				TextView textinfor = (TextView) view
						.findViewById(R.id.textinfor);
				String strtext = "";
				// 获取当前网络
				boolean isOtherNetwork = true;
				// The confirmation text differs depending on whether the phone is on the parent
				// device's Wi-Fi, which is the same SSID comparison LoadDeviceInfo uses.
				byte[] SSID = SysApplication.getInstance().getWifiSSID(
						EditGroupActivity.this);
				if (SSID != null
						&& (Arrays.equals(mFathDev.getSSID(), SSID)) == true)
				{
					isOtherNetwork = false;
				}
				if (isOtherNetwork == true)
				{
					strtext = getResources().getString(
							R.string.delete_dev_yesorno_other);
				} else
				{
					strtext = getResources().getString(
							R.string.delete_dev_yesorno);
				}
				textinfor.setText(strtext);
				// 显示提示框
				mdialog = new Dialog(EditGroupActivity.this,
						R.style.Theme_dialog);
				WindowManager.LayoutParams lp = mdialog.getWindow()
						.getAttributes();
				lp.dimAmount = 0.3f;
				mdialog.getWindow().setAttributes(lp);
				mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				mdialog.setContentView(view);
				mdialog.setCancelable(true);
				mdialog.setCanceledOnTouchOutside(false);
				mdialog.show();
				// 确定按钮监听事件
				btn_ok.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (mdialog != null && mdialog.isShowing())
						{
							mdialog.cancel();
							mdialog = null;
						}
						// 删除设备
						boolean ok = DatabaseManager.getInstance()
								.deleteDevice(mDevice);
						// The packet is sent only after the database delete succeeds. If the
						// delete fails, the confirmation dialog has already closed and nothing
						// else happens.
						if (ok)
						{
							final View view = inflater.inflate(
									R.layout.msg_dialog_ok, null);
							Button btn_ok = (Button) view
									.findViewById(R.id.btn_ok);// 确定按钮
							TextView textinfor = (TextView) view
									.findViewById(R.id.textinfor);
							textinfor
									.setText(getResources().getString(R.string.del_success));
							// 显示提示框
							mdialog = new Dialog(EditGroupActivity.this,
									R.style.Theme_dialog);
							WindowManager.LayoutParams lp = mdialog.getWindow()
									.getAttributes();
							lp.dimAmount = 0.3f;
							mdialog.getWindow().setAttributes(lp);
							mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							mdialog.setContentView(view);
							mdialog.setCancelable(true);
							mdialog.setCanceledOnTouchOutside(false);
							mdialog.show();
							// 确定按钮监听事件
							btn_ok.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									if (mdialog != null && mdialog.isShowing())
									{
										mdialog.cancel();
										mdialog = null;
									}
									Intent intent = new Intent(
											EditGroupActivity.this,
											MainActivity.class);
									intent.putExtra("mainactivity", 0);
									startActivity(intent);
									overridePendingTransition(
											R.anim.push_right_in,
											R.anim.push_right_out);
									finish();
								}
							});
							// 删除设备
							byte[] params = new byte[3];
							// Three bytes: the group address high then low, followed by 0x80. They
							// are sent in a gateway packet with command value 18.
							params[0] = (byte) ((mDevice.getDeviceAddress() >> 8) & 0xFF);
							params[1] = (byte) (mDevice.getDeviceAddress() & 0xFF);
							params[2] = (byte) 0x80;
							DevicePacket packet = DevicePacket
									.createGatewayPacket(
											(byte) 1,
											(byte) 18,
											(short) params.length,
											(short) 0, params);
							com.soldavel.hls.datadeal.Message msg = com.soldavel.hls.datadeal.Message.createMessage(
									(byte) 1,
									packet, mFathDev.getMacAddress(),
									mFathDev.getPassword(),
									mFathDev.getSSID(),
									mFathDev.getIDN(),
									mFathDev.getIP(),
									mFathDev.getPort(),
									EditGroupActivity.this);
							msg.setDeviceAddress(mDevice.getDeviceAddress());
							DeviceSocket.getInstance().send(msg);

						}

					}
				});

				// 取消按钮监听事件
				btn_no.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Cancel only closes the confirmation. The device stays in the database
						// and no packet is sent.
						if (mdialog != null && mdialog.isShowing())
						{
							mdialog.cancel();
							mdialog = null;
						}
					}
				});
				break;
			default:
				break;
			}
		}
	}

}
