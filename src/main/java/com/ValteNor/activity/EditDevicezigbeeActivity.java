/*
 * Shows one stored device, passed in the launching intent under "device", and lets the user rename
 * it, delete it or clear its pairing. Renames and deletes go through the DatabaseManager
 * singleton. Clear-pair commands and the extra packet sent after a delete are built as gateway
 * packets and sent through DeviceSocket, addressed with the parent record mFathDev that
 * LoadDeviceInfo looks up. onCreate must bind views before it wires listeners or fills in data,
 * because both steps read the chosen views and mDevice. Longer clear-pair sequences run on
 * ClearPairThread, with 500 ms gaps, while a progress dialog covers the screen.
 */
package com.ValteNor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ValteNor.activity.action.SysApplication;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.datadeal.DevicePacket;
import com.soldavel.hls.datadeal.Message;
import com.soldavel.hls.datadeal.iWiFisConstants;
import com.soldavel.hls.socketconn.DeviceSocket;
import com.soldavel.hls.widgetcustom.CustomProgressDialog;

import java.util.Arrays;

public class EditDevicezigbeeActivity extends Activity {

	/**
	 * Labels for the bottom menu, read in loadBottomGridViewMenu and indexed by adapter position,
	 * so there must be at least as many as getCount returns.
	 */
	String[] bottomGridViewMenuText = null;
	private GridView gridViewMenu = null;

	Button mBackButton = null;

	Button mSaveButton = null;

	Button mDelButton = null;

	/**
	 * Device being edited, taken from the intent before findViewsById runs, because that method
	 * reads its type to pick a layout. onDestroy sets it to null.
	 */
	Device mDevice = null;

	/**
	 * Parent record found through mDevice's father index. Every packet this screen sends takes its
	 * MAC, password, SSID, IDN, IP and port from here, and its SSID decides whether clear-pair is
	 * offered.
	 */
	Device mFathDev = null;

	/**
	 * Points at one of two layout EditTexts, chosen by device type in findViewsById.
	 */
	EditText edittext = null;
	TextView address_tv = null;

	TextView devicetype_text = null;
	ImageView img_devicetype = null;

	ImageView img_clearpair_blank = null;

	TextView editsavetip = null;

	/**
	 * Device-type names. LoadDeviceInfo indexes them either at a fixed slot from 4 to 8 or at
	 * subtype minus 1, so they must be loaded before that method runs.
	 */
	String[] bottomGridViewText = null;

	Button editdevice_clearpair = null;

	/**
	 * Single reference to whichever message or confirm dialog was opened last. Button handlers
	 * cancel the dialog and set this back to null when they close it.
	 */
	Dialog mdialog = null;

	LayoutInflater inflater = null;

	/**
	 * Created lazily and set to null on stop, so the next start builds a fresh dialog.
	 */
	private CustomProgressDialog progressDialog = null;

