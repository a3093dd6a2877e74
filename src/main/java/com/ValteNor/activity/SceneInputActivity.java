/*
 * Lets the user put the scene passed in the launching intent into one of five slots on a knob
 * device and download that scene's device settings to it. Knobs are devices of type 10 and subtype
 * 7 whose parent device has the same SSID as the phone; they fill a gallery, and choosing one
 * unpacks its stored slot indexes into scene1 and redraws the slot views. Tapping a slot previews
 * the scene there and records it in iselectindex. The save button then either sends the scene in
 * one or two packets and lets mHandler wait for each acknowledgement, or just stores the edited
 * slots. After the last acknowledgement, the slots are packed back into the knob record and saved
 * to the database, and the screen returns to MainActivity.
 */
package com.ValteNor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ValteNor.activity.action.SysApplication;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.database.Scene;
import com.soldavel.hls.datadeal.DevicePacket;
import com.soldavel.hls.datadeal.Event;
import com.soldavel.hls.datadeal.iWiFisConstants;
import com.soldavel.hls.socketconn.DeviceSocket;
import com.soldavel.hls.widgetcustom.CustomProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class SceneInputActivity extends Activity{
	Gallery gallery=null;
	Button btn_back_pairing=null;
	Button time_sequence=null;
	ArrayList<Device> alldeviceList=null;
	ArrayList<Device> knobList=null;
	MyGallery galleryAdapter=null;
	/**
	 * Knob chosen in the gallery. After a selection it may be replaced by the record that
	 * getFathDeviceFordevList returns for its own index, and that record is the one whose slots
	 * get saved.
	 */
	Device mKnob=null;
	/**
	 * Single dialog slot shared by the confirm, delete and tip dialogs. Each builder cancels the
	 * dialog being shown first, so at most one of them is open.
	 */
	Dialog mdialog=null;
	LayoutInflater inflater=null;
	
	/**
	 * Placeholder labels shown for empty slots, while tv_scene1 and img_scene1 show the name and
	 * picture of filled slots. In every one of these arrays, index i is slot i in layout order.
	 */
	TextView[] tv_scene11=new TextView[5];
	TextView[] tv_scene1=new TextView[5];
	ImageView[] img_scene1=new ImageView[5];
	RelativeLayout[] scene_layout=new RelativeLayout[5];
	/**
	 * Scene index held in each of the five slots, with 0 meaning empty. Edits stay in memory until
	 * the save button stores them or a download succeeds.
	 */
	short[] scene1=null;
	Scene scene=null;
	/**
	 * Slot picked for the incoming scene. Values 0 to 4 name a slot; 5 means none, and then the
	 * save button stores slot edits without sending anything.
	 */
	int iselectindex=5;
	/**
	 * Devices to download. GetSceneDevList builds this list only while it is null; after that it
	 * is reused, so the second packet reads the same list as the first.
	 */
	ArrayList<Device> mdevList=null;
	private CustomProgressDialog progressDialog=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sceneinput);
		SysApplication.getInstance().addActivity(this);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		findViewsById();
		knobList=new ArrayList<Device>();
		// The database has to be ready before the device list and all later lookups below.
		if(DatabaseManager.getInstance().mDBHelper==null)
		{
			DatabaseManager.getInstance().DatabaseInit(this);
		}
		scene1=new short[5];
		alldeviceList=DatabaseManager.getInstance().getAllDeviceList().getmDeviceList();//得到所有设配
		// May be null, and then the save button returns without doing anything.
		scene=(Scene)getIntent().getSerializableExtra("scene");
		// knobList must already exist, because this call fills it.
		LoadKnobgalleryList();
		WeightListening();
	}
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Stops the download event from reaching mHandler once the screen is gone.
	    SysApplication.getInstance()
		.removeEvent("SceneInputActivity",Event.EVENT_INPUT_SCENE);
	    mKnob=null;
		mdialog=null;
		galleryAdapter=null;
		stopProgressDialog();
		knobList=null;
		mdevList=null;
		scene1=null;
		tv_scene11=null;
		tv_scene1=null;
		img_scene1=null;
		scene_layout=null;
		System.gc();
	}
	private void startProgressDialog() {
		// Created lazily and then reused; stopProgressDialog drops it, so the next start builds a
		// new one.
		if (progressDialog == null){
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.deal));
		}
		progressDialog.show();
	}
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog=null;
		}
	}
	/**
	 * Fills the four five-entry view arrays. Each group of ids must stay in slot order, since
	 * index i means slot i everywhere in this class.
	 */
	private void findViewsById()
	{
		gallery=(Gallery)findViewById(R.id.pairing_gallery);
		btn_back_pairing=(Button)findViewById(R.id.btn_back_pairing);
		time_sequence=(Button)findViewById(R.id.time_sequence);
		tv_scene11[0]=(TextView)findViewById(R.id.tv_scene11);
		tv_scene11[1]=(TextView)findViewById(R.id.tv_scene22);
		tv_scene11[2]=(TextView)findViewById(R.id.tv_scene33);
		tv_scene11[3]=(TextView)findViewById(R.id.tv_scene44);
		tv_scene11[4]=(TextView)findViewById(R.id.tv_scene55);
		
		tv_scene1[0]=(TextView)findViewById(R.id.tv_scene1);
		tv_scene1[1]=(TextView)findViewById(R.id.tv_scene2);
		tv_scene1[2]=(TextView)findViewById(R.id.tv_scene3);
		tv_scene1[3]=(TextView)findViewById(R.id.tv_scene4);
		tv_scene1[4]=(TextView)findViewById(R.id.tv_scene5);
		
		img_scene1[0]=(ImageView)findViewById(R.id.img_scene1);
		img_scene1[1]=(ImageView)findViewById(R.id.img_scene2);
		img_scene1[2]=(ImageView)findViewById(R.id.img_scene3);
		img_scene1[3]=(ImageView)findViewById(R.id.img_scene4);
		img_scene1[4]=(ImageView)findViewById(R.id.img_scene5);
		
		scene_layout[0]=(RelativeLayout)findViewById(R.id.scene1);
		scene_layout[1]=(RelativeLayout)findViewById(R.id.scene2);
		scene_layout[2]=(RelativeLayout)findViewById(R.id.scene3);
		scene_layout[3]=(RelativeLayout)findViewById(R.id.scene4);
		scene_layout[4]=(RelativeLayout)findViewById(R.id.scene5);
	}
	private void WeightListening()
	{
		btn_back_pairing.setOnClickListener(new WeightListening());
		time_sequence.setOnClickListener(new WeightListening());
		// Each slot gets its own listeners, bound to its index.
		for(int i=0;i<scene_layout.length;i++)
		{
			SetListeningClick(i);
		}
	}
	private void SetListeningClick(final int i)
	{
		scene_layout[i].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap previews the incoming scene in this slot and makes it the selected slot.
				UpdataDownimage(i);
			}
		});
		scene_layout[i].setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Only filled slots offer deletion. A long press on an empty slot is consumed and
				// no dialog opens.
				if(scene1[i]!=0)
				{
					if(mdialog!=null&&mdialog.isShowing())
					{
						mdialog.cancel();
						mdialog=null;
					}
					View view=inflater.inflate(R.layout.msg_dialog, null);
					Button btn_ok=(Button)view.findViewById(R.id.btn_ok);
					Button btn_no=(Button)view.findViewById(R.id.btn_cancel);
					TextView textinfor=(TextView)view.findViewById(R.id.textinfor);
					textinfor.setText(getResources().getString((R.string.isdelete)));
					mdialog = new Dialog(SceneInputActivity.this, R.style.Theme_dialog);  
					WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();
					lp.dimAmount = 0.3f;  
				    mdialog.getWindow().setAttributes(lp);  
				    mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					mdialog.setContentView(view);
					mdialog.setCancelable(true);    
					mdialog.setCanceledOnTouchOutside(false); 
					mdialog.show();
					btn_no.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(mdialog!=null&&mdialog.isShowing())
							{
								mdialog.cancel();
								mdialog=null;
							}
						}
					});
					btn_ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(mdialog!=null&&mdialog.isShowing())
							{
								mdialog.cancel();
								mdialog=null;
							}
							// Clears the slot in memory only. The change reaches the database on a
							// save with no slot selected, or after a successful download.
							scene1[i]=0;
							for(int j=0;j<5;j++)
							{
								// Redraws every slot: the selected slot keeps showing the incoming
								// scene, and the others show their stored scene or the empty
								// placeholder.
								if(j==iselectindex)
								{
									UpdataImage(scene, j, img_scene1[j], tv_scene1[j]);
								}else
								{
									if(scene1[j]==0)
									{
										img_scene1[j].setVisibility(View.GONE);
										tv_scene1[j].setVisibility(View.GONE);
										tv_scene11[j].setVisibility(View.VISIBLE);
										scene_layout[j].setBackgroundResource(R.drawable.inputscene_item_bgr);
									}else
									{
										UpdataSceneImage(j, img_scene1[j], tv_scene1[j]);
									}
								}
							}
						}
					});
				}
				return true;
			}
		});
	}
	/**
	 * Builds mdevList from the scene's devices of type 10 whose parent device has an SSID equal to
	 * SSID. Subtypes above 96 are collected as groups and the rest as single devices.
	 */
	private void GetSceneDevList(byte[] SSID)
	{
		Device mfthDevice=null;
		// The scene's devices are always reloaded from the database here before filtering.
		mdevList=DatabaseManager.getInstance().getDeviceListofScene(scene).getmDeviceList();
		ArrayList<Device> mGroupList=null;
		ArrayList<Device> singleDevices=null;
		for(int k=0;k<mdevList.size();k++)
		{  
			if(mdevList.get(k).getDeviceType()==10)
			{
				// The parent is looked up again only when the parent index differs from the
				// previous device's, so a run of devices with one parent costs one query.
				if(mfthDevice==null||mdevList.get(k).getFathDevIndex()!=mfthDevice.getDeviceIndex())
				{
					mfthDevice=DatabaseManager.getInstance()
							.getFathDeviceFordevList(mdevList.get(k).getFathDevIndex());
				}
				if(mdevList.get(k).getSubDeviceType()>96)
				{
					if(mfthDevice!=null&&mfthDevice.getSSID()!=null&&Arrays.equals(mfthDevice.getSSID(), SSID))
					{
						if(mGroupList==null)
						{
							mGroupList=new ArrayList<Device>();
						}
						mGroupList.add(mdevList.get(k));
					}
				}else
				{
					if(mfthDevice!=null&&mfthDevice.getSSID()!=null&&Arrays.equals(mfthDevice.getSSID(), SSID))
					{
						if(singleDevices==null)
						{
							singleDevices=new ArrayList<Device>();
						}
						singleDevices.add(mdevList.get(k));
					}
				}
			}
		}
		// If there is any group, the list is rebuilt as the groups followed by the singles that
		// belong to no group and have one of the accepted subtypes. With no group, mdevList keeps
		// every device the database returned for the scene.
		if(mGroupList!=null)
		{
			mdevList.clear();
			ArrayList<Device> groupMembers=null;
			for(int l=0;l<mGroupList.size();l++)
			{
				if(groupMembers!=null)
				{
					groupMembers.clear();
				}
				groupMembers=DatabaseManager.getInstance().
						getDeviceOfGroup(mGroupList.get(l)).getmDeviceList();
				for(int m=0;m<groupMembers.size();m++)
				{
					// Once every single device has been matched there is nothing left to strip, so
					// the member scan stops.
					if(singleDevices==null||singleDevices.size()==0)
					{
						break;
					}
					for(int n=0;n<singleDevices.size();n++)
					{
						// Each group member removes at most the first single device with the same
						// device index, and then the next member is checked.
						if(groupMembers.get(m).getDeviceIndex()==singleDevices.get(n).getDeviceIndex())
						{
							singleDevices.remove(n);
							break;
						}
					}
				}
				mdevList.add(mGroupList.get(l));
			}
			if(singleDevices!=null)
			{
				for(int n=0;n<singleDevices.size();n++)
				{
					if(singleDevices.get(n).getDeviceType()==10)
					{
						if(singleDevices.get(n).getSubDeviceType()<=5
								||singleDevices.get(n).getSubDeviceType()==15
								||singleDevices.get(n).getSubDeviceType()==14
								||singleDevices.get(n).getSubDeviceType()==22
								||singleDevices.get(n).getSubDeviceType()==53
								||singleDevices.get(n).getSubDeviceType()==54)
						{
							mdevList.add(singleDevices.get(n));
						}
					}
				}
			}
			if(groupMembers!=null)
			{
				groupMembers.clear();
			}
		}
		if(mGroupList!=null)
		{
			mGroupList.clear();
		}
		if(singleDevices!=null)
		{
			singleDevices.clear();
		}
	}
	/**
	 * Builds and sends one packet of the scene download: ipackindex 0 carries devices 0 to 9 and
	 * ipackindex 1 carries the rest. The reply handled in mHandler decides whether packet 1
	 * follows.
	 */
	private boolean sendSceneInforToPost(short mdevaddr,int indexsce,int ipackindex)
	{
		byte[] SSID=SysApplication.getInstance().getWifiSSID(SceneInputActivity.this);
		// A missing SSID only shows a tip; the method still goes on to subscribe and send.
		if(SSID==null)
		{
			DialogTip(getResources().getString(R.string.send_socket_null));
		}
		// Subscribed on every call because mHandler unsubscribes on each reply; the second packet
		// subscribes again here.
		SysApplication.getInstance()
		.subscibeEvent("SceneInputActivity", Event.EVENT_INPUT_SCENE, mHandler);
        SysApplication.getInstance().boolgetmode=true;
		int i_allnum=0;
		int i_currnum=0;
		if(mdevList==null)
		{
			GetSceneDevList(SSID);
		}
		// At most 20 devices are sent, so two packets of up to 10 devices each always cover them.
		if(mdevList.size()>20)
		{
			i_allnum=20;
		}else
		{
			i_allnum=mdevList.size();
			
		}
		// Example: 14 devices give i_allnum 14, so packet 0 carries 10 and packet 1 carries
		// 14-10=4. With 25 devices, i_allnum is capped at 20 and packet 1 carries 10.
		if(ipackindex==0)
		{
			if(i_allnum>10)
			{
				i_currnum=10;
			}else
			{
				i_currnum=i_allnum;
			}
		}else if(ipackindex==1)
		{
			i_currnum=i_allnum-10;
		}
		
		// 包头6字节，每个设备7字节，每包最多10个设备
		int senddatalen=6+7*i_currnum;
		byte[] sendData=new byte[senddatalen];
		// Header layout: knob address high byte then low byte, slot index, total device count,
		// packet index, and the number of devices in this packet.
		sendData[0]=(byte)(mdevaddr>>8);
		sendData[1]=(byte)(mdevaddr&0xff);
		sendData[2]=(byte)indexsce;
		sendData[3]=(byte)(i_allnum);
		sendData[4]=(byte)(ipackindex);
		sendData[5]=(byte)(i_currnum);
		// For packet 1 with 4 devices, i runs from 10 to 13 and j from 0 to 3. The records
		// therefore start at bytes 6, 13, 20 and 27 of a 34-byte buffer.
		for(int i=ipackindex*10,j=0;i<ipackindex*10+i_currnum;i++,j++)
		{
			sendDevUpdata(sendData,6+j*7,mdevList.get(i));
		}
		// The packet goes to the device found for the knob's parent index, using that device's
		// MAC, password, SSID, IDN, IP and port.
		Device dfathDevice=DatabaseManager.getInstance()
				.getFathDeviceFordevList(mKnob.getFathDevIndex());
		if(dfathDevice!=null)
		{
			//命令标识：0x7E
			DevicePacket packet = DevicePacket.createGatewayPacket((byte) 1, 
					(byte) 126, 
					(short) senddatalen, (short) 0, sendData);
			
			com.soldavel.hls.datadeal.Message msg = com.soldavel.hls.datadeal.Message.createMessage((byte) 1, packet,
					dfathDevice.getMacAddress(), dfathDevice.getPassword(), dfathDevice.getSSID(), dfathDevice.getIDN(), 
					dfathDevice.getIP(), dfathDevice.getPort(), SceneInputActivity.this);
            DeviceSocket.getInstance().send(msg);
		}else
		{
			// With no parent device nothing is sent, and the input-scene event is broadcast with 0
			// instead.
			SysApplication.getInstance()
			.broadcastEvent(Event.EVENT_INPUT_SCENE,0,null);
		}
		return true;
	}
	/**
	 * Writes one 7-byte device record at ibegin. The record holds the address high and low byte, a
	 * type code byte and four value bytes, all derived from the lighting bytes stored for this
	 * device in the scene.
	 */
	private void sendDevUpdata(byte[] sendData,int ibegin,Device device)
	{
		short devaddr=device.getDeviceAddress();
		sendData[ibegin]=(byte)(devaddr>>8);
		sendData[ibegin+1]=(byte)(devaddr&0xff);
		byte[] mdevstatic=
				DatabaseManager.getInstance().getScenelightingofDevice(device.getDeviceIndex(), scene.getSceneInfoIndex());
		// The stored bytes are read as signed values, so -63, -64 and -62 match the stored bytes
		// 0xC1, 0xC0 and 0xC2.
		int type=mdevstatic[0];
		int value1=mdevstatic[1];
		int value2=mdevstatic[2];
		int value3=mdevstatic[3];
		int value4=mdevstatic[4];
		// A subtype that matches no branch leaves bytes 2 to 6 of its record at zero, since a new
		// Java byte array starts out zeroed.
		if(device.getSubDeviceType()==3
				||device.getSubDeviceType()==99)
		{
			if(type==-63)
			{
				// For subtypes 3 and 99, a -63 entry whose first value is 3 and last value is
				// above 1 is sent as a 0x11 record carrying that last value. For example, stored
				// {-63,3,0,0,40} is sent as {0x11,40,0,0,1}.
				if(value1==3&&value4>1)
				{
					sendData[ibegin+2]=0x11;
					sendData[ibegin+3]=(byte)(value4);
					sendData[ibegin+4]=0;
					sendData[ibegin+5]=0;
					sendData[ibegin+6]=1;
				}else{
					sendData[ibegin+2]=-63;
					sendData[ibegin+3]=(byte)(value1);
					sendData[ibegin+4]=(byte)(value2);
					sendData[ibegin+5]=(byte)(value3);
					sendData[ibegin+6]=1;
				}
			}else
			{
				sendData[ibegin+2]=0x11;
				sendData[ibegin+3]=(byte)(value1);
				sendData[ibegin+4]=0;
				sendData[ibegin+5]=0;
				sendData[ibegin+6]=1;
			}
		}else if(device.getSubDeviceType()==14
				||device.getSubDeviceType()==110
				||device.getSubDeviceType()==22
				||device.getSubDeviceType()==53
				||device.getSubDeviceType()==54
				||device.getSubDeviceType()==149
				||device.getSubDeviceType()==150)
		{
			if(type==-64)
			{
				sendData[ibegin+2]=-64;
				sendData[ibegin+3]=(byte)(value1);
				sendData[ibegin+4]=(byte)(value2);
				sendData[ibegin+5]=(byte)(value3);
				sendData[ibegin+6]=(byte)(value4);
			}else if(type==-63)
			{
				sendData[ibegin+2]=-63;
				sendData[ibegin+3]=(byte)(value1);
				sendData[ibegin+4]=(byte)(value2);
				sendData[ibegin+5]=(byte)(value3);
				// Only subtype 22 keeps its fourth value in a -63 record; the other subtypes in
				// this branch send 1 in that byte.
				if(device.getSubDeviceType()==22)
				{
					sendData[ibegin+6]=(byte)(value4);
				}else
				{
					sendData[ibegin+6]=1;
				}
			}else if(type==17)//0x0011
			{
				sendData[ibegin+2]=0x11;
				sendData[ibegin+3]=(byte)(value1);
				sendData[ibegin+4]=(byte)(value2);
				sendData[ibegin+5]=0;
				sendData[ibegin+6]=1;
			}else
			{
				// Any other stored type is sent as 0xC2 with just the first value.
				sendData[ibegin+2]=(byte) 0xc2;
				sendData[ibegin+3]=(byte)(value1);
				sendData[ibegin+4]=0;
				sendData[ibegin+5]=0;
				sendData[ibegin+6]=1;
			}
		}else if(device.getSubDeviceType()==1
				||device.getSubDeviceType()==97)
		{
			if(type==-64)
			{
				sendData[ibegin+2]=-64;
				sendData[ibegin+3]=(byte)(value1);
				sendData[ibegin+4]=(byte)(value2);
				sendData[ibegin+5]=(byte)(value3);
				sendData[ibegin+6]=(byte)(value4);
			}else if(type==-63)
			{
				sendData[ibegin+2]=-63;
				sendData[ibegin+3]=(byte)(value1);
				sendData[ibegin+4]=(byte)(value2);
				sendData[ibegin+5]=(byte)(value3);
				sendData[ibegin+6]=1;
			}else
			{
				sendData[ibegin+2]=-62;
				sendData[ibegin+3]=(byte)(value1);
				sendData[ibegin+4]=0;
				sendData[ibegin+5]=0;
				sendData[ibegin+6]=1;
			}
		}else if(device.getSubDeviceType()==4
				||device.getSubDeviceType()==100)
		{
			if(type==-63)
			{
				sendData[ibegin+2]=-63;
				// For subtypes 4 and 100 the first value is remapped: 2 becomes 4, 3 becomes 5,
				// and anything else becomes 1.
				if(value1==2)
				{
					sendData[ibegin+3]=4;
				}else if(value1==3)
				{
					sendData[ibegin+3]=5;
				}else
				{
					sendData[ibegin+3]=1;
				}
				sendData[ibegin+4]=(byte)(value2);
				sendData[ibegin+5]=(byte)(value3);
				sendData[ibegin+6]=1;
			}else
			{
				sendData[ibegin+2]=0x11;
				sendData[ibegin+3]=(byte)(value1);
				sendData[ibegin+4]=(byte)(value2);
				sendData[ibegin+5]=0;
				sendData[ibegin+6]=1;
			}
		}else if(device.getSubDeviceType()==15
				||device.getSubDeviceType()==111)
		{
			sendData[ibegin+2]=0x11;
			sendData[ibegin+3]=(byte)(value1);
			sendData[ibegin+4]=0;
			sendData[ibegin+5]=0;
			sendData[ibegin+6]=1;
		}else if(device.getSubDeviceType()==5)
		{
			// 类型码取决于通道数
			if(device.getChannelInfo()==1)
			{
				sendData[ibegin+2]=48;
			}else if(device.getChannelInfo()==3)
			{
				sendData[ibegin+2]=52;
			}else
			{
				sendData[ibegin+2]=58;
			}
			sendData[ibegin+3]=(byte)(value1);
			sendData[ibegin+4]=0;
			sendData[ibegin+5]=0;
			sendData[ibegin+6]=1;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key does the same as the back button: it opens MainActivity with extra 1 and
		// closes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(SceneInputActivity.this,MainActivity.class);
			intent.putExtra("mainactivity", 1);
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			finish();
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	private void LoadKnobgalleryList()
	{
		// Only knobs whose parent device has the phone's current SSID are listed. With no SSID the
		// list stays empty and no gallery adapter is set.
		byte[] SSID=SysApplication.getInstance().getWifiSSID(SceneInputActivity.this);
		if(SSID!=null&&alldeviceList!=null&&alldeviceList.size()>0)
		{
			Device mfthDevice=null;
			for(int i=0;i<alldeviceList.size();i++)
			{
				if(alldeviceList.get(i).getDeviceType()==10
						&&alldeviceList.get(i).getSubDeviceType()==7)
				{
					mfthDevice=DatabaseManager.getInstance()
							.getFathDeviceFordevList(alldeviceList.get(i).getFathDevIndex());
					if(mfthDevice!=null&&mfthDevice.getSSID()!=null)
					{
						if(Arrays.equals(mfthDevice.getSSID(), SSID))
						{
							knobList.add(alldeviceList.get(i));
						}
					}
				}
			}
		}
		
		// With no knob listed, mKnob stays null, so the save button returns early.
		if(knobList!=null&&knobList.size()>0)
		{
			galleryAdapter=new MyGallery();
			gallery.setAdapter(galleryAdapter);
			gallery.setSelection(0);
			gallery.setUnselectedAlpha(0.3f);
			// The first knob is chosen before any selection event arrives.
			mKnob=knobList.get(0);
			gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Changing knob drops any slot pick, so saving without tapping a slot only
					// stores the slot edits.
					iselectindex=5;
					mKnob=knobList.get(position);
					// Looked up by the knob's own device index. When a record is found it replaces
					// mKnob, and its slots are the ones read here and saved later.
					Device mdDevice=DatabaseManager.getInstance()
							.getFathDeviceFordevList(mKnob.getDeviceIndex());
					if(mdDevice!=null)
					{
						mKnob=mdDevice;
					}
					// Without stored slots every slot of this knob starts empty.
					if(mKnob.getColorPosition()!=null)
					{
						int[] msceneindex=mKnob.getColorPosition();
						// Unpacks three ints into five shorts, high half first and then low half.
						// For example, {0x00030007, 0, 0x000C0000} gives slots 3, 7, 0, 0 and 12;
						// the low half of the third int is not used.
						scene1[0]=(short)(msceneindex[0]>>16);
						scene1[1]=(short)(msceneindex[0]&0xffff);
						scene1[2]=(short)(msceneindex[1]>>16);
						scene1[3]=(short)(msceneindex[1]&0xffff);
						scene1[4]=(short)(msceneindex[2]>>16);
					}else
					{
						scene1=new short[5];
					}
					for(int i=0;i<5;i++)
					{
						// An empty slot shows only its placeholder label, on the plain background.
						if(scene1[i]==0)
						{
							img_scene1[i].setVisibility(View.GONE);
							tv_scene1[i].setVisibility(View.GONE);
							tv_scene11[i].setVisibility(View.VISIBLE);
							scene_layout[i].setBackgroundResource(R.drawable.inputscene_item_bgr);
						}else
						{
							UpdataSceneImage(i, img_scene1[i], tv_scene1[i]);
						}
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Repeats the selection handling for a click on a gallery item.
					mKnob=knobList.get(position);
					Device mdDevice=DatabaseManager.getInstance()
							.getFathDeviceFordevList(mKnob.getDeviceIndex());
					if(mdDevice!=null)
					{
						mKnob=mdDevice;
					}
					iselectindex=5;
					if(mKnob.getColorPosition()!=null)
					{
						int[] msceneindex=mKnob.getColorPosition();
						scene1[0]=(short)(msceneindex[0]>>16);
						scene1[1]=(short)(msceneindex[0]&0xffff);
						scene1[2]=(short)(msceneindex[1]>>16);
						scene1[3]=(short)(msceneindex[1]&0xffff);
						scene1[4]=(short)(msceneindex[2]>>16);
					}else
					{
						scene1=new short[5];
					}
					for(int i=0;i<5;i++)
					{
						if(scene1[i]==0)
						{
							img_scene1[i].setVisibility(View.GONE);
							tv_scene1[i].setVisibility(View.GONE);
							tv_scene11[i].setVisibility(View.VISIBLE);
							scene_layout[i].setBackgroundResource(R.drawable.inputscene_item_bgr);
						}else
						{
							UpdataSceneImage(i, img_scene1[i], tv_scene1[i]);
						}
					}
				}
			});
		}
	}
	/**
	 * Adapter over knobList that shows each knob's name next to the same picture.
	 */
	class MyGallery extends BaseAdapter{
		@Override
		public int getCount() {
			return knobList.size();
		}
		@Override
		public Object getItem(int position) {
			return knobList.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Every item reports id 0; the listeners here use the position instead.
			return 0;
		}   
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null)
			{
				convertView=(LayoutInflater.from(SceneInputActivity.this)).inflate(R.layout.knob_induction, null);
			}
			ImageView img=(ImageView)convertView.findViewById(R.id.img_item_data);
			TextView tv=(TextView)convertView.findViewById(R.id.text_item_data);
			// Measures the view's current text with a default Paint, before the knob name is set,
			// and narrows the max width when that text is wider than the view.
			Rect r = new Rect();
			Paint paint = new Paint();
			paint.getTextBounds(tv.getText().toString(), 0, tv.getText().toString().length(), r);
			if (r.width() > tv.getWidth()) {
				tv.setMaxWidth((int)tv.getTextSize()- (r.width()-tv.getWidth()));
			} 
			img.setImageResource(R.drawable.post);
			tv.setText(knobList.get(position).getDeviceName());
			return convertView;
		}
	}
	/**
	 * Shared click listener for the back and save buttons, dispatched by view id.
	 */
	class WeightListening implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back_pairing:
				Intent intent = new Intent(SceneInputActivity.this,MainActivity.class);
				intent.putExtra("mainactivity", 1);
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				finish();
				break;
			case R.id.time_sequence:
				// Needs both an incoming scene and a chosen knob.
				if(scene==null||mKnob==null)
				{
					return;
				}
				if(mdialog!=null&&mdialog.isShowing())
				{
					mdialog.cancel();
					mdialog=null;
				}
				View view=inflater.inflate(R.layout.msg_dialog, null);
				Button btn_ok=(Button)view.findViewById(R.id.btn_ok);
				Button btn_no=(Button)view.findViewById(R.id.btn_cancel);
				TextView textinfor=(TextView)view.findViewById(R.id.textinfor);
				textinfor.setText(getResources().getString((R.string.post_tip)));
				btn_ok.setText(getResources().getString(R.string.save));
				mdialog = new Dialog(SceneInputActivity.this, R.style.Theme_dialog);  
				WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();
			    lp.dimAmount = 0.3f;  
			    mdialog.getWindow().setAttributes(lp);  
			    mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				mdialog.setContentView(view);
				mdialog.setCancelable(true);    
				mdialog.setCanceledOnTouchOutside(false); 
				mdialog.show();
				btn_no.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mdialog!=null&&mdialog.isShowing())
						{
							mdialog.cancel();
							mdialog=null;
						}
					}
				});
				btn_ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mdialog!=null&&mdialog.isShowing())
						{
							mdialog.cancel();
							mdialog=null;
						}
						// With a slot selected, the scene is downloaded starting at packet 0, and
						// saving waits for the reply. Otherwise the slot values are packed and
						// stored right away.
						if(iselectindex>=0&&iselectindex<5)
						{
							startProgressDialog();
							sendSceneInforToPost(mKnob.getDeviceAddress(), iselectindex,0);
						}else
						{
							// Packs the five shorts two per int, high half first. Masking with
							// 0xffff stops a negative short from filling the upper bits with ones.
							int iscene1=(scene1[0]&0xffff)<<16;
							iscene1|=(scene1[1]&0xffff);
							int iscene2=(scene1[2]&0xffff)<<16;
							iscene2|=(scene1[3]&0xffff);
							int iscene3=(scene1[4]&0xffff)<<16;
							mKnob.setColorPosition(new int[]{iscene1,iscene2,iscene3});
							DatabaseManager.getInstance().updateDevice(mKnob);
							
							Intent intent = new Intent(SceneInputActivity.this,MainActivity.class);
							intent.putExtra("mainactivity", 1);
							startActivity(intent);
							overridePendingTransition(R.anim.push_right_in,
									R.anim.push_right_out);
							finish();
						}
					}
				});
				break;
			default:
				break;
			}
	  	}
    }
	//接收数据
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Replies arrive as EVENT_INPUT_SCENE. When arg1 is 1, obj carries a 6-byte
			// acknowledgement; when arg1 is 0, the download failed.
			switch (msg.what) {
			case Event.EVENT_INPUT_SCENE:
				SysApplication.getInstance()
				.removeEvent("SceneInputActivity", Event.EVENT_INPUT_SCENE);
				SysApplication.getInstance().boolgetmode=false;
				if(msg.arg1==1)
				{
					byte[] devdata=(byte[])msg.obj;
					// Only a 6-byte reply from the chosen knob's address counts. Bytes 0 and 1
					// hold that address, high byte first; byte 3 holds the total count and byte 4
					// the packet index.
					if(devdata!=null&&devdata.length==6)
					{
						short devaddress=(short)((devdata[0]&0xff)<<8);
						devaddress=(short)(devaddress|(devdata[1]&0xff));
						if(devaddress==mKnob.getDeviceAddress())
						{
							boolean boolsucc=false;
							int iallnum=devdata[3];
							int icurrpck=devdata[4];
							// Example: with a total of 14, the acknowledgement of packet 0
							// triggers packet 1, and the acknowledgement with index 1 finishes.
							// With a total of 8, packet 0 finishes. Any other reply is ignored and
							// the progress dialog stays up.
							if(iallnum<=10&&icurrpck==0)
							{
								boolsucc=true;
							}else if(iallnum>10&&icurrpck==0)
							{
								sendSceneInforToPost(mKnob.getDeviceAddress(), iselectindex,1);
							}else if(iallnum>10&&icurrpck==1)
							{
								boolsucc=true;
							}
							if(boolsucc)
							{
								stopProgressDialog();
								//更新数据
								for(int i=0;i<scene1.length;i++)
								{
									if(i==iselectindex)
									{
										scene1[i]=scene.getSceneInfoIndex();
									}
								}
								iselectindex=5;
								int iscene1=(scene1[0]&0xffff)<<16;
								iscene1|=(scene1[1]&0xffff);
								int iscene2=(scene1[2]&0xffff)<<16;
								iscene2|=(scene1[3]&0xffff);
								int iscene3=(scene1[4]&0xffff)<<16;
								mKnob.setColorPosition(new int[]{iscene1,iscene2,iscene3});
								DatabaseManager.getInstance().updateDevice(mKnob);
								
								DialogTip(getResources().getString(R.string.sce_download_success));
								Intent intent = new Intent(SceneInputActivity.this,MainActivity.class);
								intent.putExtra("mainactivity", 1);
								startActivity(intent);
								overridePendingTransition(R.anim.push_right_in,
										R.anim.push_right_out);
								finish();
							}
						}
					}
				}else if(msg.arg1==0)
				{
					// On failure the slots stay unchanged, so the user can try the save again.
					stopProgressDialog();
					DialogTip(getResources().getString(R.string.sce_download_err));
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Marks isce as the selected slot and redraws all five slots.
	 */
	private void UpdataDownimage(final int isce)
	{
		iselectindex=isce;
		for(int i=0;i<5;i++)
		{
			if(i==isce)
			{
				UpdataImage(scene, i, img_scene1[i], tv_scene1[i]);
			}else
			{
				if(scene1[i]==0)
				{
					img_scene1[i].setVisibility(View.GONE);
					tv_scene1[i].setVisibility(View.GONE);
					tv_scene11[i].setVisibility(View.VISIBLE);
					scene_layout[i].setBackgroundResource(R.drawable.inputscene_item_bgr);
				}else
				{
					UpdataSceneImage(i, img_scene1[i], tv_scene1[i]);
				}
			}
		}
	}
	/**
	 * Finds by linear scan the scene whose index equals the slot's value. If none matches, mScene
	 * stays null and UpdataImage empties the slot.
	 */
	private void UpdataSceneImage(int isce,ImageView imageView,TextView textView)
	{
		Scene mScene = null;
		ArrayList<Scene> mSceList =DatabaseManager.getInstance().
				getSceneList().getSceneArrayList();
		for(int i=0;i<mSceList.size();i++)
		{
			if(mSceList.get(i).getSceneInfoIndex()==scene1[isce])
			{
				mScene=mSceList.get(i);
				break;
			}
		}
		UpdataImage(mScene, isce, imageView, textView);
	}
	/**
	 * Shows mScene in slot isce. When mScene is null it empties the slot instead, which also sets
	 * that slot's value in scene1 to 0.
	 */
	private void UpdataImage(Scene mScene, int isce,ImageView imageView,TextView textView) {
		if(mScene==null)
		{
			img_scene1[isce].setVisibility(View.GONE);
			tv_scene1[isce].setVisibility(View.GONE);
			tv_scene11[isce].setVisibility(View.VISIBLE);
			scene1[isce]=0;
			scene_layout[isce].setBackgroundResource(R.drawable.inputscene_item_bgr);
		}else
		{
			// Only the selected slot gets the clicked background.
			if(iselectindex==isce)
			{
				scene_layout[isce].setBackgroundResource(R.drawable.inputscene_item_bgr_click);
			}else
			{
				scene_layout[isce].setBackgroundResource(R.drawable.inputscene_item_bgr);
			}
			img_scene1[isce].setVisibility(View.VISIBLE);
			tv_scene1[isce].setVisibility(View.VISIBLE);
			tv_scene11[isce].setVisibility(View.GONE);
			// The picture file is the scene name plus .jpg under STR_SCENE_PATH; when it is
			// missing, a default picture is shown.
			String picturePath=new StringBuilder(String.valueOf(iWiFisConstants.STR_SCENE_PATH)).
					append(mScene.getSceneName()).append(".jpg").toString();
			File file = new File(picturePath);
			if(file.exists())
			{
				FileInputStream fileStream;
				try {
					fileStream = new FileInputStream(picturePath);
					Bitmap bm = BitmapFactory.decodeFileDescriptor(fileStream.getFD());
					if (bm != null) {
						// Measures the image view with unspecified specs to get its own size, then
						// crops and scales the bitmap to that size.
						int w = View.MeasureSpec.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED);
						int h = View.MeasureSpec.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED);
						img_scene1[isce].measure(w, h);
						int height = img_scene1[isce].getMeasuredHeight();// 高
						int width = img_scene1[isce].getMeasuredWidth();// 宽
						Bitmap btm = ThumbnailUtils.extractThumbnail(bm, width,
								height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						if (bm != null && !bm.isRecycled()) {
							bm.recycle();
							System.gc();
						}
						img_scene1[isce].setImageBitmap(btm);
					}
					fileStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}catch (OutOfMemoryError e) {
				}
			}else
			{
				img_scene1[isce].setImageResource(R.drawable.pic_broder);
			}
			Rect r = new Rect();
			Paint paint = new Paint();
			paint.getTextBounds(tv_scene1[isce].getText().toString(), 0, tv_scene1[isce].getText().toString().length(), r);
			if (r.width() > tv_scene1[isce].getWidth()) {
				tv_scene1[isce].setMaxWidth((int)tv_scene1[isce].getTextSize()- (r.width()-tv_scene1[isce].getWidth()));
			}
			tv_scene1[isce].setText(mScene.getSceneName());
		}
	}
	/**
	 * Shows message in a one-button dialog, replacing any dialog held in mdialog.
	 */
	private void DialogTip(String message)
	{
		if(mdialog!=null&&mdialog.isShowing())
		{
			mdialog.cancel();
			mdialog=null;
		}
		View view=inflater.inflate(R.layout.msg_dialog_ok, null);
		Button btn_ok=(Button)view.findViewById(R.id.btn_ok);
		TextView textinfor=(TextView)view.findViewById(R.id.textinfor);
		textinfor.setText(message);
		mdialog = new Dialog(SceneInputActivity.this, R.style.Theme_dialog);  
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
				if(mdialog!=null&&mdialog.isShowing())
				{
					mdialog.cancel();
					mdialog=null;
				}
			}
		});
	}
}
