/*
 * Builds or edits one scheduled timer for a device: the user sets an hour, a minute, weekday bits
 * and a five-byte action, and Save sends them to the device. onCreate either loads a stored record
 * from SysApplication.timerSetListMap through UpdataAlarmSetNewUI or fills defaults from the
 * current time and the device type, then findViewsById wires the controls to WeightListen
 * instances that all dispatch on the view id. The fields hour, minute, weekoneMask, off_one and
 * curr_one hold the timer being built. Each action dialog edits its own working array (currbulb,
 * or a local array) and copies it into curr_one only when its OK button is pressed. Save packs
 * these fields into a 15-byte gateway packet, sends it through DeviceSocket and returns to
 * TimerSetListActivity, as the back button and the Back key also do.
 */
package com.ValteNor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ValteNor.activity.action.SysApplication;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.datadeal.DevicePacket;
import com.soldavel.hls.datadeal.Message;
import com.soldavel.hls.datadeal.iWiFisConstants;
import com.soldavel.hls.socketconn.DeviceSocket;
import com.soldavel.hls.widgetcustom.CustomGallery;
import com.soldavel.hls.widgetcustom.CustomImageView;
import com.soldavel.hls.widgetcustom.MyTestView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Keeps all timer state in plain instance fields, so the click, seek and touch listeners below
 * read and write the same values. Android runs these listeners on the main thread, so they never
 * run at the same time.
 */
public class TimerSetNewActivity extends Activity {
	
	Button btn_back = null;
	Button save = null;
	Button week_button1_1 = null;
	Button week_button1_2 = null;
	Button week_button1_3 = null;
	Button week_button1_4 = null;
	Button week_button1_5 = null;
	Button week_button1_6 = null;
	Button week_button1_7 = null;
	/**
	 * Shown only for plain on/off devices and the type 10 on/off sub-types. Tapping it flips the
	 * on/off value held in curr_one, and its image shows the result.
	 */
	ImageView img_devonoff = null;
	/**
	 * Shows bit 0x80 of weekoneMask, which week_ok mirrors. It is toggled in WeightListen and
	 * refreshed when a stored record is loaded.
	 */
	ImageView imgv_isway = null;
	/**
	 * tv_close1 shows the action summary: open or close, a percentage, or stop, up or down.
	 * tv_close1_1 shows a second percentage, taken from curr_one[2], for the two-value lamp
	 * actions.
	 */
	TextView tv_close1 = null;
	TextView tv_close1_1 = null;
	RelativeLayout alarm_close_rllt1 = null;
	/**
	 * time1_bright hosts the colour swatch view_1 for 0xC0 actions, and effect1 shows the effect,
	 * interval and start images for 0xC1 actions. Only one of these and alarm_close_rllt1 is made
	 * visible for a given action kind.
	 */
	RelativeLayout time1_bright = null; 
	RelativeLayout effect1 = null;
	ImageView effect_alarm1 = null;
	ImageView interval_alarm1 = null;
	ImageView start_alarm1 = null;
    RelativeLayout actionLayout = null;
	ImageView light_bright_1 = null;
	TextView tv_param = null;
	View view_1 = null;
	
	/**
	 * Each flag mirrors one of bits 0..6 of weekoneMask. The week handlers read the flag to decide
	 * whether to set or clear the bit, so the flag and the bit must always be changed together.
	 */
	boolean week_button1_1_isclick = false;
	boolean week_button1_2_isclick = false;
	boolean week_button1_3_isclick = false;
	boolean week_button1_4_isclick = false;
	boolean week_button1_5_isclick = false;
	boolean week_button1_6_isclick = false;
	boolean week_button1_7_isclick = false;
	/**
	 * Mirrors bit 0x80 of weekoneMask and the image of imgv_isway.
	 */
	boolean week_ok = false;
	/**
	 * Scratch value holding the single bit of the control handled last. It keeps no meaning
	 * between clicks.
	 */
	short MASK= 0;
	/**
	 * Bit 0 belongs to the first week button, which onCreate ties to Calendar DAY_OF_WEEK 1
	 * (Sunday), and so on up to bit 6 for the seventh button. Bit 7 (0x80) belongs to imgv_isway.
	 * Only the low byte is sent, as packet byte 6.
	 */
	short weekoneMask= 0;
	
	/**
	 * Copied from byte 1 of a stored record, or set to 0x11 for a new timer. It is sent unchanged
	 * as packet byte 3, since no control on this screen edits it.
	 */
	byte off_one= 0;
	
	/**
	 * mdialog is the action dialog opened from actionLayout. mdialog1 is the list popup that the
	 * effect and interval buttons open; it is cancelled and cleared after an item is picked.
	 */
	Dialog mdialog = null;
	Dialog mdialog1 = null;
	
	/**
	 * Unsigned 0..255 colour channels, rebuilt from the signed bytes of curr_one to paint the
	 * swatch view.
	 */
	int mR_1 = 0;
	int mG_1 = 0;
	int mB_1 = 0;
	
	/**
	 * The five action bytes, sent as packet bytes 7..11. Byte 0 selects the kind, and the other
	 * bytes are read according to it, as the display branches in UpdataAlarmSetNewUI show.
	 * Confirming an action dialog replaces the whole array.
	 */
	byte[] curr_one = new byte[5];
	LayoutInflater inflater = null;
	
	/**
	 * Key into SysApplication.timerSetListMap from the "timerSetDevIndex" extra. The value 0,
	 * which is the default, makes the screen create a new timer and look for a free alarm index on
	 * Save.
	 */
	int ibackindex = 0;
	

	EditText hourField = null;
	EditText minuteField = null;
	
	Button btn_addHour = null;
	Button btn_addMinute = null;
	Button btn_delHour = null;
	Button btn_delMinute = null;
	
	/**
	 * The last hour and minute written by the defaults, a loaded record or the +/- buttons. They
	 * are the fallback whenever the matching text field is empty.
	 */
	int hour = 0;
	int minute = 0;
	
	Device curDevice = null;
	/**
	 * True while ib5 in the open dialog shows the started image. The handlers that flip it also
	 * write the matching start flag, byte 3, of the working command.
	 */
	boolean bolIsstart = false;
	/**
	 * Working command of the colour dialog. It is reset to 0xC2,0,0,0,0 each time that dialog
	 * opens, and only its OK button copies it into curr_one.
	 */
	byte[] currbulb = {(byte) 0xC2, 0, 0, 0, 0};
	
	
	galleryadapter adapterblub = null;
	/**
	 * Screen metrics filled once in onCreate. The dialog size, the gallery page size and the
	 * bitmap sizes are all derived from them.
	 */
	DisplayMetrics DM = null;
	/**
	 * Target size of the scaled bulb bitmap. getView switches it between the full value and the
	 * value minus one on each call, and the picker clamps read the current value.
	 */
	int bitmapwidth = 0;
	int bitmapheight = 0;
	/**
	 * Size of the draggable picker image. It is measured only while still zero, so the first
	 * measurement is kept for later calls.
	 */
	int bitmapsmlwidth = 0;
	int bitmapsmlheight = 0;
	/**
	 * Scaled bulb image whose pixels are sampled for the picked colour. onDestroy recycles it.
	 */
	Bitmap blubbitmap = null;
	/**
	 * Last sampled colour. Opening the colour dialog resets it to 255,255,255 for sub-types 14,
	 * 110 and 22, and to 183,234,253 otherwise.
	 */
	int R_1 = 183;
	int G_1 = 234;
	int B_1 = 253;
    /**
     * Picker bounds saved on the last ACTION_DOWN on the bulb image. The gallery item click
     * applies them to imageViewdown.
     */
    int newrs = 0;
    int newbs = 0;
    int newls = 0;
    int newts = 0;
    /**
     * Picker view recorded on the first touch of the bulb image. While it is null, the gallery
     * item click does nothing.
     */
    ImageView imageViewdown = null;
    /**
     * Shown only when the screen is at least 540 pixels wide, as findViewsById decides.
     */
    ImageView back_blankgac = null;
    ImageView back_blankgacr = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before findViewsById runs, or every findViewById lookup
		// there returns null.
		setContentView(R.layout.activity_timerset);
		SysApplication.getInstance().addActivity(this);
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Opens the database helper only if it has not been created yet, so returning to this
		// screen does not initialise it twice. Save later uses DatabaseManager to find the parent
		// device.
		if (DatabaseManager.getInstance().mDBHelper == null) {
			DatabaseManager.getInstance().DatabaseInit(this);
		}
		// DM has to be filled before findViewsById, which reads DM.widthPixels. The bitmap target
		// is the full width and half the screen height, for example 1080 by 960 on a 1080x1920
		// screen.
		DM = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(DM);
		bitmapwidth = DM.widthPixels;
		bitmapheight = DM.heightPixels/2;
		
		findViewsById();
		// The device comes from a static field of SysApplication, and the later branches
		// dereference it directly.
		curDevice = SysApplication.time_mDevice;
		ibackindex = getIntent().getIntExtra("timerSetDevIndex", 0);
		// Edit mode needs a positive index that is present in the map. Otherwise the new-timer
		// defaults below are used. On Save, an index that is positive but absent finds no record,
		// so nothing is sent.
		if (ibackindex > 0 && SysApplication.timerSetListMap.containsKey(ibackindex)) {
			byte[] strdata = SysApplication.timerSetListMap.get(ibackindex);
			UpdataAlarmSetNewUI(strdata);
			
		}else {
			// New-timer defaults: byte 3 value 0x11, and bit 0x80 set together with week_ok so
			// that the two stay in step.
			off_one = 0x11;
			week_ok = true;
			MASK= (short)0x80;
			weekoneMask|=MASK;
			// Starts from the current local time and weekday in the default time zone.
			Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
			hour = calendar.get( Calendar.HOUR_OF_DAY );
			minute = calendar.get(Calendar.MINUTE);
	    	int mWay = calendar.get(Calendar.DAY_OF_WEEK);
	    	
	    	// Pads single digits so the field always shows two characters: 7 gives "07", 14 gives
	    	// "14".
	    	if (hour <= 9){
				hourField.setText("0"+hour);
			}else if (hour > 9){
				hourField.setText(hour+"");
			}
	    	
			if (minute <= 9){
				minuteField.setText("0"+minute);
			}else if (minute > 9){
				minuteField.setText(minute+"");
			}
			
			
			// Calendar numbers Sunday as 1 and Saturday as 7, so a Wednesday (4) gives bit 1<<3 =
			// 0x08. With the 0x80 set above, weekoneMask becomes 0x88.
			MASK = (short) (1 << (mWay-1));
			weekoneMask |= MASK;
				
			// Selects only the button for today, matching the bit set just above.
			if (mWay == 1){
				week_button1_1_isclick = true;
				week_button1_1.setTextColor(getResources().getColor(R.color.bomtvclickcolor));
				week_button1_1.setBackgroundResource(R.drawable.timer_week_click);
			}else if (mWay == 2){
				week_button1_2_isclick = true;
				week_button1_2.setTextColor(getResources().getColor(R.color.bomtvclickcolor));
				week_button1_2.setBackgroundResource(R.drawable.timer_week_click);
			}else if (mWay == 3){
				week_button1_3_isclick = true;
				week_button1_3.setTextColor(getResources().getColor(R.color.bomtvclickcolor));
				week_button1_3.setBackgroundResource(R.drawable.timer_week_click);
			}else if (mWay == 4){
				week_button1_4_isclick = true;
				week_button1_4.setTextColor(getResources().getColor(R.color.bomtvclickcolor));
				week_button1_4.setBackgroundResource(R.drawable.timer_week_click);
			}else if (mWay == 5){
				week_button1_5_isclick = true;
				week_button1_5.setTextColor(getResources().getColor(R.color.bomtvclickcolor));
				week_button1_5.setBackgroundResource(R.drawable.timer_week_click);
			}else if (mWay == 6){
				week_button1_6_isclick = true;
				week_button1_6.setTextColor(getResources().getColor(R.color.bomtvclickcolor));
				week_button1_6.setBackgroundResource(R.drawable.timer_week_click);
			}else if (mWay == 7){
				week_button1_7_isclick = true;
				week_button1_7.setTextColor(getResources().getColor(R.color.bomtvclickcolor));
				week_button1_7.setBackgroundResource(R.drawable.timer_week_click);
			}
			
			// Picks the default action for the device. The same chain of type tests appears in
			// UpdataAlarmSetNewUI, in the on/off click, in the action-dialog click and in Save, so
			// a new device type has to be added to all of them.
			if (curDevice.getDeviceType() == 4) {
				img_devonoff.setVisibility(View.GONE);
				alarm_close_rllt1.setVisibility(View.VISIBLE);
				curr_one[0] = (byte) 0xC2;
				tv_close1.setGravity(Gravity.CENTER);
			}else if (curDevice.getDeviceType() == 8) {
				img_devonoff.setVisibility(View.GONE);
				alarm_close_rllt1.setVisibility(View.VISIBLE);
				curr_one[0] = 0x11;
				tv_close1.setText("");
				tv_close1.setGravity(Gravity.CENTER);
				tv_close1.setText(getResources().getString(R.string.stop));
			}else if (curDevice.getDeviceType() == 1 || SysApplication.getInstance().IsSwitch(curDevice.getDeviceType())) {
				img_devonoff.setVisibility(View.VISIBLE);
				img_devonoff.setImageResource(R.drawable.dev_off);
				curr_one[0] =(byte) 0;	
			}else if (curDevice.getDeviceType() == 10) {
				// For type 10, these five sub-types are on/off loads. Byte 0 is chosen from the
				// channel info (1, 3 or any other value) for sub-type 5 and is 0x11 for the
				// others, while byte 1 = 0 means off.
				if (curDevice.getSubDeviceType() == 5 || curDevice.getSubDeviceType() == 53 || curDevice.getSubDeviceType() == 54 || curDevice.getSubDeviceType() == 149 || curDevice.getSubDeviceType() == 150) {
					img_devonoff.setVisibility(View.VISIBLE);
					if (curDevice.getSubDeviceType() == 5) {
						if (curDevice.getChannelInfo() == 1) {
							curr_one[0] = 0x30;
						}else if (curDevice.getChannelInfo() == 3) {
							curr_one[0] = 0x34;
						}else {
							curr_one[0] = 0x3a;
						}
					}else {
						curr_one[0] =(byte) (0x11);	
					}
					curr_one[1] = (byte) 0;	
					img_devonoff.setImageResource(R.drawable.dev_off);
				}else {
					img_devonoff.setVisibility(View.GONE);
					alarm_close_rllt1.setVisibility(View.VISIBLE);
					
					// The remaining type 10 sub-types get a dialog-based action: 0xC2 for the
					// colour group, 0x11 at 0% for 3/99, and 0x11 with byte 2 = 100 (shown as
					// "100%") for 4/100. Sub-types 15/111 start at stop.
					if (curDevice.getSubDeviceType() == 1 || curDevice.getSubDeviceType() == 97 || curDevice.getSubDeviceType() == 14 || curDevice.getSubDeviceType() == 110 || curDevice.getSubDeviceType() == 22) {
						curr_one[0] = (byte) 0xc2;
						tv_close1.setGravity(Gravity.CENTER);
					}else if (curDevice.getSubDeviceType() == 3 || curDevice.getSubDeviceType() == 99) {
						curr_one[0] = 0x11;
						tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
						tv_close1.setGravity(Gravity.CENTER);
							tv_close1.setText("0%");
							tv_close1.setPadding(30, 0, 0, 0);
					}else if (curDevice.getSubDeviceType() == 4 || curDevice.getSubDeviceType() == 100) {
						curr_one[0] = 0x11;
						curr_one[2] = 100;
						tv_close1_1.setVisibility(View.VISIBLE);
						
						tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
						tv_close1_1.setBackgroundResource(R.drawable.color_tem_bbg_new);
						
						tv_close1.setText("0%");
						tv_close1_1.setText("100%");
						
						tv_close1.setPadding(30, 0, 0, 0);
						tv_close1_1.setPadding(30, 0, 0, 0);
					}else if (curDevice.getSubDeviceType() == 15 || curDevice.getSubDeviceType() == 111) {
						curr_one[0] = 0x11;
						tv_close1.setText("");
						tv_close1.setGravity(Gravity.CENTER);
						tv_close1.setText(getResources().getString(R.string.stop));
					}
				}
			}
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases references to the action array, the dialogs, the swatch view and the adapter
		// once the screen is gone.
		curr_one = null;
		
		mdialog = null;
		mdialog1 = null;
		// Recycles the scaled bulb bitmap only if it exists and has not already been recycled,
		// since recycle frees its pixel memory.
		if (blubbitmap != null) {
			if (!blubbitmap.isRecycled()) {
				blubbitmap.recycle();
				blubbitmap = null;
			}
		}
		DM = null;
		view_1 = null;
		adapterblub = null;
		// Only asks the runtime to collect garbage; the call does not force a collection.
		System.gc();
	}
	