	private RelativeLayout switch_layout = null;
	private ScrollView gateway_layout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editdevicezigbee);
		SysApplication.getInstance().addActivity(this);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Read first, because findViewsById dereferences mDevice.
		mDevice = (Device) getIntent().getSerializableExtra("device");

		findViewsById();

		// The database is only initialised when no helper exists yet, so reopening this screen
		// reuses the helper that is already there.
		if (DatabaseManager.getInstance().mDBHelper == null) {
			DatabaseManager.getInstance().DatabaseInit(this);
		}
	
		// Loaded before LoadDeviceInfo, which indexes this array to label the device type.
		bottomGridViewText = getResources().getStringArray(R.array.choose_devicetype_text_data);
		loadBottomGridViewMenu();
		WeightListening();
		LoadDeviceInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// A running ClearPairThread does not depend on this field, because it keeps its own
		// reference to the device.
		mDevice = null;

		if (mdialog != null) {
			mdialog.dismiss();
		}
		mdialog = null;

		// If ClearPairThread finishes after this point, its own stopProgressDialog call finds null
		// and does nothing.
		stopProgressDialog();
		
		bottomGridViewText = null;

		if (gridViewMenu != null) {
			gridViewMenu.setAdapter(null);
			gridViewMenu = null;
		}
		System.gc();
	}

	/**
	 * Reuses a dialog that is still held; otherwise creates one with the R.string.deal message.
	 */
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.deal));
		}

		progressDialog.show();
	}

	/**
	 * Called both at the end of ClearPairThread.run and from onDestroy. Setting the field to null
	 * makes a second call a no-op.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	private void findViewsById() {
		gridViewMenu = (GridView) findViewById(R.id.scene_adddevice_set);
		mBackButton = (Button) findViewById(R.id.btn_back_editdevice);
		editsavetip = (TextView) findViewById(R.id.adddevice_savetextview);
		switch_layout = (RelativeLayout) findViewById(R.id.switch_layout);
		gateway_layout = (ScrollView) findViewById(R.id.gateway_layout);
		
		// Device types 12, 13 and 4 get switch_layout with its own EditText and save button; every
		// other type gets gateway_layout. Both save button ids reach the same case in
		// WeightListening.
		if (mDevice.getDeviceType() == 12
				|| mDevice.getDeviceType() == 13 
				|| mDevice.getDeviceType() == 4) {
			edittext = (EditText) findViewById(R.id.editText2);
			mSaveButton = (Button) findViewById(R.id.editdevice_savebtn_sw);
			gateway_layout.setVisibility(View.GONE);
			switch_layout.setVisibility(View.VISIBLE);
		} else {
			edittext = (EditText) findViewById(R.id.editText1);
			mSaveButton = (Button) findViewById(R.id.editdevice_savebtn);
			gateway_layout.setVisibility(View.VISIBLE);
			switch_layout.setVisibility(View.GONE);
		}
		
		// Enter hides the soft keyboard and returns true, so both the down and up events of Enter
		// are consumed and never reach the field.
		edittext.setOnKeyListener(new View.OnKeyListener() { 
            @Override 
            public boolean onKey(View v, int keyCode, KeyEvent event) { 
                boolean flag = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) { 
                	InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);  
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					flag = true;
                } 
                return flag;
            } 
        }); 
		
		// setFilters replaces the whole filter array, so any filter defined in the layout for this
		// field is dropped in favour of the length filter.
		InputFilter[] filters = {new SysApplication.AdnNameLengthFilter()}; 
		edittext.setFilters(filters);
		address_tv = (TextView) findViewById(R.id.device_addr);

		mDelButton = (Button) findViewById(R.id.editdevice_delbtn);

		img_devicetype = (ImageView) findViewById(R.id.choose_devicetype_btn);
		// Placeholder image; LoadDeviceInfo replaces it with the image for the device type.
		img_devicetype.setImageResource(R.drawable.device_pic_border);
		devicetype_text = (TextView) findViewById(R.id.devicetype_text);

		editdevice_clearpair = (Button) findViewById(R.id.editdevice_clearpair);

		// Spacer that is shown and hidden together with the clear-pair button in LoadDeviceInfo.
		img_clearpair_blank = (ImageView) findViewById(R.id.ed_blank011c);

	}

	private void LoadDeviceInfo() {
		
		// The SSID comparison below and every later packet read mFathDev, so this lookup must find
		// the parent.
		mFathDev = DatabaseManager.getInstance().getFathDeviceFordevList(
				mDevice.getFathDevIndex());

		// Addresses from 30001 to 65500 inclusive disable the type image; any other address
		// enables it.
		if (mDevice.getDeviceAddress() >= 30001 && mDevice.getDeviceAddress() <= 65500) {
			img_devicetype.setEnabled(false);
		} else {
			img_devicetype.setEnabled(true);
		}
		edittext.setText(mDevice.getDeviceName());
		// Prints the low 16 bits as four lowercase hex digits. Address 4660 gives high byte 0x12
		// and low byte 0x34, so "0x1234". A short of -2 masks to 0xFFFE and gives "0xfffe".
		String address = String.format("0x%02x%02x", (int)(mDevice.getDeviceAddress() & 0XFFFF) >> 8 & 0XFF, mDevice.getDeviceAddress() & 0XFF);
		address_tv.setText(address);
		// Most subtypes have their own drawable and string. Subtype 5 is split further by channel
		// info. Subtypes 15, 14, 22, 53 and 54 use slots 4 to 8 of the shared arrays. Any other
		// subtype indexes both arrays at subtype minus 1, so it must fall within their length.
		if (mDevice.getSubDeviceType() == 8) {
			img_devicetype.setImageResource(R.drawable.knob);
			devicetype_text.setText(getResources().getString(
					R.string.knob_device));
		} else if (mDevice.getSubDeviceType() == 9) {
			img_devicetype.setImageResource(R.drawable.knob_temp);
			devicetype_text.setText(getResources().getString(
					R.string.knob_Temp));
		} else if (mDevice.getSubDeviceType() == 13) {
			img_devicetype.setImageResource(R.drawable.knob_rgb);
			devicetype_text.setText(getResources().getString(
					R.string.knob_Rgb));
		} else if (mDevice.getSubDeviceType() == 43) {
			img_devicetype.setImageResource(R.drawable.knob_temp_t);
			devicetype_text.setText(getResources().getString(
					R.string.knob_temp_t));
		} else if (mDevice.getSubDeviceType() == 44) {
			img_devicetype.setImageResource(R.drawable.knob_t);
			devicetype_text.setText(getResources().getString(
					R.string.knob_t));
		} else if (mDevice.getSubDeviceType() == 82) {
			img_devicetype.setImageResource(R.drawable.panel_curtain);
			devicetype_text.setText(getResources().getString(
					R.string.panel_curtain));
		} else if (mDevice.getSubDeviceType() == 83) {
			img_devicetype.setImageResource(R.drawable.panel_curtain_two);
			devicetype_text.setText(getResources().getString(
					R.string.panel_curtain_two));
		} else if (mDevice.getSubDeviceType() == 62) {
			img_devicetype.setImageResource(R.drawable.panel_switch);
			devicetype_text.setText(getResources().getString(
					R.string.panel_switch));
		} else if (mDevice.getSubDeviceType() == 63) {
			img_devicetype.setImageResource(R.drawable.panel_switch_two);
			devicetype_text.setText(getResources().getString(
					R.string.panel_switch_two));
		} else if (mDevice.getSubDeviceType() == 64) {
			img_devicetype.setImageResource(R.drawable.panel_switch_three);
			devicetype_text.setText(getResources().getString(
					R.string.panel_switch_three));
		} else if (mDevice.getSubDeviceType() == 72) {
			img_devicetype.setImageResource(R.drawable.panel_switch_six);
			devicetype_text.setText(getResources().getString(
					R.string.panel_switch_six));
		} else if (mDevice.getSubDeviceType() == 7) {
			img_devicetype.setImageResource(R.drawable.post);
			devicetype_text.setText(getResources().getString(
					R.string.post));
		} else if (mDevice.getSubDeviceType() == 6) {
			img_devicetype.setImageResource(R.drawable.remote);
			devicetype_text.setText(getResources().getString(R.string.remote));
		} else if (mDevice.getSubDeviceType() == 5) {
			if(mDevice.getChannelInfo() == 1) { //人体传感器
				img_devicetype.setImageResource(R.drawable.induction);
				devicetype_text.setText(getResources().getString(R.string.induction));
			} else if (mDevice.getChannelInfo() == 3) { //温湿度传感器
				img_devicetype.setImageResource(R.drawable.temperature);
				devicetype_text.setText(getResources().getString(R.string.temperature_sensor));
			} else {
				img_devicetype.setImageResource(R.drawable.sensor);
				devicetype_text.setText(getResources().getString(R.string.sensor));
			}
		}else if (mDevice.getSubDeviceType() == 15) {
			// Subtypes 15, 14, 22, 53 and 54 take fixed slots 4, 5, 6, 7 and 8, not subtype minus
			// 1.
			img_devicetype.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[4]);
			devicetype_text.setText(bottomGridViewText[4]);
		}else if (mDevice.getSubDeviceType() == 14) {
			img_devicetype.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[5]);
			devicetype_text.setText(bottomGridViewText[5]);
		}else if (mDevice.getSubDeviceType() == 22) {
			img_devicetype.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[6]);
			devicetype_text.setText(bottomGridViewText[6]);
		}else if (mDevice.getSubDeviceType() == 53) {
			img_devicetype.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[7]);
			devicetype_text.setText(bottomGridViewText[7]);
		} else if (mDevice.getSubDeviceType() == 54) {
			img_devicetype.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[8]);
			devicetype_text.setText(bottomGridViewText[8]);
		} else {
			// Fallback example: subtype 3 shows IMG_DEV_ZIGBEE[2] and bottomGridViewText[2].
			img_devicetype
			.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[mDevice
					.getSubDeviceType() - 1]);
			devicetype_text
			.setText(bottomGridViewText[mDevice.getSubDeviceType() - 1]);
		}
		
		// The clear-pair button and its spacer appear only when the phone's SSID bytes are
		// non-null and equal the gateway's stored SSID exactly.
		byte[] SSID = SysApplication.getInstance().getWifiSSID(this);
		if (SSID != null && Arrays.equals(mFathDev.getSSID(), SSID)) {
			editdevice_clearpair.setVisibility(View.VISIBLE);
			img_clearpair_blank.setVisibility(View.VISIBLE);
			// && binds tighter than ||, so the first term covers subtypes 5 to 9 inclusive and
			// each || adds one more subtype. For example, 7 shows the save tip and 10 hides it.
			if (mDevice.getSubDeviceType() < 10
					&& mDevice.getSubDeviceType() > 4
					|| mDevice.getSubDeviceType() == 13
					|| mDevice.getSubDeviceType() == 22
					|| mDevice.getSubDeviceType() == 43
					|| mDevice.getSubDeviceType() == 44
					|| mDevice.getSubDeviceType() == 82
					|| mDevice.getSubDeviceType() == 83
					|| mDevice.getSubDeviceType() == 62
					|| mDevice.getSubDeviceType() == 63
					|| mDevice.getSubDeviceType() == 64
					|| mDevice.getSubDeviceType() == 72) {
				editsavetip.setVisibility(View.VISIBLE);
			} else {
				editsavetip.setVisibility(View.INVISIBLE);
			}
		} else {
			editdevice_clearpair.setVisibility(View.GONE);
			editsavetip.setVisibility(View.INVISIBLE);
			img_clearpair_blank.setVisibility(View.GONE);
		} 
	}
	
	
	
	/**
	 * A tap on any bottom item opens MainActivity with the tapped position as the "mainactivity"
	 * extra, plays no transition animation and finishes this screen.
	 */
	private void loadBottomGridViewMenu() {
		/** 把底部菜单图片和字符串找到,并绑定 */
		bottomGridViewMenuText = getResources().getStringArray(R.array.bottom_menu_text_data);
		GridViewMenuAdapter bottomMenuAdapter = new GridViewMenuAdapter();
		gridViewMenu.setAdapter(bottomMenuAdapter);
		gridViewMenu.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				
				Intent intent = new Intent(EditDevicezigbeeActivity.this, MainActivity.class);
				intent.putExtra("mainactivity", arg2);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});
	}

	/**
	 * Must run after findViewsById. mSaveButton is the save button of whichever layout was chosen,
	 * so only that button gets a listener.
	 */
	private void WeightListening() {
		mBackButton.setOnClickListener(new WeightListening());
		mSaveButton.setOnClickListener(new WeightListening());
		mDelButton.setOnClickListener(new WeightListening());
		editdevice_clearpair.setOnClickListener(new WeightListening());
	}

	class WeightListening implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The keyboard is hidden before any button action, including the ones that only open a
			// dialog.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			switch (v.getId()) {
			// Same exit as the hardware back key in onKeyDown: MainActivity with extra 0, a
			// slide-right animation, then finish.
			case R.id.btn_back_editdevice:
				Intent intent = new Intent(EditDevicezigbeeActivity.this, MainActivity.class);
				intent.putExtra("mainactivity", 0);
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				finish();
				break;
			case R.id.editdevice_savebtn_sw:
			case R.id.editdevice_savebtn:
				// An empty name shows fail_name and stops there; nothing is written.
				String devicename = edittext.getText().toString();

				if (devicename.equals("")) {
					DialogTip(getResources().getString(R.string.fail_name));
				} else {

					// A true result here means the name is rejected. The second lookup below only
					// chooses which failure text to show, fail_ov or fail_dev.
					boolean nameTaken = DatabaseManager.getInstance()
							._findDeviceEditNameForList(devicename,
									mDevice.getDeviceIndex());
					if (nameTaken) {
						if (DatabaseManager.getInstance().findDeviceNameForList(
									devicename)) {
							DialogTip(getResources().getString(R.string.fail_ov));
						} else {
							DialogTip(getResources().getString(
									R.string.fail_dev));
						}
					} else {

						// The name is set on mDevice before the update. If updateDeviceName
						// returns false, the in-memory object keeps the new name and the screen
						// shows fail_dev.
						mDevice.setDeviceName(devicename);

						boolean update = DatabaseManager.getInstance().updateDeviceName(
								mDevice);
						if (update) {

							// Success dialog. Its OK button leaves for MainActivity; closing it
							// with back only dismisses it, because it is cancelable but ignores
							// touches outside it.
							View view = inflater.inflate(
									R.layout.msg_dialog_ok, null);
							Button btn_ok = (Button) view
									.findViewById(R.id.btn_ok);
							TextView textinfor = (TextView) view
									.findViewById(R.id.textinfor);
							textinfor.setText(getResources().getString(
									R.string.update_success));
							mdialog = new Dialog(
									EditDevicezigbeeActivity.this,
									R.style.Theme_dialog);
							WindowManager.LayoutParams lp = mdialog.getWindow()
									.getAttributes();
							lp.dimAmount = 0.3f;
							mdialog.getWindow().setAttributes(lp);
							mdialog.getWindow().addFlags(
									WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							mdialog.setContentView(view);
							mdialog.setCancelable(true);
							mdialog.setCanceledOnTouchOutside(false);
							mdialog.show();
							btn_ok.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (mdialog != null && mdialog.isShowing()) {
										mdialog.cancel();
										mdialog = null;
									}

									Intent intent = new Intent(EditDevicezigbeeActivity.this, MainActivity.class);
									intent.putExtra("mainactivity", 0);
									startActivity(intent);
									overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
									finish();

								}
							});
						} else {
							DialogTip(getResources().getString(R.string.fail_dev));
						}
					}
				}

				break;
				
			case R.id.editdevice_clearpair:
				// Confirmation dialog. All clear-pair work happens in the OK handler below; cancel
				// only closes the dialog.
				View nview = inflater.inflate(R.layout.msg_dialog, null);
				Button nbtn_ok = (Button) nview.findViewById(R.id.btn_ok);
				Button nbtn_no = (Button) nview
						.findViewById(R.id.btn_cancel);
				TextView ntextinfor = (TextView) nview
						.findViewById(R.id.textinfor);

				ntextinfor.setText(getResources().getString(
						R.string.clear_pair_yesorno));
				mdialog = new Dialog(EditDevicezigbeeActivity.this,
						R.style.Theme_dialog);
				WindowManager.LayoutParams nlp = mdialog.getWindow()
						.getAttributes();
				nlp.dimAmount = 0.3f;
				mdialog.getWindow().setAttributes(nlp);
				mdialog.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				mdialog.setContentView(nview);
				mdialog.setCancelable(true);
				mdialog.setCanceledOnTouchOutside(false);
				mdialog.show();

				nbtn_ok.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (mdialog != null && mdialog.isShowing()) {
							mdialog.cancel();
							mdialog = null;
						}
						if (mDevice.getSubDeviceType() != 7
								&& mDevice.getSubDeviceType() != 8
								&& mDevice.getSubDeviceType() != 9
								&& mDevice.getSubDeviceType() != 6
								&& mDevice.getSubDeviceType() != 5		
								&& mDevice.getSubDeviceType() != 13
								&& mDevice.getSubDeviceType() != 43
								&& mDevice.getSubDeviceType() != 44
								&& mDevice.getSubDeviceType() != 82
								&& mDevice.getSubDeviceType() != 83
								&& mDevice.getSubDeviceType() != 62
								&& mDevice.getSubDeviceType() != 63
								&& mDevice.getSubDeviceType() != 64
								&& mDevice.getSubDeviceType() != 72
								&& mDevice.getSubDeviceType() != 22
								) {
							// Subtypes outside the list get a single 0xA2 packet with a 5-byte
							// body: the address in bytes 0 and 1, bytes 2 to 4 left zero.
							byte[] params = new byte[5];
							params[0] = (byte) ((mDevice.getDeviceAddress() >> 8) & 0xFF);
							params[1] = (byte) (mDevice.getDeviceAddress() & 0xFF);								
							// The 0xA2 message is addressed to the device's own address, unlike
							// sendPairPacket, which sets the message address to 0.
							DevicePacket packet = DevicePacket
									.createGatewayPacket((byte) 1, (byte) 0xA2, (short) (params.length), (short) 0,
											params);
							Message msg = Message.createMessage((byte) 1, packet,
									mFathDev.getMacAddress(),
									mFathDev.getPassword(),
									mFathDev.getSSID(), mFathDev.getIDN(),
									mFathDev.getIP(), mFathDev.getPort(),
									EditDevicezigbeeActivity.this);
							msg.setDeviceAddress(mDevice.getDeviceAddress());
							DeviceSocket.getInstance().send(msg);
							
							// Group rows are deleted right after the send is queued; the code does
							// not wait for any reply.
							DatabaseManager.getInstance().DelGroupOfmDevice(mDevice);
						} else {
							// Listed subtypes use the 7-byte layout shared with sendPairPacket and
							// ClearPairThread: code in byte 2, address in bytes 3 and 4, the rest
							// zero.
							byte[] params = new byte[7];
							// The codes set here are used only by the direct sendPairPacket calls.
							// For example, subtype 8 gets code 3 and falls to the final else,
							// subtype 82 gets 15, and subtype 13 gets 1. Subtypes sent to
							// ClearPairThread build their own params.
							params[3] = (byte) ((mDevice.getDeviceAddress() >> 8) & 0xFF);
							params[4] = (byte) (mDevice.getDeviceAddress() & 0xFF);
							if (mDevice.getSubDeviceType() == 8) {
								params[2] = 3;
							} else if (mDevice.getSubDeviceType() == 9) {
								params[2] = 4;
							} else if (mDevice.getSubDeviceType() == 82) {
								params[2] = 15;
							} else if (mDevice.getSubDeviceType() == 13) {
								params[2] = 1;
							}
							// These subtypes need several packets with delays, so the work moves
							// to ClearPairThread behind the progress dialog.
							if (mDevice.getSubDeviceType() == 6
									|| mDevice.getSubDeviceType() == 44
									|| mDevice.getSubDeviceType() == 43
									|| mDevice.getSubDeviceType() == 83
									|| mDevice.getSubDeviceType() == 62
									|| mDevice.getSubDeviceType() == 63
									|| mDevice.getSubDeviceType() == 64
									|| mDevice.getSubDeviceType() == 72
									|| mDevice.getSubDeviceType() == 22
									) {
								startProgressDialog();
								new ClearPairThread().start();
							} else if (mDevice.getSubDeviceType() == 5) {
								// Subtype 5 with channel info 3 sends code 4 once, directly. Any
								// other channel info goes to the thread, where channel info 4
								// sends codes 53 and 54, and the rest sends codes 1, 3 and 4.
								if (mDevice.getChannelInfo() == 3) {
									params[2] = 4;
									sendPairPacket(params);
								} else {
									startProgressDialog();
									new ClearPairThread().start();
								}
							} else if (mDevice.getSubDeviceType() == 7) {
								if (mDevice.getChannelInfo() == 3) {
									startProgressDialog();
									new ClearPairThread().start();
								} else {
									// Subtype 7 without channel info 3 sends its channel info as
									// the code. For example, channel info 2 gives params[2] = 2.
									params[2] = (byte) mDevice.getChannelInfo();
									sendPairPacket(params);
								}
							} else {
								sendPairPacket(params);
							}
							// Runs as soon as the thread is started, so group rows can be gone
							// while clear-pair packets are still being sent.
							DatabaseManager.getInstance().DelGroupOfmDevice(mDevice);
						}
					}
				});

				nbtn_no.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mdialog != null && mdialog.isShowing()) {
							mdialog.cancel();
							mdialog = null;
						}
					}
				});

				break;
			case R.id.editdevice_delbtn:

				View lview = inflater.inflate(R.layout.msg_dialog, null);
				Button lbtn_ok = (Button) lview.findViewById(R.id.btn_ok);
				Button lbtn_no = (Button) lview
						.findViewById(R.id.btn_cancel);
				TextView ltextinfor = (TextView) lview
						.findViewById(R.id.textinfor);
				boolean useOtherText = true;
				// useOtherText only picks the dialog text. The text differs when the device is one
				// of these subtypes and the phone's current SSID equals the gateway's.
				if (mDevice.getSubDeviceType() <= 5
						|| mDevice.getSubDeviceType() == 15
						|| mDevice.getSubDeviceType() == 14
						|| mDevice.getSubDeviceType() == 22
						|| mDevice.getSubDeviceType() == 53
						|| mDevice.getSubDeviceType() == 54) {
					byte[] lSSID = SysApplication.getInstance().getWifiSSID(EditDevicezigbeeActivity.this);

					if (lSSID != null
							&& Arrays.equals(mFathDev.getSSID(), lSSID)) {
						useOtherText = false;
					}
				}
				String strtext = null;
				if (useOtherText) {
					strtext = getResources().getString(
							R.string.delete_dev_yesorno_other);
				} else {
					strtext = getResources().getString(
							R.string.delete_dev_yesorno);
				}
				ltextinfor.setText(strtext);
				// Confirmation dialog for delete; only its OK button touches the database.
				mdialog = new Dialog(EditDevicezigbeeActivity.this,
						R.style.Theme_dialog);
				WindowManager.LayoutParams llp = mdialog.getWindow()
						.getAttributes();
				llp.dimAmount = 0.3f;
				mdialog.getWindow().setAttributes(llp);
				mdialog.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				mdialog.setContentView(lview);
				mdialog.setCancelable(true);
				mdialog.setCanceledOnTouchOutside(false);
				mdialog.show();

				lbtn_ok.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mdialog != null && mdialog.isShowing()) {
							mdialog.cancel();
							mdialog = null;
						}

						// If deleteDevice returns false, the confirm dialog is already closed and
						// nothing else is shown.
						if (DatabaseManager.getInstance().deleteDevice(
								mDevice)) {
							View view = inflater.inflate(
									R.layout.msg_dialog_ok, null);
							Button btn_ok = (Button) view
									.findViewById(R.id.btn_ok);
							TextView textinfor = (TextView) view
									.findViewById(R.id.textinfor);
							textinfor.setText(getResources().getString(
									R.string.del_success));
							mdialog = new Dialog(EditDevicezigbeeActivity.this,
									R.style.Theme_dialog);
							WindowManager.LayoutParams lp = mdialog.getWindow()
									.getAttributes();
							lp.dimAmount = 0.3f;
							mdialog.getWindow().setAttributes(lp);
							mdialog.getWindow().addFlags(
									WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							mdialog.setContentView(view);
							mdialog.setCancelable(true);
							mdialog.setCanceledOnTouchOutside(false);
							mdialog.show();

							btn_ok.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (mdialog != null
											&& mdialog.isShowing()) {
										mdialog.cancel();
										mdialog = null;
									}

									Intent intent = new Intent(EditDevicezigbeeActivity.this, MainActivity.class);
									intent.putExtra("mainactivity", 0);
									startActivity(intent);
									overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
									finish();

								}
							});

							// The extra command 18 packet (third byte 0x80) is sent for
							// these subtypes whether or not the SSID matched, and only after
							// deleteDevice returned true.
							if (mDevice.getSubDeviceType() <= 5
									|| mDevice.getSubDeviceType() == 15
									|| mDevice.getSubDeviceType() == 14
									|| mDevice.getSubDeviceType() == 22
									|| mDevice.getSubDeviceType() == 53
									|| mDevice.getSubDeviceType() == 54) {
								// Three-byte body: address high byte, address low byte, then 0x80.
								// Address 0x0102 gives {0x01, 0x02, 0x80}.
								byte[] params = new byte[3];
								params[0] = (byte) ((mDevice.getDeviceAddress() >> 8) & 0xFF);
								params[1] = (byte) (mDevice.getDeviceAddress() & 0xFF);
								params[2] = (byte) 0x80;
								DevicePacket packet = DevicePacket
										.createGatewayPacket((byte)1, (byte) 18, (short) (params.length),
												(short) 0, params);
								Message pairmsg = Message.createMessage(
										(byte)1,
										packet,
										mFathDev.getMacAddress(),
										mFathDev.getPassword(),
										mFathDev.getSSID(),
										mFathDev.getIDN(),
										mFathDev.getIP(),
										mFathDev.getPort(),
										EditDevicezigbeeActivity.this);
								// The message carries the device's real address, unlike clear-pair
								// messages.
								pairmsg.setDeviceAddress(mDevice.getDeviceAddress());
								DeviceSocket.getInstance().send(pairmsg);
							}
						}
					}
				});

				lbtn_no.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mdialog != null && mdialog.isShowing()) {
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

	// 后台线程依次向各路地址发送清除配对数据包
	class ClearPairThread extends Thread {
		// The device as the thread starts, since onDestroy clears the screen's field.
		private final Device mDevice = EditDevicezigbeeActivity.this.mDevice;

		/**
		 * Starts from a 7-byte body with code 1 and the base address, picks a sequence by subtype,
		 * and sends each step through sendPairPacket. The same array is changed between sends,
		 * with 500 ms sleeps. An interrupt only prints a trace and the sequence goes on. The
		 * progress dialog is stopped at the end.
		 */
		public void run() {
			super.run();
			byte[] params = new byte[7];
			params[3] = (byte) ((mDevice.getDeviceAddress() >> 8) & 0xFF);
			params[4] = (byte) (mDevice.getDeviceAddress() & 0xFF);
			params[2] = 1;
			// Subtype 22 never sends to the base address: code 1 and then code 14 both go to base
			// + 1. Base 0x0010 gives two packets to 0x0011.
			if (mDevice.getSubDeviceType() == 22) {
				short devaddr = mDevice.getDeviceAddress();
				// Short arithmetic wraps: 32767 + 1 becomes -32768, whose bytes 0x80 0x00 are the
				// same as unsigned 0x8000, so the high and low bytes still follow on.
				++devaddr;
				params[3] = (byte) ((devaddr >> 8) & 0xFF);
				params[4] = (byte) (devaddr & 0xFF);
				sendPairPacket(params);
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				params[2] = 14;
				sendPairPacket(params);
			} else if (mDevice.getSubDeviceType() == 62
					|| mDevice.getSubDeviceType() == 63
					|| mDevice.getSubDeviceType() == 64
					|| mDevice.getSubDeviceType() == 72) { // 面板开关
				// Channel count for each panel subtype. A count of 1 means only the two base
				// packets are sent.
				int channels = 0;
				if (mDevice.getSubDeviceType() == 62) {
					channels = 1;
				} else if (mDevice.getSubDeviceType() == 63) {
					channels = 2;
				} else if (mDevice.getSubDeviceType() == 64) {
					channels = 3;
				} else if (mDevice.getSubDeviceType() == 72) {
					channels = 6;
				}
				params[2] = 53;
				sendPairPacket(params);

				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				params[2] = 54;
				sendPairPacket(params);

				int i = 1;
				// Sends to every address after the base. For 72 (channels 6): 53 and 54 go to the
				// base first, then 53 to base+1..base+5, then 54 to base+1..base+5. That is 12
				// packets with 11 gaps, about 5.5 s. For 62 (channels 1) both loops are skipped.
				for (i = 1; i < channels; ++i) {
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					params[2] = 53;
					short devaddr = mDevice.getDeviceAddress();
					devaddr += i;
					params[3] = (byte) ((devaddr >> 8) & 0xFF);
					params[4] = (byte) (devaddr & 0xFF);
					sendPairPacket(params);
				}

				for (i = 1; i < channels; ++i) {
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					params[2] = 54;
					short devaddr = mDevice.getDeviceAddress();
					devaddr += i;
					params[3] = (byte) ((devaddr >> 8) & 0xFF);
					params[4] = (byte) (devaddr & 0xFF);
					sendPairPacket(params);
				}
			} else if (mDevice.getSubDeviceType() == 83) {
				// Subtype 83 sends code 15 twice: first to the base, then to base + 1.
				params[2] = 15;
				sendPairPacket(params);
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				short devaddr = mDevice.getDeviceAddress();
				++devaddr;
				params[3] = (byte) ((devaddr >> 8) & 0xFF);
				params[4] = (byte) (devaddr & 0xFF);
				sendPairPacket(params);
			} else if (mDevice.getSubDeviceType() == 43) {
				// Subtype 43 sends code 4 to base, base + 1 and base + 2: three packets about one
				// second in total.
				params[2] = 4;
				sendPairPacket(params);
				int i = 1;
				for (i = 1; i < 3; ++i) {
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					short devaddr = mDevice.getDeviceAddress();
					devaddr += i;
					params[3] = (byte) ((devaddr >> 8) & 0xFF);
					params[4] = (byte) (devaddr & 0xFF);
					sendPairPacket(params);
				}
			} else if (mDevice.getSubDeviceType() == 44) {
				// Subtype 44 sends code 3 to base through base + 3: four packets about 1.5 s in
				// total.
				params[2] = 3;
				sendPairPacket(params);
				int i = 1;
				for (i = 1; i < 4; ++i) {
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					short devaddr = mDevice.getDeviceAddress();
					devaddr += i;
					params[3] = (byte) ((devaddr >> 8) & 0xFF);
					params[4] = (byte) (devaddr & 0xFF);
					sendPairPacket(params);
				}
			} else if (mDevice.getSubDeviceType() == 6) {
				// Subtype 6 sends code 2 to the base, code 3 to the base, then code 3 to base + 1
				// through base + 5. That is seven packets with six gaps, about 3 s.
				params[2] = 2;
				sendPairPacket(params);
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				params[2] = 3;
				sendPairPacket(params);
				int i = 1;
				for (i = 1; i < 6; ++i) {
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					short devaddr = mDevice.getDeviceAddress();
					devaddr += i;
					params[3] = (byte) ((devaddr >> 8) & 0xFF);
					params[4] = (byte) (devaddr & 0xFF);
					sendPairPacket(params);
				}
			} else if (mDevice.getSubDeviceType() == 7
					&& mDevice.getChannelInfo() == 3) {
				// Subtype 7 with channel info 3 sends code 3 to base, base + 1 and base + 2.
				params[2] = 3;
				sendPairPacket(params);
				int i = 1;
				for (i = 1; i < 3; ++i) {
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					short devaddr = mDevice.getDeviceAddress();
					devaddr += i;
					params[3] = (byte) ((devaddr >> 8) & 0xFF);
					params[4] = (byte) (devaddr & 0xFF);
					sendPairPacket(params);
				}
			} else if(mDevice.getSubDeviceType() == 5 && mDevice.getChannelInfo() == 4) {
				
				// Subtype 5 with channel info 4 sends code 53 and then code 54, both to the base
				// address.
				params[2] = 53;
				sendPairPacket(params);
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				params[2] = 54;
				sendPairPacket(params);
			} else {
				// Reached by subtype 5 with channel info other than 3 or 4, for example 1. It
				// sends codes 1, 3 and 4 to the base address in that order.
				sendPairPacket(params);
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				params[2] = 3;
				sendPairPacket(params);
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				params[2] = 4;
				sendPairPacket(params);
			}
			// If onDestroy already ran, progressDialog is null and this does nothing.
			stopProgressDialog();
		}
	}

	/**
	 * Every clear-pair packet uses gateway command 0xA1 and goes to mFathDev. Unlike the other
	 * sends, the message carries device address 0, so the target address travels only in
	 * params[3..4]. Always returns true; the result of send is not looked at.
	 */
	private boolean sendPairPacket(byte[] params) {
		// Runs on the UI thread and on ClearPairThread. Every caller in this class passes a 7-byte
		// array, so the length field is always 7.
		DevicePacket packet = DevicePacket.createGatewayPacket((byte)1, (byte) 0xA1, (short) (params.length),
				(short) 0, params);
		Message msg = Message.createMessage((byte)1, packet,
				mFathDev.getMacAddress(), mFathDev.getPassword(),
				mFathDev.getSSID(), mFathDev.getIDN(), mFathDev.getIP(),
				mFathDev.getPort(), this);
		msg.setDeviceAddress((short) (0));

		DeviceSocket.getInstance().send(msg);
		return true;
	}

	/**
	 * Returns a copy of the bytes before the first zero byte. {'a', 'b', 0, 'c'} gives {'a', 'b'};
	 * an array with no zero is copied whole; an empty array or one starting with zero gives null.
	 */
	public byte[] FormatStringForByte(byte[] ary) {
		int i;
		byte[] strValue = null;
		for (i = 0; i < ary.length; i++) {
			if (ary[i] == '\0') {
				break;
			}
		}
		if (i > 0) {
			strValue = new byte[i];
			System.arraycopy(ary, 0, strValue, 0, i);
		}
		return strValue;
	}

	/**
	 * Back opens MainActivity with extra 0 and finishes, and the event is still passed to super.
	 * Other keys only go to super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 拦截返回键
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("mainactivity", 0);
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Cancels any dialog that is showing, then shows a one-button message whose OK only closes it,
	 * leaving the user on this screen.
	 */
	private void DialogTip(String message) {

		if (mdialog != null && mdialog.isShowing()) {
			mdialog.cancel();
			mdialog = null;
		}
		View view = inflater.inflate(R.layout.msg_dialog_ok, null);
		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		TextView textinfor = (TextView) view.findViewById(R.id.textinfor);
		textinfor.setText(message);
		mdialog = new Dialog(EditDevicezigbeeActivity.this, R.style.Theme_dialog);
		WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();
		lp.dimAmount = 0.3f;
		mdialog.getWindow().setAttributes(lp);
		mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mdialog.setContentView(view);
		mdialog.setCancelable(true);
		mdialog.setCanceledOnTouchOutside(false);
		mdialog.show();
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mdialog != null && mdialog.isShowing()) {
					mdialog.cancel();
					mdialog = null;
				}
			}
		});
	}
	
	
	
	
	
	/************************************** 内部类 *************************************/
	class GridViewMenuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Fixed count of three, so bottomGridViewMenuText and IMG_BOTTOM_MENU need at least
			// three entries each.
			return 3;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			// A recycled view is reused; a new one is inflated only when none is passed in.
			if (arg1 == null) {
				arg1 = LayoutInflater.from(EditDevicezigbeeActivity.this).inflate(R.layout.bottom_menu_item, null);
			}
			
			ImageView img = (ImageView) arg1.findViewById(R.id.img_item_data);
			TextView btextView = (TextView) arg1.findViewById(R.id.text_item_data);
			RelativeLayout layout_item = (RelativeLayout) arg1.findViewById(R.id.layout_item);	
			// Every bind resets the text, color, image and background, so a recycled view never
			// shows another position's content.
			btextView.setText(bottomGridViewMenuText[arg0]);
			btextView.setTextColor(getResources().getColor(R.color.bomtvcolor));
			img.setImageResource(iWiFisConstants.IMG_BOTTOM_MENU[arg0]);
			layout_item.setBackgroundResource(R.drawable.bottom_menu_bgr);
			return arg1;
		}
	}


}
