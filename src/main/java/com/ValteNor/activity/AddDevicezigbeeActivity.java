/*
 * Drives the screen that registers one new ZigBee child device under a parent gateway device
 * (mFathDev), either filled in from a scanned 7-digit code or from a randomly addressed blank
 * device whose type the user picks. Scanned codes come back through onActivityResult, which builds
 * a Device and hands it to showDevice. A blank device goes through showNewDevice instead. Both
 * paths share the mDevice field, which the save, test and type-chooser handlers then read and
 * change. Saving writes one or more Device rows through DatabaseManager and may send a gateway
 * packet over DeviceSocket. The doorbell type (7) is saved only after FindDoorbellTypeThread's
 * query is answered through mHandler or times out after six seconds.
 */
package com.ValteNor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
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
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;

/*
 *@ClassName:  AddDevicezigbeeActivity
 *@Description:(添加zigbee设备界面)
 */
public class AddDevicezigbeeActivity extends Activity{

	private GridView gridViewMenu = null;			// gridView菜单
	Button mBackButton = null;
	Button mSaveButton = null;
	ImageView img_devicetype = null;
	EditText editText = null;
	TextView deviceAddress = null;
	TextView devicetype_text = null;
	TextView choose_devicetype_text = null;
	TextView adddevice_savetextview = null;
	/**
	 * The device being edited. It is replaced by every scan, by every reset after a successful
	 * save, and is read by every click handler, so it is never null between onCreate and
	 * onDestroy.
	 */
	private Device mDevice = null;
	/**
	 * Parent gateway passed in the intent; showDevice and showNewDevice read its index, and every
	 * packet sent here is addressed with its MAC, password, SSID, IDN, IP and port.
	 */
	private Device mFathDev = null;
	GridViewMenuAdapter bottomMenuAdapter = null; 			// gridView菜单适配器
	String [] bottomGridViewMenuText = null;				//底部菜单text
	String [] bottomGridViewText = null;					//底部菜单 ZIGBEE类型
	/**
	 * Single slot shared by all dialogs on this screen; each path that opens a dialog overwrites
	 * it, and the OK handlers cancel it and set it back to null.
	 */
	Dialog mdialog = null;									//提示对话框
	private CustomProgressDialog progressDialog = null;		//圆圈加载进度条
	LayoutInflater inflater = null;
	/**
	 * When true, the type chooser is disabled, no 0xA0 registration packet is sent on save, and
	 * the success dialog's OK reopens the scanner instead of resetting the form.
	 */
	boolean fromScan = false;								//是不是扫一扫添加设备
	/**
	 * Chooser index in the range 1 to 9, never 2; it indexes IMG_DEV_ZIGBEE and bottomGridViewText
	 * as idevicetype - 1 and is persisted under "add_device_type".
	 */
	int idevicetype = 1;									//选择的设备类型
	/**
	 * Alternates on each toggling test press and is set back to true whenever a device is shown.
	 */
	boolean testOn = true;									//是不是点击 发送指令
	Button madddevice_testbtn = null;						//测试按钮
	ImageView testButtonDivider = null;							//分隔行

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adddevicezigbee);
		SysApplication.getInstance().addActivity(this);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Views must be bound before loadBottomGridViewMenu and WeightListening, which attach
		// adapters and listeners to them.
		findViewsById();
		if(DatabaseManager.getInstance().mDBHelper == null){
			DatabaseManager.getInstance().DatabaseInit(AddDevicezigbeeActivity.this);
		}
		// Loaded before showDevice or showNewDevice runs, since both index this array to label the
		// device type.
		bottomGridViewText = getResources().getStringArray(R.array.choose_devicetype_text_data);

		loadBottomGridViewMenu();
		WeightListening();
		// mFathDev is read before either show method because both call mFathDev.getDeviceIndex()
		// on it.
		mDevice = (Device)this.getIntent().getSerializableExtra("mDevice");
		mFathDev  = (Device) this.getIntent().getSerializableExtra("mFathDev");
		// A device in the intent marks the screen as scan-driven; otherwise a fresh Device gets a
		// stored type and a random free address.
		if(mDevice != null){
			fromScan = true;
			showDevice(mDevice);
		}else{
			fromScan = false;
			mDevice = new Device();
			showNewDevice(mDevice);
		}
	}

	/*************************************
	 * <p>
	 * Title : addsuccess
	 * </p>
	 * <p>
	 * Description : 保存成功 提示 对话框
	 * </p>
	 *
	 * @return boolean
	 *************************************/
	private boolean addsuccess(){
		// Shows the "added" message; unlike the inline success dialog in the save handler, its OK
		// button always reopens the scanner with request code 0, whatever fromScan holds. The
		// return value is always true.
		View view = this.inflater.inflate(R.layout.msg_dialog_ok,null);
		Button btn_ok = (Button)view.findViewById(R.id.btn_ok);
		TextView textinfor = (TextView)view.findViewById(R.id.textinfor);
		textinfor.setText(getResources().getString(R.string.add_success));
		this.mdialog = new Dialog(AddDevicezigbeeActivity.this, R.style.Theme_dialog);
		// Dims the activity behind the dialog to 30 percent; the same setup is repeated for every
		// dialog on this screen.
		WindowManager.LayoutParams lp=mdialog.getWindow().getAttributes();
	    lp.dimAmount=0.3f;
		mdialog.getWindow().setAttributes(lp);
		mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mdialog.setContentView(view);
		mdialog.setCancelable(true);
		mdialog.setCanceledOnTouchOutside(false);
		mdialog.show();
		btn_ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(AddDevicezigbeeActivity.this.mdialog != null&& AddDevicezigbeeActivity.this.mdialog.isShowing()){
					AddDevicezigbeeActivity.this.mdialog.cancel();
					AddDevicezigbeeActivity.this.mdialog = null;
				}
				Intent intent = new Intent(AddDevicezigbeeActivity.this, CaptureActivity.class);
				startActivityForResult(intent, 0);
				AddDevicezigbeeActivity.this.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}
		});
		return true;
	}

	/*************************************
	 * <p>
	 * Title : onDestroy
	 * </p>
	 * <p>
	 * Description : 销毁前处理
	 * </p>
	 *************************************/
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops this screen's subscription to the doorbell-type event so the broadcast no longer
		// reaches mHandler after the activity is gone.
		SysApplication.getInstance().removeEvent("AddDevicezigbeeActivity",Event.EVENT_GET_POST_DEVTYPE);
		mDevice = null;
		if(mdialog != null){
			mdialog.dismiss();
		}
		mdialog = null;
		bottomGridViewMenuText = null;
		if(gridViewMenu != null){
			gridViewMenu.setAdapter(null);
			gridViewMenu = null;
		}
		if(bottomMenuAdapter != null){
			bottomMenuAdapter = null;
		}
		// Dismisses the spinner too, in case the doorbell query is still pending when the screen
		// closes.
		stopProgressDialog();
		System.gc();
	}

	/*************************************
	 * <p>
	 * Title : findViewsById
	 * </p>
	 * <p>
	 * Description : 申请控件
	 * </p>
	 *
	 *************************************/
	private void findViewsById(){
		gridViewMenu = (GridView) findViewById(R.id.scene_adddevice_set);
		mBackButton = (Button) findViewById(R.id.btn_back_adddevice);
		madddevice_testbtn = (Button) findViewById(R.id.adddevice_testbtn);
		testButtonDivider = (ImageView) findViewById(R.id.ed_blank0112);
		mSaveButton = (Button) findViewById(R.id.adddevice_savebtn);
		editText = (EditText) findViewById(R.id.editText1);
		// Enter hides the soft keyboard and is consumed, so the single-line name field never gets
		// a newline from it; other keys pass through because false is returned.
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean edret = false;
				if(keyCode == KeyEvent.KEYCODE_ENTER){
					InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm.isActive()){
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					edret = true;
				}
				return edret;
			}
		});
		// Caps what may be typed into the name field using the length filter from SysApplication.
		InputFilter []filters = {new  SysApplication.AdnNameLengthFilter()};
		editText.setFilters(filters);
		deviceAddress = (TextView) findViewById(R.id.device_addr);
		img_devicetype = (ImageView)findViewById(R.id.choose_devicetype_btn);
		img_devicetype.setImageResource(R.drawable.device_pic_border);
		devicetype_text = (TextView)findViewById(R.id.devicetype_text);
		choose_devicetype_text =  (TextView)findViewById(R.id.choose_devicetype_text);
		choose_devicetype_text.setText(R.string.devicetype);
		adddevice_savetextview =  (TextView)findViewById(R.id.adddevice_savetextview);
	}


	/*************************************
	 * <p>
	 * Title : loadBottomGridViewMenu
	 * </p>
	 * <p>
	 * Description : 设置底部gridview菜单
	 * </p>
	 *
	 *************************************/
	private void loadBottomGridViewMenu()
	{					
		// Labels for the three bottom menu cells; GridViewMenuAdapter indexes this array by
		// position.
		bottomGridViewMenuText = this.getResources().getStringArray(R.array.bottom_menu_text_data);//底部菜单text
		bottomMenuAdapter = new GridViewMenuAdapter();
		gridViewMenu.setAdapter(bottomMenuAdapter);              // 配置底部adapter，并设置其模式
		gridViewMenu.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 空间被触摸时的效果
		gridViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3)
			{
				// Each bottom menu cell opens MainActivity with the cell position as the
				// "mainactivity" extra and closes this screen without animation.
				Intent intent = new Intent(AddDevicezigbeeActivity.this,MainActivity.class);
				intent.putExtra("mainactivity", arg2);// 区域
				startActivity(intent);
				AddDevicezigbeeActivity.this.overridePendingTransition(0, 0);
				AddDevicezigbeeActivity.this.finish();
			}
		});
	}
	/*************************************
	 * <p>
	 * Title : 控件监听
	 * </p>
	 * <p>
	 * Description : 监听控件
	 * </p>
	 *
	 *************************************/
	private void WeightListening(){
		// A separate WeightListening instance per view; all dispatch on the clicked view's id.
		mBackButton.setOnClickListener(new WeightListening());//监听返回按钮
		mSaveButton.setOnClickListener(new WeightListening());//监听保存按钮
		img_devicetype.setOnClickListener(new WeightListening());
		madddevice_testbtn.setOnClickListener(new WeightListening());
	}
	/*************************************
	 * <p>
	 * Title : startProgressDialog
	 * </p>
	 * <p>
	 * Description : 打开 滚圈动画
	 * </p>
	 *************************************/
	private void startProgressDialog(){
    	// The spinner is created once and reused on later calls until stopProgressDialog clears
    	// it.
    	if (progressDialog == null){
    		progressDialog = CustomProgressDialog.createDialog(AddDevicezigbeeActivity.this);
    		progressDialog.setMessage(getResources().getString(R.string.deal));
        }
    	progressDialog.show();
    }
	 /*************************************
     * <p>Title : stopProgressDialog</p>
     * <p>Description : 关闭 滚圈动画</p>
     *************************************/
    private void stopProgressDialog(){
    	if (progressDialog != null){
    		progressDialog.dismiss();
    		progressDialog = null;
        }
    }
    /*************************************
     * <p>Title : DialogTip</p>
     * <p>Description : 提示对话框</p>
     * @param message
     *************************************/
    private void DialogTip(String message){
    	// Closes any dialog already showing before replacing mdialog, so the old one is not left
    	// on screen.
    	if(mdialog != null&&mdialog.isShowing()){
    		mdialog.cancel();
    		mdialog = null;
    	}
    	View view = this.inflater.inflate(R.layout.msg_dialog_ok,null);
		Button btn_ok = (Button)view.findViewById(R.id.btn_ok);
		TextView textinfor = (TextView)view.findViewById(R.id.textinfor);
		textinfor.setText(message);
		this.mdialog = new Dialog(AddDevicezigbeeActivity.this, R.style.Theme_dialog);
		WindowManager.LayoutParams lp=mdialog.getWindow().getAttributes();
		lp.dimAmount=0.3f;
		mdialog.getWindow().setAttributes(lp);
		mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mdialog.setContentView(view);
		mdialog.setCancelable(true);
		mdialog.setCanceledOnTouchOutside(false);
		mdialog.show();
		// OK only closes the tip; the form and mDevice stay as they were so the user can correct
		// the input.
		btn_ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(AddDevicezigbeeActivity.this.mdialog != null&& AddDevicezigbeeActivity.this.mdialog.isShowing()){
					AddDevicezigbeeActivity.this.mdialog.cancel();
					AddDevicezigbeeActivity.this.mdialog = null;
				}
			}
		});
    }
    /**
     * Back leaves for MainActivity with area 0 instead of returning to the previous screen; super
     * is still called afterwards.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this,MainActivity.class);
			intent.putExtra("mainactivity", 0);// 区域
			startActivity(intent);
			AddDevicezigbeeActivity.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	/*************************************
	 * <p>
	 * Title : onActivityResult
	 * </p>
	 * <p>
	 * Description :扫描二维码获取内容 加设备
	 * </p>
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 *************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0, the scanner launched from the success dialogs, is handled; any
		// other code shows the scan-failure toast.
		switch (requestCode) {
			case 0:
				if (resultCode == RESULT_OK) {
					boolean parsed = false;
					// A cancelled scan (result code not RESULT_OK) leaves the screen unchanged.
					String contents = data.getExtras().getString("result");
					// A result without a "result" string sends the user back to MainActivity
					// rather than showing an error.
					if(contents == null){
						Intent intent = new Intent(this,MainActivity.class);
						intent.putExtra("mainactivity", 0);// 区域
						startActivity(intent);
						AddDevicezigbeeActivity.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
						finish();
					}else{
						String deviceaddress = null;
						int devtype = 0;
						int subdevtype = 0;
						// A scan code must be exactly 7 digits. The first one or two decide
						// the type, and the rest is the address. "5212345" gives type 5 with
						// channel 2, and address 12345. "1312345" gives type 13. "3100001" has a
						// '1' in second place, so only the first digit counts: type 3, address 1.
						if(contents != null&&contents.matches("[0-9]{7}")){
							// "52" and "55" prefixes both give sensor type 5, with channel 2 and 4
							// respectively; e.g. "5512345" gives type 5, channel 4, address 12345.
							if(Integer.parseInt(contents.substring(1,2)) == 2&&Integer.parseInt(contents.substring(0,1)) == 5){
								devtype = 5;
								subdevtype = 2;
							}else if(Integer.parseInt(contents.substring(1,2)) == 5&&Integer.parseInt(contents.substring(0,1)) == 5){
								devtype = 5;
								subdevtype = 4;
							}else if(Integer.parseInt(contents.substring(1,2)) != 1){
							    devtype  = Integer.parseInt(contents.substring(0,2));
							}else{
								devtype  = Integer.parseInt(contents.substring(0,1));
							}
							// Type 2 can only come from a code starting with "21", since a
							// two-digit prefix is never below 10; it is refused with a toast and
							// no dialog.
							if(devtype == 2){
								Toast.makeText(AddDevicezigbeeActivity.this, getResources().getString(R.string.scanerfail), Toast.LENGTH_SHORT).show();
								return;
							}
							// The address is always the last five digits, whichever prefix length
							// decided the type.
							deviceaddress = contents.substring(2, contents.length());
							// Addresses above 65500 skip this block and end with the qr-code error
							// dialog.
							if(Integer.parseInt(deviceaddress) <= 65500){
								// The previous device is kept so a failed display can restore it.
								Device olddev = mDevice;
								mDevice = new Device();
								try{
									// Channel info is only set for the two sensor prefixes; other
									// scanned types leave it at the Device default.
									if(subdevtype > 0){
										mDevice.setChannelInfo((short)subdevtype);
									}
									mDevice.setSubDeviceType((short)devtype);
									mDevice.setDeviceAddress((short)Integer.parseInt(deviceaddress));
									showDevice(mDevice);
									editText.setText("");
									parsed = true;
									fromScan = true;
								}catch(Exception e){
									// A type with no icon keeps the device shown before.
									mDevice = olddev;
									Toast.makeText(AddDevicezigbeeActivity.this, getResources().getString(R.string.scanerfail), Toast.LENGTH_SHORT).show();
									return ;
								}
							}
					 }
						// Reached when the code is not 7 digits or the address is too
						// large. A parsed code sets parsed and shows no dialog.
						if(contents != null&&parsed == false){
							DialogTip(getResources().getString(R.string.qrcode_err));
						}
					}
				}
				break;
	     default:
			// Any request code other than 0 is treated as a failed scan.
			Toast.makeText(AddDevicezigbeeActivity.this, getResources().getString(R.string.scanerfail), Toast.LENGTH_SHORT).show();
		    break;
		}
	 }


	/*************************************
	 * <p>
	 * Title : showNewDevice
	 * </p>
	 * <p>
	 * Description :改变控件上 zigbee设备的名字和 图片
	 * </p>
	 * @param mDevice
	 *************************************/
	private void showNewDevice(Device mDevice){
		// Fills a blank device: parent link, device ID, the last chosen type and a random free
		// address, then updates the icon, label and address text.
		testOn = true;
		mDevice.setDeviceType((short) 10);
		mDevice.setFathDevIndex(mFathDev.getDeviceIndex());
		// Device ID comes from the database lookup for this parent; a result of 0 becomes ID 1.
		int idevid = (int)DatabaseManager.getInstance().findDeviceIDForList(mDevice.getFathDevIndex(),200);
		if(idevid == 0){
			mDevice.setDeviceID((short)1);
		}else{
			mDevice.setDeviceID((short)idevid);
		}
		// Restores the last type picked in the chooser; out-of-range or missing values fall back
		// to 1.
		idevicetype = DataStorage.getInstance(AddDevicezigbeeActivity.this).getInt("add_device_type");
		if(idevicetype < 1||idevicetype > 9){
			idevicetype = 1;
		}
		// Type 2 is hidden in the chooser, so a stored 2 is also mapped to 1.
		if(idevicetype == 2){
			idevicetype = 1;
		}
		// Chooser indices 5 to 9 map to stored sub types 15, 14, 22, 53 and 54; indices 1, 3 and 4
		// are stored as is. E.g. index 8 stores sub type 53 but shows icon and label at array
		// index 7.
		if(idevicetype == 5){
			mDevice.setSubDeviceType((short)15);
		}else if(idevicetype == 6){
			mDevice.setSubDeviceType((short)14);
		}else if(idevicetype == 7){
			mDevice.setSubDeviceType((short)22);
		}else if(idevicetype == 8){
			mDevice.setSubDeviceType((short)53);
		}else if(idevicetype == 9){
			mDevice.setSubDeviceType((short)54);
		}else{
			mDevice.setSubDeviceType((short)idevicetype);
		}
		img_devicetype.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[idevicetype - 1]);
		devicetype_text.setText(bottomGridViewText[idevicetype - 1]);
		// 随机生成一个未被占用的设备地址
		short DeviceAddress = 0;
		// Math.random() * 20000 + 10000 gives 10000 to 29999; the loop repeats until the database
		// reports the address unused, so it runs until such an address is found.
		do{
			DeviceAddress = (short)(Math.random()*20000 + 10000);
		}while(DatabaseManager.getInstance().findDeviceAddress(DeviceAddress));
		mDevice.setDeviceAddress(DeviceAddress);

		// Shows the 16-bit address as four hex digits, high byte first; e.g. 12345 is 0x3039 and
		// displays "0x3039".
		String address = String.format("0x%02x%02x", (mDevice.getDeviceAddress()& 0xFFFF) >> 8 & 0xFF, (mDevice.getDeviceAddress() & 0xFF));
		deviceAddress.setText(address);
	}

	/*************************************
	 * <p>
	 * Title : showDevice
	 * </p>
	 * <p>
	 * Description :改变控件上 zigbee设备的名字和 图片
	 * </p>
	 * @param mDevice
	 *************************************/
	private void showDevice(Device mDevice){
		// Same parent link and ID rule as showNewDevice, but the type already on the device
		// decides the icon, label and whether the test button appears.
		testOn = true;
		mDevice.setDeviceType((short) 10);
		mDevice.setFathDevIndex(mFathDev.getDeviceIndex());
		int idevid = (int)DatabaseManager.getInstance().findDeviceIDForList(mDevice.getFathDevIndex(),200);
		if(idevid == 0){
			mDevice.setDeviceID((short)1);
		}else{
			mDevice.setDeviceID((short)idevid);
		}
		// The test button is shown for every sub type except the ones listed here (sensors,
		// remote, doorbell, knobs and wall panels).
		if(mDevice.getDeviceType() == 10&&mDevice.getSubDeviceType() != 5&&
				mDevice.getSubDeviceType() != 6&&mDevice.getSubDeviceType() != 7&&
				mDevice.getSubDeviceType() != 8&&mDevice.getSubDeviceType() != 9&&
				mDevice.getSubDeviceType() != 43&&mDevice.getSubDeviceType() != 44&&
				mDevice.getSubDeviceType() !=  13&&mDevice.getSubDeviceType() != 82&&
				mDevice.getSubDeviceType() != 83&&mDevice.getSubDeviceType() != 62&&
				mDevice.getSubDeviceType() != 63&&mDevice.getSubDeviceType() != 64&&mDevice.getSubDeviceType() != 72){
			madddevice_testbtn.setVisibility(View.VISIBLE);
			testButtonDivider.setVisibility(View.VISIBLE);
		}else{
			madddevice_testbtn.setVisibility(View.GONE);
			testButtonDivider.setVisibility(View.GONE);
		}
		// The extra hint text is hidden by default and only shown for the doorbell type 7 below.
		adddevice_savetextview.setVisibility(View.GONE);
		if(mDevice.getSubDeviceType() == 8){
			img_devicetype.setImageResource(R.drawable.knob);
			devicetype_text.setText(getResources().getString(R.string.knob_device));
		}else if(mDevice.getSubDeviceType() == 9){
			img_devicetype.setImageResource(R.drawable.knob_temp);
			devicetype_text.setText(getResources().getString(R.string.knob_Temp));
		}else if(mDevice.getSubDeviceType() == 13){
			img_devicetype.setImageResource(R.drawable.knob_rgb);
			devicetype_text.setText(getResources().getString(R.string.knob_Rgb));
		}else if(mDevice.getSubDeviceType() == 14){
			img_devicetype.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[5]);
			devicetype_text.setText(bottomGridViewText[5]);
		}else if(mDevice.getSubDeviceType() == 22){
			img_devicetype.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[6]);
			devicetype_text.setText(bottomGridViewText[6]);
		}else if(mDevice.getSubDeviceType() == 43){
			img_devicetype.setImageResource(R.drawable.knob_temp_t);
			devicetype_text.setText(getResources().getString(R.string.knob_temp_t));
		}else if(mDevice.getSubDeviceType() == 44){
			img_devicetype.setImageResource(R.drawable.knob_t);
			devicetype_text.setText(getResources().getString(R.string.knob_t));
		}else if(mDevice.getSubDeviceType() == 82){
			img_devicetype.setImageResource(R.drawable.panel_curtain);
			devicetype_text.setText(getResources().getString(R.string.panel_curtain));
		}else if(mDevice.getSubDeviceType() == 83){
			img_devicetype.setImageResource(R.drawable.panel_curtain_two);
			devicetype_text.setText(getResources().getString(R.string.panel_curtain_two));
		}else if(mDevice.getSubDeviceType() == 62){
			img_devicetype.setImageResource(R.drawable.panel_switch);
			devicetype_text.setText(getResources().getString(R.string.panel_switch));
		}else if(mDevice.getSubDeviceType() == 63){
			img_devicetype.setImageResource(R.drawable.panel_switch_two);
			devicetype_text.setText(getResources().getString(R.string.panel_switch_two));
		}else if(mDevice.getSubDeviceType() == 64){
			img_devicetype.setImageResource(R.drawable.panel_switch_three);
			devicetype_text.setText(getResources().getString(R.string.panel_switch_three));
		}else if(mDevice.getSubDeviceType() == 72){
			img_devicetype.setImageResource(R.drawable.panel_switch_six);
			devicetype_text.setText(getResources().getString(R.string.panel_switch_six));
		}else if(mDevice.getSubDeviceType() == 7){
			img_devicetype.setImageResource(R.drawable.post);
			devicetype_text.setText(getResources().getString(R.string.post));
			adddevice_savetextview.setVisibility(View.VISIBLE);
			adddevice_savetextview.setText(getResources().getString(R.string.post_tip));
		}else if(mDevice.getSubDeviceType() == 6){
			img_devicetype.setImageResource(R.drawable.remote);
			devicetype_text.setText(getResources().getString(R.string.remote));
		}else if(mDevice.getSubDeviceType() == 5){
			// Sensor icon depends on channel: 1 and 3 get their own images, every other channel
			// (including 2 and 4 from scans) uses the generic sensor image.
			if(mDevice.getChannelInfo() == 1){
			    img_devicetype.setImageResource(R.drawable.induction);
			}else if(mDevice.getChannelInfo() == 3){
			    img_devicetype.setImageResource(R.drawable.temperature);
			}else{
				img_devicetype.setImageResource(R.drawable.sensor);
			}
			devicetype_text.setText(getResources().getString(R.string.sensor));
		}else if(mDevice.getSubDeviceType() == 15){
			img_devicetype.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[4]);
			devicetype_text.setText(bottomGridViewText[4]);
		}else if(mDevice.getSubDeviceType() == 53){
			img_devicetype.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[7]);
			devicetype_text.setText(bottomGridViewText[7]);
		} else if(mDevice.getSubDeviceType() == 54){
			img_devicetype.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[8]);
			devicetype_text.setText(bottomGridViewText[8]);
		} else{
			// Any other sub type is used directly as array index minus one; an index past the end
			// of either array throws, which the scan path catches to restore the previous device.
			img_devicetype.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[mDevice.getSubDeviceType() - 1]);
			devicetype_text.setText(bottomGridViewText[mDevice.getSubDeviceType() - 1]);
		}
		// Same high-byte/low-byte hex formatting as showNewDevice.
		String address = String.format("0x%02x%02x", (mDevice.getDeviceAddress()& 0xFFFF) >> 8 & 0xFF, (mDevice.getDeviceAddress() & 0xFF));
		deviceAddress.setText(address);
	}

	/**
	 *
	 * <p>
	 * Title : GridViewMenuAdapter
	 * </p>
	 * <p>
	 * Description : GridViewMenuAdapter自定义gridview菜单适配器
	 * </p>
	 */
	class GridViewMenuAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// The bottom menu always has three cells, matching the first three entries of its text
			// and icon arrays.
			return 3;
		}

		@Override
		public Object getItem(int arg0)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0; 
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2)
		{
			View view = arg1;
			// Reuses the recycled cell view when one is passed in and only inflates a new one
			// otherwise.
			if (arg1 == null)
			{
				view = LayoutInflater.from(AddDevicezigbeeActivity.this).inflate(R.layout.bottom_menu_item, null);// 整个菜单的布局
			}
			ImageView img = (ImageView) view.findViewById(R.id.img_item_data);

			TextView btextView = (TextView) view.findViewById(R.id.text_item_data);
			RelativeLayout layout_item = (RelativeLayout) view.findViewById(R.id.layout_item);
			// Text and icon come from the same position in their arrays, so both must hold at
			// least three entries.
			btextView.setText(bottomGridViewMenuText[arg0]);
			btextView.setTextColor(getResources().getColor(R.color.bomtvcolor));
			img.setImageResource(iWiFisConstants.IMG_BOTTOM_MENU[arg0]);// 对应的drawable
			layout_item.setBackgroundResource(R.drawable.bottom_menu_bgr);
			return view;
		}
	}
	/**
	 * Single click handler for back, type chooser, save and test buttons; it reads and updates the
	 * activity's mDevice, mdialog and flags.
	 */
	class WeightListening implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch(v.getId()){
            // Same exit as the hardware back key: MainActivity with area 0, then finish.
            case R.id.btn_back_adddevice://返回按钮
            	 Intent intent = new Intent(AddDevicezigbeeActivity.this,MainActivity.class);
           	     intent.putExtra("mainactivity", 0);// 区域
         	     startActivity(intent);
         	     AddDevicezigbeeActivity.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
         	     finish();
				 break;
            case R.id.choose_devicetype_btn://选择设备
            	// Scanned devices keep the type from their code, so the chooser opens only for
            	// blank devices.
            	if(fromScan == false){//如果不是扫一扫,则可以选择设备
	            	View view = AddDevicezigbeeActivity.this.inflater.inflate(R.layout.choose_devicetype,null);
	            	mdialog = new Dialog(AddDevicezigbeeActivity.this, R.style.Theme_dialog);
	            	WindowManager.LayoutParams lp=mdialog.getWindow().getAttributes();
				    lp.dimAmount=0.3f;
				    mdialog.getWindow().setAttributes(lp);
				    mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				 	mdialog.setContentView(view);
				 	mdialog.setCancelable(true);
				 	mdialog.setCanceledOnTouchOutside(true);
				 	mdialog.show();
				 	GridView typeGrid = (GridView) view.findViewById(R.id.gridView1);
					ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
					// Entry 1 (type 2) is left out of the grid, so grid positions after it are
					// shifted down by one.
					for(int i = 0;i < bottomGridViewText.length;i ++){
						if(i == 1) continue;
						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						hashMap.put("imgItem", iWiFisConstants.IMG_DEV_ZIGBEE[i]);
						hashMap.put("textItem", bottomGridViewText[i]);
						arrayList.add(hashMap);
					}
					SimpleAdapter typeAdapter = new SimpleAdapter(AddDevicezigbeeActivity.this,
							                           arrayList,
							                           R.layout.choosedevicetype_gridview_item, 
							                           new String[] {"imgItem","textItem" }, 
								                       new int[] { R.id.img_item, R.id.text_item });
					typeGrid.setAdapter(typeAdapter); 
					typeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
						   // Maps grid position back to chooser index: position 0 gives 1,
						   // position p above 0 gives p + 2; e.g. position 1 gives 3 and position
						   // 7 gives 9.
						   idevicetype = position + 1;
						   if(idevicetype > 1){
							   idevicetype += 1;
						   }
						   if(idevicetype < 1||idevicetype > 9){
								idevicetype = 1;
						   }
						   if(idevicetype == 2){
							   idevicetype = 1;
						   }
						   if(idevicetype == 5){
							  mDevice.setSubDeviceType((short)15);
						   }else if(idevicetype == 6){
							  mDevice.setSubDeviceType((short)14);
						   }else if(idevicetype == 7){
							  mDevice.setSubDeviceType((short)22);
						   }else if(idevicetype == 8){
							  mDevice.setSubDeviceType((short)53);
						   }else if(idevicetype == 9){
							  mDevice.setSubDeviceType((short)54);
						   }else{
							  mDevice.setSubDeviceType((short)idevicetype);
						   }
						   // Persisting the choice lets the next showNewDevice start with the same
						   // type.
						   DataStorage.getInstance(AddDevicezigbeeActivity.this).putInt("add_device_type", idevicetype);
						   img_devicetype.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[idevicetype - 1]);
						   devicetype_text.setText(bottomGridViewText[idevicetype - 1]);
						   mdialog.cancel();
					       mdialog= null;
						}
					});
            	}
            	break;
            case R.id.adddevice_savebtn://保存到设备
              	// The raw name is used for the empty check and for naming extra channel entries;
              	// savedName is what the main entry is stored and checked under.
              	String devicename = editText.getText().toString();
              	String savedName = devicename;
              	// Multi-channel types 53 and 54 store their main entry as name_1, and their extra
              	// channels continue from _2.
              	if(mDevice.getSubDeviceType() == 53||mDevice.getSubDeviceType() == 54){
            		savedName += "_1";
            	}
            	// All three must hold: non-empty name, savedName unused and address unused;
            	// otherwise the else branch picks the matching error message.
            	if(!(devicename.equals("")||DatabaseManager.getInstance().findDeviceNameForList(savedName)||DatabaseManager.getInstance().findDeviceAddress(mDevice.getDeviceAddress()))){//名称不为空且名称、地址均未被占用
            		mDevice.setDeviceName(savedName);
            		// The doorbell is not written here; the thread's answer, handled in mHandler,
            		// supplies its channel and performs the insert.
            		if(mDevice.getSubDeviceType() == 7){//门铃类型先向网关查询类型,收到回复后再保存
            			startProgressDialog();
            			new FindDoorbellTypeThread().start();
            			break;
            		}
            		// A failed insert of the main entry shows the generic device failure tip and
            		// adds nothing else.
            		if(DatabaseManager.getInstance().addDevice(mDevice)){
            			// A sensor with channel 4 is saved alone. Other sensors get a second entry
            			// at address + 1 when that address is free. That entry has channel 3 when
            			// the main one has 2, and channel 1 otherwise.
            			if(mDevice.getSubDeviceType() == 5&&mDevice.getChannelInfo() == 4){
            				addsuccess();
            				break;
            			}else if(mDevice.getSubDeviceType() == 5&&!DatabaseManager.getInstance().findDeviceAddress((short)(mDevice.getDeviceAddress() + 1))){
            				Device mDevices = new Device();
            				if(mDevice.getChannelInfo() == 2){
            				    mDevices.setChannelInfo((short)3);
            				}else{
            					mDevices.setChannelInfo((short)1);
            				}
            				mDevices.setDeviceAddress((short)(mDevice.getDeviceAddress() + 1));
            				mDevices.setDeviceType((short)10);
            				mDevices.setSubDeviceType((short)5);
            				mDevices.setFathDevIndex(mDevice.getFathDevIndex());
            				int idevid = (int)DatabaseManager.getInstance().findDeviceIDForList(mDevice.getFathDevIndex(),200);
            				if(idevid == 0){
            					mDevices.setDeviceID((short)1);
            				}else{
            					mDevices.setDeviceID((short)idevid);
            				}
            				// The companion entry takes the first free name of the form name_1,
            				// name_2 and so on, then the handler returns without sending any
            				// packet.
            				int stri = 1;
            		        while(true){
            		        	String devicename_sub = devicename+ "_" + stri;
            		        	if(!DatabaseManager.getInstance().findDeviceNameForList(devicename_sub)){
            		        		mDevices.setDeviceName(devicename_sub);
            		        		DatabaseManager.getInstance().addDevice(mDevices);
            		        		addsuccess();
            		        		return;
            		        	}else{
            		        		stri++;
            		        	}
            		        }
            			}
            			// A sensor whose next address is taken skips the companion and ends below
            			// at addsuccess, since 5 is not in the list that continues.
            			if(mDevice.getSubDeviceType() == 53||mDevice.getSubDeviceType() == 54){
            				// Type 53 adds up to 2 extra entries and type 54 up to 3, at the
            				// consecutive addresses after the main one; taken addresses are
            				// skipped without a replacement.
            				int extraChannels = mDevice.getSubDeviceType() - 51;
            				short devaddr = mDevice.getDeviceAddress();
            				for(int i = 0;i < extraChannels;i++){
            					++devaddr;
            					if(!DatabaseManager.getInstance().findDeviceAddress(devaddr)){
		            				Device mDevices = new Device();
		            				// Extra entry i gets channel i + 2, so channels 2, 3 (and 4
		            				// for type 54) follow the main entry's channel 1.
		            				mDevices.setChannelInfo((short)(1 + i + 1));
		            				mDevices.setDeviceAddress(devaddr);
		            				mDevices.setDeviceType((short)10);
		            				mDevices.setSubDeviceType(mDevice.getSubDeviceType());
		            				mDevices.setFathDevIndex(mDevice.getFathDevIndex());
		            				int idevid = (int)DatabaseManager.getInstance().findDeviceIDForList(mDevice.getFathDevIndex(),200);
		            				if(idevid == 0){
		            					mDevices.setDeviceID((short)1);
		            				}else{
		            					mDevices.setDeviceID((short)idevid);
		            				}
		            				// Each extra entry takes the first free name from name_2
		            				// upward; the loop only ends once an unused name is found.
		            				int stri = 2;
		            		        while(true){
		            		        	String devicename_sub = devicename + "_" + stri;
		            		        	if(!DatabaseManager.getInstance().findDeviceNameForList(devicename_sub)){
		            		        		mDevices.setDeviceName(devicename_sub);
		            		        		DatabaseManager.getInstance().addDevice(mDevices);
		            		        		break;
		            		        	}else{
		            		        		stri++;
		            		        	}
		            		        }
            					}
            				}
            				// Set after the insert, so the channel 1 is not part of the stored row
            				// unless a later update writes it.
            				mDevice.setChannelInfo((short)1);
            			}else{
            				// Only sub types 1 to 4, 14, 15 and 22 (and 53/54 above) go on to the
            				// registration packet; any other type stops here with the success
            				// dialog.
            				if(mDevice.getSubDeviceType() != 15&&mDevice.getSubDeviceType() != 14&&mDevice.getSubDeviceType() != 22
            						&&(mDevice.getSubDeviceType() < 1||mDevice.getSubDeviceType() > 4)){
            					addsuccess();
            					break;
            				}
            				mDevice.setChannelInfo((short)1);
            			}
						// Only blank devices are announced to the gateway; scanned devices skip
						// the packet.
						if(!fromScan){
	            			// The 7-byte payload holds the address high byte, low byte and sub
	            			// type; the remaining four bytes stay zero.
	            			byte[] params = new byte[7];
							params[0] = (byte)((mDevice.getDeviceAddress() >> 8) & 0xFF);
							params[1] = (byte)(mDevice.getDeviceAddress() & 0xFF);
					        
					        params[2] = (byte)mDevice.getSubDeviceType();//类型
							// Command 0xA0 carries the new device to the gateway described by
							// mFathDev.
							DevicePacket packet = DevicePacket.createGatewayPacket((byte) 1, (byte) 0xA0,(short) params.length, (short) 0, params);
							com.soldavel.hls.datadeal.Message msg = com.soldavel.hls.datadeal.Message.createMessage((byte) 1, packet,mFathDev.getMacAddress(), mFathDev.getPassword(),mFathDev.getSSID(), mFathDev.getIDN(), mFathDev.getIP(), mFathDev.getPort(), AddDevicezigbeeActivity.this);
							msg.setDeviceAddress(mDevice.getDeviceAddress());
							DeviceSocket.getInstance().send(msg);
						}
            			View view = AddDevicezigbeeActivity.this.inflater.inflate(R.layout.msg_dialog_ok,null);
						Button btn_ok = (Button)view.findViewById(R.id.btn_ok);
						TextView textinfor = (TextView)view.findViewById(R.id.textinfor);
						textinfor.setText(getResources().getString(R.string.add_success));
						mdialog = new Dialog(AddDevicezigbeeActivity.this, R.style.Theme_dialog);
						WindowManager.LayoutParams lp=mdialog.getWindow().getAttributes();
					    lp.dimAmount=0.3f;
						mdialog.getWindow().setAttributes(lp);
						mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
						mdialog.setContentView(view);
						mdialog.setCancelable(true);
						mdialog.setCanceledOnTouchOutside(false);
						mdialog.show();
						// OK either goes back to scanning for the next device or clears the name
						// and prepares a new blank device with a fresh random address.
						btn_ok.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								if(mdialog != null&&mdialog.isShowing()){
									mdialog.cancel();
									mdialog = null;
								}
								if(fromScan == true){
									Intent intent = new Intent(AddDevicezigbeeActivity.this, CaptureActivity.class);
									startActivityForResult(intent, 0);
									AddDevicezigbeeActivity.this.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
								}else{
									editText.setText("");
									mDevice = new Device();
									showNewDevice(mDevice);
								}
							}
						});
            		}else{
            			DialogTip(getResources().getString(R.string.fail_dev));
            		}
            	}else{
            		// The checks repeat the save condition in order, so an empty name is reported
            		// before a duplicate name, and anything else is reported as a device failure
            		// (the address is taken).
            		if(devicename.equals("")){
            			DialogTip(getResources().getString(R.string.fail_name));
            		}else if(DatabaseManager.getInstance().findDeviceNameForList(savedName)){
            			DialogTip(getResources().getString(R.string.fail_ov));
            		}else{
            			DialogTip(getResources().getString(R.string.fail_dev));
            		}
            	}
				 break;
            case R.id.adddevice_testbtn:
            	// Test sends a command straight to the device address without saving it first.
            	if(mDevice != null){
	            	boolean toggles = true;
					short devaddr = mDevice.getDeviceAddress();
					byte[] params = null;
		            // Knob types 8, 9 and 13 get a fixed 0xE1 command with the address in bytes 1
		            // and 2; they do not toggle testOn or store params.
		            if(mDevice.getSubDeviceType() == 8||mDevice.getSubDeviceType() == 9||mDevice.getSubDeviceType() == 13){
		            	params = new byte[7];
			            params[0] = (byte)0xE1;
			            params[1]  = (byte)((devaddr >> 8) & 0xFF);
			            params[2]  = (byte)(devaddr & 0xFF);
			            toggles = false;
		            }else{
		            	// All other types use a 10-byte payload with the address in the last two
		            	// bytes; a type not matched below sends command byte 0 with zero values.
		            	params = new byte[10];
		            	params[8] = (byte)((devaddr >> 8) & 0xFF);
		                params[9] = (byte)(devaddr & 0xFF);
		            	if(mDevice.getSubDeviceType() == 1||mDevice.getSubDeviceType() == 14||mDevice.getSubDeviceType() == 22){
				            params[0] = (byte)0xC2;
				            // The first press sends the command byte with zero values. The next
				            // press sends the non-zero values, and it alternates after that.
				            // testOn is reset to true each time a device is shown.
				            if(testOn == false){
				            	params[1] = 0x01;
				            }
			            }else if(mDevice.getSubDeviceType() == 3||mDevice.getSubDeviceType() == 4||mDevice.getSubDeviceType() == 53||mDevice.getSubDeviceType() == 54){
			            	params[0] = 0x11;
			            	if(testOn == false){
				            	params[1] = 0x64;
				            	params[2] = 0x32;
			            	}
			            }else if(mDevice.getSubDeviceType() == 15){
			            	params[0] = 0x11;
			            	if(testOn == false){
				            	params[1] = 0x01;
			            	}
			            } 
		            }
		            // Command 1 to the gateway, using the same parent credentials as the
		            // registration packet.
		            DevicePacket packet = DevicePacket.createGatewayPacket((byte) 1, (byte) 1,(short) params.length, (short) 0, params);
		            com.soldavel.hls.datadeal.Message msg = com.soldavel.hls.datadeal.Message.createMessage((byte) 1, packet, mFathDev.getMacAddress(),mFathDev.getPassword(),
		    								mFathDev.getSSID(), mFathDev.getIDN(), mFathDev.getIP(), mFathDev.getPort(), AddDevicezigbeeActivity.this);
		    		msg.setDeviceAddress(devaddr);
					DeviceSocket.getInstance().send(msg);
					// The sent params become the device's current params in the database, so the
					// stored state follows the last test command.
					if(toggles == true){
		            	testOn = !testOn;
		            	mDevice.setCurrentParams(params);
						DatabaseManager.getInstance().updateDevice(mDevice);
		            }
				}
            	 break;
            }
		}
	}
	/**
	 *
	 * <p>
	 * Title : FindDoorbellTypeThread
	 * </p>
	 * <p>
	 * Description : 向网关查询门铃设备类型, 超时未回复则按失败处理
	 * </p>
	 */
	class FindDoorbellTypeThread extends Thread{
		@Override
		public void run() {
			super.run();
			   // mHandler is subscribed before the query goes out, so a reply arriving at once is
			   // not missed; mHandler removes the subscription when it handles the event.
			   SysApplication.getInstance().subscibeEvent("AddDevicezigbeeActivity", Event.EVENT_GET_POST_DEVTYPE, mHandler);
			   // Shared flag marking the query as pending; the timeout below only fires while it
			   // is still true.
			   SysApplication.boolgetdevtype = true;
			   short devaddr = mDevice.getDeviceAddress();
			   byte[] params = new byte[2];
	           params[0]  = (byte)((devaddr >> 8) & 0xFF);
	           params[1]  = (byte)(devaddr & 0xFF);
	           // Command 0x7F with the two address bytes asks the gateway for the doorbell's type.
	           DevicePacket packet = DevicePacket.createGatewayPacket((byte) 1, (byte) 0x7F,(short) params.length, 
	        		                                                          (short) 0, params);
	           com.soldavel.hls.datadeal.Message msg = com.soldavel.hls.datadeal.Message.createMessage((byte) 1, packet, mFathDev.getMacAddress(),mFathDev.getPassword(),mFathDev.getSSID(), mFathDev.getIDN(), mFathDev.getIP(), mFathDev.getPort(), AddDevicezigbeeActivity.this);
	           msg.setDeviceAddress(devaddr);
	           DeviceSocket.getInstance().send(msg);
	           try{
	        		// Fixed six-second wait; an interrupt ends it early and the flag check still
	        		// runs.
	        		sleep(6000);
	           }catch(InterruptedException e){
			    e.printStackTrace();
	           } 
	           // If nothing has cleared the flag in that time, the event is broadcast with 0,
	           // which mHandler turns into a failure tip.
	           if(SysApplication.boolgetdevtype == true){
	        	   SysApplication.boolgetdevtype = false;
	        	   SysApplication.getInstance().broadcastEvent(Event.EVENT_GET_POST_DEVTYPE, 0, null);
			   }
		}
	}
	/*************************************
	 * <p>
	 * Title : mHandler
	 * </p>
	 * <p>
	 * Description : handler更新设备信息
	 * </p>
	 *************************************/
	public Handler mHandler = new Handler() {
		// Created as a field, so it is bound to the thread that builds the activity and its
		// messages run there, where dialogs and views may be touched.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case Event.EVENT_GET_POST_DEVTYPE:
					 // Unsubscribes first, so only one answer (reply or timeout) is processed per
					 // query.
					 SysApplication.getInstance().removeEvent("AddDevicezigbeeActivity", Event.EVENT_GET_POST_DEVTYPE);
					 stopProgressDialog();
					 // arg1 of 1 is a reply with data, 0 is the timeout; any other value only
					 // stops the spinner.
					 if(msg.arg1 == 1){  			 		  		  		 
				  		 byte []devdata = (byte[]) msg.obj;
				  		 if(devdata == null) {DialogTip(getResources().getString(R.string.add_fail_langdown)); break;}
				  		 // Rebuilds the 16-bit address from two bytes, high first; e.g. 0x30 and
				  		 // 0x39 give 0x3039, which is 12345.
				  		 short devaddress = (short)(devdata[0]&0xFF);
						 devaddress = (short)((short)(devaddress << 8) + (devdata[1]&0xFF)); 
				  		 // A reply for another address is rejected so a stale answer cannot be
				  		 // saved under this device.
				  		 if(devaddress != mDevice.getDeviceAddress()){
				  			 DialogTip(getResources().getString(R.string.add_fail_langdown));
				  			 break;
				  		 }
				  		 short doorbellType = devdata[2];
				  		 // Types outside 1 to 4 become 1 before being stored as the channel info.
				  		 if(doorbellType > 4||doorbellType <= 0){
				  			 doorbellType = 1;
				  		 }
				  		 mDevice.setChannelInfo(doorbellType);
				  		 // Stores a zeroed three-entry color position with the doorbell.
				  		 mDevice.setColorPosition(new int[3]);
				  		 // Only a successful insert shows the success dialog; a failed insert
				  		 // shows nothing further.
				  		 if(DatabaseManager.getInstance().addDevice(mDevice)){//插入 界面显示每个设备一个图标
				  			 if(mdialog != null&&mdialog.isShowing()){
				  				mdialog.cancel();
				  			    mdialog = null;
				  			 }
				  		 	 addsuccess();
				  		 }
				      }else if(msg.arg1 == 0){
				    	 DialogTip(getResources().getString(R.string.add_fail_langdown));
				    }
				    break;
				default:break;
			}
	    }
    };
}