	/**
	 * Reads a stored record: [0] alarm index, which this method does not use, [1] off_one, [2]
	 * hour, [3] minute, [4] week mask and [5..9] the action. The record needs at least 10 bytes,
	 * and curDevice and the views must be set first. Null data leaves the screen untouched. The
	 * method returns true in every case.
	 */
	private boolean UpdataAlarmSetNewUI(byte[] data){
		if (data != null) {
			short mask_one = 0x01;
			off_one = data[1];
			int hour_1 = data[2];
			int minute_1 = data[3];
			// The byte is sign-extended into the short, so (byte)0x81 becomes 0xFF81. The low
			// eight bits do not change, so the bit tests below and the (byte) cast on Save still
			// work.
			weekoneMask = data[4];
			curr_one[0] = data[5];
			curr_one[1] = data[6];
			curr_one[2] = data[7];
			curr_one[3] = data[8];
			curr_one[4] = data[9];
			
			// For type 4, byte 0 decides which panel is visible: 0xC0 shows the colour swatch with
			// its brightness, 0xC1 shows the effect images, and 0xC2 shows open or close.
			if (curDevice.getDeviceType() == 4) {
				img_devonoff.setVisibility(View.GONE);
				if (curr_one[0] == (byte) 0xC0) {
					effect1.setVisibility(View.INVISIBLE);	
					alarm_close_rllt1.setVisibility(View.INVISIBLE);
					time1_bright.setVisibility(View.VISIBLE);
					tv_param.setVisibility(View.VISIBLE);
					tv_param.setBackgroundResource(R.drawable.bright_bg_new);
					// In 0xC0 actions, brightness is kept in byte 4 and the colour in bytes 1..3.
					tv_param.setText(curr_one[4]+"%");
					tv_param.setPadding(30, 0, 0, 0);
					
					// Converts the signed byte to 0..255: (byte)0xC8 is -56, and adding 256 gives
					// 200.
					if (curr_one[1] < 0) {
						mR_1 = curr_one[1] + 256;
					}else {
						mR_1 = curr_one[1];
					}
					if (curr_one[2] < 0) {
						mG_1 = curr_one[2] + 256;
					}else {
						mG_1 = curr_one[2];
					}
					if (curr_one[3] < 0) {
						mB_1 = curr_one[3] + 256;
					}else {
						mB_1 = curr_one[3];
					}
					
					// Before the first layout pass the view reports 0x0, so it is measured with
					// unspecified specs to get a usable size for the swatch.
					int width = light_bright_1.getWidth();
					int height = light_bright_1.getHeight();
					if (width == 0 || height == 0) {
						int w = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
						int h=  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
						light_bright_1.measure(w, h);
						width =light_bright_1.getMeasuredWidth();
						height =light_bright_1.getMeasuredHeight();
					}
					// Adds a swatch in the stored colour over light_bright_1, aligned to its left
					// and right edges. The sweep value -360 is passed to MyTestView unchanged.
					view_1 = new MyTestView(TimerSetNewActivity.this, Color.rgb(mR_1, mG_1, mB_1),width,height);
					((MyTestView)view_1).setsweepangle(-360);
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
					param.addRule(RelativeLayout.ALIGN_LEFT, light_bright_1.getId());
					param.addRule(RelativeLayout.ALIGN_RIGHT, light_bright_1.getId());
					view_1.setLayoutParams(param);
					time1_bright.addView(view_1);
				}else if (curr_one[0] == (byte) 0xC1) {
					alarm_close_rllt1.setVisibility(View.INVISIBLE);
					time1_bright.setVisibility(View.INVISIBLE);
					effect1.setVisibility(View.VISIBLE);
					// Bytes 1 and 2 are 1-based list positions, so byte 1 = 1 selects the first
					// effect image. These lookups expect values of at least 1.
					effect_alarm1.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[curr_one[1]-1]);
					interval_alarm1.setImageResource(iWiFisConstants.IMG_INTERVAL[curr_one[2]-1]);
					if (curr_one[3] == 0) {
						start_alarm1.setImageResource(R.drawable.hue_stop);
					}else if (curr_one[3] == 1) {
						start_alarm1.setImageResource(R.drawable.hue_open);
					}
				}else if (curr_one[0] == (byte) 0xC2) {
					alarm_close_rllt1.setVisibility(View.VISIBLE);
					time1_bright.setVisibility(View.INVISIBLE);
					effect1.setVisibility(View.INVISIBLE);
					tv_close1.setVisibility(View.VISIBLE);
					// For 0xC2 actions, byte 1 = 1 means open; any other value is shown as close.
					if (curr_one[1] == 1) {
						tv_close1.setText(getResources().getString(R.string.open));
					}else {
						tv_close1.setText(getResources().getString(R.string.close));
					}
					tv_close1.setGravity(Gravity.CENTER);
				}
			}else if (curDevice.getDeviceType() == 1 || SysApplication.getInstance().IsSwitch(curDevice.getDeviceType())) {
				img_devonoff.setVisibility(View.VISIBLE);
				// Any positive byte 0 counts as on. A switch channel bit such as 0x02 also shows
				// the on image.
				if (curr_one[0] > 0) {
					img_devonoff.setImageResource(R.drawable.dev_on);
				}else {
					img_devonoff.setImageResource(R.drawable.dev_off);
				}
			}else if (curDevice.getDeviceType() == 8) {
				// Byte 1 holds 0 for stop, 1 for up or 2 for down. Any other value leaves the
				// label empty.
				byte bpar = curr_one[1];
				alarm_close_rllt1.setVisibility(View.VISIBLE);
				tv_close1.setVisibility(View.VISIBLE);
				tv_close1.setGravity(Gravity.CENTER);
				tv_close1.setText("");
				if (bpar == 0) {
					tv_close1.setText(getResources().getString(R.string.stop));
				}else if (bpar == 1) {
					tv_close1.setText(getResources().getString(R.string.up));
				}else if (bpar == 2) {
					tv_close1.setText(getResources().getString(R.string.down));
				}
			}else if (curDevice.getDeviceType() == 10) {
				// For on/off sub-types, byte 0 is rebuilt from the device's channel info instead
				// of taken from the record, so Save sends the current channel code. Byte 1 = 0
				// means off.
				if (curDevice.getSubDeviceType() == 5 || curDevice.getSubDeviceType() == 53 || curDevice.getSubDeviceType() == 54 || curDevice.getSubDeviceType() == 149 || curDevice.getSubDeviceType() == 150) {
					img_devonoff.setVisibility(View.VISIBLE);
					if (curDevice.getSubDeviceType() == 5) {
						if (curDevice.getChannelInfo() == 1) {
							curr_one[0] = 0x30;
						}else if (curDevice.getChannelInfo() == 3) {
							curr_one[0] = 0x34;
						}else {
							curr_one[0] = 0x3a;
						}
					}else {
						curr_one[0] =(byte) (0x11);	
					}
					if (curr_one[1] == 0) {
						img_devonoff.setImageResource(R.drawable.dev_off);
					}else {
						img_devonoff.setImageResource(R.drawable.dev_on);
					}
				}else {
					img_devonoff.setVisibility(View.GONE);
					
					
					// The colour sub-types follow the type 4 display but use the IMG_EFFECT_5
					// images. They also accept 0x11 actions, with brightness in byte 1 and the
					// second percentage in byte 2.
					if (curDevice.getSubDeviceType() == 1 || curDevice.getSubDeviceType() == 97 || curDevice.getSubDeviceType() == 14 || curDevice.getSubDeviceType() == 110 || curDevice.getSubDeviceType() == 22) {
						if (curr_one[0] == (byte) 0xC0) {
							effect1.setVisibility(View.INVISIBLE);	
							alarm_close_rllt1.setVisibility(View.INVISIBLE);
							time1_bright.setVisibility(View.VISIBLE);
							tv_param.setVisibility(View.VISIBLE);
							tv_param.setBackgroundResource(R.drawable.bright_bg_new);
							tv_param.setText(curr_one[4]+"%");
							tv_param.setPadding(30, 0, 0, 0);
							
							if (curr_one[1] < 0) {
								mR_1 = curr_one[1] + 256;
							}else {
								mR_1 = curr_one[1];
							}
							if (curr_one[2] < 0) {
								mG_1 = curr_one[2] + 256;
							}else {
								mG_1 = curr_one[2];
							}
							if (curr_one[3] < 0) {
								mB_1 = curr_one[3] + 256;
							}else {
								mB_1 = curr_one[3];
							}
							
							int width = light_bright_1.getWidth();
							int height = light_bright_1.getHeight();
							if (width == 0 || height == 0) {
								int w = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
								int h=  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
								light_bright_1.measure(w, h);
								width =light_bright_1.getMeasuredWidth();
								height =light_bright_1.getMeasuredHeight();
							}
							view_1 = new MyTestView(TimerSetNewActivity.this, Color.rgb(mR_1, mG_1, mB_1),width,height);
							((MyTestView)view_1).setsweepangle(-360);
							RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
							param.addRule(RelativeLayout.ALIGN_LEFT, light_bright_1.getId());
							param.addRule(RelativeLayout.ALIGN_RIGHT, light_bright_1.getId());
							view_1.setLayoutParams(param);
							time1_bright.addView(view_1);
						}else if (curr_one[0] == (byte) 0xC1) {
							alarm_close_rllt1.setVisibility(View.INVISIBLE);
							time1_bright.setVisibility(View.INVISIBLE);
							effect1.setVisibility(View.VISIBLE);
							effect_alarm1.setImageResource(iWiFisConstants.IMG_EFFECT_5[curr_one[1]-1]);
							interval_alarm1.setImageResource(iWiFisConstants.IMG_INTERVAL[curr_one[2]-1]);
							if (curr_one[3] == 0) {
								start_alarm1.setImageResource(R.drawable.hue_stop);
							}else if (curr_one[3] == 1) {
								start_alarm1.setImageResource(R.drawable.hue_open);
							}
						}else if (curr_one[0] == (byte) 0xC2) {
							alarm_close_rllt1.setVisibility(View.VISIBLE);
							time1_bright.setVisibility(View.INVISIBLE);
							effect1.setVisibility(View.INVISIBLE);
							tv_close1.setVisibility(View.VISIBLE);
							if (curr_one[1] == 1) {
								tv_close1.setText(getResources().getString(R.string.open));
							}else {
								tv_close1.setText(getResources().getString(R.string.close));
							}
							tv_close1.setGravity(Gravity.CENTER);
						}else if (curr_one[0] == 0x11) {
							alarm_close_rllt1.setVisibility(View.VISIBLE);
							tv_close1_1.setVisibility(View.VISIBLE);
							tv_close1.setVisibility(View.VISIBLE);
							effect1.setVisibility(View.INVISIBLE);
							
							tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
							tv_close1_1.setBackgroundResource(R.drawable.color_tem_bbg_new);
							tv_close1.setText(curr_one[1]+"%");
							tv_close1_1.setText(curr_one[2]+"%");
							
							tv_close1.setPadding(30, 0, 0, 0);
							tv_close1_1.setPadding(30, 0, 0, 0);
						}
					}else if (curDevice.getSubDeviceType() == 3 || curDevice.getSubDeviceType() == 99) {
						// Sub-types 3/99 store effect codes 1, 4 and 5, which Save produces from
						// the list positions 1..3.
						if (curr_one[0] == (byte) 0xC1) {
							alarm_close_rllt1.setVisibility(View.INVISIBLE);
							tv_close1.setVisibility(View.INVISIBLE);
							effect1.setVisibility(View.VISIBLE);
							// stored effect codes 1, 4, 5 map to the three effect images
							int effectImage = 1;
							if (curr_one[1] == 4) {
								effectImage = 2;
							}else if (curr_one[1] == 5) {
								effectImage = 3;
							}
							effect_alarm1.setImageResource(iWiFisConstants.IMG_EFFECT_3[effectImage-1]);
							interval_alarm1.setImageResource(iWiFisConstants.IMG_INTERVAL[curr_one[2]-1]);
							if (curr_one[3] == 1) {
								start_alarm1.setImageResource(R.drawable.hue_open);
							}else {
								start_alarm1.setImageResource(R.drawable.hue_stop);
							}
						}else if (curr_one[0] == 0x11 || curr_one[0] == 0) {
							effect1.setVisibility(View.INVISIBLE);
							alarm_close_rllt1.setVisibility(View.VISIBLE);
							tv_close1.setVisibility(View.VISIBLE);
							
							tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
							tv_close1.setText(curr_one[1]+"%");
							tv_close1.setPadding(30, 0, 0, 0);
						}
					}else if (curDevice.getSubDeviceType() == 4 || curDevice.getSubDeviceType() == 100) {
						if (curr_one[0] == (byte) 0xC1) {
							alarm_close_rllt1.setVisibility(View.INVISIBLE);
							effect1.setVisibility(View.VISIBLE);
							int effectImage = 1;
							if (curr_one[1] == 4) {
								effectImage = 2;
							}else if (curr_one[1] == 5) {
								effectImage = 3;
							}
							effect_alarm1.setImageResource(iWiFisConstants.IMG_EFFECT_3[effectImage-1]);
							interval_alarm1.setImageResource(iWiFisConstants.IMG_INTERVAL[curr_one[2]-1]);
							if (curr_one[3] == 1) {
								start_alarm1.setImageResource(R.drawable.hue_open);
							}else {
								start_alarm1.setImageResource(R.drawable.hue_stop);
							}
						}else if (curr_one[0] == 0x11 || curr_one[0] == 0) {
							alarm_close_rllt1.setVisibility(View.VISIBLE);
							tv_close1_1.setVisibility(View.VISIBLE);
							tv_close1.setVisibility(View.VISIBLE);
							effect1.setVisibility(View.INVISIBLE);
							
							tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
							tv_close1_1.setBackgroundResource(R.drawable.color_tem_bbg_new);
							tv_close1.setText(curr_one[1]+"%");
							tv_close1_1.setText(curr_one[2]+"%");
							
							tv_close1.setPadding(30, 0, 0, 0);
							tv_close1_1.setPadding(30, 0, 0, 0);
						}
					}else if (curDevice.getSubDeviceType() == 15 || curDevice.getSubDeviceType() == 111) {
						byte bpar = curr_one[1];
						alarm_close_rllt1.setVisibility(View.VISIBLE);
						tv_close1.setVisibility(View.VISIBLE);
						tv_close1.setGravity(Gravity.CENTER);
						tv_close1.setText("");
						if (bpar == 0) {
							tv_close1.setText(getResources().getString(R.string.stop));
						}else if (bpar == 1) {
							tv_close1.setText(getResources().getString(R.string.up));
						}else if (bpar == 2) {
							tv_close1.setText(getResources().getString(R.string.down));
						}							
					}
				}
			}
			
			
			// Formats the loaded time with a leading zero below 10, the same way onCreate does.
			if (hour_1 > 9 ) {
				hourField.setText(hour_1+"");
			}else {
				hourField.setText("0"+hour_1);
			}
	    	
			if (minute_1 > 9){
				minuteField.setText(minute_1+"");
			}else {
				minuteField.setText("0"+minute_1);
			}
			
			// mask_one starts at 0x01 and moves up one bit each pass, so bit j belongs to button
			// j+1. For a mask of 0x8A, buttons 2 and 4 are selected, the others are cleared, and
			// bit 0x80 then sets week_ok.
			Button[] week_btn_1 = {week_button1_1,week_button1_2,week_button1_3,week_button1_4,
					week_button1_5,week_button1_6,week_button1_7};
			for (int j=0;j<week_btn_1.length;j++) {
				short bit= (short) (weekoneMask&mask_one);
				if (bit != 0) {
					week_btn_1[j].setTextColor(getResources().getColor(R.color.bomtvclickcolor));
					week_btn_1[j].setBackgroundResource(R.drawable.timer_week_click);
					if (j==0) {
						week_button1_1_isclick = true;
					}else if (j==1) {
						week_button1_2_isclick = true;
					}else if (j==2) {
						week_button1_3_isclick = true;
					}else if (j==3) {
						week_button1_4_isclick = true;
					}else if (j==4) {
						week_button1_5_isclick = true;
					}else if (j==5) {
						week_button1_6_isclick = true;
					}else if (j==6) {
						week_button1_7_isclick = true;
					}
				}else {
					week_btn_1[j].setTextColor(getResources().getColor(R.color.bomtvcolor));
					week_btn_1[j].setBackgroundResource(R.drawable.timer_week);
					if (j==0) {
						week_button1_1_isclick = false;
					}else if (j==1) {
						week_button1_2_isclick = false;
					}else if (j==2) {
						week_button1_3_isclick = false;
					}else if (j==3) {
						week_button1_4_isclick = false;
					}else if (j==4) {
						week_button1_5_isclick = false;
					}else if (j==5) {
						week_button1_6_isclick = false;
					}else if (j==6) {
						week_button1_7_isclick = false;
					}
				}
				// After seven shifts mask_one is 0x80, which the test below uses for imgv_isway.
				mask_one = (short) (mask_one<<1);
			}
			short bit= (short) (weekoneMask&mask_one);
			if (bit != 0) {
				week_ok = true;
				imgv_isway.setImageResource(R.drawable.dev_choose_click);
			}else {
				week_ok = false;
				imgv_isway.setImageResource(R.drawable.dev_choose);
			}
		}
		return true;
	}
	
	private void findViewsById(){
		// Looks up every control in the activity layout and attaches the listeners. It must run
		// after DM is filled, because it reads the screen width.
		imgv_isway = (ImageView)findViewById(R.id.imgv_isway);
		btn_back = (Button)findViewById(R.id.btn_back_zigbeeset);
		week_button1_1 = (Button)findViewById(R.id.week_button1_1);
		week_button1_2 = (Button)findViewById(R.id.week_button1_2);
		week_button1_3 = (Button)findViewById(R.id.week_button1_3);
		week_button1_4 = (Button)findViewById(R.id.week_button1_4);
		week_button1_5 = (Button)findViewById(R.id.week_button1_5);
		week_button1_6 = (Button)findViewById(R.id.week_button1_6);
		week_button1_7 = (Button)findViewById(R.id.week_button1_7);
		save = (Button)findViewById(R.id.save);
		
		light_bright_1 = (ImageView)findViewById(R.id.light_bright_1);
		tv_param = (TextView)findViewById(R.id.tv_param);
		img_devonoff = (ImageView)findViewById(R.id.img_devonoff);
		tv_close1 = (TextView)findViewById(R.id.tv_close1);
		tv_close1_1 = (TextView)findViewById(R.id.tv_close1_1);
		
		alarm_close_rllt1 = (RelativeLayout)findViewById(R.id.alarm_close_rllt1);
		
		time1_bright = (RelativeLayout)findViewById(R.id.time1_bright);
		effect1 = (RelativeLayout)findViewById(R.id.effect1);
		effect_alarm1 = (ImageView)findViewById(R.id.effect_alarm1);
		interval_alarm1 = (ImageView)findViewById(R.id.interval_alarm1);
		start_alarm1 = (ImageView)findViewById(R.id.start_alarm1);
		actionLayout = (RelativeLayout)findViewById(R.id.imageViewsdasgf);
		back_blankgac = (ImageView)findViewById(R.id.back_blankgac);
		back_blankgacr = (ImageView)findViewById(R.id.back_blankgacr);
		// The spacer images appear only on screens at least 540 pixels wide.
		if (DM.widthPixels > 0 && DM.widthPixels >= 540) {
			back_blankgac.setVisibility(View.VISIBLE);
			back_blankgacr.setVisibility(View.VISIBLE);
		}else {
			back_blankgac.setVisibility(View.GONE);
			back_blankgacr.setVisibility(View.GONE);
		}
		
		hourField = (EditText)findViewById(R.id.timer_add_ss);
		// Enter moves focus to the back button and hides the soft keyboard. Returning true
		// consumes the key, so no newline reaches the two-character field.
		hourField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER){
					btn_back.setFocusable(true);
					btn_back.requestFocus();
					btn_back.setFocusableInTouchMode(true);
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm.isActive())
					    imm.hideSoftInputFromWindow(v.getApplicationWindowToken() , 0);
					return true;
				}
				return false;
			}
			
		});
		// Caps the text at two characters, so the value parsed on Save or by the +/- buttons is at
		// most 99.
		hourField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
		SysApplication.getInstance().SetEditTypehour(hourField);
		
		minuteField = (EditText)findViewById(R.id.timer_add_ff);
		minuteField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER){
					btn_back.setFocusable(true);
					btn_back.requestFocus();
					btn_back.setFocusableInTouchMode(true);
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm.isActive())
					    imm.hideSoftInputFromWindow(v.getApplicationWindowToken() , 0);
					return true;
				}
				return false;
			}
			
		});
		minuteField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
		SysApplication.getInstance().SetEditTypeminute(minuteField);
		
		btn_addHour = (Button)findViewById(R.id.btn_add_s);
		btn_addMinute = (Button)findViewById(R.id.btn_add_f);
		btn_delHour = (Button)findViewById(R.id.btn_del_s);
		btn_delMinute = (Button)findViewById(R.id.btn_del_f);
		
		// Gives the initial focus to the back button, so neither time field opens the keyboard
		// when the screen appears.
		btn_back.setFocusable(true);
		btn_back.requestFocus();
		btn_back.setFocusableInTouchMode(true);

		// Each control gets its own WeightListen instance. Since the handler keeps no state of its
		// own and branches on the view id, sharing one instance would act the same.
		imgv_isway.setOnClickListener(new WeightListen());
		save.setOnClickListener(new WeightListen());
		week_button1_1.setOnClickListener(new WeightListen());
		week_button1_2.setOnClickListener(new WeightListen());
		week_button1_3.setOnClickListener(new WeightListen());
		week_button1_4.setOnClickListener(new WeightListen());
		week_button1_5.setOnClickListener(new WeightListen());
		week_button1_6.setOnClickListener(new WeightListen());
		week_button1_7.setOnClickListener(new WeightListen());
		btn_back.setOnClickListener(new WeightListen());
		
		btn_addHour.setOnClickListener(new WeightListen());
		btn_addMinute.setOnClickListener(new WeightListen());
		btn_delHour.setOnClickListener(new WeightListen());
		btn_delMinute.setOnClickListener(new WeightListen());
		
		img_devonoff.setOnClickListener(new WeightListen());
		
		// actionLayout opens the action dialog that fits the device type.
		actionLayout.setOnClickListener(new WeightListen());
		
	}
	
	/**
	 * Handles each button of the main screen by switching on the clicked view's id. All the state
	 * it changes lives in the activity fields.
	 */
	class WeightListen implements View.OnClickListener{
		@Override
		public void onClick(View v) {

			
			switch(v.getId()){ 
			case R.id.btn_back_zigbeeset:
				// Goes back to the timer list with the "timerSetitem" extra and finishes this
				// screen, so nothing is saved.
				Intent intent = new Intent(TimerSetNewActivity.this,TimerSetListActivity.class);
				intent.putExtra("timerSetitem", "timerSetitem");
				TimerSetNewActivity.this.startActivity(intent);
				TimerSetNewActivity.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
				TimerSetNewActivity.this.finish();
				break;
			// An empty field is treated as hour - 1, so the step below gives back the stored hour.
			// 23 wraps to 0, 5 becomes 6, and a typed value above 23 falls back to the stored
			// hour.
			case R.id.btn_add_s:
				int newHour = 0;
				
				String hourText = hourField.getText().toString();
				if (hourText.equals("")){
					newHour = hour - 1;
				}else {
					newHour = Integer.parseInt(hourText);
				}
				
				if (newHour == 23){
					newHour = 0;
				}else if (newHour < 23){
					newHour += 1;
				}else {
					newHour = hour;
				}
				// Stores the new hour, which becomes the fallback the next time the field is
				// empty.
				hour = newHour;
				
				if (newHour <= 9){
					hourField.setText("0"+newHour);
				}else if (newHour > 9){
					hourField.setText(newHour+"");
				}
				break;
			// An empty field is treated as hour + 1, so the step gives back the stored hour. 0
			// wraps to 23 and 14 becomes 13. With an empty field and a stored 23, the value 24 is
			// not below 24, so the field shows 23.
			case R.id.btn_del_s:
				newHour = 0;
				hourText = hourField.getText().toString();
				if (hourText.equals("")){
					newHour = hour + 1;
				}else {
					newHour = Integer.parseInt(hourText);
				}

				if (newHour == 0){
					newHour = 23;
				}else if (newHour < 24){
					newHour -= 1;
				}else {
					newHour = hour;
				}
				hour = newHour;
				if (newHour <= 9){
					hourField.setText("0"+newHour);
				}else if (newHour > 9){
					hourField.setText(newHour+"");
				}
				break;
			// Same scheme as the hour, with 59 wrapping to 0 and values above 59 falling back to
			// the stored minute.
			case R.id.btn_add_f:
				int newMinute = 0;
				String minuteText = minuteField.getText().toString();
				if (minuteText.equals("")){
					newMinute = minute - 1;
				}else {
					newMinute = Integer.parseInt(minuteText);
				}
				
				if (newMinute == 59){
					newMinute = 0;
				}else if (newMinute < 59){
					newMinute += 1;
				}else {
					newMinute = minute;
				}
				minute = newMinute;
				if (newMinute <= 9){
					minuteField.setText("0"+newMinute);
				}else if (newMinute > 9){
					minuteField.setText(newMinute+"");
				}
				break;
			// 0 wraps to 59. An empty field with a stored 59 gives 60, which is not below 60, so
			// the field shows 59.
			case R.id.btn_del_f:
				newMinute = 0;
				minuteText = minuteField.getText().toString();
				if (minuteText.equals("")){
					newMinute = minute + 1;
				}else {
					newMinute = Integer.parseInt(minuteText);
				}
				
				if (newMinute == 0){
					newMinute = 59;
				}else if (newMinute < 60){
					newMinute -= 1;
				}else {
					newMinute = minute;
				}
				minute = newMinute;
				if (newMinute <= 9){
					minuteField.setText("0"+newMinute);
				}else if (newMinute > 9){
					minuteField.setText(newMinute+"");
				}
				break;

			// The seven week buttons own bits 0x01 through 0x40. Each click flips the button's
			// flag, its bit and its colours together, which keeps the invariant that
			// UpdataAlarmSetNewUI sets up.
			case R.id.week_button1_1:
				MASK = 0x01;
				if (!week_button1_1_isclick){
					week_button1_1_isclick = true;
					week_button1_1.setTextColor(getResources().getColor(R.color.bomtvclickcolor));
					week_button1_1.setBackgroundResource(R.drawable.timer_week_click);
					weekoneMask |= MASK;
				}else if (week_button1_1_isclick){
					weekoneMask &= ~MASK; 
					
					week_button1_1_isclick = false;
					week_button1_1.setTextColor(getResources().getColor(R.color.bomtvcolor));
					week_button1_1.setBackgroundResource(R.drawable.timer_week);
				}
				break;

			
			case R.id.week_button1_2:
				MASK = 0x02;
				if (!week_button1_2_isclick){
					week_button1_2_isclick = true;
					week_button1_2.setBackgroundResource(R.drawable.timer_week_click);
					week_button1_2.setTextColor(getResources().getColor(R.color.bomtvclickcolor));
					weekoneMask |= MASK;
				}else if (week_button1_2_isclick){
					weekoneMask &= ~MASK;
					week_button1_2_isclick = false;
					week_button1_2.setBackgroundResource(R.drawable.timer_week);
					week_button1_2.setTextColor(getResources().getColor(R.color.bomtvcolor));
				}

				break;
			case R.id.week_button1_3:
				MASK = 0x04;
				if (!week_button1_3_isclick){
					week_button1_3_isclick = true;
					week_button1_3.setBackgroundResource(R.drawable.timer_week_click);
					week_button1_3.setTextColor(getResources().getColor(R.color.bomtvclickcolor));
					weekoneMask |= MASK;
				}else if (week_button1_3_isclick){
					weekoneMask &= ~MASK;
					week_button1_3_isclick = false;
					week_button1_3.setBackgroundResource(R.drawable.timer_week);
					week_button1_3.setTextColor(getResources().getColor(R.color.bomtvcolor));
				}

				break;
			case R.id.week_button1_4:
				MASK = 0x08;
				if (!week_button1_4_isclick){
					week_button1_4_isclick = true;
					week_button1_4.setBackgroundResource(R.drawable.timer_week_click);
					week_button1_4.setTextColor(getResources().getColor(R.color.bomtvclickcolor));
					weekoneMask |= MASK;
				}else if (week_button1_4_isclick){
					weekoneMask &= ~MASK;
					week_button1_4_isclick = false;
					week_button1_4.setBackgroundResource(R.drawable.timer_week);
					week_button1_4.setTextColor(getResources().getColor(R.color.bomtvcolor));
				}

				break;
			case R.id.week_button1_5:
				MASK = 0x10;
				if (!week_button1_5_isclick){
					week_button1_5_isclick = true;
					week_button1_5.setBackgroundResource(R.drawable.timer_week_click);
					week_button1_5.setTextColor(getResources().getColor(R.color.bomtvclickcolor));
					weekoneMask |= MASK;
				}else if (week_button1_5_isclick){
					weekoneMask &= ~MASK;
					week_button1_5_isclick = false;
					week_button1_5.setBackgroundResource(R.drawable.timer_week);
					week_button1_5.setTextColor(getResources().getColor(R.color.bomtvcolor));
				}

				break;
			case R.id.week_button1_6:
				MASK = 0x20;
				if (!week_button1_6_isclick){
					week_button1_6_isclick = true;
					week_button1_6.setBackgroundResource(R.drawable.timer_week_click);
					week_button1_6.setTextColor(getResources().getColor(R.color.bomtvclickcolor));
					weekoneMask |= MASK;
				}else if (week_button1_6_isclick){
					weekoneMask &= ~MASK;
					week_button1_6_isclick = false;
					week_button1_6.setBackgroundResource(R.drawable.timer_week);
					week_button1_6.setTextColor(getResources().getColor(R.color.bomtvcolor));
				}

				break;
			case R.id.week_button1_7:
				MASK = 0x40;
				if (!week_button1_7_isclick){
					week_button1_7_isclick = true;
					week_button1_7.setBackgroundResource(R.drawable.timer_week_click);
					week_button1_7.setTextColor(getResources().getColor(R.color.bomtvclickcolor));
					weekoneMask |= MASK;
				}else if (week_button1_7_isclick){
					weekoneMask &= ~MASK;
					week_button1_7_isclick = false;
					week_button1_7.setBackgroundResource(R.drawable.timer_week);
					week_button1_7.setTextColor(getResources().getColor(R.color.bomtvcolor));
				}

				break;
			case R.id.imgv_isway:
				// Flips bit 0x80 independently of the day bits, keeping week_ok, the mask and the
				// image in step.
				week_ok = !week_ok;
				MASK = 0x80;
				if (week_ok) {
					weekoneMask |= MASK;
					imgv_isway.setImageResource(R.drawable.dev_choose_click);
				}else {
					weekoneMask &= ~MASK; 
					imgv_isway.setImageResource(R.drawable.dev_choose);
				}
				break;
			case R.id.img_devonoff:
				if (curDevice != null) {
					// For switches, tapping toggles byte 0 between 0 and an on value. The on value
					// is 1, or, for the types that IsSwitchTwoAndThree accepts, the channel bit
					// for the sub-type.
					if (curDevice.getDeviceType() == 1 || SysApplication.getInstance().IsSwitch(curDevice.getDeviceType())) {
						if (curr_one[0] > 0) {
							curr_one[0] = 0;
							img_devonoff.setImageResource(R.drawable.dev_off);
						}else {
							if (SysApplication.getInstance().IsSwitchTwoAndThree(curDevice.getDeviceType()) == true) {
								// The channel bit is 1 shifted by the sub-type minus one, so
								// sub-type 2 gives 0x02 and sub-type 3 gives 0x04.
								curr_one[0] = (byte) (0x01 << (curDevice.getSubDeviceType()-1));
							}else {
								curr_one[0] = 1;
							}
							img_devonoff.setImageResource(R.drawable.dev_on);
						}
					}else if (curDevice.getDeviceType() == 10) {
						if (curDevice.getSubDeviceType() == 5 || curDevice.getSubDeviceType() == 53 || curDevice.getSubDeviceType() == 54 || curDevice.getSubDeviceType() == 149 || curDevice.getSubDeviceType() == 150) {
							// For the type 10 on/off loads, byte 1 holds the state: off is 0, and
							// on is 1 for sub-type 5 or 100 for the others.
							if (curr_one[1] == 0) {
								if (curDevice.getSubDeviceType() == 5) {
									curr_one[1] = 1;
								}else {
									curr_one[1] = 100;
								}
								img_devonoff.setImageResource(R.drawable.dev_on);
							}else {
								curr_one[1] = 0;
								img_devonoff.setImageResource(R.drawable.dev_off);
							}
						}
					}
				}
				break;
			case R.id.save:
				if (curDevice != null) {
					int saveHour = 0;
					// An empty field falls back to the stored hour or minute. Otherwise the text
					// is parsed, and the length filter keeps it to two characters.
					String saveHourText = hourField.getText().toString();
					if (saveHourText.equals("")){
						saveHour = hour;
					}else {
						saveHour = Integer.parseInt(saveHourText);
					}
					
					int saveMinute = 0;
					String saveMinuteText = minuteField.getText().toString();
					if (saveMinuteText.equals("")){
						saveMinute = minute;
					}else {
						saveMinute = Integer.parseInt(saveMinuteText);
					}
					
					// A new timer takes the lowest alarm index from 1 to 10 that no stored record
					// (map keys 1..10) holds in its byte 0. For example, stored indices {1, 2, 4}
					// give 3. The inner loop only runs past 10 when no record matched i.
					int devindex = -1;
					if (ibackindex == 0) {
						// pick the lowest alarm index (1..10) that no stored timer uses yet
						for (int i=1;i<11;i++) {
							int j=1;
							for (;j<11;j++) {
								if (SysApplication.getInstance().timerSetListMap.containsKey(j)) {
									if (SysApplication.getInstance().timerSetListMap.get(j)[0] == i) {
										break;
									}
								}
							}
							if (j > 10) {
								devindex = i;
								break;
							}
						}
					}else {
						// An edited timer keeps the alarm index from byte 0 of its stored record.
						if (SysApplication.getInstance().timerSetListMap.containsKey(ibackindex)) {
							devindex = SysApplication.getInstance().timerSetListMap.get(ibackindex)[0];
						}
					}
					// devindex stays -1 when all ten indices are taken or the edited record is
					// gone. In that case nothing is sent and the screen stays open.
					if (devindex != -1) {
						// Packet layout: [0..1] device address or channel bytes, [2] alarm index,
						// [3] off_one, [4] hour, [5] minute, [6] week mask, [7..11] action, [12]
						// 0, [14] channel bit. Byte 13 stays zero, as does any byte no branch
						// below fills.
						byte[] data = new byte[15];
						data[2]=(byte)(devindex);
		            	data[3]=(byte)(off_one);
						data[4]=(byte)(saveHour);
						data[5]=(byte)(saveMinute);
						data[6]=(byte)(weekoneMask);
						
		            	// The IsSwitchTwoAndThree test comes first, so those types never reach the
		            	// later branches. Types that match none of the three branches leave bytes
		            	// 0, 1 and 14 at zero.
		            	if (SysApplication.getInstance().IsSwitchTwoAndThree(curDevice.getDeviceType()) == true) {
		            		data[1]=(byte)(curDevice.getSubDeviceType());
		            		data[14]=(byte)(0x01 << (curDevice.getSubDeviceType()-1));
		            	}else if (curDevice.getDeviceType() == 11 || curDevice.getDeviceType() == 8) {
		            		data[1]=(byte)(0x01);
							data[14]=(byte) (0x01);
						}else if (curDevice.getDeviceType() == 10) {
							int devaddr = curDevice.getDeviceAddress();
			            	// Splits the 16-bit device address into bytes, high byte first: 0x1234
			            	// gives byte 0 = 0x12 and byte 1 = 0x34.
			            	data[0]=(byte) ((devaddr>>8)&0xFF);
							data[1]=(byte) (devaddr&0xFF);
							
							// The 3/99 and 4/100 dialogs store effects as list positions 1..3,
							// which are sent as codes 1, 4 and 5. This rewrites curr_one itself,
							// just before the screen closes.
							if (curr_one[0] == (byte) 0xC1) {
								if ((curDevice.getSubDeviceType() == 3 || curDevice.getSubDeviceType() == 99) || (curDevice.getSubDeviceType() == 4 || curDevice.getSubDeviceType() == 100)) {
									if (curr_one[1] == 1) {
										curr_one[1] = 1;
									}else if (curr_one[1] == 2) {
										curr_one[1] = 4;
									}else if (curr_one[1] == 3) {
										curr_one[1] = 5;
									}
								}
							}
						}
						
						// Copies the confirmed action bytes unchanged.
						data[7]=(byte)(curr_one[0]);
						data[8]=(byte)(curr_one[1]);
						data[9]=(byte)(curr_one[2]);
						data[10]=(byte)(curr_one[3]);
						data[11]=(byte)(curr_one[4]);
						data[12]=(byte)(0);
		            	
		            	// Wraps the 15 data bytes in a gateway packet with the fixed arguments 1
		            	// and 18 and a length of 15.
		            	DevicePacket packet = DevicePacket.createGatewayPacket((byte) 1, (byte) 18, (short)data.length, (short)0, data);
		            	
		            	Message msg1 = null;
		            	// Channel switches and type 10 devices are reached through their parent
		            	// device, which is looked up by getFathDevIndex. Its MAC address,
		            	// password, SSID, IDN, IP and port address the message. Other devices use
		            	// their own details. setDevtype is called on every path except type 10.
		            	if (SysApplication.getInstance().IsSwitchTwoAndThree(curDevice.getDeviceType()) == true) {
		            		Device m_fathDevice = DatabaseManager.getInstance().getFathDeviceFordevList(curDevice.getFathDevIndex());
		            		msg1 = Message.createMessage((byte) 1, packet, m_fathDevice.getMacAddress(), m_fathDevice.getPassword(),
		    	    				m_fathDevice.getSSID(), m_fathDevice.getIDN(), m_fathDevice.getIP(), m_fathDevice.getPort(), TimerSetNewActivity.this);
		            		msg1.setDevtype(curDevice.getDeviceType());
		            	}else if (curDevice.getDeviceType() == 10) {
		            		Device m_fathDevice = DatabaseManager.getInstance().getFathDeviceFordevList(curDevice.getFathDevIndex());
		            		msg1 = Message.createMessage((byte) 1, packet, m_fathDevice.getMacAddress(), m_fathDevice.getPassword(),
		    	    				m_fathDevice.getSSID(), m_fathDevice.getIDN(), m_fathDevice.getIP(), m_fathDevice.getPort(), TimerSetNewActivity.this);
						}else {
		            		msg1 = Message.createMessage((byte) 1, packet, curDevice.getMacAddress(), curDevice.getPassword(),
		    	    				curDevice.getSSID(), curDevice.getIDN(), curDevice.getIP(), curDevice.getPort(), TimerSetNewActivity.this);
		            		msg1.setDevtype(curDevice.getDeviceType());
		            	}
		            	// Sends the message and returns to the list without waiting for any reply.
		            	DeviceSocket.getInstance().send(msg1);
						
				    	Intent intent2 = new Intent(TimerSetNewActivity.this,TimerSetListActivity.class);
						intent2.putExtra("timerSetitem", "timerSetitem");
						TimerSetNewActivity.this.startActivity(intent2);
						TimerSetNewActivity.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
						TimerSetNewActivity.this.finish();
					}
				}
				break;
				
				case R.id.imageViewsdasgf:
					// Plain switches and the type 10 on/off loads have no action dialog; they are
					// edited through img_devonoff instead.
					if (curDevice.getDeviceType() == 1 || SysApplication.getInstance().IsSwitch(curDevice.getDeviceType())) {
					}else if (curDevice.getDeviceType() == 10 && (curDevice.getSubDeviceType() == 5 || curDevice.getSubDeviceType() == 53 || curDevice.getSubDeviceType() == 54 || curDevice.getSubDeviceType() == 149 || curDevice.getSubDeviceType() == 150)) {
					}else {
						// The colour dialog serves type 4 and the type 10 colour sub-types 1, 97,
						// 14, 110 and 22. Other devices fall through to the sub-type dialogs
						// below.
						boolean opensColorPicker = false;
						if (curDevice.getDeviceType() == 4) {
							opensColorPicker=true;
						}else if (curDevice.getDeviceType() == 10 && (curDevice.getSubDeviceType() == 1 || curDevice.getSubDeviceType() == 97 || curDevice.getSubDeviceType() == 14 || curDevice.getSubDeviceType() == 110 || curDevice.getSubDeviceType() == 22)) {
							opensColorPicker=true;
						}
						if (opensColorPicker) {
							// Closes a dialog that is still showing before a new one replaces it
							// in mdialog.
							if (mdialog != null) {
								if (mdialog.isShowing()) {
									mdialog.cancel();
									mdialog = null;
								}
							}
							View view = inflater.inflate(R.layout.dev_1,null);

							mdialog = new Dialog(TimerSetNewActivity.this, R.style.Theme_dialog);
							WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();
							lp.dimAmount = 0.30f;
							mdialog.getWindow().setAttributes(lp);
							mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							mdialog.setContentView(view);
							mdialog.setCancelable(true);
				    		// Stretches the dialog to the full screen size recorded in DM.
				    		mdialog.getWindow().setLayout(DM.widthPixels,DM.heightPixels);
				    		mdialog.setCanceledOnTouchOutside(true);
							mdialog.show();
							
							// The default colour depends on the sub-type: white for 14, 110 and
							// 22, and 183,234,253 for the others. A colour is only sampled once
							// the picker moves.
							if (curDevice.getSubDeviceType() == 14 || curDevice.getSubDeviceType() == 110 || curDevice.getSubDeviceType() == 22) {
								R_1 = 255;
								G_1 = 255;
								B_1 = 255;
							}else {
								R_1 = 183;
								G_1 = 234;
								B_1 = 253;
							}
							// Each opening starts from an off command (0xC2, byte 1 = 0) with the
							// start flag cleared, so edits from a dialog that was cancelled
							// earlier are dropped.
							bolIsstart = false;
							currbulb[0] = (byte) 0xC2;
							currbulb[1] = (byte) 0;
							currbulb[2] = (byte) 0;
							currbulb[3] = (byte) 0;
							currbulb[4] = (byte) 0;
							CustomGallery gallery = (CustomGallery) view.findViewById(R.id.gallery3);
							ImageButton ib3 = (ImageButton) view.findViewById(R.id.imageView13);
							ImageButton ib4 = (ImageButton) view.findViewById(R.id.imageView15);
							ImageButton ib5 = (ImageButton) view.findViewById(R.id.imageView16);
							ImageView image_switch = (ImageView) view.findViewById(R.id.image_switch);
							SeekBar seekBar1 = (SeekBar) view.findViewById(R.id.seekBar1);
							RelativeLayout relativeLayoutstatic = (RelativeLayout) view.findViewById(R.id.relativeLayoutstatic);
							ImageView blank211 = (ImageView) view.findViewById(R.id.blank211);
							Button btn_menu_color = (Button) view.findViewById(R.id.btn_menu_color);
							// Hides the static panel, its spacer and the colour menu button, and
							// shows OK, which is the only way to commit the command.
							relativeLayoutstatic.setVisibility(View.GONE);
							blank211.setVisibility(View.GONE);
							btn_menu_color.setVisibility(View.GONE);
							
							Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
				    		ImageView imageView7612 = (ImageView) view.findViewById(R.id.imageView7612);
				    		btn_ok.setVisibility(View.VISIBLE);
				    		imageView7612.setVisibility(View.VISIBLE);
				    		
							image_switch.setVisibility(View.VISIBLE);
							gallery.setCallbackDuringFling(true);
							// The adapter builds the single gallery page and holds the dialog
							// controls that its drag handler updates.
							adapterblub = new galleryadapter(curDevice, image_switch, seekBar1, ib3,ib4,ib5);
							gallery.setAdapter(adapterblub);
							gallery.setSelection(0);
							
							gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
									// Moves the picker to the bounds saved on the last touch of
									// the bulb image and samples the bitmap pixel at its top-left
									// corner. Nothing happens until the image has been touched
									// once.
									if (imageViewdown != null) {
										imageViewdown.layout(newls, newts, newrs, newbs);
										int pixel = blubbitmap.getPixel(newls, newts);
										int RR = Color.red(pixel);
										int G = Color.green(pixel);
										int B = Color.blue(pixel);
										R_1 = RR;
										G_1 = G;
										B_1 = B;
										if (R_1 < 0) {
											R_1 += 256;
										}
										if (G_1 < 0) {
											G_1 += 256;
										}
										if (B_1 < 0) {
											B_1 += 256;
										}
										
										// Picking a colour while brightness is 0 raises the bar to
										// 100 and shows the open image, so a picked colour is
										// never sent dark.
										if (seekBar1.getProgress() == 0) {
											image_switch.setImageResource(R.drawable.open);
											seekBar1.setProgress(100);
										}
										
										// For 14, 110 and 22, leaving effect or off mode resets
										// the effect controls. ColorMake then turns colours on the
										// white line into a 0x11 command, and any other colour
										// becomes 0xC0 with the colour and brightness.
										if (curDevice.getSubDeviceType() == 14 || curDevice.getSubDeviceType() == 110 || curDevice.getSubDeviceType() == 22) {
											if (currbulb[0] == (byte) 0xC0 || currbulb[0] == (byte) 0x11) {
											}else {
												ib5.setImageResource(R.drawable.hue_stop);
												ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
												if (curDevice.getDeviceType() == 4) {
													ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[0]);
												}else {
													ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5[0]);
												}
												bolIsstart = false;
											}
											
											if (!ColorMake(R_1, G_1, B_1, seekBar1.getProgress())) {
												currbulb[0] = (byte) 0xC0;
												currbulb[1] = (byte) R_1;
												currbulb[2] = (byte) G_1;
												currbulb[3] = (byte) B_1;
												currbulb[4] = (byte) seekBar1.getProgress();
											}
										}else {
											// The other colour devices switch straight to 0xC0.
											// The effect controls are reset only on that switch,
											// and the colour and brightness are written on every
											// pick.
											if (currbulb[0] == (byte) 0xC0) {
											}else {
												currbulb[0] = (byte) 0xC0;
												ib5.setImageResource(R.drawable.hue_stop);
												bolIsstart = false;
												ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
												if (curDevice.getDeviceType() == 4) {
													ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[0]);
												}else {
													ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5[0]);
												}
											}
											currbulb[1] = (byte) R_1;
											currbulb[2] = (byte) G_1;
											currbulb[3] = (byte) B_1;
											currbulb[4] = (byte) seekBar1.getProgress();
										}
				                    }
								}
								
							});
							
							seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {
								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {
								}

								@Override
								public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
									// Reacts only to user drags. The setProgress calls made by the
									// other handlers arrive with fromUser false and are ignored
									// here.
									if (fromUser) {
										if (curDevice.getSubDeviceType() == 14 || curDevice.getSubDeviceType() == 110 || curDevice.getSubDeviceType() == 22) {
											// Brightness sits in byte 4 for 0xC0 and in byte 1 for
											// 0x11, so the bar writes to the byte that belongs to
											// the current kind. From any other kind, the last
											// sampled colour is applied through ColorMake.
											if (currbulb[0] == (byte) 0xC0) {
												currbulb[4] = (byte) progress;
											} else if (currbulb[0] == (byte) 0x11) {
												currbulb[1] = (byte) progress;
											}else {
												ib5.setImageResource(R.drawable.hue_stop);
												ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
												if (curDevice.getDeviceType() == 4) {
													ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[0]);
												}else {
													ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5[0]);
												}
												bolIsstart = false;
												
												if (!ColorMake(R_1, G_1, B_1, progress)) {
													currbulb[0] = (byte) 0xC0;
													currbulb[1] = (byte) R_1;
													currbulb[2] = (byte) G_1;
													currbulb[3] = (byte) B_1;
													currbulb[4] = (byte) progress;
												}
											}
										}else {
											// For other devices byte 4 always takes the bar value.
											// A type 4 effect or a colour command keeps its kind,
											// and anything else becomes 0xC0 with the last sampled
											// colour.
											currbulb[4] = (byte) progress;
											if (curDevice.getDeviceType() == 4 && currbulb[0] == (byte) 0xC1) {
											}else if (currbulb[0] == (byte) 0xC0) {
											}else {
												currbulb[0] = (byte) 0xC0;
												ib5.setImageResource(R.drawable.hue_stop);
												bolIsstart = false;
												ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
												if (curDevice.getDeviceType() == 4) {
													ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[0]);
												}else {
													ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5[0]);
												}
												currbulb[1] = (byte) R_1;
												currbulb[2] = (byte) G_1;
												currbulb[3] = (byte) B_1;
											}
										}
										
										// The switch image follows the bar: 0 shows closed, and
										// any other value shows open.
										if (progress == 0) {
											image_switch.setImageResource(R.drawable.close);
										}else {
											image_switch.setImageResource(R.drawable.open);
										}
					                }
								}
								
							});
							if (curDevice.getDeviceType() == 4) {
								ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[0]);
							}else {
								ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5[0]);
							}
							ib3.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Builds the effect list from a string array, with one image
									// per entry taken from IMG_EFFECT_5_RGB for type 4 or
									// IMG_EFFECT_5 otherwise. These image arrays must have at
									// least as many entries as the strings.
									ArrayList<HashMap<String,Object>> arraylist = new ArrayList<HashMap<String,Object>>();
									String[] effect = null;
									if (curDevice.getDeviceType() == 4) {
										effect = getResources().getStringArray(R.array.hue_effect_4);
									}else {
										effect = getResources().getStringArray(R.array.hue_effect);
									}
	                        		for (int i=0;i<effect.length	;i++) {
	                        			HashMap<String,Object> hashMap = new HashMap<String,Object>();
	                        			if (curDevice.getDeviceType() == 4) {
	                        				hashMap.put("imgItem", iWiFisConstants.IMG_EFFECT_5_RGB[i]);
										}else {
											hashMap.put("imgItem", iWiFisConstants.IMG_EFFECT_5[i]);
										}
	                        			hashMap.put("textItem", effect[i]);
	                        			arraylist.add(hashMap);
	                        		}

									View view = inflater.inflate(R.layout.spinner_view,null);
									mdialog1 = new Dialog(TimerSetNewActivity.this, R.style.Theme_dialog);
									WindowManager.LayoutParams lp = mdialog1.getWindow().getAttributes();
									lp.dimAmount = 0.3f;
									mdialog1.getWindow().setAttributes(lp);
									mdialog1.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
									mdialog1.setContentView(view);
									mdialog1.setCancelable(true);
						    		mdialog1.setCanceledOnTouchOutside(true);
									mdialog1.show();
									
									ListView mListView = (ListView) view.findViewById(R.id.moreItemsListView);
									SimpleAdapter mAdapter = new SimpleAdapter(TimerSetNewActivity.this,  
				                     		arraylist,   
				                     			R.layout.spinner_item,   
				                                new String[] {"imgItem", "textItem"},   
				                                new int[] {R.id.device_img,R.id.skjnjg});
									RelativeLayout moreItemsRelativeLayout = (RelativeLayout) view.findViewById(R.id.moreItemsRelativeLayout);
									// Measures the first row and pads the list container above and
									// below by that height.
									int totalHeight = 0;
									View listItem = mAdapter.getView(0, null, mListView);
									listItem.measure(0, 0);
									totalHeight += listItem.getMeasuredHeight();
									moreItemsRelativeLayout.setPadding(0, totalHeight, 0, totalHeight);
							        mListView.setAdapter(mAdapter);
							        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							        	@Override
										public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
							        		// Type 4 effects carry the bar brightness in byte 4,
							        		// raised to 100 if it was 0. Other devices send 0
							        		// there.
							        		if (curDevice.getDeviceType() == 4) {
							        			if (seekBar1.getProgress() == 0) {
							        				seekBar1.setProgress(100);
												}
							        			currbulb[4] = (byte) seekBar1.getProgress();
											}else {
												currbulb[4] = (byte) 0;
											}
							        		image_switch.setImageResource(R.drawable.open);
							        		if (bolIsstart == false) {
							        			ib5.setImageResource(R.drawable.hue_open);
												bolIsstart = true;
											}
											if (curDevice.getDeviceType() == 4) {
												ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[arg2]);
											}else {
												ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5[arg2]);
											}
											// Stores the effect as a 1-based position (row 0 gives
											// 1) and sets the start flag, byte 3, to 1. The OK
											// handler subtracts one again to find the image.
											currbulb[1] = (byte) (arg2+1);
											currbulb[3] = (byte) 1;
											
											// Entering effect mode from another kind also resets
											// the interval to position 1 and its image.
											if (currbulb[0] == (byte) 0xC1) {
											}else{
												currbulb[0] = (byte) 0xC1;
												ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
												currbulb[2] = (byte) 1;
											}

							            	if (mdialog1 != null) {
												if (mdialog1.isShowing()) {
													mdialog1.cancel();
													mdialog1 = null;
												}
											}
										}
							        });
								}
							});
							
							ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
							ib4.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									
									ArrayList<HashMap<String,Object>> arraylist = new ArrayList<HashMap<String,Object>>();
	                        		String[] interval = getResources().getStringArray(R.array.time_interval);
	                        		for (int i=0;i<interval.length;i++) {
	                        			HashMap<String,Object> hashMap = new HashMap<String,Object>();
	                        			hashMap.put("imgItem", iWiFisConstants.IMG_INTERVAL[i]);
	                        			hashMap.put("textItem", interval[i]);
	                        			arraylist.add(hashMap);
	                        		}

									View view = inflater.inflate(R.layout.spinner_view,null);
									mdialog1 = new Dialog(TimerSetNewActivity.this, R.style.Theme_dialog);
									WindowManager.LayoutParams lp = mdialog1.getWindow().getAttributes();
									lp.dimAmount = 0.3f;
									mdialog1.getWindow().setAttributes(lp);
									mdialog1.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
									mdialog1.setContentView(view);
									mdialog1.setCancelable(true);
						    		mdialog1.setCanceledOnTouchOutside(true);
									mdialog1.show();
									
									ListView mListView = (ListView) view.findViewById(R.id.moreItemsListView);
									SimpleAdapter mAdapter = new SimpleAdapter(TimerSetNewActivity.this,  
				                     		arraylist,   
				                     			R.layout.spinner_item,   
				                                new String[] {"imgItem", "textItem"},   
				                                new int[] {R.id.device_img,R.id.skjnjg});
									RelativeLayout moreItemsRelativeLayout = (RelativeLayout) view.findViewById(R.id.moreItemsRelativeLayout);
									int totalHeight = 0;
									View listItem = mAdapter.getView(0, null, mListView);
									listItem.measure(0, 0);
									totalHeight += listItem.getMeasuredHeight();
									moreItemsRelativeLayout.setPadding(0, totalHeight, 0, totalHeight);
							        mListView.setAdapter(mAdapter);
							        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							        	@Override
										public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
							        		image_switch.setImageResource(R.drawable.open);
							        		if (curDevice.getDeviceType() == 4) {
							        			if (seekBar1.getProgress() == 0) {
							        				seekBar1.setProgress(100);
												}

							        			currbulb[4] = (byte) seekBar1.getProgress();
											}else {
												currbulb[4] = (byte) 0;
											}
							        		if (bolIsstart == false) {
							        			ib5.setImageResource(R.drawable.hue_open);
												bolIsstart = true;
											}
											ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[arg2]);
											// The interval is also stored 1-based. Entering effect
											// mode from another kind resets the effect to position
											// 1.
											currbulb[2] = (byte) (arg2+1);
											currbulb[3] = (byte) 1;

											if (currbulb[0] == (byte) 0xC1) {
											}else{
												currbulb[0] = (byte) 0xC1;
												if (curDevice.getDeviceType() == 4) {
													ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[0]);
												}else {
													ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5[0]);
												}
												currbulb[1] = (byte) 1;
											}

											if (mdialog1 != null) {
												if (mdialog1.isShowing()) {
													mdialog1.cancel();
													mdialog1 = null;
												}
											}
										}
							        });
								}
								
							});
							
							ib5.setImageResource(R.drawable.hue_stop);
							ib5.setOnClickListener(new View.OnClickListener() {	
								@Override
								public void onClick(View v) {	
									// ib5 puts the command into effect mode if needed, with effect
									// 1 and interval 1, and then toggles the start flag in byte 3
									// together with bolIsstart.
									if (curDevice.getDeviceType() == 4) {
					        			if (seekBar1.getProgress() == 0) {
					        				seekBar1.setProgress(100);
										}
					        			currbulb[4] = (byte) seekBar1.getProgress();
									}else {
										currbulb[4] = 0;
									}
									
									image_switch.setImageResource(R.drawable.open);
									
									if (currbulb[0] == (byte) 0xC1) {
									}else{
										currbulb[0] = (byte) 0xC1;
										currbulb[1] = (byte) 1;
										currbulb[2] = (byte) 1;
									}
									
									if (bolIsstart == false) {
										ib5.setImageResource(R.drawable.hue_open);
										bolIsstart = true;
										currbulb[3] = (byte) 1;
						    		}else {
						    			ib5.setImageResource(R.drawable.hue_stop);
										bolIsstart = false;
										currbulb[3] = (byte) 0;
									}
						    		
								}
							});
							
							
							image_switch.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Bytes 2-4 are cleared after the decision. The result is
									// always an 0xC2 command: either off, with byte 1 = 0 and the
									// bar at 0, or on, with byte 1 = 1 and the bar at 100.
									boolean turnOff = true;
									// A command that is already off turns on; any other command
									// turns off. Examples: 0xC2 with byte 1 = 0, a type 4 effect
									// at brightness 0, or colour or white at brightness 0 all turn
									// on, while 0xC0 at brightness 60 turns off.
									if (currbulb[0] == (byte) 0xC2 && currbulb[1] == (byte) 0) {
										turnOff = false;
									}else if (curDevice.getDeviceType() == 4 && currbulb[0] == (byte) 0xC1 && currbulb[4] == (byte) 0) {
										turnOff = false;
									}else if ((currbulb[0] == (byte) 0xC0 || currbulb[0] == (byte) 0x11) && currbulb[4] == (byte) 0) {
										turnOff = false;
									}
									currbulb[2] = (byte) 0;
									currbulb[3] = (byte) 0;
									currbulb[4] = (byte) 0;
									
									// Leaving another kind for 0xC2 also resets the effect,
									// interval and start controls.
									if (currbulb[0] == (byte) 0xC2) {
									}else{
										currbulb[0] = (byte) 0xC2;
										ib5.setImageResource(R.drawable.hue_stop);
										ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
										if (curDevice.getDeviceType() == 4) {
											ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[0]);
										}else {
											ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5[0]);
										}
										bolIsstart = false;
									}
									if (turnOff) {
										image_switch.setImageResource(R.drawable.close);
										currbulb[1] = (byte) 0;
										seekBar1.setProgress(0);
									}else {
										image_switch.setImageResource(R.drawable.open);
										currbulb[1] = (byte) 1;
										seekBar1.setProgress(100);
									}
								}
							});
							
							btn_ok.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									
									// curr_one takes a copy of currbulb, so the reset when this
									// dialog opens again leaves the confirmed command alone.
									curr_one = currbulb.clone();

									// Updates the main screen to show the confirmed command, using
									// the same display rules as UpdataAlarmSetNewUI for each value
									// of byte 0.
									if (curr_one[0] == (byte) 0xC0) {
										alarm_close_rllt1.setVisibility(View.INVISIBLE);
										effect1.setVisibility(View.INVISIBLE);
										time1_bright.setVisibility(View.VISIBLE);
										tv_param.setVisibility(View.VISIBLE);
										tv_param.setBackgroundResource(R.drawable.bright_bg_new);
										tv_param.setText(curr_one[4]+"%");
										tv_param.setPadding(30, 0, 0, 0);
										
										if (curr_one[1] < 0) {
											mR_1 = curr_one[1] + 256;
										}else {
											mR_1 = curr_one[1];
										}
										if (curr_one[2] < 0) {
											mG_1 = curr_one[2] + 256;
										}else {
											mG_1 = curr_one[2];
										}
										if (curr_one[3] < 0) {
											mB_1 = curr_one[3] + 256;
										}else {
											mB_1 = curr_one[3];
										}
										
										int width = light_bright_1.getWidth();
										int height = light_bright_1.getHeight();
										if (width == 0 || height == 0) {
											int w = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
											int h=  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
											light_bright_1.measure(w, h);
											width =light_bright_1.getMeasuredWidth();
											height =light_bright_1.getMeasuredHeight();
										}
										// A colour confirmed again replaces the colour view of the last one.
										time1_bright.removeView(view_1);
										view_1 = new MyTestView(TimerSetNewActivity.this, Color.rgb(mR_1, mG_1, mB_1),width,height);
										((MyTestView)view_1).setsweepangle(-360);
										RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
										param.addRule(RelativeLayout.ALIGN_LEFT, light_bright_1.getId());
										param.addRule(RelativeLayout.ALIGN_RIGHT, light_bright_1.getId());
										view_1.setLayoutParams(param);
										time1_bright.addView(view_1);
									}else if (curr_one[0] == (byte) 0xC1) {
										alarm_close_rllt1.setVisibility(View.INVISIBLE);
										time1_bright.setVisibility(View.INVISIBLE);
										effect1.setVisibility(View.VISIBLE);
										if (curDevice.getDeviceType() == 4) {
											effect_alarm1.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[curr_one[1]-1]);
										}else {
											effect_alarm1.setImageResource(iWiFisConstants.IMG_EFFECT_5[curr_one[1]-1]);
										}
										interval_alarm1.setImageResource(iWiFisConstants.IMG_INTERVAL[curr_one[2]-1]);
										if (curr_one[3] == 0) {
											start_alarm1.setImageResource(R.drawable.hue_stop);
										}else if (curr_one[3] == 1) {
											start_alarm1.setImageResource(R.drawable.hue_open);
										}
									}else if (curr_one[0] == (byte) 0xC2) {
										alarm_close_rllt1.setVisibility(View.VISIBLE);
										time1_bright.setVisibility(View.INVISIBLE);
										// The second percentage belongs only to 0x11 commands, so
										// it is hidden for open or close.
										tv_close1_1.setVisibility(View.GONE);
										effect1.setVisibility(View.INVISIBLE);
										tv_close1.setBackgroundResource(R.drawable.alarm_new_blank);
										if (curr_one[1] == 0) {
											tv_close1.setText(getResources().getString(R.string.close));
										}else {
											tv_close1.setText(getResources().getString(R.string.open));
										}
										tv_close1.setGravity(Gravity.CENTER);
									}else if (curr_one[0] == 0x11) {
										alarm_close_rllt1.setVisibility(View.VISIBLE);
										tv_close1_1.setVisibility(View.VISIBLE);
										effect1.setVisibility(View.INVISIBLE);
										time1_bright.setVisibility(View.INVISIBLE);
										tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
										tv_close1_1.setBackgroundResource(R.drawable.color_tem_bbg_new);
										tv_close1.setText(curr_one[1]+"%");
										tv_close1_1.setText(curr_one[2]+"%");
										tv_close1.setPadding(30, 0, 0, 0);
										tv_close1_1.setPadding(30, 0, 0, 0);
									}
									if (mdialog != null) {
										if (mdialog.isShowing()) {
											mdialog.cancel();
											mdialog = null;
										}
									}
								}
							});
							
						}else if (curDevice.getSubDeviceType() == 4 || curDevice.getSubDeviceType() == 100) {
							// Sub-types 4/100 get a dialog with three bars: brightness, a second
							// value stored as 100 minus the bar, and a bar that drives both.
							if (mdialog != null) {
								if (mdialog.isShowing()) {
									mdialog.cancel();
									mdialog = null;
								}
							}
							View view = inflater.inflate(R.layout.dev_4,null);
							mdialog = new Dialog(TimerSetNewActivity.this, R.style.Theme_dialog);
							WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();
							lp.dimAmount = 0.30f;
							mdialog.getWindow().setAttributes(lp);
							mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							mdialog.setContentView(view);
							mdialog.setCancelable(true);
				    		mdialog.setCanceledOnTouchOutside(true);
							mdialog.show();
							
							ImageView image_switch = (ImageView) view.findViewById(R.id.image_switch);
							ImageButton ib3 = (ImageButton) view.findViewById(R.id.imageView13);
							ImageButton ib4 = (ImageButton) view.findViewById(R.id.imageView15);
							ImageButton ib5 = (ImageButton) view.findViewById(R.id.imageView16);
							SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
							SeekBar seekBar1 = (SeekBar) view.findViewById(R.id.seekBar2);
							SeekBar seekBar2 = (SeekBar) view.findViewById(R.id.seekBar3);
							Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
				    		ImageView imageView7612 = (ImageView) view.findViewById(R.id.imageView7612);
				    		btn_ok.setVisibility(View.VISIBLE);
				    		imageView7612.setVisibility(View.VISIBLE);
							
							bolIsstart = false;
							
							// This array is created anew each time the dialog opens and is
							// captured by all of its listeners. It starts as 0x11 at brightness 0
							// with byte 2 = 100.
							byte[] curr = new byte[5];
							curr[0] = 0x11;
							curr[2] = 100;
							
							btn_ok.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									// curr_one now refers to this dialog's array itself, not to a
									// copy.
									curr_one = curr; 
									if (curr_one[0] == 0x11) {
										alarm_close_rllt1.setVisibility(View.VISIBLE);
										tv_close1_1.setVisibility(View.VISIBLE);
										effect1.setVisibility(View.INVISIBLE);
										time1_bright.setVisibility(View.INVISIBLE);
										tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
										tv_close1_1.setBackgroundResource(R.drawable.color_tem_bbg_new);
										tv_close1.setText(curr_one[1]+"%");
										tv_close1_1.setText(curr_one[2]+"%");
										tv_close1.setPadding(30, 0, 0, 0);
										tv_close1_1.setPadding(30, 0, 0, 0);
									}else {
										alarm_close_rllt1.setVisibility(View.INVISIBLE);
										time1_bright.setVisibility(View.INVISIBLE);
										effect1.setVisibility(View.VISIBLE);
										// Effects are 1-based here too, so position 1 selects
										// IMG_EFFECT_3[0].
										effect_alarm1.setImageResource(iWiFisConstants.IMG_EFFECT_3[curr_one[1]-1]);
										interval_alarm1.setImageResource(iWiFisConstants.IMG_INTERVAL[curr_one[2]-1]);
										if (curr_one[3] == 0) {
											start_alarm1.setImageResource(R.drawable.hue_stop);
										}else if (curr_one[3] == 1) {
											start_alarm1.setImageResource(R.drawable.hue_open);
										}
									}
									if (mdialog != null) {
										if (mdialog.isShowing()) {
											mdialog.cancel();
											mdialog = null;
										}
									}
								}
							});
							
							// Toggles between off (byte 1 = 0) and full brightness (byte 1 = 100)
							// as a 0x11 command. Bytes 2..4 are cleared first, and turning off
							// also zeroes the combined bar.
							image_switch.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									curr[2] = (byte) 0;
									curr[3] = (byte) 0;
									curr[4] = (byte) 0;
									if (curr[0] == (byte) 0x11) {
									}else{
										curr[0] = (byte) 0x11;
										ib5.setImageResource(R.drawable.hue_stop);
										ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
										ib3.setImageResource(iWiFisConstants.IMG_EFFECT_3[0]);
										bolIsstart = false;
									}
									if (curr[1] == 0) {
										image_switch.setImageResource(R.drawable.open);
										curr[1] = (byte) 100;
										seekBar.setProgress(100);
									}else {
										image_switch.setImageResource(R.drawable.close);
										curr[1] = (byte) 0;
										seekBar.setProgress(0);
										seekBar2.setProgress(0);
									}
								}
							});
							
							seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

								@Override
								public void onStopTrackingTouch(SeekBar arg0) {
								}

								@Override
								public void onStartTrackingTouch(SeekBar arg0) {
								}

								@Override
								public void onProgressChanged(SeekBar arg0,
										int arg1, boolean arg2) {
									// A user drag forces 0x11 mode, resetting the effect controls
									// when leaving another kind. Byte 1 takes the brightness and
									// byte 2 is derived from the second bar.
									if (arg2) {
										if (curr[0] == (byte) 0x11) {
										}else{
											ib5.setImageResource(R.drawable.hue_stop);
											ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
											ib3.setImageResource(iWiFisConstants.IMG_EFFECT_3[0]);
											bolIsstart = false;
											curr[0] = (byte) 0x11;
										}
										curr[1] = (byte) arg1;
										// Byte 2 is 100 minus the second bar, so a second bar at
										// 30 stores 70.
										curr[2] = (byte) (100-seekBar1.getProgress());
										curr[3] = (byte) 0;
										curr[4] = (byte) 0;
										
										if (arg1 == 0) {
											image_switch.setImageResource(R.drawable.close);
										}else {
											image_switch.setImageResource(R.drawable.open);
										}
				                    }
								}
								
							});
							
							// Changing the second bar keeps byte 1 at the brightness bar's current
							// value and writes 100 minus its own value.
							seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

								@Override
								public void onStopTrackingTouch(SeekBar arg0) {
								}

								@Override
								public void onStartTrackingTouch(SeekBar arg0) {
								}

								@Override
								public void onProgressChanged(SeekBar arg0,
										int arg1, boolean arg2) {
									if (arg2) {
										if (curr[0] == (byte) 0x11) {
										}else{
											ib5.setImageResource(R.drawable.hue_stop);
											ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
											ib3.setImageResource(iWiFisConstants.IMG_EFFECT_3[0]);
											bolIsstart = false;
											curr[0] = (byte) 0x11;
										}
										curr[1] = (byte) seekBar.getProgress();
										curr[2] = (byte) (100-arg1);
										curr[3] = (byte) 0;
										curr[4] = (byte) 0;
				                    }
								}
								
							});
							
							// The combined bar sets brightness to its value and byte 2 to 100
							// minus it, so 30 gives bytes 30 and 70. It then moves both other bars
							// to the same value.
							seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

								@Override
								public void onStopTrackingTouch(SeekBar arg0) {
								}

								@Override
								public void onStartTrackingTouch(SeekBar arg0) {
								}

								@Override
								public void onProgressChanged(SeekBar arg0,
										int arg1, boolean arg2) {
									if (arg2) {
										if (curr[0] == (byte) 0x11) {
										}else{
											curr[0] = (byte) 0x11;
											ib5.setImageResource(R.drawable.hue_stop);
											ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
											ib3.setImageResource(iWiFisConstants.IMG_EFFECT_3[0]);
											bolIsstart = false;
										}
										curr[1] = (byte) arg1;
										curr[2] = (byte) (100-arg1);
										curr[3] = (byte) 0;
										curr[4] = (byte) 0;
										// These setProgress calls report fromUser false, so the
										// other bars' handlers do not overwrite the bytes just
										// set.
										seekBar.setProgress(arg1);
										seekBar1.setProgress(arg1);
										
										if (arg1 == 0) {
											image_switch.setImageResource(R.drawable.close);
										}else {
											image_switch.setImageResource(R.drawable.open);
										}
				                    }
								}
								
							});
							
							ib3.setImageResource(iWiFisConstants.IMG_EFFECT_3[0]);
							ib3.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									ArrayList<HashMap<String,Object>> arraylist = new ArrayList<HashMap<String,Object>>();
	                        		String[] effect = getResources().getStringArray(R.array.hue_effect_color);
	                        		for (int i=0;i<effect.length	;i++) {
	                        			HashMap<String,Object> hashMap = new HashMap<String,Object>();
	                        			hashMap.put("imgItem", iWiFisConstants.IMG_EFFECT_3[i]);
	                        			hashMap.put("textItem", effect[i]);
	                        			arraylist.add(hashMap);
	                        		}

									View view = inflater.inflate(R.layout.spinner_view,null);
									mdialog1 = new Dialog(TimerSetNewActivity.this, R.style.Theme_dialog);
									WindowManager.LayoutParams lp = mdialog1.getWindow().getAttributes();
									lp.dimAmount = 0.3f;
									mdialog1.getWindow().setAttributes(lp);
									mdialog1.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
									mdialog1.setContentView(view);
									mdialog1.setCancelable(true);
						    		mdialog1.setCanceledOnTouchOutside(true);
									mdialog1.show();
									
									ListView mListView = (ListView) view.findViewById(R.id.moreItemsListView);
									SimpleAdapter mAdapter = new SimpleAdapter(TimerSetNewActivity.this,  
				                     		arraylist,   
				                     			R.layout.spinner_item,   
				                                new String[] {"imgItem", "textItem"},   
				                                new int[] {R.id.device_img,R.id.skjnjg});
									RelativeLayout moreItemsRelativeLayout = (RelativeLayout) view.findViewById(R.id.moreItemsRelativeLayout);
									int totalHeight = 0;
									View listItem = mAdapter.getView(0, null, mListView);
									listItem.measure(0, 0);
									totalHeight += listItem.getMeasuredHeight();
									moreItemsRelativeLayout.setPadding(0, totalHeight, 0, totalHeight);
							        mListView.setAdapter(mAdapter);
							        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							        	@Override
										public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
							        		// Choosing an effect sets the bars to 100, 0 and 0 in
							        		// code, which does not fire their handlers. It then
							        		// stores the 1-based effect with the start flag set.
							        		seekBar.setProgress(100);
							        		image_switch.setImageResource(R.drawable.open);
							        		if (bolIsstart == false) {
							        			ib5.setImageResource(R.drawable.hue_open);
												bolIsstart = true;
											}
											ib3.setImageResource(iWiFisConstants.IMG_EFFECT_3[arg2]);
											seekBar1.setProgress(0);
											seekBar2.setProgress(0);
											curr[1] =(byte) (arg2+1);
											curr[3] = (byte) 1;
											curr[4] = (byte) 0;
											
											// Entering effect mode from 0x11 also sets the
											// interval to position 1.
											if (curr[0] == (byte) 0xC1) {
											}else{
												curr[0] = (byte) 0xC1;
												curr[2] = (byte) 1;
											}

							            	if (mdialog1 != null) {
												if (mdialog1.isShowing()) {
													mdialog1.cancel();
													mdialog1 = null;
												}
											}
										}
							        });
								}
							});
							
							ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
							ib4.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									ArrayList<HashMap<String,Object>> arraylist = new ArrayList<HashMap<String,Object>>();
	                        		String[] interval = getResources().getStringArray(R.array.time_interval);
	                        		for (int i=0;i<interval.length;i++) {
	                        			HashMap<String,Object> hashMap = new HashMap<String,Object>();
	                        			hashMap.put("imgItem", iWiFisConstants.IMG_INTERVAL[i]);
	                        			hashMap.put("textItem", interval[i]);
	                        			arraylist.add(hashMap);
	                        		}

									View view = inflater.inflate(R.layout.spinner_view,null);
									mdialog1 = new Dialog(TimerSetNewActivity.this, R.style.Theme_dialog);
									WindowManager.LayoutParams lp = mdialog1.getWindow().getAttributes();
									lp.dimAmount = 0.3f;
									mdialog1.getWindow().setAttributes(lp);
									mdialog1.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
									mdialog1.setContentView(view);
									mdialog1.setCancelable(true);
						    		mdialog1.setCanceledOnTouchOutside(true);
									mdialog1.show();
									
									ListView mListView = (ListView) view.findViewById(R.id.moreItemsListView);
									SimpleAdapter mAdapter = new SimpleAdapter(TimerSetNewActivity.this,  
				                     		arraylist,   
				                     			R.layout.spinner_item,   
				                                new String[] {"imgItem", "textItem"},   
				                                new int[] {R.id.device_img,R.id.skjnjg});
									RelativeLayout moreItemsRelativeLayout = (RelativeLayout) view.findViewById(R.id.moreItemsRelativeLayout);
									int totalHeight = 0;
									View listItem = mAdapter.getView(0, null, mListView);
									listItem.measure(0, 0);
									totalHeight += listItem.getMeasuredHeight();
									moreItemsRelativeLayout.setPadding(0, totalHeight, 0, totalHeight);
							        mListView.setAdapter(mAdapter);
							        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							        	@Override
										public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
							        		image_switch.setImageResource(R.drawable.open);
							        		seekBar.setProgress(100);
							        		seekBar1.setProgress(0);
											seekBar2.setProgress(0);
							        		if (bolIsstart == false) {
							        			ib5.setImageResource(R.drawable.hue_open);
												bolIsstart = true;
											}
											ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[arg2]);
											// The interval is stored 1-based. Entering effect mode
											// sets the effect to position 1.
											curr[2] = (byte) (arg2+1);
											curr[3] = (byte) 1;
											curr[4] = (byte) 0;
											
											if (curr[0] == (byte) 0xC1) {
											}else{
												curr[0] = (byte) 0xC1;
												curr[1] = (byte) 1;
											}

							            	if (mdialog1 != null) {
												if (mdialog1.isShowing()) {
													mdialog1.cancel();
													mdialog1 = null;
												}
											}
										}
							        });
								}
							});
							
							ib5.setImageResource(R.drawable.hue_stop);
							ib5.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {		
									// Puts the command into effect mode with effect and interval 1
									// if needed, then toggles the start flag in byte 3 together
									// with ib5 and bolIsstart.
									curr[4] = (byte) 0;
									image_switch.setImageResource(R.drawable.open);
									seekBar.setProgress(100);
									seekBar1.setProgress(0);
									seekBar2.setProgress(0);
									if (curr[0] == (byte) 0xC1) {
									}else{
										curr[0] = (byte) 0xC1;
										curr[1] = (byte) 1;
										curr[2] = (byte) 1;
									}
									if (bolIsstart == false) {
										ib5.setImageResource(R.drawable.hue_open);
										bolIsstart = true;
										curr[3] = (byte) 1;
						    		}else {
						    			ib5.setImageResource(R.drawable.hue_stop);
										bolIsstart = false;
										curr[3] = (byte) 0;
									}
						    		
								}
							});
							
						}else if (curDevice.getSubDeviceType() == 3 || curDevice.getSubDeviceType() == 99) {
							// Sub-types 3/99 get a single brightness bar together with the effect,
							// interval and start controls.
							if (mdialog != null) {
								if (mdialog.isShowing()) {
									mdialog.cancel();
									mdialog = null;
								}
							}
							View view = inflater.inflate(R.layout.dev_3,null);
							mdialog = new Dialog(TimerSetNewActivity.this, R.style.Theme_dialog);
							WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();
							lp.dimAmount = 0.30f;
							mdialog.getWindow().setAttributes(lp);
							mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							mdialog.setContentView(view);
							mdialog.setCancelable(true);
				    		mdialog.setCanceledOnTouchOutside(true);
							mdialog.show();
							
							ImageView image_switch = (ImageView) view.findViewById(R.id.image_switch);
							ImageButton ib3 = (ImageButton) view.findViewById(R.id.imageView13);
							ImageButton ib4 = (ImageButton) view.findViewById(R.id.imageView15);
							ImageButton ib5 = (ImageButton) view.findViewById(R.id.imageView16);
							SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
							Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
				    		ImageView imageView7612 = (ImageView) view.findViewById(R.id.imageView7612);
				    		btn_ok.setVisibility(View.VISIBLE);
				    		imageView7612.setVisibility(View.VISIBLE);
							
							bolIsstart = false;
							
							// A new local array per opening, starting as 0x11 at brightness 0.
							// Only OK stores it into curr_one.
							byte[] curr = new byte[5];
							curr[0] = 0x11;
							
							btn_ok.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									// The swatch panel never applies to this device, so it is
									// hidden before the command is displayed.
									curr_one = curr; 
									time1_bright.setVisibility(View.INVISIBLE);
									if (curr_one[0] == 0x11) {
										alarm_close_rllt1.setVisibility(View.VISIBLE);
										effect1.setVisibility(View.INVISIBLE);
										tv_close1.setVisibility(View.VISIBLE);
										tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
										tv_close1.setText(curr_one[1]+"%");
										tv_close1.setPadding(30, 0, 0, 0);
									}else if (curr_one[0] == (byte) 0xC1) {
										alarm_close_rllt1.setVisibility(View.INVISIBLE);
										effect1.setVisibility(View.VISIBLE);
										effect_alarm1.setImageResource(iWiFisConstants.IMG_EFFECT_3[curr_one[1]-1]);
										interval_alarm1.setImageResource(iWiFisConstants.IMG_INTERVAL[curr_one[2]-1]);
										if (curr_one[3] == 0) {
											start_alarm1.setImageResource(R.drawable.hue_stop);
										}else if (curr_one[3] == 1) {
											start_alarm1.setImageResource(R.drawable.hue_open);
										}
									}
									if (mdialog != null) {
										if (mdialog.isShowing()) {
											mdialog.cancel();
											mdialog = null;
										}
									}
								}
							});
							
							image_switch.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Switches between off (0) and 100% as a 0x11 command, after
									// clearing bytes 2..4.
									curr[2] = (byte) 0;
									curr[3] = (byte) 0;
									curr[4] = (byte) 0;
									if (curr[0] == (byte) 0x11) {
									}else{
										curr[0] = (byte) 0x11;
										ib5.setImageResource(R.drawable.hue_stop);
										ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
										ib3.setImageResource(iWiFisConstants.IMG_EFFECT_3[0]);
										bolIsstart = false;
									}
									if (curr[1] == 0) {
										image_switch.setImageResource(R.drawable.open);
										curr[1] = (byte) 100;
										seekBar.setProgress(100);
									}else {
										image_switch.setImageResource(R.drawable.close);
										curr[1] = (byte) 0;
										seekBar.setProgress(0);
									}
								}
							});
							
							seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

								@Override
								public void onStopTrackingTouch(SeekBar arg0) {
								}

								@Override
								public void onStartTrackingTouch(SeekBar arg0) {
								}

								@Override
								public void onProgressChanged(SeekBar arg0,
										int arg1, boolean arg2) {
									// Any user drag makes the command 0x11 at the bar value. A
									// nonzero value also resets the effect controls and the start
									// flag.
									if (arg2) {
										curr[0] = (byte) 0x11;
										curr[1] = (byte) arg1;
										curr[2] = (byte) 0;
										curr[3] = (byte) 0;
										curr[4] = (byte) 0;
										
										if (arg1 == 0) {
											image_switch.setImageResource(R.drawable.close);
										}else {
											image_switch.setImageResource(R.drawable.open);
											ib5.setImageResource(R.drawable.hue_stop);
											ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
											ib3.setImageResource(iWiFisConstants.IMG_EFFECT_3[0]);
											bolIsstart = false;
										}
				                    }
								}
								
							});
							
							ib3.setImageResource(iWiFisConstants.IMG_EFFECT_3[0]);
							ib3.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									ArrayList<HashMap<String,Object>> arraylist = new ArrayList<HashMap<String,Object>>();
	                        		String[] effect = getResources().getStringArray(R.array.hue_effect_color);
	                        		for (int i=0;i<effect.length	;i++) {
	                        			HashMap<String,Object> hashMap = new HashMap<String,Object>();
	                        			hashMap.put("imgItem", iWiFisConstants.IMG_EFFECT_3[i]);
	                        			hashMap.put("textItem", effect[i]);
	                        			arraylist.add(hashMap);
	                        		}

									View view = inflater.inflate(R.layout.spinner_view,null);
									mdialog1 = new Dialog(TimerSetNewActivity.this, R.style.Theme_dialog);
									WindowManager.LayoutParams lp = mdialog1.getWindow().getAttributes();
									lp.dimAmount = 0.3f;
									mdialog1.getWindow().setAttributes(lp);
									mdialog1.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
									mdialog1.setContentView(view);
									mdialog1.setCancelable(true);
						    		mdialog1.setCanceledOnTouchOutside(true);
									mdialog1.show();
									
									ListView mListView = (ListView) view.findViewById(R.id.moreItemsListView);
									SimpleAdapter mAdapter = new SimpleAdapter(TimerSetNewActivity.this,  
				                     		arraylist,   
				                     			R.layout.spinner_item,   
				                                new String[] {"imgItem", "textItem"},   
				                                new int[] {R.id.device_img,R.id.skjnjg});
									RelativeLayout moreItemsRelativeLayout = (RelativeLayout) view.findViewById(R.id.moreItemsRelativeLayout);
									int totalHeight = 0;
									View listItem = mAdapter.getView(0, null, mListView);
									listItem.measure(0, 0);
									totalHeight += listItem.getMeasuredHeight();
									moreItemsRelativeLayout.setPadding(0, totalHeight, 0, totalHeight);
							        mListView.setAdapter(mAdapter);
							        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							        	@Override
										public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
							        		seekBar.setProgress(100);
							        		image_switch.setImageResource(R.drawable.open);
							        		if (bolIsstart == false) {
							        			ib5.setImageResource(R.drawable.hue_open);
												bolIsstart = true;
											}
											ib3.setImageResource(iWiFisConstants.IMG_EFFECT_3[arg2]);
											// The effect is stored 1-based. Entering effect mode
											// from 0x11 also sets the interval to position 1.
											curr[1] =(byte) (arg2+1);
											curr[3] = (byte) 1;
											curr[4] = (byte) 0;
											
											if (curr[0] == (byte) 0xC1) {
											}else{
												curr[0] = (byte) 0xC1;
												curr[2] = (byte) 1;
											}

							            	if (mdialog1 != null) {
												if (mdialog1.isShowing()) {
													mdialog1.cancel();
													mdialog1 = null;
												}
											}
										}
							        });
								}
							});
							
							ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
							ib4.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									ArrayList<HashMap<String,Object>> arraylist = new ArrayList<HashMap<String,Object>>();
	                        		String[] interval = getResources().getStringArray(R.array.time_interval);
	                        		for (int i=0;i<interval.length;i++) {
	                        			HashMap<String,Object> hashMap = new HashMap<String,Object>();
	                        			hashMap.put("imgItem", iWiFisConstants.IMG_INTERVAL[i]);
	                        			hashMap.put("textItem", interval[i]);
	                        			arraylist.add(hashMap);
	                        		}

									View view = inflater.inflate(R.layout.spinner_view,null);
									mdialog1 = new Dialog(TimerSetNewActivity.this, R.style.Theme_dialog);
									WindowManager.LayoutParams lp = mdialog1.getWindow().getAttributes();
									lp.dimAmount = 0.3f;
									mdialog1.getWindow().setAttributes(lp);
									mdialog1.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
									mdialog1.setContentView(view);
									mdialog1.setCancelable(true);
						    		mdialog1.setCanceledOnTouchOutside(true);
									mdialog1.show();
									
									ListView mListView = (ListView) view.findViewById(R.id.moreItemsListView);
									SimpleAdapter mAdapter = new SimpleAdapter(TimerSetNewActivity.this,  
				                     		arraylist,   
				                     			R.layout.spinner_item,   
				                                new String[] {"imgItem", "textItem"},   
				                                new int[] {R.id.device_img,R.id.skjnjg});
									RelativeLayout moreItemsRelativeLayout = (RelativeLayout) view.findViewById(R.id.moreItemsRelativeLayout);
									int totalHeight = 0;
									View listItem = mAdapter.getView(0, null, mListView);
									listItem.measure(0, 0);
									totalHeight += listItem.getMeasuredHeight();
									moreItemsRelativeLayout.setPadding(0, totalHeight, 0, totalHeight);
							        mListView.setAdapter(mAdapter);
							        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							        	@Override
										public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
							        		image_switch.setImageResource(R.drawable.open);
							        		seekBar.setProgress(100);
							        		if (bolIsstart == false) {
							        			ib5.setImageResource(R.drawable.hue_open);
												bolIsstart = true;
											}
											ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[arg2]);
											// The interval is stored 1-based. Entering effect mode
											// sets the effect to position 1.
											curr[2] = (byte) (arg2+1);
											curr[3] = (byte) 1;
											curr[4] = (byte) 0;
											
											if (curr[0] == (byte) 0xC1) {
											}else{
												curr[0] = (byte) 0xC1;
												curr[1] = (byte) 1;
											}

							            	if (mdialog1 != null) {
												if (mdialog1.isShowing()) {
													mdialog1.cancel();
													mdialog1 = null;
												}
											}
										}
							        });
								}
							});
							
							ib5.setImageResource(R.drawable.hue_stop);
							ib5.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {		
									// Sets brightness to 100 on screen while byte 4 stays 0,
									// enters effect mode if needed, and toggles the start flag.
									curr[4] = (byte) 0;
									image_switch.setImageResource(R.drawable.open);
									seekBar.setProgress(100);
									if (curr[0] == (byte) 0xC1) {
									}else{
										curr[0] = (byte) 0xC1;
										curr[1] = (byte) 1;
										curr[2] = (byte) 1;
									}
									if (bolIsstart == false) {
										ib5.setImageResource(R.drawable.hue_open);
										bolIsstart = true;
										curr[3] = (byte) 1;
						    		}else {
						    			ib5.setImageResource(R.drawable.hue_stop);
										bolIsstart = false;
										curr[3] = (byte) 0;
									}
						    		
								}
							});
							
						}else if (curDevice.getDeviceType() == 8 || curDevice.getSubDeviceType() == 15 || curDevice.getSubDeviceType() == 111) {
							if (mdialog != null) {
								if (mdialog.isShowing()) {
									mdialog.cancel();
									mdialog = null;
								}
							}
							View view = inflater.inflate(R.layout.dev_15,null);
							mdialog = new Dialog(TimerSetNewActivity.this, R.style.Theme_dialog);
							WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();
							lp.dimAmount = 0.30f;
							mdialog.getWindow().setAttributes(lp);
							mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							mdialog.setContentView(view);
							mdialog.setCancelable(true);
				    		mdialog.setCanceledOnTouchOutside(true);
							mdialog.show();
							
							Button button1 = (Button) view.findViewById(R.id.button1);
							Button button2 = (Button) view.findViewById(R.id.button2);
							Button button3 = (Button) view.findViewById(R.id.button3);
							Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
				    		ImageView imageView7612 = (ImageView) view.findViewById(R.id.imageView7612);
				    		btn_ok.setVisibility(View.VISIBLE);
				    		imageView7612.setVisibility(View.VISIBLE);
							bolIsstart = false;
							
							// Byte 1 starts at 0, which the OK handler shows as stop when no
							// button was pressed.
							byte[] curr = new byte[5];
							curr[0] = 0x11;
							
							btn_ok.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									// Shows stop, up or down for byte 1 = 0, 1 or 2, then closes
									// the dialog.
									curr_one = curr; 
									
									alarm_close_rllt1.setVisibility(View.VISIBLE);
									time1_bright.setVisibility(View.INVISIBLE);
									effect1.setVisibility(View.INVISIBLE);
									tv_close1.setGravity(Gravity.CENTER);
									tv_close1.setText("");
									if (curr_one[1] == 0) {
										tv_close1.setText(getResources().getString(R.string.stop));
									}else if (curr_one[1] == 1) {
										tv_close1.setText(getResources().getString(R.string.up));
									}else if (curr_one[1] == 2) {
										tv_close1.setText(getResources().getString(R.string.down));
									}
									
									if (mdialog != null) {
										if (mdialog.isShowing()) {
											mdialog.cancel();
											mdialog = null;
										}
									}
								}
							});
							
							// button1 stores 1 (shown as up), button2 stores 0 (stop) and button3
							// stores 2 (down). The chosen button is highlighted and the other two
							// are greyed.
							button1.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									curr[1] = (byte) 0x01;
									
									button1.setTextColor(getResources().getColor(R.color.bomtvclickcolor));
									button2.setTextColor(getResources().getColor(R.color.midtvcolor));
									button3.setTextColor(getResources().getColor(R.color.midtvcolor));
								}
							});
							
							button2.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									curr[1] = (byte) 0x00;
									
									button1.setTextColor(getResources().getColor(R.color.midtvcolor));
									button2.setTextColor(getResources().getColor(R.color.bomtvclickcolor));
									button3.setTextColor(getResources().getColor(R.color.midtvcolor));
								}
							});
							
							button3.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									curr[1] = (byte) 0x02;
									
									button1.setTextColor(getResources().getColor(R.color.midtvcolor));
									button2.setTextColor(getResources().getColor(R.color.midtvcolor));
									button3.setTextColor(getResources().getColor(R.color.bomtvclickcolor));
								}
							});
						}
					}
					break;
			}
		}
	}

	/**
	 * Hides the soft keyboard when a touch starts outside the focused text field, then passes the
	 * event on as usual.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = true;
		// Only ACTION_DOWN is checked. Focus moves to the back button before the keyboard is
		// hidden, so neither time field keeps the cursor.
		if (ev.getAction() == MotionEvent.ACTION_DOWN){
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)){

				btn_back.setFocusable(true);
				btn_back.requestFocus();
				btn_back.setFocusableInTouchMode(true);
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			// The down event is passed on after the keyboard check, so the touched control still
			// gets it.
			handled = super.dispatchTouchEvent(ev);
		}else if (getWindow().superDispatchTouchEvent(ev)) {
			handled = true;
		}else {
			handled = onTouchEvent(ev);
		}
		return handled;
	}

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its
     * rectangle in window coordinates. A null or non-text view gives false. The comparisons are
     * strict, so a touch exactly on an edge counts as outside.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
        
            int[] leftTop = { 0, 0 };
          
            v.getLocationInWindow(leftTop);
            int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        }

        return false;
    }
	
	/**
	 * Back opens the timer list and finishes this screen, like the back button, so no edits are
	 * saved. The event is still passed to the superclass afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
	    	Intent intent = new Intent(TimerSetNewActivity.this,TimerSetListActivity.class);
			intent.putExtra("timerSetitem", "timerSetitem");
			TimerSetNewActivity.this.startActivity(intent);
			TimerSetNewActivity.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			TimerSetNewActivity.this.finish();
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Single-page gallery adapter that builds the bulb image and the draggable picker, and turns
	 * drags into colour commands. It holds the dialog controls whose images and values the drag
	 * updates.
	 */
	class galleryadapter extends BaseAdapter{
        ImageView button4 = null;
        SeekBar seekBar1 = null;
        ImageButton ib3 = null;
        ImageButton ib4 = null;
        ImageButton ib5 = null;
        Device LoadDevice = null;

		public galleryadapter(Device LoadDevice,ImageView button4,SeekBar seekBar1,
				ImageButton ib3,ImageButton ib4,ImageButton ib5) {
			this.LoadDevice = LoadDevice;
			this.button4 = button4;
			this.seekBar1 = seekBar1;
			
			this.ib3 = ib3;
			this.ib4 = ib4;
			this.ib5 = ib5;
		}

        
		
		@Override
		public int getCount() {
			// The gallery always has exactly one page, the bulb image.
			return 1;
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View v, ViewGroup arg2) {
			// Reuses the view the gallery passes back and inflates blub_llt only the first time.
			if (v == null) {
				v =LayoutInflater.from(TimerSetNewActivity.this).inflate(R.layout.blub_llt, null);
			}
			
			RelativeLayout relativeLayout = (RelativeLayout)v.findViewById(R.id.relativeLayout3);
			// The page takes the full screen width and half its height, matching the initial
			// bitmap target.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DM.widthPixels,DM.heightPixels/2);
			relativeLayout.setLayoutParams(params);
			
		    final ImageView imageView1 = (ImageView) v.findViewById(R.id.imageView1);
		    
		    // The picker size is measured once, after layout if possible or by an unspecified
		    // measure if not, and is then reused for every clamp below.
		    if (bitmapsmlwidth == 0 || bitmapsmlheight == 0) {
				bitmapsmlwidth = imageView1.getWidth();
				bitmapsmlheight = imageView1.getHeight();
				if (bitmapsmlwidth == 0 || bitmapsmlheight == 0) {
					int w = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
					int h=  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					imageView1.measure(w, h);
					bitmapsmlwidth =imageView1.getMeasuredWidth();
					bitmapsmlheight =imageView1.getMeasuredHeight();
				}
			}
		    RelativeLayout.LayoutParams paramss = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramss.setMargins(0,0,0,0);
            imageView1.setLayoutParams(paramss);
            
		    final CustomImageView imageView0 = (CustomImageView) v.findViewById(R.id.imageView0);
		    // The bulb view is inset by half the picker width on each side and by its full height
		    // on top.
		    RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(bitmapwidth,bitmapheight);
			params0.leftMargin = bitmapsmlwidth/2;
			params0.rightMargin = bitmapsmlwidth/2;
			params0.topMargin = bitmapsmlheight;
			imageView0.setLayoutParams(params0);
			// Each call switches the target between the full value and one less. With a 1080-pixel
			// screen, a call that starts at 1080 changes it to 1079, and the next call changes it
			// back to 1080.
			if (bitmapwidth == DM.widthPixels) {
				bitmapwidth = DM.widthPixels - 1;
			}else {
				bitmapwidth = DM.widthPixels;
			}
			if (bitmapheight == DM.heightPixels/2) {
				bitmapheight = DM.heightPixels/2 - 1;
			}else {
				bitmapheight = DM.heightPixels/2;
			}
			
			int imgid = 0;
			// Sub-types 14, 110 and 22 use the bulb_cw image, and the others use bulb.
			if (LoadDevice.getSubDeviceType() == 14 || LoadDevice.getSubDeviceType() == 110 || curDevice.getSubDeviceType() == 22) {
				imgid = R.drawable.bulb_cw;
			}else {
				imgid = R.drawable.bulb;
			}
			Bitmap bulb =BitmapFactory.decodeResource(getResources(), imgid);
			
			// The bitmap is smaller than the target by the picker size. For example, a 1079 target
			// and a 60-pixel picker give a 1019-pixel-wide bitmap, whose pixels 0..1018 the clamps
			// below keep inside.
			blubbitmap = Bitmap.createScaledBitmap( bulb, bitmapwidth - bitmapsmlwidth, bitmapheight - bitmapsmlheight, true);
			imageView0.setBackgroundDrawable(new BitmapDrawable(blubbitmap));
			
			// On ACTION_DOWN, saves the picker bounds at the touch point for the gallery item
			// click. It returns false so the touch is not consumed and the rest of the event
			// handling still runs.
			imageView0.setOnTouchListener(new View.OnTouchListener() {
                int r = 0;
                int b = 0;
                int l = 0;
                int t = 0;
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            l = (int) event.getX();
                            t = (int) event.getY();                             
                            r = l + bitmapsmlwidth;
                            b = t + bitmapsmlheight;
                            // Clamps the left edge to 0..(bitmapwidth - bitmapsmlwidth - 1) so
                            // that getPixel stays inside the bitmap. With a 1079 target and a 60
                            // picker, x = 1050 becomes 1018.
                            if (l <= 0) {
                                l = 0;
                            }else if ( l > (bitmapwidth - bitmapsmlwidth)-1) {
                                l = (bitmapwidth - bitmapsmlwidth)-1;
                            }
                            r = l + bitmapsmlwidth;
                            
                            // Clamps the top edge in the same way against the bitmap height.
                            if (t <= 0) {
                                t = 0;
                            }else if (t > (bitmapheight - bitmapsmlheight)-1) {
                                t = (bitmapheight - bitmapsmlheight)-1;
                            }
                            b = t + bitmapsmlheight;
                            
                            newbs = b;
                            newls = l;
                            newrs = r;
                            newts = t;
                            // Records the picker, which makes the gallery item click usable.
                            imageViewdown = imageView1;
                            
                            break;
                        case MotionEvent.ACTION_MOVE:

                            break;
                    }   
                    return false;
                }
            });
            // Dragging the picker moves it by the pointer delta in raw screen coordinates and
            // samples the colour under its top-left corner on every move.
            imageView1.setOnTouchListener(new View.OnTouchListener() {

                    int lastY = 0;
                    int lastX = 0;

                    int newb = 0;
                    int newr = 0;
                    int newl = 0;
                    int newt = 0;
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                lastX = (int) event.getRawX();
                                lastY = (int) event.getRawY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Measures the finger movement since the last event in raw
                                // coordinates, so the picker's own movement does not distort the
                                // delta.
                                int dx = (int) event.getRawX() - lastX;
                                int dy = (int) event.getRawY() - lastY;

                                int r = imageView1.getRight();
                                int b = imageView1.getBottom();

                                // Shifts the picker's current right and bottom edges by the delta,
                                // then derives the left and top edges from its size.
                                newr = r+dx;
                                newb = b+dy;

                                newl = newr - imageView1.getWidth();
                                newt = newb - imageView1.getHeight();
                                // keep the picker inside the bitmap
                                if (newl <= 0) {
                                    newl = 0;
                                }else if ( newl > (bitmapwidth - bitmapsmlwidth)-1) {
                                    newl = (bitmapwidth - bitmapsmlwidth)-1;
                                }
                                // Right and bottom are rebuilt from the clamped left and top
                                // edges, so the picker keeps its size at the borders.
                                newr = newl + bitmapsmlwidth;
                                
                                if (newt <= 0) {
                                    newt = 0;
                                }else if (newt > (bitmapheight - bitmapsmlheight)-1) {
                                    newt = (bitmapheight - bitmapsmlheight)-1;
                                }
                                newb = newt + bitmapsmlheight;
                                imageView1.layout(newl, newt, newr, newb);

                                // Saves the current pointer position so that the next move
                                // measures only new movement.
                                lastX = (int) event.getRawX();
                                lastY = (int) event.getRawY();
                                
                                // Samples the top-left pixel of the picker, which the clamps keep
                                // inside blubbitmap.
                                int pixel = blubbitmap.getPixel(newl, newt);
                                int RR = Color.red(pixel);
                                int G = Color.green(pixel);
                                int B = Color.blue(pixel);
                                R_1 = RR;
                                G_1 = G;
                                B_1 = B;
                                if (R_1 < 0) {
                                	R_1 += 256;
                                }
                                if (G_1 < 0) {
                                	G_1 += 256;
                                }
                                if (B_1 < 0) {
                                	B_1 += 256;
                                }
                        		
                        		// A drag while brightness is 0 raises the bar to 100, so the
                        		// chosen colour is visible.
                        		if (seekBar1.getProgress() == 0) {
                        			button4.setImageResource(R.drawable.open);
                        			seekBar1.setProgress(100);
								}
								
                        		// Same rules as the gallery item click. For 14, 110 and 22 the
                        		// colour goes through ColorMake, and for other devices it becomes
                        		// a 0xC0 command with the colour and the bar brightness.
                        		if (curDevice.getSubDeviceType() == 14 || curDevice.getSubDeviceType() == 110 || curDevice.getSubDeviceType() == 22) {
									if (currbulb[0] == (byte) 0xC0 || currbulb[0] == (byte) 0x11) {
									}else {
										ib5.setImageResource(R.drawable.hue_stop);
										ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
										if (curDevice.getDeviceType() == 4) {
											ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[0]);
										}else {
											ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5[0]);
										}
										bolIsstart = false;
									}
									
									if (!ColorMake(R_1, G_1, B_1, seekBar1.getProgress())) {
										currbulb[0] = (byte) 0xC0;
										currbulb[1] = (byte) R_1;
										currbulb[2] = (byte) G_1;
										currbulb[3] = (byte) B_1;
										currbulb[4] = (byte) seekBar1.getProgress();
									}
								}else {
									if (currbulb[0] == (byte) 0xC0) {
									}else {
										currbulb[0] = (byte) 0xC0;
										ib5.setImageResource(R.drawable.hue_stop);
										bolIsstart = false;
										ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
										if (curDevice.getDeviceType() == 4) {
											ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[0]);
										}else {
											ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5[0]);
										}
									}
									currbulb[1] = (byte) R_1;
									currbulb[2] = (byte) G_1;
									currbulb[3] = (byte) B_1;
									currbulb[4] =(byte) seekBar1.getProgress();
							}
								
                                
                                break;
                        }
                        // Every event is consumed, so the picker alone takes the drag and the
                        // gallery does not scroll.
                        return true;
                    }

                });
			
			return v;
			
		}
	}

	// Fills currbulb with a 0x11 command and returns true when the picked color
	// lies on the warm-to-cold white line (255,200,50)..(255,255,255).
	private boolean ColorMake( int cR, int cG, int cB,int brightness) {
    	// Requires red = 255, green at least 200 and blue at least 50. Outside that range it
    	// returns false and currbulb is left untouched.
    	boolean onWhiteLine = false;
    	if (cR == 255) {
    		if (cG>=200 && cB>=50) {
    			// At the end points, pure white gives byte 2 = 100 and (255, 200, 50) gives 0.
    			// brightness is written as byte 1 in every match.
    			if (cR == 255 && cG==255 && cB==255) {
    				onWhiteLine = true;
    				currbulb[0] = (byte) 0x11; 
					currbulb[1] = (byte) brightness;
					currbulb[2] = (byte) 100;
					currbulb[3] = (byte) 0; 
					currbulb[4] = (byte) 0;
    			}else if (cR==255 && cG==200 && cB==50) {
    				onWhiteLine = true;
    				currbulb[0] = (byte) 0x11; 
					currbulb[1] = (byte) brightness;
					currbulb[2] = (byte) 0;
					currbulb[3] = (byte) 0; 
					currbulb[4] = (byte) 0;
				}else {
					// Expected blue for this green on the line from (200, 50) to (255, 255),
					// accepted within plus or minus 5. For green 227, 205*27/55 = 100 and adding
					// 50 gives 150, so a blue of 145..155 matches.
					int mB = (255-50)*(cG-200)/(255-200)+50;
					int imin = cB-5;
					int imax = cB+5;
					if (mB>=imin && mB<=imax) {
						// Places the match between warm (0) and cold (100) by its blue value. A
						// blue of 150 gives 100*100/205 = 48 after integer division.
						int warmToCold = (cB-50)*100/(255-50);
						
						onWhiteLine = true;
						currbulb[0] = (byte) 0x11; 
						currbulb[1] = (byte) brightness;
						currbulb[2] = (byte) warmToCold;
						currbulb[3] = (byte) 0; 
						currbulb[4] = (byte) 0;
					}
				}
    		}
    	}
		return onWhiteLine;
	}
}
