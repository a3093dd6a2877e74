/*
 * Edits one device passed in through the intent extra "device": it shows the device's name and
 * picture and, only when the phone's current Wi-Fi SSID equals the device's SSID, its LAN options
 * (search, remote control with password, beep, up/down). On save it encodes the edited device,
 * sends it as a gateway packet through DeviceSocket and returns to MainActivity. onCreate binds
 * the views, the bottom menu and the click listeners before LoadDeviceInfo reads the device, and
 * every later handler relies on the mDevice set there. A new picture comes from the camera or the
 * gallery, is written to a temporary file whose path is kept in picturePath, and is renamed to the
 * device-name file on save. The single field mdialog holds whichever dialog is open.
 */
package com.ValteNor.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ValteNor.activity.action.SysApplication;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.datadeal.DevicePacket;
import com.soldavel.hls.datadeal.Message;
import com.soldavel.hls.datadeal.iWiFisConstants;
import com.soldavel.hls.socketconn.DeviceSocket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Toggles and the password dialog change only the in-memory mDevice. Nothing reaches the device
 * until the save button encodes and sends it. Back, the bottom menu and the hardware back key all
 * leave without sending anything.
 */
public class EditDeviceActivity extends Activity {
	// 下面界面的显示
	String[] bottomGridViewMenuText = null;
	// 下面界面设备对应的gridview
	private GridView gridViewMenu = null;
	// 设备返回按钮,修改按钮
	Button mBackButton = null, mSaveButton = null;
	/**
	 * Sends the alternating test packets. LoadDeviceInfo hides it for device type 10, and the
	 * click handler has no packet for that type either.
	 */
	Button meditdevice_testbtn = null;
	// 打开搜索，打开远程控制，打开局域网开关设置
	ImageView img_dev_search = null, img_dev_remote = null;;
	/**
	 * Spacer images next to the search and remote rows. LoadDeviceInfo hides them together with
	 * their rows when the phone is not on the device's network.
	 */
	ImageView blank_search_down = null, blank_remote_down = null;
	// 搜索与远程控制打开或关闭
	RelativeLayout dev_sear_layout = null, dev_remote_layout = null;
	// 设备属性
	Device mDevice = null;
	// 修改设备名称
	EditText edittext = null;
	// 远程控制IP地址
	TextView tv_editdev_ipaddr = null, tv_devipaddr = null;
	// 绑定图像
	Bitmap bm = null;
	// 弹出框
	Dialog mdialog = null;
	// 布局加载器
	LayoutInflater inflater = null;
	// 存储图片名
	String picturePath = null, OlddevName = null, photo = null;
	// 存储待释放图片列表
	ArrayList<Bitmap> bitmaplist = new ArrayList<Bitmap>();
	//提示
	Toast toast=null;
	/**
	 * img_dev shows the device picture and opens the picture dialog when clicked. img_dev_pswd and
	 * blank_rem_pswd are shown only while remote control is on.
	 */
	ImageView img_dev = null,blank_rem_pswd=null,img_dev_pswd=null,img_dev_beep=null,blank_beep_down=null,img_dev_up_down=null,blank_up_down_down=null;
	/**
	 * Beep and up/down rows. They are made visible only in the same-network branch of
	 * LoadDeviceInfo, and the up/down row only for type 8.
	 */
	RelativeLayout dev_beep_layout=null,dev_up_down_layout=null;
	TextView tv_devbeep,tv_devup_down;
	/**
	 * testOn flips on every test press, so consecutive presses send the two alternating packets;
	 * it starts true, so the first press sends the shorter fill. pickFromCamera records which
	 * picker asked for permissions, so onRequestPermissionsResult can reopen the same one.
	 */
	boolean testOn=true,pickFromCamera=false;
	/**
	 * The order matters: findViewsById must run first because the menu, the listeners and
	 * LoadDeviceInfo all use the views it assigns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editdevice);
		SysApplication.getInstance().addActivity(EditDeviceActivity.this);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		findViewsById();
		// The database is set up here when needed because the save path calls _findDeviceName,
		// which reads the device list from DatabaseManager.
		if (DatabaseManager.getInstance().mDBHelper == null) {
			DatabaseManager.getInstance().DatabaseInit(EditDeviceActivity.this);
		}
		loadBottomGridViewMenu();
		WeightListening();
		LoadDeviceInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDevice = null;
		if (mdialog != null) {
			mdialog.dismiss();
		}
		mdialog = null;
		if (gridViewMenu != null) {
			gridViewMenu.setAdapter(null);
			gridViewMenu = null;
		}
		// bm may already be recycled and nulled by onActivityResult, so the isRecycled check
		// guards against recycling it twice.
		if(bm!=null&&!bm.isRecycled()){
			bm.recycle();
			bm=null;
		}
		if (bitmaplist != null && bitmaplist.size() > 0) {
			for (int i = 0; i < bitmaplist.size(); i++) {
				bitmaplist.get(i).recycle();
				bitmaplist.remove(i);
			}
			bitmaplist.clear();
			bitmaplist = null;
		}
		if(toast!=null){
			toast.cancel();
			toast=null;
		}

		System.gc();
	}

	private void findViewsById() {
		gridViewMenu = (GridView) findViewById(R.id.scene_editdevice_set);
		mBackButton = (Button) findViewById(R.id.btn_back_editdevice);
		meditdevice_testbtn = (Button) findViewById(R.id.editdevice_testbtn);
		mSaveButton = (Button) findViewById(R.id.editdevice_savebtn);
		edittext = (EditText) findViewById(R.id.device_et);
		// Enter hides the soft keyboard and returns true, so the key is consumed instead of
		// reaching the EditText. Every other key returns false and is handled normally.
		edittext.setOnKeyListener(new OnKeyListener() {
			// 按键事件回调
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean b = false;
				// 按下回车键时隐藏软键盘
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					b = true;
				}
				return b;
			}
		});
		// setFilters replaces any filters declared in the layout, so AdnNameLengthFilter is the
		// only filter left on the name field.
		InputFilter[] filters = { new SysApplication.AdnNameLengthFilter() };
		edittext.setFilters(filters);
		img_dev_search = (ImageView) findViewById(R.id.img_dev_search);
		img_dev_remote = (ImageView) findViewById(R.id.img_dev_remote);
		tv_editdev_ipaddr = (TextView) findViewById(R.id.tv_editdev_ipaddr);
		img_dev = (ImageView) findViewById(R.id.img_editdev_devimg);
		blank_rem_pswd=(ImageView) findViewById(R.id.blank_rem_pswd);
		img_dev_pswd=(ImageView) findViewById(R.id.img_dev_pswd);
		blank_search_down=(ImageView) findViewById(R.id.blank_search_down);
		blank_remote_down=(ImageView) findViewById(R.id.blank_remote_down);
		dev_sear_layout=(RelativeLayout) findViewById(R.id.dev_sear_layout);
		dev_remote_layout=(RelativeLayout) findViewById(R.id.dev_remote_layout);
		dev_beep_layout=(RelativeLayout) findViewById(R.id.dev_beep_layout);
		blank_beep_down=(ImageView) findViewById(R.id.blank_beep_down);
		img_dev_beep=(ImageView) findViewById(R.id.img_dev_beep);
		tv_devbeep=(TextView) findViewById(R.id.tv_devbeep);
		dev_up_down_layout=(RelativeLayout) findViewById(R.id.dev_up_down_layout);
		blank_up_down_down=(ImageView) findViewById(R.id.blank_up_down_down);
		img_dev_up_down=(ImageView) findViewById(R.id.img_dev_up_down);
		tv_devup_down=(TextView) findViewById(R.id.tv_devup_down);
		tv_devipaddr=(TextView) findViewById(R.id.tv_devipaddr);
	}

	/**
	 * 图片圆角显示
	 */
	public Bitmap toRoundBitmap(Bitmap bitmap) {
		// Uses the shorter side as r and draws a filled rounded square of size r at the top-left
		// with corner radius r/2, which gives a circle. SRC_IN then keeps only the bitmap pixels
		// inside it. Example: for a 120x80 input, r = 80, the output is still 120x80, the whole
		// image is squeezed into the left 80x80 circle, and the right 40 columns stay transparent.
		// The input bitmap is left untouched, and a new bitmap is returned.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int r = 0;
		if (width > height) {
			r = height;
		} else {
			r = width;
		}
		Bitmap backgroundBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(backgroundBmp);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		RectF rect = new RectF(0, 0, r, r);
		canvas.drawRoundRect(rect, r / 2, r / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, null, rect, paint);
		return backgroundBmp;
	}

