/*
 * Shows every device that can belong to the group passed in the "GroupDevice" extra, pre-ticks the
 * ones already in that group, and lets the user toggle rows one by one or all at once. Selection
 * lives in each Device's ischoose flag, which the adapter, the all-select button and the save
 * button all read and write. onCreate must load groupMembers before LoadDeviceList, because the
 * pre-ticking reads it. Every exit goes back to EditGroupActivity or AddGroupActivity, depending
 * on the "EditGroupActivity" extra. Only the save button hands back the list; the back button and
 * back key hand back null.
 */
package com.ValteNor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ValteNor.activity.action.SysApplication;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.datadeal.iWiFisConstants;

import java.util.ArrayList;

public class DeviceListexceptGroupActivity extends Activity {

	Button mBackButton = null;
	Button mSaveButton = null;
	Button mallselectButton = null;
	ListView mListView = null;

	/**
	 * Rows shown by the adapter. Each entry's ischoose flag is the selection state, so the list
	 * itself is never filtered.
	 */
	ArrayList<Device> deviceList = null;
	MyAdapter adapter = null;

	String[] bottomGridViewMenuText = null;
	/**
	 * Devices already in the group, used only to pre-tick matching rows when the list loads.
	 */
	ArrayList<Device> groupMembers = null;
	/**
	 * Starts false, so the first all-select press ticks every row whatever the current ticks are.
	 */
	boolean boolallselect = false;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_devicelistofdevicepair);
		SysApplication.getInstance().addActivity(this);

		findViewsById();
		// The database is initialised on demand so the group queries below have a helper to run
		// against.
		if (DatabaseManager.getInstance().mDBHelper == null) {
			DatabaseManager.getInstance().DatabaseInit(this);
		}
		groupMembers = DatabaseManager.getInstance()
		        .getDeviceOfGroup((Device) getIntent().getSerializableExtra("GroupDevice"))
		        .getmDeviceList();
		LoadDeviceList();
		WeightListening();
	}

	@Override protected void onDestroy() {
		super.onDestroy();

		// Drops references and detaches the adapter so the list no longer holds the activity's
		// data.
		groupMembers = null;
		adapter = null;
		mListView.setAdapter(null);
		mListView = null;
		bottomGridViewMenuText = null;
		System.gc();
	}

	private void findViewsById() {

		mallselectButton = (Button)this.findViewById(R.id.all_select);
		mBackButton = (Button)this.findViewById(R.id.btn_back_devicelist);
		mListView = (ListView)this.findViewById(R.id.devicelist);
		mSaveButton = (Button)this.findViewById(R.id.button1);
	}

	private void LoadDeviceList() {

		// Rows are matched to group members by device index, and the inner break stops at the
		// first match. Example: members with indices {3, 7} and a list of {1, 3, 5, 7} tick only
		// the entries 3 and 7.
		deviceList = DatabaseManager.getInstance()
		        .getAllDeviceofAsGroup((Device) getIntent().getSerializableExtra("GroupDevice"))
		        .getmDeviceList();
		for (int j = 0; j < deviceList.size(); j++) {
			for (int i = 0; i < groupMembers.size(); i++) {
				if (groupMembers.get(i).getDeviceIndex() == deviceList.get(j)
				        .getDeviceIndex()) {
					deviceList.get(j).setIschoose(true);
					break;
				}
			}
		}
		adapter = new MyAdapter();
		mListView.setAdapter(adapter);
		// Rows are toggled by the click listener set on each row's layout in getView, so this item
		// handler stays empty.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position,
			        long id) {

			}
		});
	}

	private void WeightListening() {

		// One listener class serves all three buttons and dispatches on the clicked view's id.
		mBackButton.setOnClickListener(new WeightListening());
		mSaveButton.setOnClickListener(new WeightListening());
		mallselectButton.setOnClickListener(new WeightListening());
	}

	class WeightListening implements View.OnClickListener {

		@Override public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btn_back_devicelist:
				// The presence of this string extra picks the screen to return to. The original
				// GroupDevice is forwarded so that screen can rebuild its state. DeviceList is put
				// as null, unlike the save path.
				if (getIntent().getStringExtra("EditGroupActivity") != null) {
					Intent intent = new Intent(DeviceListexceptGroupActivity.this,
					        EditGroupActivity.class);
					if (getIntent().getSerializableExtra("GroupDevice") != null) {
						intent.putExtra("GroupDevice",
						        (Device) getIntent().getSerializableExtra("GroupDevice"));
					}
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("DeviceList", null);
					intent.putExtras(mBundle);
					startActivity(intent);
				} else {
					Intent intent = new Intent(DeviceListexceptGroupActivity.this,
					        AddGroupActivity.class);
					if (getIntent().getSerializableExtra("GroupDevice") != null) {
						intent.putExtra("GroupDevice",
						        (Device) getIntent().getSerializableExtra("GroupDevice"));
					}
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("DeviceList", null);
					intent.putExtras(mBundle);
					startActivity(intent);
				}
				// The transition is set and the activity finished so it leaves the back stack
				// instead of staying under the new screen.
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				finish();
				break;
			case R.id.all_select:
				// A null or empty list leaves boolallselect unchanged. Otherwise every flag is set
				// to the opposite of the current mode, then the mode flips. Example: the first
				// press ticks all rows and sets the mode to true, and the second press clears them
				// all.
				if (deviceList != null && deviceList.size() > 0) {
					if (!boolallselect) {
						for (int i = 0; i < deviceList.size(); i++) {
							deviceList.get(i).setIschoose(true);
						}
					} else {
						for (int i = 0; i < deviceList.size(); i++) {
							deviceList.get(i).setIschoose(false);
						}
					}
					boolallselect = !boolallselect;
				}
				// Needed so visible rows rebind and redraw their tick icons from the changed
				// flags.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;

			// Passes the whole deviceList, ticked and unticked, so the ischoose flags rather than
			// list membership carry the choice.
			case R.id.button1:
				if (getIntent().getStringExtra("EditGroupActivity") != null) {
					Intent intent = new Intent(DeviceListexceptGroupActivity.this,
					        EditGroupActivity.class);
					if (getIntent().getSerializableExtra("GroupDevice") != null) {
						intent.putExtra("GroupDevice",
						        (Device) getIntent().getSerializableExtra("GroupDevice"));
					}
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("DeviceList", deviceList);
					intent.putExtras(mBundle);
					startActivity(intent);
				} else {
					Intent intent = new Intent(DeviceListexceptGroupActivity.this,
					        AddGroupActivity.class);
					if (getIntent().getSerializableExtra("GroupDevice") != null) {
						intent.putExtra("GroupDevice",
						        (Device) getIntent().getSerializableExtra("GroupDevice"));
					}
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("DeviceList", deviceList);
					intent.putExtras(mBundle);
					startActivity(intent);
				}
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				finish();
				break;
			}
		}
	}

	/**
	 * Mirrors the on-screen back button, returning null DeviceList. The event is still passed to
	 * the superclass afterwards.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getIntent().getStringExtra("EditGroupActivity") != null) {
				Intent intent = new Intent(DeviceListexceptGroupActivity.this,
				        EditGroupActivity.class);
				if (getIntent().getSerializableExtra("GroupDevice") != null) {
					intent.putExtra("GroupDevice",
					        (Device) getIntent().getSerializableExtra("GroupDevice"));
				}
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("DeviceList", null);
				intent.putExtras(mBundle);
				startActivity(intent);
			} else {
				Intent intent = new Intent(DeviceListexceptGroupActivity.this,
				        AddGroupActivity.class);
				if (getIntent().getSerializableExtra("GroupDevice") != null) {
					intent.putExtra("GroupDevice",
					        (Device) getIntent().getSerializableExtra("GroupDevice"));
				}
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("DeviceList", null);
				intent.putExtras(mBundle);
				startActivity(intent);
			}
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads deviceList directly. getItem returns null and getItemId returns 0, so rows are
	 * identified only by position.
	 */
	class MyAdapter extends BaseAdapter {

		@Override public int getCount() {

			return deviceList.size();
		}

		@Override public Object getItem(int position) {

			return null;
		}

		@Override public long getItemId(int position) {

			return 0;
		}

		@Override public View getView(final int position, View convertView, ViewGroup parent) {

			if (mListView.getChildCount() > 30)
			{
				mListView.removeViewAt(0);
			}

			// A recycled row view is reused. Otherwise a new one is inflated without attaching it
			// to the parent.
			if (convertView == null) {
				convertView = LayoutInflater.from(DeviceListexceptGroupActivity.this).inflate(
				        R.layout.knob_devicelist, null);
			}
			final TextView devicename_text = (TextView)convertView
			        .findViewById(R.id.devicename_text);
			final ImageView device_pic_tick = (ImageView)convertView
			        .findViewById(R.id.device_pic_tick);
			RelativeLayout layoutKnobDevice = (RelativeLayout)convertView
			        .findViewById(R.id.layout_knob_device);
			device_pic_tick.setVisibility(View.VISIBLE);

			Rect r = new Rect();
			Paint paint = new Paint();
			paint.getTextBounds(devicename_text.getText().toString(), 0,
			        devicename_text.getText().toString().length(), r);
			if (r.width() > devicename_text.getWidth()) {
				devicename_text.setMaxWidth((int)devicename_text.getTextSize()
				        - (r.width() - devicename_text.getWidth()));
			}
			devicename_text.setText(deviceList.get(position).getDeviceName());

			ImageView device_img = (ImageView)convertView.findViewById(R.id.device_img);
			// Subtypes from 0x61 up use the group image table. Four listed codes take fixed slots
			// 4 to 7, and any other indexes by subtype minus 0x61, so 0x62 gives slot 1.
			if (deviceList.get(position).getSubDeviceType() >= 0x61) {
				if (deviceList.get(position).getSubDeviceType() == 0x6F) {
					device_img.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[4]);
				} else if (deviceList.get(position).getSubDeviceType() == 0x6E) {
					device_img.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[5]);
				} else if (deviceList.get(position).getSubDeviceType() == 0x95) {
					device_img.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[6]);
				} else if (deviceList.get(position).getSubDeviceType() == 0x96) {
					device_img.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[7]);
				} else {
					device_img.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[deviceList
					        .get(position).getSubDeviceType()
					        - 0x61]);
				}
			} else {
				// Below 0x61 the device table is used. Five listed codes take fixed slots 4 to 8,
				// and any other indexes by subtype minus 1, so 0x03 gives slot 2.
				if (deviceList.get(position).getSubDeviceType() == 0x0F) {
					device_img.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[4]);
				} else if (deviceList.get(position).getSubDeviceType() == 0x0E) {
					device_img.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[5]);
				} else if (deviceList.get(position).getSubDeviceType() == 0x16) {
					device_img.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[6]);
				} else if (deviceList.get(position).getSubDeviceType() == 0x35) {
					device_img.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[7]);
				} else if (deviceList.get(position).getSubDeviceType() == 0x36) {
					device_img.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[8]);
				} else {
					device_img.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[deviceList
					        .get(position).getSubDeviceType() - 1]);
				}
			}

			// A new listener is attached on every bind, capturing this position, so a recycled
			// view always toggles its current row. It updates the flag and icon directly without
			// notifying the adapter.
			layoutKnobDevice.setOnClickListener(new View.OnClickListener() {

				@Override public void onClick(View v) {
					if (deviceList.get(position).isIschoose()) {
						device_pic_tick.setImageResource(R.drawable.device_pic_tick);
						deviceList.get(position).setIschoose(false);
					} else {
						device_pic_tick.setImageResource(R.drawable.device_pic_tick_choose);
						deviceList.get(position).setIschoose(true);
					}
				}
			});
			// The tick icon is set from the flag on every bind, so recycled rows and rows redrawn
			// after all-select show the current state.
			if (deviceList.get(position).isIschoose()) {
				device_pic_tick.setImageResource(R.drawable.device_pic_tick_choose);
			} else {
				device_pic_tick.setImageResource(R.drawable.device_pic_tick);
			}
			return convertView;
		}
	}
}
