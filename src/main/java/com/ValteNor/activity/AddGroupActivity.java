/*
 * Presents a form for creating a group device under a parent gateway device, saves it to the local
 * database and tells the gateway which chosen devices join the group. onCreate wires the views,
 * restores the last chosen group type from DataStorage and reads the parent and optional member
 * list from the intent. showDevice then fills the form and, for an unnamed device, draws a fresh
 * unused address. The save button checks the name and address, stores the group, and sends one
 * 0xA3 gateway packet per chosen member; when any go out, the success dialog waits for
 * EVENT_DATA_SENDFINISH through mHandler, otherwise it appears at once. That dialog lets the user
 * start another group or send alternating test packets to the new group, and mdialog, mDevice and
 * testOn are shared by all these paths.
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
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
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

import com.ValteNor.activity.action.DataStorage;
import com.ValteNor.activity.action.SysApplication;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.datadeal.DevicePacket;
import com.soldavel.hls.datadeal.Event;
import com.soldavel.hls.datadeal.iWiFisConstants;
import com.soldavel.hls.socketconn.DeviceSocket;
import com.soldavel.hls.widgetcustom.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class AddGroupActivity extends Activity{
	private GridView gridViewMenu = null; 	
	Button mBackButton=null; 
	Button mSaveButton = null; 
	Button device_pir_btn = null;
	ImageView img_devicetype = null;
	EditText editText = null; 
	TextView deviceAddress = null ;
	TextView  devicetype_text = null ;
	ImageView channel_iv = null;  
	/**
	 * The group being edited. showDevice fills in its type, parent index, channel and, if it has
	 * no name, its address, and the save and test paths read it. It is replaced by a fresh Device
	 * when the user confirms a successful add.
	 */
	Device mDevice = new Device();
	/**
	 * Flipped after every test packet, so consecutive presses of the test button alternate between
	 * the two payload forms; it is not reset when a new group is started.
	 */
	boolean testOn = true ;
	
	GridViewMenuAdapter bottomMenuAdapter=null;	
	String[]bottomGridViewMenuText = null; 
	String[]bottomGridViewText = null; 
	/**
	 * One-based group type index. The picker and showDevice keep it in 1..8 and never 2, and
	 * idevicetype-1 selects both the icon in IMG_GROUP_ZIGBEE and the label in bottomGridViewText.
	 */
	int idevicetype = 1 ;
	/**
	 * Holds the one dialog this screen tracks. DialogTip and both success dialogs cancel any
	 * showing one before replacing it, and the dialog buttons null it after cancelling.
	 */
	Dialog mdialog = null ;
	private CustomProgressDialog progressDialog = null;  
	LayoutInflater inflater = null ;
	/**
	 * Candidate members passed in as DeviceList; entries with isIschoose set become members on
	 * save. It is nulled after the packets are sent, so the list is used for one save only.
	 */
	ArrayList<Device> devlistArrayList = null;
	/**
	 * Parent gateway device. Its index is stored in the group, and its MAC, password, SSID, IDN,
	 * IP and port address every outgoing message.
	 */
	Device mFathDev = null ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addgroup);
		SysApplication.getInstance().addActivity(this);
		inflater =  (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		findViewsById(); 
		if(DatabaseManager.getInstance().mDBHelper == null)
		{
			DatabaseManager.getInstance().DatabaseInit(this);
		}
		
		bottomGridViewText = this.getResources().getStringArray(R.array.choose_devicetype_textgroup_data);
		idevicetype = DataStorage.getInstance(this).getInt("add_group_type");
		// The stored type may be missing or out of range, so anything outside 1..8 falls back to 1
		// before it is used as an array index.
		if(idevicetype <1 || idevicetype >8)
		{
			idevicetype = 1 ;
		}
		// This is only a starting image, because showDevice redraws the icon and label for the
		// final type in both of its branches.
		img_devicetype.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[idevicetype-1]);
		devicetype_text.setText(bottomGridViewText[idevicetype-1]);
		loadBottomGridViewMenu();
		WeightListening();
		// A "GroupDevice" extra comes back from the member picker. Its parent is then looked up by
		// index. Otherwise the parent must arrive as "mFathDev". Either way mFathDev must not be
		// null, because showDevice reads it.
		if(getIntent().getSerializableExtra("GroupDevice") != null)
		{
			mDevice = (Device) getIntent().getSerializableExtra("GroupDevice");
			mFathDev = DatabaseManager.getInstance().getFathDeviceFordevList(mDevice.getFathDevIndex());
		}
		else
		{
			mFathDev = (Device) getIntent().getSerializableExtra("mFathDev");
		}
		if(getIntent().getSerializableExtra("DeviceList") != null)
		{
			// Only set when a list was passed in; otherwise it stays null and save sends no member
			// packets.
			devlistArrayList = (ArrayList<Device>) getIntent().getSerializableExtra("DeviceList");
		}
		// This must run after findViewsById and after bottomGridViewText is loaded, since
		// showDevice uses both.
		showDevice(mDevice);
		
	}
	
	/**
	 * Creates the progress dialog lazily and reuses it until stopProgressDialog dismisses and
	 * drops it, after which the next start builds a new one.
	 */
	private void startProgressDialog() {  
		if (progressDialog == null) {  
			progressDialog = CustomProgressDialog.createDialog(this);  
			progressDialog.setMessage(getResources().getString(R.string.deal));  
		}  
		progressDialog.show();  
	}  
	private void stopProgressDialog() {  
		if (progressDialog != null) {  
			progressDialog.dismiss();  
			progressDialog = null;  
		}  
	} 
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribe so the application stops delivering send-finished events to this activity's
        // handler once it is gone.
        SysApplication.getInstance().removeEvent("AddGroupActivity",Event.EVENT_DATA_SENDFINISH);
        bottomGridViewText = null ;
        devlistArrayList = null;
        if(mdialog != null && mdialog.isShowing())
        {
            mdialog.dismiss();
        }
        mdialog = null ;
		mDevice = null ;
        bottomGridViewMenuText=null;
        bottomMenuAdapter=null; 
        mHandler = null ;
        stopProgressDialog() ;
        if(gridViewMenu!=null)
        {
	        gridViewMenu.setAdapter(null);
	        gridViewMenu=null; 			
        }
        System.gc() ;
    }
	private void findViewsById() {
		gridViewMenu=(GridView)findViewById(R.id.scene_adddevice_set);
		mBackButton = (Button) findViewById(R.id.btn_back_adddevice);	
		mSaveButton = (Button) findViewById(R.id.adddevice_savebtn);
		editText=(EditText)findViewById(R.id.editText1);
		// Enter only hides the soft keyboard and is consumed, so it never inserts a newline into
		// the name.
		editText.setOnKeyListener(new OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean res = false ;
				if(keyCode == KeyEvent.KEYCODE_ENTER){
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
					if (imm.isActive()) {  
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken() , 0);  
					}  
					res = true ;
				}
				return  res; 
			} 
        }); 
		// Name length is limited by the application's own filter, which applies to typed and
		// pasted text alike.
		InputFilter[] filters = { new SysApplication.AdnNameLengthFilter() };
		editText.setFilters(filters);
		deviceAddress = (TextView) findViewById(R.id.device_addr);
		img_devicetype = (ImageView) findViewById(R.id.choose_devicetype_btn);
		// A border placeholder shown until onCreate sets the real group icon.
		img_devicetype.setImageResource(R.drawable.device_pic_border_group);
		devicetype_text = (TextView)findViewById(R.id.devicetype_text);
		device_pir_btn = (Button)findViewById(R.id.device_pir_btn);
		
	}
	private void loadBottomGridViewMenu()
	{		
		bottomGridViewMenuText=this.getResources().getStringArray(R.array.bottom_menu_text_data);
		bottomMenuAdapter=new GridViewMenuAdapter();  
		gridViewMenu.setAdapter(bottomMenuAdapter); 
		gridViewMenu.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// Any bottom menu cell returns to MainActivity with the cell position as the tab to show,
		// then closes this screen with no animation.
		gridViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 				
				Intent intent = new Intent(AddGroupActivity.this, MainActivity.class);
				intent.putExtra("mainactivity", position);
			    startActivity(intent);
			    overridePendingTransition(0,0);
				finish();
			} 
		}); 
	}
	/**
	 * Each button gets its own listener instance; WeightListening has no fields, so the instances
	 * behave identically.
	 */
	private void WeightListening() {
		mBackButton.setOnClickListener(new WeightListening());
		mSaveButton.setOnClickListener(new WeightListening());
		img_devicetype.setOnClickListener(new WeightListening());
		device_pir_btn.setOnClickListener(new WeightListening());
	}
	class GridViewMenuAdapter extends BaseAdapter
	{
        @Override 
        public int getCount() { 
                // Always three cells; position indexes both bottomGridViewMenuText and
                // IMG_BOTTOM_MENU, so each needs at least three entries.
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
			if (convertView == null) 
            { 
		            // A supplied convertView is reused, and every field is set again below so a
		            // recycled cell shows the right item.
		            convertView = LayoutInflater.from(AddGroupActivity.this).inflate(R.layout.bottom_menu_item, null);
            } 
			ImageView img=(ImageView)convertView.findViewById(R.id.img_item_data);
			TextView btextView=(TextView)convertView.findViewById(R.id.text_item_data);
			RelativeLayout layout_item=(RelativeLayout)convertView.findViewById(R.id.layout_item);
			btextView.setText(bottomGridViewMenuText[position]);
			btextView.setTextColor(getResources().getColor(R.color.bomtvcolor));  
 			img.setImageResource(iWiFisConstants.IMG_BOTTOM_MENU[position]);			
			layout_item.setBackgroundResource(R.drawable.bottom_menu_bgr);
            return convertView;      
		}
	}
	/**
	 * Dispatches clicks for the back, save, type picker and member picker buttons by view id,
	 * hiding the keyboard first for every click.
	 */
	class WeightListening implements OnClickListener{
		@Override
		public void onClick(View v) { 
			//隐藏键盘
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken() , 0);					
			switch(v.getId()){  					
			case R.id.btn_back_adddevice:
				// Back goes to the main screen's first tab, the same target as the hardware back
				// key in onKeyDown.
				Intent intent = new Intent(AddGroupActivity.this, MainActivity.class);
				intent.putExtra("mainactivity", 0);
			    startActivity(intent);
			    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				finish();
				break;
			case R.id.adddevice_savebtn:
				String devicename = editText.getText().toString();
				int i ;
				// Rejects an empty name, a name already in use, or an address already in the
				// database. The nested checks choose the message in that order, so a name clash is
				// reported before an address clash.
				if(devicename.equals("") || DatabaseManager.getInstance().findDeviceNameForList(devicename) 
						|| DatabaseManager.getInstance().findDeviceAddress(mDevice.getDeviceAddress()))
				{
					if(devicename.equals(""))
					{
						DialogTip(getResources().getString(R.string.fail_name));
						return ;
					}
					if(DatabaseManager.getInstance().findDeviceNameForList(devicename))
					{
						DialogTip(getResources().getString(R.string.fail_ov));
						return ;
					}
					DialogTip(getResources().getString(R.string.fail_dev));
					return ;
				}
				else
				{
					mDevice.setDeviceName(devicename);
				}
				// When getWifiSSID returns null, save stops here and shows the same fail_dev
				// message as an address clash.
				if(SysApplication.getInstance().getWifiSSID(AddGroupActivity.this) == null)
				{
					DialogTip(getResources().getString(R.string.fail_dev));
					return ;
				}
				// The group row is written before any member packet goes out; if addDevice returns
				// false, nothing is sent and fail_dev is shown.
				if(DatabaseManager.getInstance().addDevice(mDevice))
				{
					// PacketNum is set to the number of chosen members before any send, so three
					// checked devices give 3. The count decides below whether to wait for a
					// send-finished event.
					SysApplication.PacketNum = 0 ;
					if(devlistArrayList != null)
					{
						for(i =0 ;i <devlistArrayList.size();i++)
						{
							if(devlistArrayList.get(i).isIschoose())
							{
								SysApplication.PacketNum ++ ;
							}
						}
			
					}
					if(SysApplication.PacketNum >0)
					{
						// Subscribing before the first send means the finish event cannot arrive
						// before the handler is registered.
						SysApplication.getInstance().subscibeEvent("AddGroupActivity",Event.EVENT_DATA_SENDFINISH, mHandler);
						startProgressDialog();
					}
						
					if(devlistArrayList != null)
					{
						for(i =0 ;i <devlistArrayList.size();i++)
						{
							Device mDev = devlistArrayList.get(i);
							if(mDev.isIschoose())
							{
								// Seven bytes: member address high and low, member sub-type, then
								// group address high and low, with bytes 5 and 6 left zero. For
								// example member 0x1234 joining group 0x2A10 gives 12 34, the
								// sub-type byte, 2A 10, 00 00.
								byte[] params = new byte[7];
								params[0] = (byte) ((mDev.getDeviceAddress()>>8) & 0xff); 
								params[1] = (byte) (mDev.getDeviceAddress() & 0xff); 
								params[2] = (byte) mDev.getSubDeviceType(); 
								params[3] = (byte) ((mDevice.getDeviceAddress()>>8) & 0xff); 
								params[4] = (byte) (mDevice.getDeviceAddress() & 0xff); 
								// Each chosen member gets its own packet, sent to that member's
								// address through setDeviceAddress, and a matching membership row
								// is then written locally.
								DevicePacket packet = DevicePacket.createGatewayPacket((byte) 0x01, (byte) 0xA3,
										(short) params.length, (short)0, params);
								com.soldavel.hls.datadeal.Message msg = com.soldavel.hls.datadeal.Message.createMessage((byte) 0x01, packet, mFathDev.getMacAddress(),
										mFathDev.getPassword(), mFathDev.getSSID(), mFathDev.getIDN(),
										mFathDev.getIP(), mFathDev.getPort(),AddGroupActivity.this);
								msg.setDeviceAddress(mDev.getDeviceAddress());
								DeviceSocket.getInstance().send(msg);
								
								DatabaseManager.getInstance().AddGroupDeviceData_AddGroup(mDevice, mDev);
							}
						}
					}
					
					// The member list is consumed by this save and not reused.
					devlistArrayList = null;
					// With no members chosen nothing will signal completion, so the success dialog
					// is shown right away; otherwise mHandler shows the same dialog when
					// EVENT_DATA_SENDFINISH arrives.
					if(SysApplication.PacketNum == 0)
					{
						stopProgressDialog();
						if(mdialog != null && mdialog.isShowing())
					     {				    		  		
					    	 mdialog.cancel();
					    	 mdialog = null ;
					     }						 
						 View view = inflater.inflate(R.layout.msg_dialog, null); 
						 Button btn_ok = (Button) view.findViewById(R.id.btn_ok); 
						 Button btn_no = (Button) view.findViewById(R.id.btn_cancel); 
						 // The cancel button is relabelled with the test text and sends test
						 // packets instead of closing.
						 btn_no.setText(getResources().getString(R.string.test_text));
						 TextView textinfor = (TextView)view.findViewById(R.id.textinfor);
						 textinfor.setText(getResources().getString(R.string.add_success));
						 mdialog = new Dialog(AddGroupActivity.this, R.style.Theme_dialog); 
						 android.view.WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();  
						 lp.dimAmount = 0.3f; 
						 mdialog.getWindow().setAttributes(lp);
						 mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);  
						 mdialog.setContentView(view);  
						 mdialog.setCancelable(true); 
						 // Touches outside do not close the dialog, but the back key does because
						 // it is cancelable.
						 mdialog.setCanceledOnTouchOutside(false);
						 mdialog.show();
						 btn_ok.setOnClickListener(new OnClickListener() {
							    @Override
								public void onClick(View v) {
							    	if(mdialog != null && mdialog.isShowing())
								     {				    		  		
								    	 mdialog.cancel();
								    	 mdialog = null ;
								     }		
							    	// A fresh Device has no name, so showDevice gives it a new
							    	// address and the form is ready for another group.
							    	mDevice = null ;
							    	mDevice = new Device();
									showDevice(mDevice);
									editText.setText("");
								}

							});
						 btn_no.setOnClickListener(new OnClickListener() {
							    @Override
								public void onClick(View v) {
								   // mDevice is null only after onDestroy, so a click arriving
								   // then does nothing.
								   if(mDevice != null)
								   {
									   // Bytes 8-9 carry the group address, high byte first. Bytes
									   // 0-2 depend on the sub-type. testOn flips on each press,
									   // so presses alternate between a packet with only byte 0
									   // set and one that also fills bytes 1-2. The last packet
									   // sent is stored as the device's current params.
									   byte[] params = new byte[10];
										short devaddr = mDevice.getDeviceAddress();
										// For group address 0x2A10, params[8] is 0x2A and
										// params[9] is 0x10.
										params[8] = (byte) ((devaddr >> 8) & 0xFF);
										params[9] = (byte) (devaddr & 0xFF);
									   // A sub-type that matches none of the branches sends a
									   // packet in which only the two address bytes are set.
									   if(mDevice.getSubDeviceType() == 0x61 || mDevice.getSubDeviceType() == 0x6e)
										{
												params[0] = (byte) 0xC2;
												if(!testOn)
												{
													params[1] = 1 ;
												}
										}
										else if(mDevice.getSubDeviceType() == 0x63 || mDevice.getSubDeviceType() == 0x64 
												|| mDevice.getSubDeviceType() == 0x95 || mDevice.getSubDeviceType() == 0x96)
										{
											params[0] = 17;
											if(!testOn)
											{
												params[1] = 100 ;
												params[2] = 50 ;
											}
										}
										else if(mDevice.getSubDeviceType() == 0x6f)
										{
											params[0] = 17;
											if(!testOn)
											{
												params[1] = 1 ;
											}
											 
										}
										// Test packets use gateway command 0x01 and go to the
										// group address, unlike the per-member 0xA3 packets sent
										// on save.
										DevicePacket packet = DevicePacket.createGatewayPacket((byte) 0x01, (byte) 0x01,
												(short) params.length, (short)0, params);						
										com.soldavel.hls.datadeal.Message msg = com.soldavel.hls.datadeal.Message.createMessage((byte) 0x01, packet, mFathDev.getMacAddress(),
												mFathDev.getPassword(), mFathDev.getSSID(), mFathDev.getIDN(),
												mFathDev.getIP(), mFathDev.getPort(),AddGroupActivity.this);
										msg.setDeviceAddress(devaddr);
										DeviceSocket.getInstance().send(msg);
										testOn = !testOn ;
										mDevice.setCurrentParams(params);
										DatabaseManager.getInstance().updateDevice(mDevice);
								   }
								}

							});
					}
				}
				else
				{
					DialogTip(getResources().getString(R.string.fail_dev));
				}
				break ;
			case R.id.choose_devicetype_btn:
				// Builds a type picker grid from every label except index 1, so every grid
				// position from 1 onward sits one below its type index.
				View view = inflater.inflate(R.layout.choose_devicetype, null); 
				 mdialog = new Dialog(AddGroupActivity.this, R.style.Theme_dialog); 
				 android.view.WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();  
				 lp.dimAmount = 0.3f; 
				 mdialog.getWindow().setAttributes(lp);
				 mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);  
				 mdialog.setContentView(view);  
				 mdialog.setCancelable(true); 
				 mdialog.setCanceledOnTouchOutside(true);
				 mdialog.show();
				 GridView mdevicetype = (GridView)view.findViewById(R.id.gridView1);
				 ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
				 for(i = 0; i < bottomGridViewText.length;i++) 
				 {  
					 if(i!=1)
					 {
						 HashMap<String, Object> hashMap = new HashMap<String, Object>(); 
					     hashMap.put("imgItem",iWiFisConstants.IMG_GROUP_ZIGBEE[i]); //添加图像资源的ID 
					     hashMap.put("textItem",bottomGridViewText[i]); //按序号做ItemText 
					     arrayList.add(hashMap); 
					 }
				 } 
				 SimpleAdapter bottomMenuAdapter=new SimpleAdapter(AddGroupActivity.this, 
	 		    		 arrayList,R.layout.choosedevicetype_gridview_item, 
	 		                 new String[] {"imgItem", "textItem"}, new int[] {R.id.img_item,R.id.text_item});
				 mdevicetype.setAdapter(bottomMenuAdapter); 
				mdevicetype.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
					@Override 
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 	
							 // Converts a grid position back to a type: position 0 gives 1,
							 // position 1 gives 3 because 2 is skipped, and position 4 gives 6.
							 // The checks after it keep the result in 1..8 and away from 2.
							 idevicetype = position+1 ;
							 if(idevicetype >1)
							 {
								 idevicetype +=1 ;
							 }
							if(idevicetype <1 || idevicetype >8)
							{
								idevicetype = 1 ;
							}
							if(idevicetype == 2)
							{
								idevicetype = 1 ;
							}
							// Types 5 to 8 map to fixed sub-types 0x6f, 0x6e, 0x95 and 0x96. Every
							// other type maps to type+0x60, so 1 gives 0x61, 3 gives 0x63 and 4
							// gives 0x64. This must stay in step with the copy in showDevice
							// and with the reverse lookup there.
							if(idevicetype == 5)
							{
								mDevice.setSubDeviceType((short) 111);
							}
							else if(idevicetype == 6)
							{
								mDevice.setSubDeviceType((short) 110);
							}
							else if(idevicetype == 7)
							{
								mDevice.setSubDeviceType((short) 149);
							}
							else if(idevicetype == 8)
							{
								mDevice.setSubDeviceType((short) 150);
							}
							else
							{
								mDevice.setSubDeviceType((short) (idevicetype + 0x60));
							}
						 
							// The choice is stored so the next new group starts with the same
							// type.
							DataStorage.getInstance(AddGroupActivity.this).putInt("add_group_type", idevicetype);
							img_devicetype.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[idevicetype-1]);
							devicetype_text.setText(bottomGridViewText[idevicetype-1]);
							// Picking a type closes the picker and clears mdialog.
							mdialog.cancel();
							mdialog = null ;
					} 
				}); 
				break ;
			case R.id.device_pir_btn:
				// The typed name is saved into mDevice before it is passed on, so when it returns
				// as GroupDevice, showDevice restores the name, sub-type and address. This screen
				// is finished, and onCreate rebuilds the form on return.
				Intent intent_a = new Intent(AddGroupActivity.this, DeviceListexceptGroupActivity.class);
				if(editText.getText().toString()!= null)
				{
					mDevice.setDeviceName(editText.getText().toString());
				}
				intent_a.putExtra("GroupDevice", mDevice);
				startActivity(intent_a);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				finish();
				break ;
			}  
		}
    } 
	/**
	 * Shows a single-button message, replacing whatever dialog is showing; OK only closes it.
	 */
	private void DialogTip(String tip)
	{
		if(mdialog != null && mdialog.isShowing())
	     {				    		  		
	    	 mdialog.cancel();
	    	 mdialog = null ;
	     }
		 View view = inflater.inflate(R.layout.msg_dialog_ok, null); 
		 Button btn_ok = (Button) view.findViewById(R.id.btn_ok);  
		 TextView textinfor = (TextView)view.findViewById(R.id.textinfor);
		 textinfor.setText(tip);
		 mdialog = new Dialog(AddGroupActivity.this, R.style.Theme_dialog); 
		 android.view.WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();  
		 lp.dimAmount = 0.3f; 
		 mdialog.getWindow().setAttributes(lp);
		 mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);  
		 mdialog.setContentView(view);  
		 mdialog.setCancelable(true); 
		 mdialog.setCanceledOnTouchOutside(false);
		 mdialog.show();
		 btn_ok.setOnClickListener(new OnClickListener() {
			    @Override
				public void onClick(View v) {
			    	if(mdialog != null && mdialog.isShowing())
				     {				    		  		
				    	 mdialog.cancel();
				    	 mdialog = null ;
				     }
				}

			});
	}
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
		switch (keyCode){ 
		case KeyEvent.KEYCODE_BACK: 
			Intent intent = new Intent(AddGroupActivity.this, MainActivity.class);
			intent.putExtra("mainactivity", 0);
		    startActivity(intent);
		    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			finish();
			break ; 
		} 
		return super.onKeyDown(keyCode, event); 
	}
	
	/**
	 * Sets the fixed group fields, then either shows a named device as it is or prepares an
	 * unnamed one. For a named device the four fixed sub-types map to indexes 4 to 7, and any
	 * other sub-type maps to itself minus 0x61, so 0x61 gives 0 and 0x64 gives 3.
	 */
	private void showDevice(Device mDevice) {
		// Every group is stored as device type 10 on channel 1 under the parent's index, so
		// mFathDev must already be set.
		mDevice.setDeviceType((short) 10);
		mDevice.setFathDevIndex(mFathDev.getDeviceIndex());
		mDevice.setChannelInfo((short) 1);
		// A named device keeps its sub-type and address; only an unnamed one gets a type from
		// DataStorage and a new address.
		if(mDevice.getDeviceName() != null)
		{
			if(mDevice.getDeviceName() != null)
			{
				editText.setText(mDevice.getDeviceName());
			}
			if(mDevice.getSubDeviceType() == 0x6f)
			{
				img_devicetype.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[4]);
				devicetype_text.setText(bottomGridViewText[4]);
			}
			else if(mDevice.getSubDeviceType() == 0x6e)
			{
				img_devicetype.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[5]);
				devicetype_text.setText(bottomGridViewText[5]);
			}
			else if(mDevice.getSubDeviceType() == 0x95)
			{
				img_devicetype.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[6]);
				devicetype_text.setText(bottomGridViewText[6]);
			}
			else if(mDevice.getSubDeviceType() == 0x96)
			{
				img_devicetype.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[7]);
				devicetype_text.setText(bottomGridViewText[7]);
			}
			else
			{		
				img_devicetype.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[mDevice.getSubDeviceType()-0x61]);
				devicetype_text.setText(bottomGridViewText[mDevice.getSubDeviceType()-0x61]);
			}
		}
		else
		{
			// Same clamping as the type picker, so a stored 2 or an out-of-range value becomes
			// type 1.
			idevicetype = DataStorage.getInstance(this).getInt("add_group_type");
			if(idevicetype <1 || idevicetype >8)
			{
				idevicetype = 1 ;
			}
			if(idevicetype == 2)
			{
				idevicetype = 1 ;
			}
			if(idevicetype == 5)
			{
				mDevice.setSubDeviceType((short) 111);
			}
			else if(idevicetype == 6)
			{
				mDevice.setSubDeviceType((short) 110);
			}
			else if(idevicetype == 7)
			{
				mDevice.setSubDeviceType((short) 149);
			}
			else if(idevicetype == 8)
			{
				mDevice.setSubDeviceType((short) 150);
			}
			else
			{
				mDevice.setSubDeviceType((short) (idevicetype + 0x60));
			}
			
			img_devicetype.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[idevicetype-1]);
			devicetype_text.setText(bottomGridViewText[idevicetype-1]);
			// Draws random addresses in 10000..29999 until one is not found in the database. Every
			// value fits in a signed short, whose maximum is 32767.
			short DeviceAddress=0 ;
			do
			{
				DeviceAddress = (short) (10000+(int) (Math.random() * (20000)));
			}while(DatabaseManager.getInstance().findDeviceAddress(DeviceAddress));
			mDevice.setDeviceAddress(DeviceAddress);
		}
		// Shows the address as four hex digits, high byte first; 10000 is shown as 0x2710.
		String address = String.format("0x%02x%02x", (mDevice.getDeviceAddress() & 0xFFFF) >> 8 & 0xFF,
				mDevice.getDeviceAddress() & 0xFF);
		deviceAddress.setText(address);		
	}		
	/**
	 * Receives EVENT_DATA_SENDFINISH after save subscribes, and unsubscribes at once so one finish
	 * event is handled per save. It then shows the same success dialog as the path with no
	 * members.
	 */
	public Handler mHandler = new Handler() {       
		@Override       
		public void handleMessage(Message msg) {           
			super.handleMessage(msg);            
			switch (msg.what) 
			{  
				case Event.EVENT_DATA_SENDFINISH:
					SysApplication.getInstance().removeEvent("AddGroupActivity",Event.EVENT_DATA_SENDFINISH);
					stopProgressDialog() ;
					if(mdialog != null && mdialog.isShowing())
				     {				    		  		
				    	 mdialog.cancel();
				    	 mdialog = null ;
				     }
					 View view = inflater.inflate(R.layout.msg_dialog, null); 
					 Button btn_ok = (Button) view.findViewById(R.id.btn_ok); 
					 Button btn_no = (Button) view.findViewById(R.id.btn_cancel); 
					 btn_no.setText(getResources().getString(R.string.test_text));
					 TextView textinfor = (TextView)view.findViewById(R.id.textinfor);
					 textinfor.setText(getResources().getString(R.string.add_success));
					 mdialog = new Dialog(AddGroupActivity.this, R.style.Theme_dialog); 
					 android.view.WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();  
					 lp.dimAmount = 0.3f; 
					 mdialog.getWindow().setAttributes(lp);
					 mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);  
					 mdialog.setContentView(view);  
					 mdialog.setCancelable(true); 
					 mdialog.setCanceledOnTouchOutside(false);
					 mdialog.show();
					 // OK closes the dialog and resets the form with a fresh Device and a new
					 // address, ready for another group.
					 btn_ok.setOnClickListener(new OnClickListener() {
						    @Override
							public void onClick(View v) {
						    	if(mdialog != null && mdialog.isShowing())
							     {				    		  		
							    	 mdialog.cancel();
							    	 mdialog = null ;
							     }		
						    	mDevice = null ;
						    	mDevice = new Device();
								showDevice(mDevice);
								editText.setText("");
							}

						});
					 btn_no.setOnClickListener(new OnClickListener() {
						    @Override
							public void onClick(View v) {
							   if(mDevice != null)
							   {
								   // Same test payload as in the save path, so the two copies must
								   // change together.
								   byte[] params = new byte[10];
									short devaddr = mDevice.getDeviceAddress();
									params[8] = (byte) ((devaddr >> 8) & 0xFF);
									params[9] = (byte) (devaddr & 0xFF);
								   if(mDevice.getSubDeviceType() == 0x61 || mDevice.getSubDeviceType() == 0x6e)
									{
											params[0] = (byte) 0xC2;
											if(!testOn)
											{
												params[1] = 1 ;
											}
									}
									else if(mDevice.getSubDeviceType() == 0x63 || mDevice.getSubDeviceType() == 0x64 
											|| mDevice.getSubDeviceType() == 0x95 || mDevice.getSubDeviceType() == 0x96)
									{
										params[0] = 17;
										if(!testOn)
										{
											params[1] = 100 ;
											params[2] = 50 ;
										}
									}
									else if(mDevice.getSubDeviceType() == 0x6f)
									{
										params[0] = 17;
										if(!testOn)
										{
											params[1] = 1 ;
										}
										 
									}
									DevicePacket packet = DevicePacket.createGatewayPacket((byte) 0x01, (byte) 0x01,
											(short) params.length, (short)0, params);						
									com.soldavel.hls.datadeal.Message msg = com.soldavel.hls.datadeal.Message.createMessage((byte) 0x01, packet, mFathDev.getMacAddress(),
											mFathDev.getPassword(), mFathDev.getSSID(), mFathDev.getIDN(),
											mFathDev.getIP(), mFathDev.getPort(),AddGroupActivity.this);
									msg.setDeviceAddress(devaddr);
									DeviceSocket.getInstance().send(msg);
									testOn = !testOn ;
									mDevice.setCurrentParams(params);
									DatabaseManager.getInstance().updateDevice(mDevice);
							   }
							}

						});
					 break ;
			}
		}
	};
}