	/**
	 * 这里是加载用户设备信息,显示到界面对应的按钮上面
	 */
	private void LoadDeviceInfo() {
		// Precondition: the intent must carry a Device under "device", because the next line
		// dereferences it straight away.
		mDevice = (Device) getIntent().getSerializableExtra("device");
		edittext.setText(mDevice.getDeviceName());
		byte[] curSSID = SysApplication.getInstance().getWifiSSID(EditDeviceActivity.this);
		// When the current SSID is null, for example with no Wi-Fi, control goes to the off-LAN
		// branch. Otherwise the raw SSID bytes must match the device's SSID exactly.
		if (!(curSSID == null) && Arrays.equals(mDevice.getSSID(), curSSID)) {// 与设备在同一局域网内
			// The beep state is kept in the device's ImgIndex field, where 1 means checked; the
			// beep toggle in WeightListening writes the same field.
			if (SysApplication.getInstance().IsSwitch(mDevice.getDeviceType())||mDevice.getDeviceType()==8) {
				dev_beep_layout.setVisibility(View.VISIBLE);
				blank_beep_down.setVisibility(View.VISIBLE);
				img_dev_beep.setVisibility(View.VISIBLE);
				if(mDevice.getImgIndex()==1){
					img_dev_beep.setImageResource(R.drawable.dev_choose_click);
				}
			}
			// For type 8, ChannelInfo holds the up/down state, where 1 means checked; the up/down
			// toggle writes the same field.
			if(mDevice.getDeviceType()==8){
				dev_up_down_layout.setVisibility(View.VISIBLE);
				blank_up_down_down.setVisibility(View.VISIBLE);
				img_dev_up_down.setVisibility(View.VISIBLE);
				if(mDevice.getChannelInfo()==1){
					img_dev_up_down.setImageResource(R.drawable.dev_choose_click);
				}
			}
			// Only the checked image is set here. When the value isn't 1, the image from the
			// layout stays.
			if (mDevice.getOpenSearch() == 1) {
				img_dev_search.setImageResource(R.drawable.dev_choose_click);
			}
			if (mDevice.getOpenRemoteControl() == 1) {
				img_dev_remote.setImageResource(R.drawable.dev_choose_click);
				img_dev_pswd.setVisibility(View.VISIBLE);
				blank_rem_pswd.setVisibility(View.VISIBLE);		
			}
			// The IP is stored as bytes and decoded as UTF-8 for display. UTF-8 is always
			// available in Java, so the catch is only there because the checked exception must be
			// handled.
			try {
				tv_editdev_ipaddr.setText(new String(mDevice.getIP(), "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		} else {// 不在局域网内
			// Off the device's network, the search, remote, password, IP and up/down rows are all
			// removed, so those toggles can't be clicked.
			blank_search_down.setVisibility(View.GONE);
			blank_remote_down.setVisibility(View.GONE);
			dev_sear_layout.setVisibility(View.GONE);
			dev_remote_layout.setVisibility(View.GONE);
			img_dev_search.setVisibility(View.GONE);
			img_dev_remote.setVisibility(View.GONE);
			img_dev_pswd.setVisibility(View.GONE);
			blank_rem_pswd.setVisibility(View.GONE);
			tv_devipaddr.setVisibility(View.GONE);
			tv_editdev_ipaddr.setVisibility(View.GONE);
			dev_up_down_layout.setVisibility(View.GONE);
			blank_up_down_down.setVisibility(View.GONE);
			img_dev_up_down.setVisibility(View.GONE);
		}
		if (mDevice.getDeviceType() == 10) {
			meditdevice_testbtn.setVisibility(View.GONE);
		} else {
			meditdevice_testbtn.setVisibility(View.VISIBLE);
		}
		// The old name is kept so that save can find the picture stored under it and then rename
		// or delete it after the device name changes.
		OlddevName = mDevice.getDeviceName();
		photo = iWiFisConstants.STR_DEV_PATH + OlddevName + ".jpg";
		File file = new File(photo);
		if (file.exists()) {
			try {
				// 为防止原始图片过大导致内存溢出，这里先缩小原图显示，然后释放原始Bitmap占用的内存
				BitmapFactory.Options options = new BitmapFactory.Options();
				// inSampleSize 2 halves both sides, so there are a quarter of the pixels. For
				// example, a 1200x800 file decodes to 600x400.
				options.inSampleSize = 2;
				bm = BitmapFactory.decodeFile(photo, options);
				if (bm != null) {
					// The custom picture is sized from the intrinsic width and height of the
					// default dev_a icon, so it takes the same space as the built-in image.
					Bitmap btms=SysApplication.getInstance().ImgRoom(bm, getResources().getDrawable(R.drawable.dev_a).getIntrinsicWidth(),getResources().getDrawable(R.drawable.dev_a).getIntrinsicHeight());
					if(btms!=null){
						img_dev.setImageBitmap(toRoundBitmap(btms));
						// bitmaplist holds at most one bitmap: the new one is added and any older
						// one at index 0 is recycled and removed. Example: [A] plus B becomes [A,
						// B], then A is recycled, leaving [B]. The view shows a round copy made by
						// toRoundBitmap, so recycling the scaled source does not affect what is
						// displayed.
						bitmaplist.add(btms);
						if (bitmaplist != null && bitmaplist.size() >1&&bitmaplist.get(0)!=null&&!bitmaplist.get(0).isRecycled()){
							bitmaplist.get(0).recycle();
							bitmaplist.remove(0);
						}
					}
					
				}
			} catch (Exception e) {
				if(toast==null){
					toast=Toast.makeText(EditDeviceActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
				}else{
					toast.setText(getString(R.string.error));
				}
				toast.show();
			} catch (OutOfMemoryError e) {
				if(toast==null){
					toast=Toast.makeText(EditDeviceActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
				}else{
					toast.setText(getString(R.string.error));
				}
				toast.show();
			}
		} else {
			// With no stored picture, the default icon is chosen by device type. A type not listed
			// here keeps the layout's image, and type 10 picks between two icons by ChannelInfo.
			if (mDevice.getDeviceType() == 1) {
				img_dev.setImageResource(R.drawable.dev_a);
			} else if (mDevice.getDeviceType() == 8) {
				img_dev.setImageResource(R.drawable.dev_c);
			} else if (mDevice.getDeviceType() == 4) {
				img_dev.setImageResource(R.drawable.dev_rgblight);
			} else if (mDevice.getDeviceType() == 11) {
				img_dev.setImageResource(R.drawable.dev_switch_a);
			} else if (mDevice.getDeviceType() == 12) {
				img_dev.setImageResource(R.drawable.dev_switch_b);
			} else if (mDevice.getDeviceType() == 13) {
				img_dev.setImageResource(R.drawable.dev_switch_c);
			} else if (mDevice.getDeviceType() == 10) {
				if (mDevice.getChannelInfo() == 0) {
					img_dev.setImageResource(R.drawable.dev_b_a);
				} else {
					img_dev.setImageResource(R.drawable.dev_b);
				}
			}
		}
	}

	/*
	 * 下面界面的实现
	 */
	private void loadBottomGridViewMenu() {
		// 通过资源字符串数组加载每个按钮的标题
		bottomGridViewMenuText = getResources().getStringArray(R.array.bottom_menu_text_data);
		// Any of the three menu items restarts MainActivity with "mainactivity" set to the clicked
		// position (0 to 2), with no transition animation. It then finishes this screen, so
		// unsaved edits are dropped.
		GridViewMenuAdapter bottomMenuAdapter = new GridViewMenuAdapter();
		gridViewMenu.setAdapter(bottomMenuAdapter);
		gridViewMenu.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridViewMenu.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Intent intent = new Intent(EditDeviceActivity.this, MainActivity.class);
				intent.putExtra("mainactivity", position);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});
	}

	/**
	 * getCount is fixed at 3, so bottom_menu_text_data and IMG_BOTTOM_MENU must each have at least
	 * three entries; getView indexes both by position. getItem and getItemId return placeholders
	 * because the click handler uses only the position.
	 */
	class GridViewMenuAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled convertView is reused. The text, color, image and background are set
			// again on every call, so a reused row never shows old content.
			if (convertView == null) {
				// 根据自定义的Item布局加载布局
				convertView = LayoutInflater.from(EditDeviceActivity.this).inflate(R.layout.bottom_menu_item, null);
			}
			ImageView img = (ImageView) convertView.findViewById(R.id.img_item_data);
			TextView btextView = (TextView) convertView.findViewById(R.id.text_item_data);
			RelativeLayout layout_item = (RelativeLayout) convertView.findViewById(R.id.layout_item);
			btextView.setText(bottomGridViewMenuText[position]);
			btextView.setTextColor(getResources().getColor(R.color.bomtvcolor));
			img.setImageResource(iWiFisConstants.IMG_BOTTOM_MENU[position]);
			layout_item.setBackgroundResource(R.drawable.bottom_menu_bgr);
			return convertView;
		}
	}

	/**
	 * 设置控件的监听事件
	 */
	private void WeightListening() {
		// Each control gets its own instance of the inner class WeightListening, which has the
		// same name as this method. All of them dispatch on the view id, so any instance works for
		// any control.
		mBackButton.setOnClickListener(new WeightListening());
		mSaveButton.setOnClickListener(new WeightListening());
		img_dev_search.setOnClickListener(new WeightListening());
		img_dev_remote.setOnClickListener(new WeightListening());
		img_dev.setOnClickListener(new WeightListening());
		img_dev_pswd.setOnClickListener(new WeightListening());
		meditdevice_testbtn.setOnClickListener(new WeightListening());
		img_dev_beep.setOnClickListener(new WeightListening());
		img_dev_up_down.setOnClickListener(new WeightListening());
	}

	/**
	 * Hides the soft keyboard on any click before acting, so the name field's keyboard doesn't
	 * stay open over the dialogs.
	 */
	class WeightListening implements OnClickListener {
		@Override
		public void onClick(View v) {
			// 点击隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			switch (v.getId()) {
			// Opens the picture dialog with camera, gallery, delete and cancel choices. Each
			// choice cancels this dialog before it acts.
			case R.id.img_editdev_devimg:
				// 图片点击
				View chooseimgView = inflater.inflate(R.layout.chooseimg_dialog, null);
				// 新建对话框
				mdialog = new Dialog(EditDeviceActivity.this, R.style.Theme_dialog);
				WindowManager.LayoutParams lp2 = mdialog.getWindow().getAttributes();
				// 设置背景层透明度
				lp2.dimAmount = 0.3f;
				mdialog.getWindow().setAttributes(lp2);
				// 再设置这个
				mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				mdialog.setContentView(chooseimgView);
				mdialog.setCancelable(true);
				mdialog.setCanceledOnTouchOutside(false);
				mdialog.show();
				// 对话框四个按钮，拍照，删除，从相册选择，取消
				Button mPhotograph_btn = (Button) chooseimgView.findViewById(R.id.photograph_btn);
				Button mChoosefromphoto_btn = (Button) chooseimgView.findViewById(R.id.choosefromphoto_btn);
				Button mCancle_btn = (Button) chooseimgView.findViewById(R.id.cancle_btn);
				Button mDelimg_btn = (Button) chooseimgView.findViewById(R.id.delimg_btn);
				RelativeLayout mDelimg_layout = (RelativeLayout) chooseimgView.findViewById(R.id.rllt_delimg);
				RelativeLayout rllt_photograph = (RelativeLayout) chooseimgView.findViewById(R.id.rllt_photograph);
				// The delete row is offered only while bitmaplist holds a bitmap, which happens
				// after a stored picture was loaded or a new one was picked.
				if (bitmaplist != null && bitmaplist.size() > 0) {
					mDelimg_layout.setVisibility(View.VISIBLE);
				} else {
					mDelimg_layout.setVisibility(View.GONE);
				}
				// The camera row is hidden when FindBackCamera returns -1.
				if (SysApplication.getInstance().FindBackCamera() == -1) {
					rllt_photograph.setVisibility(View.GONE);
				}
				mDelimg_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 点击删除图片
						if (mdialog != null && mdialog.isShowing()) {
							mdialog.cancel();
							mdialog = null;
						}
						// The confirmation dialog takes the place of the picker dialog in the same
						// mdialog field.
						View view = inflater.inflate(R.layout.msg_dialog, null);
						Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
						Button btn_no = (Button) view.findViewById(R.id.btn_cancel);
						TextView textinfor = (TextView) view.findViewById(R.id.textinfor);
						textinfor.setText(getResources().getString(R.string.isdelete));
						// 新建对话框
						mdialog = new Dialog(EditDeviceActivity.this, R.style.Theme_dialog);
						WindowManager.LayoutParams lp2 = mdialog.getWindow().getAttributes();
						// 设置背景层透明度
						lp2.dimAmount = 0.3f;
						mdialog.getWindow().setAttributes(lp2);
						// 再设置这个
						mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
						mdialog.setContentView(view);
						mdialog.setCancelable(true);
						mdialog.setCanceledOnTouchOutside(false);
						mdialog.show();
						btn_no.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mdialog != null && mdialog.isShowing()) {
									mdialog.cancel();
									mdialog = null;
								}
							}
						});
						btn_ok.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mdialog != null && mdialog.isShowing()) {
									mdialog.cancel();
									mdialog = null;
								}
								// Deletes both the unsaved temporary picture and the file stored
								// under the current name. The stored file is removed right away,
								// not on save.
								if (picturePath != null) {
									File file = new File(picturePath);
									if (file.exists()) {
										file.delete();
									}
								}
								if (photo != null) {
									File file = new File(photo);
									if (file.exists()) {
										file.delete();
									}
								}
								// The shown drawable is a round copy, and it is replaced right
								// below, so the scaled source can be recycled first.
								if (bitmaplist != null && bitmaplist.size() > 0&&bitmaplist.get(0)!=null&&!bitmaplist.get(0).isRecycled()) {
									bitmaplist.get(0).recycle();
									bitmaplist.remove(0);
								}
								if (mDevice.getDeviceType() == 1) {
									img_dev.setImageResource(R.drawable.dev_a);
								} else if (mDevice.getDeviceType() == 8) {
									img_dev.setImageResource(R.drawable.dev_c);
								} else if (mDevice.getDeviceType() == 4) {
									img_dev.setImageResource(R.drawable.dev_rgblight);
								} else if (mDevice.getDeviceType() == 11) {
									img_dev.setImageResource(R.drawable.dev_switch_a);
								} else if (mDevice.getDeviceType() == 12) {
									img_dev.setImageResource(R.drawable.dev_switch_b);
								} else if (mDevice.getDeviceType() == 13) {
									img_dev.setImageResource(R.drawable.dev_switch_c);
								} else if (mDevice.getDeviceType() == 10) {
									if (mDevice.getChannelInfo() == 0) {
										img_dev.setImageResource(R.drawable.dev_b_a);
									} else {
										img_dev.setImageResource(R.drawable.dev_b);
									}
								}
							}
						});
					}
				});
				// 通过相机onActivityResult接受返回数据后处理
				mPhotograph_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 拍照获取图片
						if (mdialog != null && mdialog.isShowing()) {
							mdialog.cancel();
							mdialog = null;
						}

						// pickFromCamera is set before the permission check, so that
						// onRequestPermissionsResult can reopen the same picker once the user
						// grants access.
						pickFromCamera=true;
						// On Android 6.0 and above, a false result means permissions were just
						// requested, and the picker opens later from the permission callback.
						// Below 6.0, permissions are granted at install time, so the picker opens
						// directly.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if(checkPermission()){
								OpenCamera();
							}
						}else {
							OpenCamera();
						}


					}
				});
				mChoosefromphoto_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 从相册获取图片
						if (mdialog != null && mdialog.isShowing()) {
							mdialog.cancel();
							mdialog = null;
						}

						// The gallery path asks for the same camera and storage permissions as the
						// camera path, because checkPermission does not tell the two apart.
						pickFromCamera=false;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if(checkPermission()){
								OpenPhoto();
							}
						}else {
							OpenPhoto();
						}
					}
				});
				mCancle_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 取消
						if (mdialog != null && mdialog.isShowing()) {
							mdialog.cancel();
							mdialog = null;
						}
					}
				});
				break;
			case R.id.img_dev_search:
				// Any value other than 1 counts as off and is switched to 1. The change lives only
				// in mDevice until save sends it.
				if (mDevice.getOpenSearch() == 1) {
					mDevice.setOpenSearch((short) 0);
					img_dev_search.setImageResource(R.drawable.dev_choose);
				} else {
					mDevice.setOpenSearch((short) 1);
					img_dev_search.setImageResource(R.drawable.dev_choose_click);
				}
				break;
			case R.id.img_dev_remote:
				// Turning remote control off also hides the password button, and turning it on
				// shows it, matching what LoadDeviceInfo does on entry.
				if (mDevice.getOpenRemoteControl() == 1) {
					mDevice.setOpenRemoteControl((short) 0);
					img_dev_remote.setImageResource(R.drawable.dev_choose);
					img_dev_pswd.setVisibility(View.GONE);
					blank_rem_pswd.setVisibility(View.GONE);
				} else {
					mDevice.setOpenRemoteControl((short) 1);
					img_dev_remote.setImageResource(R.drawable.dev_choose_click);
					img_dev_pswd.setVisibility(View.VISIBLE);
					blank_rem_pswd.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.img_dev_pswd:
				// Passes mDevice, so the password entered in the dialog is set on the same object
				// that save encodes.
				SetGatewayPswd(mDevice);
				break;
			case R.id.img_dev_beep:
				if(mDevice.getImgIndex()==1){
					img_dev_beep.setImageResource(R.drawable.dev_choose);
					mDevice.setImgIndex((short)0);
				}else{
					img_dev_beep.setImageResource(R.drawable.dev_choose_click);
					mDevice.setImgIndex((short)1);
				}
				break;
			case R.id.img_dev_up_down:
				if(mDevice.getChannelInfo()==1){
					img_dev_up_down.setImageResource(R.drawable.dev_choose);
					mDevice.setChannelInfo((short)0);
				}else{
					img_dev_up_down.setImageResource(R.drawable.dev_choose_click);
					mDevice.setChannelInfo((short)1);
				}
				break;
			case R.id.btn_back_editdevice:
				// 返回按钮，直接返回
				Intent intent1 = new Intent(EditDeviceActivity.this, MainActivity.class);
				intent1.putExtra("mainactivity", 0);
				startActivity(intent1);
				overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
				finish();
				break;
			case R.id.editdevice_testbtn:
				// Only these types have a test packet; any other type sends nothing and leaves
				// testOn unchanged.
				int idevtype = mDevice.getDeviceType();
				if (idevtype == 1 || idevtype == 4
						|| idevtype == 11 || idevtype == 12
						|| idevtype == 13|| idevtype == 8) {
					// Ten bytes, zero by default. Each branch fills different bytes per type, and
					// testOn selects the fill and then flips.
					byte[] curparams = new byte[10];
					if (!testOn) {
						if (idevtype == 1) {
							curparams[0] = 0x01;
						}else if(idevtype == 8){
							curparams[0] = 0x11;
							curparams[1] = 0x02;
						} else if (idevtype == 4) {
							curparams[0] = (byte) 0xc2;
							curparams[1] = 0x01;
						} else if (idevtype == 11) {
							curparams[0] = 0x01;
							curparams[7] = 0x01;
						} else if (idevtype == 12) {
							curparams[0] = 0x03;
							curparams[7] = 0x03;
						} else if (idevtype == 13) {
							curparams[0] = 0x07;
							curparams[7] = 0x07;
						}
						testOn = true;
					} else {
						if (idevtype == 4) {
							curparams[0] = (byte) 0xc2;
						}else if(idevtype == 8){
							curparams[0] = 0x11;
						} else if (idevtype == 11) {
							curparams[7] = 0x01;
						} else if (idevtype == 12) {
							curparams[7] = 0x03;
						} else if (idevtype == 13) {
							curparams[7] = 0x07;
						}
						testOn = false;
					}
					// The packet is built from fixed arguments 1 and 1, the buffer length 10, 0
					// and the buffer. Trace for type 11: the first press sets only byte 7 to 0x01
					// and sets testOn to false. The second press sets bytes 0 and 7 to 0x01 and
					// sets testOn back to true. For type 1 the first press sends ten zero bytes.
					// The Message carries the device's MAC, password, SSID, IDN, IP and port from
					// mDevice.
					DevicePacket packet = DevicePacket.createGatewayPacket((byte) 1,
							(byte) 1,(short)curparams.length,(short)0, curparams);
					Message msg = Message.createMessage((byte) 1, packet, mDevice.getMacAddress(),
							mDevice.getPassword(), mDevice.getSSID(), mDevice.getIDN(), mDevice.getIP(),
							mDevice.getPort(), EditDeviceActivity.this);
					// 将设备类型传递给message
					msg.setDevtype(mDevice.getDeviceType());
					DeviceSocket.getInstance().send(msg);
				}
				break;
			case R.id.editdevice_savebtn:
				// 保存修改
				String devicename = edittext.getText().toString();
				// Save goes ahead only for a non-empty name that _findDeviceName does not report
				// as used by another device, compared without regard to case.
				if (!devicename.equals("") && !_findDeviceName(devicename)) {
					mDevice.setDeviceName(devicename);
					// A non-null picturePath means a picture was picked during this visit. The
					// file under the old name is deleted and the temporary file is renamed to the
					// new name. Example: old "Lamp" and new "Desk" delete Lamp.jpg and rename
					// TempDevimage.jpg to Desk.jpg. With an unchanged name, both paths are the
					// same, so the old file is deleted and the temporary file takes its place.
					if (picturePath != null) {
						// 修改名字后，如果之前有名字的图片，删除以前的图片，创建以新名字命名的图片同时删除之前图片
						String Path = iWiFisConstants.STR_DEV_PATH + OlddevName + ".jpg";
						File Oldfile = new File(Path);
						if (Oldfile.exists()) {
							Oldfile.delete();
						}
						String newfileName = iWiFisConstants.STR_DEV_PATH + mDevice.getDeviceName() + ".jpg";
						File file = new File(picturePath);
						File newfile = new File(newfileName);
						if (file.exists()) {
							try {
								file.renameTo(newfile);
								// This decode has no inSampleSize, so the file is read at full
								// size. The result goes through bitmaplist, which recycles the
								// previous entry, and is not displayed because the screen finishes
								// right after.
								bm = BitmapFactory.decodeFile(newfileName);
								if (bm != null) {
									bitmaplist.add(bm);
									if (bitmaplist != null && bitmaplist.size() > 1&&bitmaplist.get(0)!=null&&!bitmaplist.get(0).isRecycled()) {
										bitmaplist.get(0).recycle();
										bitmaplist.remove(0);
									}
								}
							}  catch (Exception e) {
								if(toast==null){
									toast=Toast.makeText(EditDeviceActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
								}else{
									toast.setText(getString(R.string.error));
								}
								toast.show();
							} catch (OutOfMemoryError e) {
								if(toast==null){
									toast=Toast.makeText(EditDeviceActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
								}else{
									toast.setText(getString(R.string.error));
								}
								toast.show();
							}
						}
					} else {
						// With no new picture, the stored file is renamed so the picture follows
						// the device's new name. With an unchanged name, the old and new paths are
						// the same.
						String Path = iWiFisConstants.STR_DEV_PATH + OlddevName + ".jpg";
						String newfileName = iWiFisConstants.STR_DEV_PATH + mDevice.getDeviceName() + ".jpg";
						File Oldfile = new File(Path);
						File newfile = new File(newfileName);
						if (Oldfile.exists()) {
							try {
								Oldfile.renameTo(newfile);
								bm = BitmapFactory.decodeFile(newfileName);
								if (bm != null) {
									bitmaplist.add(bm);
									if (bitmaplist != null && bitmaplist.size() > 1&&bitmaplist.get(0)!=null&&!bitmaplist.get(0).isRecycled()) {
										bitmaplist.get(0).recycle();
										bitmaplist.remove(0);
									}
								}
							}  catch (Exception e) {
								if(toast==null){
									toast=Toast.makeText(EditDeviceActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
								}else{
									toast.setText(getString(R.string.error));
								}
								toast.show();
							} catch (OutOfMemoryError e) {
								if(toast==null){
									toast=Toast.makeText(EditDeviceActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
								}else{
									toast.setText(getString(R.string.error));
								}
								toast.show();
							}
						}

					}
					// 写到网关里面
					byte[] devsta = Device.encodeDevice(mDevice);
					DevicePacket packet = DevicePacket.createGatewayPacket((byte) 1,
							(byte) 3,(short)devsta.length,(short)0, devsta);
					Message msg = Message.createMessage((byte) 1, packet, mDevice.getMacAddress(),
							mDevice.getPassword(), mDevice.getSSID(), mDevice.getIDN(), mDevice.getIP(),
							mDevice.getPort(), EditDeviceActivity.this);
					// 将设备类型传递给message
					msg.setDevtype(mDevice.getDeviceType());
					DeviceSocket.getInstance().send(msg);
					// 跳转到主界面
					Intent intent = new Intent(EditDeviceActivity.this, MainActivity.class);
					intent.putExtra("mainactivity", 0);
					startActivity(intent);
					overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
					finish();
				} else {
					// _findDeviceName is run again here only to choose which error message to
					// show.
					if (devicename.equals("")) {
						DialogTip(getResources().getString(R.string.fail_name));
					} else if (_findDeviceName(devicename)) {
						DialogTip(getResources().getString(R.string.fail_ov));
					} else {
						DialogTip(getResources().getString(R.string.fail_dev));
					}
				}
				break;
			default:
				break;
			}
		}
	}

	public byte[] FormatStringForByte(byte[] ary) {
		// Returns a copy of the bytes before the first zero byte. Example: {5, 7, 0, 9} gives {5,
		// 7}. With no zero byte, the whole array is copied. It returns null when the array is
		// empty or starts with a zero.
		byte[] strValue = null;
		int i = 0;
		for (i = 0; i < ary.length; i++) {
			if (ary[i] == 0) {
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
	 * 打开相机
	 */
	private void OpenCamera() {
		// The camera writes to Tempimage.jpg under STR_IWIFIS_PATH. Request code 1 sends the
		// result to case 1 of onActivityResult, which reads that same path.
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri imageUri = Uri.fromFile(new File(iWiFisConstants.STR_IWIFIS_PATH, "Tempimage.jpg"));
		// 指定照相机拍照后照片存储的路径
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(openCameraIntent, 1);
	}

	/**
	 * 打开相册
	 */
	private void OpenPhoto() {
		// Request code 2 sends the chosen image's URI to case 2 of onActivityResult.
		Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
		getAlbum.setType("image/*");
		startActivityForResult(getAlbum, 2);
	}

	/**
	 * 6.0版本后打开相机和读写SD权限请求
	 * @return 已有全部权限时返回true
	 */
	public boolean checkPermission(){
		// Collects whichever of CAMERA and WRITE_EXTERNAL_STORAGE are not yet granted and requests
		// them together under code 1. It returns true only when nothing is missing.
		// checkSelfPermission exists only from Android 6.0, which is why callers check the SDK
		// version first.
		List<String> permissionsList = new ArrayList<>();
		boolean b;
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(Manifest.permission.CAMERA);
		}
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (permissionsList.size() > 0){
			requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 1);
			b=false;
		}else {
			b=true;
		}
		return b;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The picker reopens only when every permission that was requested is granted. The array
		// holds one or two entries, depending on how many checkPermission asked for. Example: with
		// only CAMERA missing, permissions has length 1, and a grant at index 0 opens the picker.
		// Any denial, or an empty result, does nothing.
		if (requestCode == 1) {
			// 获取权限结果，全部允许时打开相机或相册
			if (permissions.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (pickFromCamera){
					OpenCamera();
				}else {
					OpenPhoto();
				}
			}
			if (permissions.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				if (pickFromCamera){
					OpenCamera();
				}else {
					OpenPhoto();
				}
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 获取拍照或者相册图片后，显示到对应imageview中，同时将图片存储到指定路径，同时将该图与对应设备名字绑定
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK, such as the user backing out, leave the picture and
		// picturePath as they were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				// 拍照获取的图片，存放到指定的SD卡内
				String strpathString = "";
				// Without the SD card, the camera file isn't read. Otherwise it is decoded at half
				// size and rotated by the angle from readPictureDegree through rotaingImageView.
				if (SysApplication.getInstance().checkSDcard()) {
					strpathString = iWiFisConstants.STR_IWIFIS_PATH + "Tempimage.jpg";
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					Bitmap bms = BitmapFactory.decodeFile(strpathString, options);
					if (bms != null) {
						int degree = SysApplication.getInstance().readPictureDegree(strpathString);
						bm = SysApplication.getInstance().rotaingImageView(degree, bms);
						try {
							File file = new File(iWiFisConstants.STR_DEV_PATH);

							// mkdirs creates the device picture folder if it is missing, so the
							// FileOutputStream below can open. If the folder already exists it
							// returns false, and that result is ignored.
							file.mkdirs();
							picturePath = iWiFisConstants.STR_DEV_PATH + "TempDevimage.jpg";
							FileOutputStream fos = new FileOutputStream(picturePath);
							// Makes two copies: btm for the file and btms for display. Because of
							// integer division, a 101x80 view gives targets of 150x120 for the
							// file ((101/2)*3 = 150) and 101x80 for the view. The file is written
							// as JPEG at quality 100, and save later renames that file.
							Bitmap btm = SysApplication.getInstance().ImgRoom(bm, (img_dev.getWidth()/2)*3, (img_dev.getHeight()/2)*3);
							Bitmap btms=SysApplication.getInstance().ImgRoom(bm, img_dev.getWidth(), img_dev.getHeight());
							btm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							if(btms!=null){
								img_dev.setImageBitmap(toRoundBitmap(btms));
								bitmaplist.add(btms);
								if (bitmaplist != null && bitmaplist.size() > 1&&bitmaplist.get(0)!=null&&!bitmaplist.get(0).isRecycled()) {
									bitmaplist.get(0).recycle();
									bitmaplist.remove(0);
								}
							}
							if (fos!= null) {
								fos.flush();
								fos.close();
							}
							// The rotated source bm is no longer needed once both scaled copies
							// exist, so it is recycled and nulled. That is why onDestroy checks bm
							// before recycling it.
							if (bm != null&&!bm.isRecycled()) {
								bm.recycle();
								bm = null;
								System.gc();
							}
						} catch (Exception e) {
							if(toast==null){
								toast=Toast.makeText(EditDeviceActivity.this, getString(R.string.nophoto), Toast.LENGTH_SHORT);
							}else{
								toast.setText(getString(R.string.nophoto));
							}
							toast.show();
						} catch (OutOfMemoryError e) {
							if(toast==null){
								toast=Toast.makeText(EditDeviceActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
							}else{
								toast.setText(getString(R.string.error));
							}
							toast.show();
						}

					}
				} else {
					Toast.makeText(EditDeviceActivity.this, getResources().getString(R.string.sdnot),
							Toast.LENGTH_SHORT).show();
				}

				break;
			case 2:
				// 从相册获取的图片存放到指定SD卡内
				Uri originalUri = data.getData();
				try {
					// 为防止原始图片过大导致内存溢出，这里先缩小原图显示，然后释放原始Bitmap占用的内存
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					// 从相册获取的图片显示到界面
					ContentResolver resolver = getContentResolver();
					InputStream in = resolver.openInputStream(originalUri);
					bm = BitmapFactory.decodeStream(in, null, options);
					in.close();
					if (bm != null) {
						File file = new File(iWiFisConstants.STR_DEV_PATH);
						file.mkdirs();
						picturePath = iWiFisConstants.STR_DEV_PATH + "TempDevimage.jpg";
						FileOutputStream fos = new FileOutputStream(picturePath);
						Bitmap btm = SysApplication.getInstance().ImgRoom(bm, (img_dev.getWidth()/2)*3, (img_dev.getHeight()/2)*3);
						Bitmap btms=SysApplication.getInstance().ImgRoom(bm, img_dev.getWidth(), img_dev.getHeight());
						btm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						if(btms!=null){
							img_dev.setImageBitmap(toRoundBitmap(btms));
							bitmaplist.add(btms);
							if (bitmaplist != null && bitmaplist.size() > 1&&bitmaplist.get(0)!=null&&!bitmaplist.get(0).isRecycled()) {
								bitmaplist.get(0).recycle();
								bitmaplist.remove(0);
							}
						}
						if (fos!= null) {
							fos.flush();
							fos.close();
						}
						if (bm != null&&!bm.isRecycled()) {
							bm.recycle();
							bm = null;
							System.gc();
						}

					}
				} catch (Exception e) {
					if(toast==null){
						toast=Toast.makeText(EditDeviceActivity.this, getString(R.string.nophoto), Toast.LENGTH_SHORT);
					}else{
						toast.setText(getString(R.string.nophoto));
					}
					toast.show();
				} catch (OutOfMemoryError e) {
					if(toast==null){
						toast=Toast.makeText(EditDeviceActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
					}else{
						toast.setText(getString(R.string.error));
					}
					toast.show();
				}
				break;
			default:
				break;
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键监听
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(EditDeviceActivity.this, MainActivity.class);
			intent.putExtra("mainactivity", 0);
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * @param deviceName
	 * @return 判断设备名是否已经存在（只看第一个同名设备）
	 */
	private boolean _findDeviceName(String deviceName) {
		// Scans the database list and stops at the first name that matches without regard to case.
		// It returns true only when that device has a different index from the device being
		// edited. Example: if "Lamp" has index 2, renaming device 2 to "lamp" returns false, but
		// renaming device 3 to "LAMP" returns true. A null list returns false.
		boolean ret = false;
		ArrayList<Device> mDeviceList = DatabaseManager.getInstance().getAllDeviceList().getmDeviceList();
		if (mDeviceList == null) {
			return ret;
		}
		for (Device device : mDeviceList) {
			if (device.getDeviceName().equalsIgnoreCase(deviceName)) {
				if (device.getDeviceIndex() != mDevice.getDeviceIndex()) {
					ret = true;
				}
				break;
			}
		}
		return ret;
	}

	/**
	 * 公用提示对话框方法
	 */
	private void DialogTip(String message) {
		// Cancels any open dialog first. When this is called from the password dialog's checks,
		// the password dialog closes and the user must open it again.
		if (mdialog != null && mdialog.isShowing()) {
			mdialog.cancel();
			mdialog = null;
		}
		View view = inflater.inflate(R.layout.msg_dialog_ok, null);
		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		TextView textinfor = (TextView) view.findViewById(R.id.textinfor);
		textinfor.setText(message);
		// 新建对话框
		mdialog = new Dialog(EditDeviceActivity.this, R.style.Theme_dialog);
		// dimAmount only takes effect once FLAG_DIM_BEHIND is added. The same 0.3 dim setup is
		// used for every dialog on this screen.
		WindowManager.LayoutParams lp2 = mdialog.getWindow().getAttributes();
		// 设置背景层透明度
		lp2.dimAmount = 0.3f;
		mdialog.getWindow().setAttributes(lp2);
		// 再设置这个
		mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mdialog.setContentView(view);
		mdialog.setCancelable(true);
		mdialog.setCanceledOnTouchOutside(false);
		mdialog.show();
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mdialog != null && mdialog.isShowing()) {
					mdialog.cancel();
					mdialog = null;
				}
			}
		});
	}

	/**
	 * 搜索设备以及远程控制或局域网内网域名前缀密码
	 */
	private void SetGatewayPswd(final Device device) {
		// et1 holds the current password, and et2 and et3 hold the new one and its confirmation.
		// Each field takes at most 8 characters. A successful entry sets the new password on
		// mDevice only; save sends it.
		if (mdialog != null && mdialog.isShowing()) {
			mdialog.cancel();
			mdialog = null;
		}
		View view = inflater.inflate(R.layout.gateway_verify_password, null);
		final EditText et1 = (EditText) view.findViewById(R.id.editText1);
		et1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
		SysApplication.getInstance().SetEditType(et1);
		final EditText et2 = (EditText) view.findViewById(R.id.editText2);
		et2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
		SysApplication.getInstance().SetEditType(et2);
		final EditText et3 = (EditText) view.findViewById(R.id.editText3);
		et3.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
		SysApplication.getInstance().SetEditType(et3);
		et3.setOnKeyListener(new OnKeyListener() {
			// 按键事件回调
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean b = false;
				// 按下回车键时隐藏软键盘
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					b = true;
				}
				return b;
			}
		});
		final Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		final Button btn_no = (Button) view.findViewById(R.id.btn_cancel);
		RelativeLayout layout_right1 = (RelativeLayout) view.findViewById(R.id.layout_right1);
		TextView textView1 = (TextView) view.findViewById(R.id.textView1);
		final byte[]  pwd = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		// When the stored password equals pwd, the current-password row and its label are hidden,
		// and str1 is replaced with a fixed string before the checks.
		if (Arrays.equals(device.getPassword(), pwd)) {
			layout_right1.setVisibility(View.GONE);
			textView1.setVisibility(View.GONE);
		}
		mdialog = new Dialog(EditDeviceActivity.this, R.style.Theme_dialog);
		WindowManager.LayoutParams lp2 = mdialog.getWindow().getAttributes();
		// 设置背景层透明度
		lp2.dimAmount = 0.3f;
		mdialog.getWindow().setAttributes(lp2);
		// 再设置这个
		mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mdialog.setCancelable(true);
		mdialog.setCanceledOnTouchOutside(false);
		mdialog.setContentView(view);
		mdialog.show();
		btn_no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mdialog != null && mdialog.isShowing()) {
					mdialog.cancel();
					mdialog = null;
				}
			}
		});
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String str1 = et1.getText().toString();
				String str2 = et2.getText().toString();
				String str3 = et3.getText().toString();
				if (Arrays.equals(device.getPassword(), pwd)) {
					str1 = "00000000";
				}
				// All three fields must be filled in, and each must have 6 to 8 characters; the 8
				// is enforced by the length filters above.
				if (str1.equals("") || str2.equals("") || str3.equals("")) {
					DialogTip(getResources().getString(R.string.password_isempty));
				} else if (str1.length() < 6 || str2.length() < 6 || str3.length() < 6) {
					DialogTip(getResources().getString(R.string.password_err));
				} else {
					try {
						byte[] datas = str1.getBytes("UTF-8");
						byte[] data1s = new byte[8];
						// The typed current password is copied into an 8-byte buffer whose unused
						// tail stays zero, to match the stored 8-byte form. Example: "123456"
						// gives six bytes followed by two zero bytes.
						System.arraycopy(datas, 0, data1s, 0, datas.length);
						if (Arrays.equals(device.getPassword(), pwd) && !str1.equals("00000000")) {
							DialogTip(getResources().getString(R.string.curr_pswd_err));
						} else if (Arrays.equals(device.getPassword(),	pwd) || Arrays.equals(device.getPassword(), data1s)) {
							if (!Arrays.equals(str2.getBytes("UTF-8"), str3.getBytes("UTF-8"))) {
								DialogTip(getResources().getString(R.string.new_pswd_err));
							} else {
								try {
									byte[] data = str2.getBytes("UTF-8");
									byte[] data1 = new byte[8];
									// The new password is stored with the same zero padding used
									// for the comparison, and the dialog closes only on this
									// success path.
									System.arraycopy(data, 0, data1, 0, data.length);
									mDevice.setPassword(data1);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								if (mdialog != null && mdialog.isShowing()) {
									mdialog.cancel();
									mdialog = null;
								}
							}
						} else {
							// A current password that doesn't match the stored one shows the error
							// and leaves the password unchanged.
							DialogTip(getResources().getString(R.string.curr_pswd_err));
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

}
