/*
 * Lets the user bind target devices to a chosen device from knobList, and send those bindings, all
 * through one parent gateway. LoadKnobgalleryList keeps the devices of type 10 that have a listed
 * sub-type and belong to mFathDev, and shows them in one gallery. For sub-types with several keys
 * it shows a second gallery where a key is picked into curChann. Each selection reloads the
 * candidate list mDeviceList and the current bindings mDeviceOfCurrKnob. MyAdapter then shows a
 * tick on each bound row. Save compares the ticks with the stored knob-device table and sends a
 * gateway packet for each change through DeviceSocket. It updates the table, then waits for
 * EVENT_DATA_SENDFINISH in mHandler before showing a result dialog.
 */
package com.ValteNor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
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
import android.widget.ListView;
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

public class PairingActivity extends Activity {
/**
 * Top gallery over knobList, filled by KnobAdapter; its selection sets mKnob.
 */
Gallery gallery = null;
/**
 * Key picker, only made visible when the selected knob's sub-type gives a channelCount above 0.
 */
Gallery chann_gallery = null;
ChannelAdapter chann_adapter = null;
Button btn_back_pairing = null;
/**
 * Every device from DatabaseManager; only read while knobList is being built.
 */
ArrayList<Device> alldeviceList = null;
/**
 * Candidate target rows for the current knob and key. Each Device's isIschoose flag is what the
 * save loop reads to decide binding changes.
 */
ArrayList<Device> mDeviceList = null;
/**
 * Devices shown in the top gallery, filled once in LoadKnobgalleryList; positions in gallery and
 * list match.
 */
ArrayList<Device> knobList = null;
ListView mListView = null;
MyAdapter adapter = null;
KnobAdapter knobAdapter = null;
/**
 * Currently selected knob. It stays null when knobList ends up empty, and the save button then
 * returns without doing anything.
 */
Device mKnob = null;
/**
 * Parent gateway passed in as the "mFathDev" intent extra. Its index filters knobList and its MAC,
 * password, SSID, IDN, IP and port address every outgoing Message.
 */
Device mFathDev = null;
/**
 * Devices bound to mKnob on curChann, loaded from the database on each selection and then edited
 * in memory as rows are tapped; MyAdapter derives tick marks from it.
 */
ArrayList<Device> mDeviceOfCurrKnob = null;
/**
 * Flipped by each press of the test button in the success dialog. While true the test packet's
 * value bytes stay 0, so the first press after start sends zeros and the second sends the non-zero
 * values.
 */
boolean testOn = true;
Button btn_pair_save = null;
private CustomProgressDialog progressDialog = null;
Dialog mdialog = null;
LayoutInflater inflater = null;
/**
 * Key labels from R.array.channel_num_6, indexed by gallery position in ChannelAdapter.
 */
String[] strchannel6 = null;

/**
 * Number of keys of the selected knob; 0 means a single-key knob and keeps chann_gallery hidden.
 * Also the item count of ChannelAdapter.
 */
int channelCount = 0;
/**
 * Selected key number, 1 up to channelCount for multi-key knobs and 0 otherwise. It is the key
 * argument to every knob-device table call and is added to the knob address in binding packets.
 */
int curChann = 0;
/**
 * Maps a key-gallery position to a key number: position 0 gives 1, position 5 gives 6.
 */
int[] allChann = { 1, 2, 3, 4, 5, 6 };

	/**
	 * Sets up views, loads the device data, and builds the galleries. mFathDev must be read before
	 * LoadKnobgalleryList because the filter compares against its index.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pairing);
		SysApplication.getInstance().addActivity(this);
		// Kept for the dialogs built in DialogTip and pairsuccess.
		inflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
		findViewsById();
		// Both lists exist before LoadKnobgalleryList adds to knobList, and before the save
		// handler's null check reads mDeviceList.
		knobList = new ArrayList<Device>();
		mDeviceList = new ArrayList<Device>();
		// Opens the database here if nothing has done so yet, since every list below comes from
		// DatabaseManager.
		if (DatabaseManager.getInstance().mDBHelper == null) {
			DatabaseManager.getInstance().DatabaseInit(this);
		}
		mFathDev = (Device) getIntent().getSerializableExtra("mFathDev");
		alldeviceList = DatabaseManager.getInstance().getDeviceList().getmDeviceList();
		LoadKnobgalleryList();
		// Loaded after the galleries are built; channelCount is still 0 here, so ChannelAdapter
		// requests no labels yet.
		strchannel6 = getResources().getStringArray(R.array.channel_num_6);
		WeightListening();
	}
	 /**
	  * Reuses the dialog if one is already open, otherwise creates one with the R.string.deal
	  * message.
	  */
	 private void startProgressDialog(){
		  if (progressDialog == null){
			  progressDialog = CustomProgressDialog.createDialog(this);
			  progressDialog.setMessage(getResources().getString(R.string.deal));
		  }
		     progressDialog.show();
	    }
	 /**
	  * Clears the reference so the next start creates a new dialog.
	  */
	 private void stopProgressDialog(){
		  if (progressDialog != null){
		      progressDialog.dismiss();
		      progressDialog = null;
		  }
	    }
	/**
	 * Unsubscribes mHandler so no send-finished event reaches this activity after it is gone, and
	 * dismisses any open dialogs before dropping references.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SysApplication.getInstance().removeEvent("PairingActivity", Event.EVENT_DATA_SENDFINISH);
		adapter = null;
		mListView = null;
		mKnob = null;
		if (mdialog != null) {
			mdialog.dismiss();
		}
		mdialog = null;
		stopProgressDialog();
		knobAdapter = null;
		alldeviceList = null;
		mDeviceList = null;
		knobList = null;
		mDeviceOfCurrKnob = null;
		strchannel6 = null;
		System.gc();
	}

	private void findViewsById() {
		gallery = (Gallery) findViewById(R.id.pairing_gallery);
		chann_gallery = (Gallery) findViewById(R.id.channa_layout);
		btn_back_pairing = (Button) findViewById(R.id.btn_back_pairing);
		mListView = (ListView) findViewById(R.id.pairing_listview);
		btn_pair_save = (Button) findViewById(R.id.btn_pair_save);
	}
	/**
	 * Both buttons get their own instance of the click dispatcher class below, which has the same
	 * name as this method.
	 */
	private void WeightListening() {
		btn_back_pairing.setOnClickListener(new WeightListening());
		btn_pair_save.setOnClickListener(new WeightListening());
	}
	/**
	 * Routes clicks by view id: back returns to MainActivity, save sends binding changes for the
	 * current knob and key.
	 */
	class WeightListening implements View.OnClickListener{
	    @Override
	    public void onClick(View v) {
	        switch (v.getId()) {
	        case R.id.btn_back_pairing:
	        	// Same return path as the hardware back key in onKeyDown: opens MainActivity with
	        	// extra "mainactivity" set to 0, plays the slide animation, and finishes.
	        	Intent intent = new Intent(PairingActivity.this,MainActivity.class);
                intent.putExtra("mainactivity", 0);
                startActivity(intent);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                finish();
	        	break;
	        case R.id.btn_pair_save:
	        	// Nothing can be saved until a knob has been selected.
	        	if(mKnob == null || mDeviceList == null)
				{
					return ;
				}
				// Registers for the finish event before any packet is sent, so mHandler is
				// listening by the time sending completes.
				SysApplication.getInstance().subscibeEvent("PairingActivity", Event.EVENT_DATA_SENDFINISH, mHandler);
				// PacketNum counts the packets sent by this save; it starts at zero so the check
				// after the loops can tell whether anything was sent.
				SysApplication.getInstance().PacketNum = 0;
				// Two passes over the rows. Pass j == 0 looks at unticked rows that are still
				// bound and marks them for removal (2). Pass j == 1 looks at ticked rows that are
				// not bound yet and marks them for adding (1). So all removals are sent before any
				// addition.
				for (int j = 0; j < 2; j++)
				{
					for (int i = 0; i < mDeviceList.size(); i++)
					{
						// Stays 0 when the tick already matches the table. For example, a ticked
						// row whose binding SelectKnobDeviceTable already finds produces no
						// packet.
						int bindingChange = 0;
						if(j == 1)
						{
							if(!mDeviceList.get(i).isIschoose())
							{
								continue;
							}
							if(!DatabaseManager.getInstance().SelectKnobDeviceTable(mKnob, (byte)curChann, mDeviceList.get(i).getDeviceIndex()))
							{	
								bindingChange = 1;
							}
						}
						else
						{
							if(mDeviceList.get(i).isIschoose())
							{
								continue;
							}
							if(DatabaseManager.getInstance().SelectKnobDeviceTable(mKnob, (byte)curChann, mDeviceList.get(i).getDeviceIndex()))
							{	
								bindingChange = 2;
							}
						}
						if(bindingChange > 0)
						{
							// Payload layout: [0..1] target address, [2] type code, [3..4] source
							// address taken from the knob (possibly offset by key), [5] target
							// key, [6] left 0. Addresses are sent high byte first.
							byte[] params = new byte[7];
							// Example: target address 0x1234 gives params[0] = 0x12 and params[1]
							// = 0x34.
							params[0] = (byte) ((mDeviceList.get(i).getDeviceAddress() >> 8) & 0xFF);
							params[1] = (byte) ((mDeviceList.get(i).getDeviceAddress()) & 0xFF);
							// The knob's sub-type chooses params[2] and the source address. A
							// sub-type not matched by any branch leaves params[2..4] at 0.
							if (mKnob.getSubDeviceType() == 8)
							{		
								params[2] = 3;
								params[3] = (byte) ((mKnob.getDeviceAddress() >> 8) & 0xFF);
								params[4] = (byte) ((mKnob.getDeviceAddress()) & 0xFF);
							}
							else if (mKnob.getSubDeviceType() == 9)
							{
								params[2] = 4;
								params[3] = (byte) ((mKnob.getDeviceAddress() >> 8) & 0xFF);
								params[4] = (byte) ((mKnob.getDeviceAddress()) & 0xFF);
							}
							else if (mKnob.getSubDeviceType() == 82)
							{
								params[2] = 15;
								params[3] = (byte) ((mKnob.getDeviceAddress() >> 8) & 0xFF);
								params[4] = (byte) ((mKnob.getDeviceAddress()) & 0xFF);
							}
							else if(mKnob.getSubDeviceType() == 13 || mKnob.getSubDeviceType() == 22)//rgb
							{	
								// For knob sub-types 13 and 22, target sub-types 110 and 14 both
								// map to code 14. Any other target sub-type gives the code itself.
								if(mDeviceList.get(i).getSubDeviceType() == 110)
								{			
									params[2] = 14;
								}
								else if(mDeviceList.get(i).getSubDeviceType() == 14)
								{			
									params[2] = 14;
								}
								else
								{
									// Codes above 96 are shifted down by 96, so 97 becomes 1 and
									// 100 becomes 4; MyAdapter shows 97..100 and 1..4 as the group
									// and device icons at the same array offsets.
									if (mDeviceList.get(i).getSubDeviceType() > 96)
									{		
										params[2] = (byte) (mDeviceList.get(i).getSubDeviceType() - 96);
									}
									else
									{
										params[2] = (byte) (mDeviceList.get(i).getSubDeviceType());
									}
								}
								// Sub-type 13 uses the knob address as is; sub-type 22 uses the
								// address plus one, so 0x0100 becomes 0x0101.
								if(mKnob.getSubDeviceType() ==  13)
								{			
									params[3] = (byte) ((mKnob.getDeviceAddress() >> 8) & 0xFF);
									params[4] = (byte) ((mKnob.getDeviceAddress()) & 0xFF);
								}
								else
								{
									params[3] = (byte) (((mKnob.getDeviceAddress() + 1) >> 8) & 0xFF);
									params[4] = (byte) (((mKnob.getDeviceAddress() + 1)) & 0xFF);
								}
							}
							else if (mKnob.getSubDeviceType() == 5) // 吸顶
							{
								// With channel info 3 the code is always 4; otherwise it comes
								// from the target's sub-type, as in the branch above.
								if (mKnob.getChannelInfo() == 3)
								{		
									params[2] = 4;
								}
								else
								{
									if (mDeviceList.get(i).getSubDeviceType() > 96)
									{		
										params[2] = (byte) (mDeviceList.get(i).getSubDeviceType() - 96);
									}
									else
									{
										params[2] = (byte) (mDeviceList.get(i).getSubDeviceType());
									}
								}
								params[3] = (byte) ((mKnob.getDeviceAddress() >> 8) & 0xFF);
								params[4] = (byte) ((mKnob.getDeviceAddress()) & 0xFF);
							}
							else if (mKnob.getSubDeviceType() == 7) // 遥控器
							{
								// Targets of sub-type 110 or 14 get code 14 and targets of
								// sub-type 22 get 22. Every other target takes the knob's own
								// channel info as its code.
								if(mDeviceList.get(i).getSubDeviceType() == 110)
								{			
									params[2] = 14;
								}
								else if(mDeviceList.get(i).getSubDeviceType() == 14)
								{			
									params[2] = 14;
								}
								else if(mDeviceList.get(i).getSubDeviceType() == 22)
								{			
									params[2] = 22;
								}
								else
								{
									params[2] = (byte) (mKnob.getChannelInfo());
								}
								// With channel info 3, curChann is clamped to 1..3 and picks the
								// source address: knob address 0x0200 with key 2 gives 0x0201. The
								// clamp writes the field, so later rows and the table update below
								// use the clamped key.
								if (mKnob.getChannelInfo() == 3)
								{
									if (curChann < 1)// 排除特殊情况
									{
										curChann = 1;
									}
									else if (curChann > 3)
									{
										curChann = 3;
									}
									short devaddr = mKnob.getDeviceAddress();
									devaddr = (short) ((devaddr + curChann - 1));
									params[3] = (byte) ((devaddr >> 8) & 0xFF);
									params[4] = (byte) ((devaddr) & 0xFF);
								}
								else
								{
									params[3] = (byte) ((mKnob.getDeviceAddress() >> 8) & 0xFF);
									params[4] = (byte) ((mKnob.getDeviceAddress()) & 0xFF);
								}
							}
							else if (mKnob.getSubDeviceType() == 6 || mKnob.getSubDeviceType() == 43
									 || mKnob.getSubDeviceType() == 44|| mKnob.getSubDeviceType() == 83
									 || mKnob.getSubDeviceType() == 62|| mKnob.getSubDeviceType() == 63
									 || mKnob.getSubDeviceType() == 64|| mKnob.getSubDeviceType() == 72)// 面板
							{
								// Multi-key branch: the code comes from the target, and ichn is
								// the key count for the knob's sub-type, 6 unless a branch below
								// lowers it.
								if (mDeviceList.get(i).getSubDeviceType() > 96)
								{		
									params[2] = (byte) (mDeviceList.get(i).getSubDeviceType() - 96);
								}
								else
								{
									params[2] = (byte) (mDeviceList.get(i).getSubDeviceType());
								}
								// 面板按键数
								int ichn = 6;
								if (mKnob.getSubDeviceType() == 43)
								{
									ichn = 3;
								}
								else if(mKnob.getSubDeviceType() == 44)
								{
									ichn = 4;
								}
								else if(mKnob.getSubDeviceType() == 83)
								{
									ichn = 2;
								}
								else if(mKnob.getSubDeviceType() == 62)
								{
									ichn = 1;
								}
								else if(mKnob.getSubDeviceType() == 63)
								{
									ichn = 2;
								}
								else if(mKnob.getSubDeviceType() == 64)
								{
									ichn = 3;
								}
								else if(mKnob.getSubDeviceType() == 72)
								{
									ichn = 6;
								}
								// Clamps the key into 1..ichn. For example, sub-type 44 (4 keys)
								// with curChann 6 is clamped to 4, and the source address becomes
								// knob address + 3.
								if (curChann < 1)// 排除特殊情况
								{
									curChann = 1;
								}
								else if (curChann > ichn)
								{
									curChann = ichn;
								}
								// The sum is cast back to a 16-bit short and wraps: 0x7FFF + 1
								// becomes -32768, and the masks still produce bytes 0x80, 0x00.
								short devaddr = mKnob.getDeviceAddress();
								devaddr = (short) ((devaddr + curChann - 1));
								params[3] = (byte) ((devaddr >> 8) & 0xFF);
								params[4] = (byte) ((devaddr) & 0xFF);
							}
							// Targets of sub-type 53 or 149 send their own channel info clamped to
							// 1..3, and 54 or 150 clamp to 1..4. The byte cast happens before
							// clamping, so channel info 200 becomes -56 and is clamped up to 1.
							if((mDeviceList.get(i).getSubDeviceType() == 53) || (mDeviceList.get(i).getSubDeviceType() == 149))
							{
								byte cchan = (byte) mDeviceList.get(i).getChannelInfo();
								if (cchan < 1)// 排除特殊情况
								{
									cchan = 1;
								}
								else if (cchan > 3)
								{
									cchan = 3;
								}
								params[5] = cchan;
							}
							else if((mDeviceList.get(i).getSubDeviceType() == 54) || (mDeviceList.get(i).getSubDeviceType() == 150))
							{
								byte cchan = (byte) mDeviceList.get(i).getChannelInfo();
								if (cchan < 1)// 排除特殊情况
								{
									cchan = 1;
								}
								else if (cchan > 4)
								{
									cchan = 4;
								}
								params[5] = cchan;
							}
							else
							{
								params[5] = (byte) 0;
							}
							// The command byte marks the direction: 0xA3 goes with adding a
							// binding, 0xA1 with removing one.
							byte command = 0;
							if(bindingChange == 1)
							{
								command = (byte) 0xA3;
							}
							else if(bindingChange == 2)
							{
								command = (byte) 0xA1;
							}
							// Gateway packet with 1 as its first field, the chosen command, the
							// payload length of 7, and 0 as its fourth field.
							DevicePacket packet = DevicePacket.createGatewayPacket((byte) 1, command, (short) params.length, (short) 0, params);
							// Every packet goes to the parent gateway's connection details;
							// setDeviceAddress below tags it with the target's address.
							com.soldavel.hls.datadeal.Message msg = com.soldavel.hls.datadeal.Message.createMessage((byte) 1, packet, mFathDev.getMacAddress(),
									mFathDev.getPassword(), mFathDev.getSSID(), mFathDev.getIDN(),
									mFathDev.getIP(), mFathDev.getPort(), PairingActivity.this);
							msg.setDeviceAddress(mDeviceList.get(i).getDeviceAddress());
							DeviceSocket.getInstance().send(msg);
							// Counted per send; a non-zero total after the loops means the screen
							// waits for EVENT_DATA_SENDFINISH.
							SysApplication.getInstance().PacketNum++;
							// The table is changed right after the send, without waiting for any
							// reply, so the next save compares against the new state.
							if(bindingChange == 1)
							{
								DatabaseManager.getInstance().AddKnobDeviceTable(mKnob, (byte)curChann, mDeviceList.get(i).getDeviceIndex());
							}
							else if(bindingChange == 2)
							{
								DatabaseManager.getInstance().DelKnobDeviceTable(mKnob, (byte)curChann, mDeviceList.get(i).getDeviceIndex());
							}
						}
					}
				}
				// When nothing changed, nothing was sent and no finish event will arrive, so
				// success is shown at once. The subscription made above stays registered until the
				// next event or onDestroy.
				if (SysApplication.getInstance().PacketNum != 0)
				{
					startProgressDialog();
				}
				else
				{
					pairsuccess();
				}
	        	break;
	        }
	    }
	}
	/**
	 * Receives EVENT_DATA_SENDFINISH through the subscription made when saving. It unsubscribes
	 * first so each save shows one result, then closes the progress dialog.
	 */
	public Handler mHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case Event.EVENT_DATA_SENDFINISH:
				SysApplication.getInstance().removeEvent("PairingActivity", Event.EVENT_DATA_SENDFINISH);
				stopProgressDialog();
				// Skips the dialog while the activity is finishing, since a Dialog needs a live
				// window.
				if(!isFinishing())
				{
					pairsuccess();
				}
				break;
			}
		}
	};
	/**
	 * Shows a one-button message dialog. Any dialog already held in mdialog is cancelled first, so
	 * only one is tracked at a time. The window behind is dimmed to 0.3, and back cancels the
	 * dialog while an outside touch does not.
	 */
	private void DialogTip(String message){
		if (mdialog != null && mdialog.isShowing()){
		    mdialog.cancel();
		    mdialog = null;
		}
		View mView = inflater.inflate(R.layout.msg_dialog_ok, null);
		Button btn_ok = (Button) mView.findViewById(R.id.btn_ok);
		TextView textinfor = (TextView) mView.findViewById(R.id.textinfor);
		textinfor.setText(message);
		mdialog = new Dialog(PairingActivity.this, R.style.Theme_dialog);
		WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();
		lp.dimAmount = 0.3f;
		mdialog.getWindow().setAttributes(lp);
		mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mdialog.setContentView(mView);
		mdialog.setCancelable(true);
		mdialog.setCanceledOnTouchOutside(false);
		mdialog.show();
		// OK closes the dialog and clears mdialog so the next dialog starts fresh.
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				if (mdialog != null && mdialog.isShowing()){
				    mdialog.cancel();
				    mdialog = null;
				}
			}
		});
	}
	/**
	 * Shows the result of a save. Knob sub-types 5, 6, 43, 44, 63, 64, 72 and 83, and sub-type 7
	 * with channel info 3, get only a message. All other sub-types, such as 8, 9, 13, 22, 62 and
	 * 82, get a two-button dialog whose second button is relabelled R.string.test_text and sends a
	 * test packet.
	 */
	private void pairsuccess()
	{
		if(mKnob.getSubDeviceType() == 5 || mKnob.getSubDeviceType() == 6
			|| mKnob.getSubDeviceType() == 44 || mKnob.getSubDeviceType() == 43
			|| mKnob.getSubDeviceType() == 83 || mKnob.getSubDeviceType() == 63
			|| mKnob.getSubDeviceType() == 64 || mKnob.getSubDeviceType() == 72){
			DialogTip(getResources().getString(R.string.pair_succ));
		}
		else if(mKnob.getSubDeviceType() == 7 && mKnob.getChannelInfo() == 3)
		{
			DialogTip(getResources().getString(R.string.pair_succ));
		}
		else
		{
			// Replaces any open dialog, the same way DialogTip does.
			if (mdialog != null && mdialog.isShowing()){
			    mdialog.cancel();
			    mdialog = null;
			}
			View mView = inflater.inflate(R.layout.msg_dialog, null);
			Button btn_ok = (Button) mView.findViewById(R.id.btn_ok);
			Button btn_no = (Button) mView.findViewById(R.id.btn_cancel);
			btn_no.setText(getResources().getString(R.string.test_text));
			TextView textinfor = (TextView) mView.findViewById(R.id.textinfor);
			textinfor.setText(getResources().getString(R.string.pair_succ));
			mdialog = new Dialog(PairingActivity.this, R.style.Theme_dialog);
			WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();
			lp.dimAmount = 0.3f;
			mdialog.getWindow().setAttributes(lp);
			mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			mdialog.setContentView(mView);
			mdialog.setCancelable(true);
			mdialog.setCanceledOnTouchOutside(false);
			mdialog.show();
			btn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					if (mdialog != null && mdialog.isShowing()){
					    mdialog.cancel();
					    mdialog = null;
					}
				}
			});
			btn_no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					// With no bindings on the current knob and key, a press only flips testOn and
					// sends nothing.
					if (mDeviceOfCurrKnob == null || mDeviceOfCurrKnob.size() <= 0)
					{
						// testOn alternates on every press, so presses alternate between the two
						// packet variants below.
						testOn = !testOn;
						return ;
					}
					// Test packet layout: [0] command, [1..2] values (left at 0 while testOn is
					// true), [8..9] knob address, high byte first. Other bytes stay 0.
					byte[] params = new byte[10];
					// The knob address is written into bytes 8..9 for every sub-type, with the
					// high byte first.
					short devaddr = mKnob.getDeviceAddress();
					params[8] = (byte) ((devaddr >> 8) & 0xFF);
					params[9] = (byte) ((devaddr) & 0xFF);
					// The knob's sub-type chooses the command byte in params[0] and which value
					// bytes get set while testOn is false. Sub-type 82 puts 1 in params[1], and 8
					// and 62 put 100 there.
					if (mKnob.getSubDeviceType() == 8 // 手拉
							|| mKnob.getSubDeviceType() == 62 || mKnob.getSubDeviceType() == 82)
					{
						params[0] = 0x11;
						if (!testOn)// 开
						{
							if(mKnob.getSubDeviceType() == 82){
								params[1] = (byte) 1;
							}
							else{
								params[1] = (byte) 100;
							}
						}
					}
					else if (mKnob.getSubDeviceType() == 9) // 温控
					{
						params[0] = 0x11;
						if (!testOn)// 开
						{
							params[1] = (byte) 100;
							params[2] = (byte) 100;
						}
					}
					else if (mKnob.getSubDeviceType() == 13 || mKnob.getSubDeviceType() == 22)
					{
						params[0] = (byte) 0xC2;
						if (!testOn)// 开
						{
							params[1] = (byte) 1;
						}
					}
					else if (mKnob.getSubDeviceType() == 7) // 遥控器
					{
						// Sub-type 7 with channel info other than 1 or 4 leaves params[0] at 0.
						if (mKnob.getChannelInfo() == 1)
						{
							params[0] = (byte) 0xC2;
							if (!testOn)// 开
							{
								params[1] = (byte) 1;
							}
						}
						else if(mKnob.getChannelInfo() == 4)
						{
							params[0] = 0x11;
							if (!testOn)// 开
							{
								params[1] = (byte) 100;
								params[2] = (byte) 100;
							}
						}
					}
					// Sent with 1 as the second packet field and a length of 10, through the
					// parent gateway. Unlike the save packets, it sets no device address and does
					// not change PacketNum.
					DevicePacket packet = DevicePacket.createGatewayPacket((byte) 1, (byte) 1, (short) params.length, (short) 0, params);
					com.soldavel.hls.datadeal.Message msg = com.soldavel.hls.datadeal.Message.createMessage((byte) 1,
							packet, mFathDev.getMacAddress(), mFathDev.getPassword(), mFathDev.getSSID(), mFathDev.getIDN(), mFathDev.getIP(), mFathDev.getPort(), PairingActivity.this);
					DeviceSocket.getInstance().send(msg);
					// Flipped after sending, so the next press sends the other variant.
					testOn = !testOn;
				}
			});
		}
	}
	/**
	 * The back key follows the same path as the back button; super.onKeyDown still runs
	 * afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	            Intent intent = new Intent(PairingActivity.this,MainActivity.class);
                intent.putExtra("mainactivity", 0);
                startActivity(intent);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                finish();
	        }
	        return super.onKeyDown(keyCode, event);
	}
	/**
	 * Builds knobList and both adapters, and installs the four gallery listeners. This only
	 * happens when getWifiSSID returns non-null. With a null SSID or no matching devices, the
	 * galleries get no adapter and mKnob stays null, so saving does nothing.
	 */
	private void LoadKnobgalleryList() {
		byte[] SSID = SysApplication.getInstance().getWifiSSID(this);
		if (SSID != null) {
			if (alldeviceList != null && alldeviceList.size() > 0) {
				for (int i = 0; i < alldeviceList.size(); i++) {
					// Keeps devices of type 10 that have one of the listed sub-types and whose
					// parent index equals mFathDev's.
					if (alldeviceList.get(i).getDeviceType() == 10) {
						if (alldeviceList.get(i).getSubDeviceType() == 22// rgbcw
								|| alldeviceList.get(i).getSubDeviceType() == 8
								|| alldeviceList.get(i).getSubDeviceType() == 9
								|| alldeviceList.get(i).getSubDeviceType() == 13
								|| alldeviceList.get(i).getSubDeviceType() == 43 || alldeviceList.get(i).getSubDeviceType() == 44 
								|| alldeviceList.get(i).getSubDeviceType() == 82 || alldeviceList.get(i).getSubDeviceType() == 83 
								|| alldeviceList.get(i).getSubDeviceType() == 62 || alldeviceList.get(i).getSubDeviceType() == 63
								|| alldeviceList.get(i).getSubDeviceType() == 64 || alldeviceList.get(i).getSubDeviceType() == 72// 面板
								|| alldeviceList.get(i).getSubDeviceType() == 7 
								|| alldeviceList.get(i).getSubDeviceType() == 6 // 面板
								|| alldeviceList.get(i).getSubDeviceType() == 5) {// 吸顶
							if (alldeviceList.get(i).getFathDevIndex() == mFathDev.getDeviceIndex()) {
								// Sub-type 5 with channel info 3 is only added when
								// getLightToningListYesorno accepts it; every other match is added
								// directly.
								if(alldeviceList.get(i).getSubDeviceType() == 5 
										&& alldeviceList.get(i).getChannelInfo() == 3
										)
								{
									if(DatabaseManager.getInstance().getLightToningListYesorno(alldeviceList.get(i)))
									{
										knobList.add(alldeviceList.get(i));
									}
								}
								else
								{
									knobList.add(alldeviceList.get(i));
								}
							}
						}
					}
				}
			}
			// The key gallery gets an adapter now but stays hidden until a multi-key knob is
			// selected; unselected items are drawn more faint in it (0.1) than in the knob gallery
			// (0.3).
			if(knobList != null && knobList.size() > 0)
			{
				chann_adapter = new ChannelAdapter();
				chann_gallery.setAdapter(chann_adapter);
				chann_gallery.setSelection(0);
				chann_gallery.setUnselectedAlpha(0.1f);
				chann_gallery.setVisibility(View.GONE);
				
				knobAdapter = new KnobAdapter();
				gallery.setAdapter(knobAdapter);
				gallery.setSelection(0);
				gallery.setUnselectedAlpha(0.3f);
				
				// Sets the first knob and its key-0 bindings so that a save made before any
				// selection event still has a knob. The listeners below recompute both on each
				// selection.
				mKnob = knobList.get(0);
				mDeviceOfCurrKnob = DatabaseManager.getInstance().getDeviceOfKnob(knobList.get(0), 0).getmDeviceList();
				// On a key change: maps the position to a key number, redraws the labels, and
				// reloads the candidates for the knob's sub-type. It then reloads the bindings for
				// that key and rebuilds the row list. Sub-types not listed here keep the previous
				// mDeviceList.
				chann_gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
				{
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) 
					{
						curChann = allChann[arg2];
						if (chann_adapter != null)
						{
							chann_adapter.notifyDataSetChanged();
						}
						else
						{
							chann_adapter = new ChannelAdapter();
							chann_gallery.setAdapter(chann_adapter);
						}
						if(mKnob.getSubDeviceType() == 7 && mKnob.getChannelInfo() == 3)
						{
							mDeviceList = DatabaseManager.getInstance().getLightToningListOfSingle(mKnob).getmDeviceList();
						}
						else if(mKnob.getSubDeviceType() == 43)
						{
							mDeviceList = DatabaseManager.getInstance().getLightToningList(mKnob).getmDeviceList();
						}
						else if(mKnob.getSubDeviceType() == 6 || mKnob.getSubDeviceType() == 44)
						{
							mDeviceList = DatabaseManager.getInstance().getLightToningListOfSingle(mKnob).getmDeviceList();
						}
						else if(mKnob.getSubDeviceType() == 83)
						{
							mDeviceList = DatabaseManager.getInstance().getLightToningListOfCurtain(mKnob).getmDeviceList();
						}
						else if(mKnob.getSubDeviceType() == 63 || mKnob.getSubDeviceType() == 64 || mKnob.getSubDeviceType() == 72)
						{
							mDeviceList = DatabaseManager.getInstance().getLightToningListOfSwitchcontrol(mKnob,false).getmDeviceList();
						}
						mDeviceOfCurrKnob = DatabaseManager.getInstance().getDeviceOfKnob(mKnob, curChann).getmDeviceList();
						// The old adapter is detached first, so an empty candidate list leaves the
						// rows blank instead of showing the previous knob's devices.
						if (adapter != null) {
							adapter = null;
							mListView.setAdapter(null);
						}
						if (mDeviceList != null && mDeviceList.size() > 0) 
						{
							adapter = new MyAdapter(mKnob);
							mListView.setAdapter(adapter);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
				// A tap runs the same reload as a selection, so tapping the key that is already
				// selected still refreshes the list.
				chann_gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() 
				{
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) 
					{
						curChann = allChann[arg2];
						if (chann_adapter != null)
						{
							chann_adapter.notifyDataSetChanged();
						}
						else
						{
							chann_adapter = new ChannelAdapter();
							chann_gallery.setAdapter(chann_adapter);
						}
						if(mKnob.getSubDeviceType() == 7 && mKnob.getChannelInfo() == 3)
						{
							mDeviceList = DatabaseManager.getInstance().getLightToningListOfSingle(mKnob).getmDeviceList();
						}
						else if(mKnob.getSubDeviceType() == 43)
						{
							mDeviceList = DatabaseManager.getInstance().getLightToningList(mKnob).getmDeviceList();
						}
						else if(mKnob.getSubDeviceType() == 6 || mKnob.getSubDeviceType() == 44)
						{
							mDeviceList = DatabaseManager.getInstance().getLightToningListOfSingle(mKnob).getmDeviceList();
						}
						else if(mKnob.getSubDeviceType() == 83)
						{
							mDeviceList = DatabaseManager.getInstance().getLightToningListOfCurtain(mKnob).getmDeviceList();
						}
						else if(mKnob.getSubDeviceType() == 63 || mKnob.getSubDeviceType() == 64 || mKnob.getSubDeviceType() == 72)
						{
							mDeviceList = DatabaseManager.getInstance().getLightToningListOfSwitchcontrol(mKnob,false).getmDeviceList();
						}
						mDeviceOfCurrKnob = DatabaseManager.getInstance().getDeviceOfKnob(mKnob, curChann).getmDeviceList();
						if (adapter != null) {
							adapter = null;
							mListView.setAdapter(null);
						}
						if (mDeviceList != null && mDeviceList.size() > 0) 
						{
							adapter = new MyAdapter(mKnob);
							mListView.setAdapter(adapter);
						}
					}
				}
				);
				// On a knob change: sets mKnob and channelCount, then either shows the key gallery
				// or loads the list directly for a single-key knob.
				gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
				{
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) 
					{
						// Picking a knob resets the channel view. channelCount is the key count for
						// multi-channel knobs and 0 for all others. It must not exceed 6, the size
						// of allChann.
						mKnob = knobList.get(arg2);
						channelCount = 0;
						if(mKnob.getSubDeviceType() == 7 && mKnob.getChannelInfo() == 3)
						{
							channelCount = 3;
						}
						else if(mKnob.getSubDeviceType() == 6 || mKnob.getSubDeviceType() == 72)
						{
							channelCount = 6;
						}
						else if(mKnob.getSubDeviceType() == 43 || mKnob.getSubDeviceType() == 64)
						{
							channelCount = 3;
						}
						else if(mKnob.getSubDeviceType() == 44 )
						{
							channelCount = 4;
						}
						else if(mKnob.getSubDeviceType() == 83 || mKnob.getSubDeviceType() == 63)
						{
							channelCount = 2;
						}
						// Multi-key knobs start on key 1, and the key gallery gets a new adapter
						// so getCount picks up the new channelCount. The candidate list is not
						// reloaded here; the key gallery listeners do that.
						if(channelCount > 0)
						{
							curChann = 1;
							chann_gallery.setVisibility(View.VISIBLE);
							if (chann_adapter != null) {
								chann_adapter = null;
								chann_gallery.setAdapter(null);
							}
							chann_adapter = new ChannelAdapter();
							chann_gallery.setAdapter(chann_adapter);
						}
						else
						{
							// Single-key knobs use key 0. Candidates are chosen by sub-type, and
							// for 5 and 7 also by channel info. Sub-type 7 with channel info other
							// than 1 or 4 keeps the previous mDeviceList.
							curChann = 0;
							chann_gallery.setVisibility(View.GONE);
							if (chann_adapter != null) {
								chann_adapter = null;
								chann_gallery.setAdapter(null);
							}
							if(mKnob.getSubDeviceType() == 8)
							{
								mDeviceList = DatabaseManager.getInstance().getLightToningListOfSingle(mKnob).getmDeviceList();
							}
							else if(mKnob.getSubDeviceType() == 82)
							{
								mDeviceList = DatabaseManager.getInstance().getLightToningListOfCurtain(mKnob).getmDeviceList();
							}
							else if(mKnob.getSubDeviceType() == 62)
							{
								mDeviceList = DatabaseManager.getInstance().getLightToningListOfSwitchcontrol(mKnob,false).getmDeviceList();
							}
							else if(mKnob.getSubDeviceType() == 9)
							{
								mDeviceList = DatabaseManager.getInstance().getLightToningList(mKnob).getmDeviceList();
							}
							else if(mKnob.getSubDeviceType() == 13)
							{
								mDeviceList = DatabaseManager.getInstance().getLightRGBListOfSingle(mKnob).getmDeviceList();
							}
							else if(mKnob.getSubDeviceType() == 22)
							{
								mDeviceList = DatabaseManager.getInstance().getLightRGBCWListOfSingle(mKnob).getmDeviceList();
							}
							else if(mKnob.getSubDeviceType() == 5)
							{
								if(mKnob.getChannelInfo() == 4)
								{
									mDeviceList = DatabaseManager.getInstance().getLightToningListOfSwitchcontrol(mKnob,true).getmDeviceList();
								}
								else if(mKnob.getChannelInfo() == 3)
								{
									mDeviceList = DatabaseManager.getInstance().getLightToningList(mKnob).getmDeviceList();
								}
								else
								{
									mDeviceList = DatabaseManager.getInstance().getLightallToningList(mKnob).getmDeviceList();
								}
							}
							else if(mKnob.getSubDeviceType() == 7)
							{
								if(mKnob.getChannelInfo() == 1)
								{
									mDeviceList = DatabaseManager.getInstance().getLightRGBListOfSingle(mKnob).getmDeviceList();
								}
								else if(mKnob.getChannelInfo() == 4)
								{
									mDeviceList = DatabaseManager.getInstance().getLightToningList(mKnob).getmDeviceList();
								}
							}
							// Bindings for a single-key knob are stored under key 0.
							mDeviceOfCurrKnob = DatabaseManager.getInstance().getDeviceOfKnob(mKnob, 0).getmDeviceList();
							if (adapter != null) {
								adapter = null;
								mListView.setAdapter(null);
							}
							if (mDeviceList != null && mDeviceList.size() > 0) 
							{
								adapter = new MyAdapter(mKnob);
								mListView.setAdapter(adapter);
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
					
				});
				// A tap runs the same logic as a selection, so tapping the current knob reloads
				// its list.
				gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) 
					{
						mKnob = knobList.get(arg2);
						channelCount = 0;
						if(mKnob.getSubDeviceType() == 7 && mKnob.getChannelInfo() == 3)
						{
							channelCount = 3;
						}
						else if(mKnob.getSubDeviceType() == 6 || mKnob.getSubDeviceType() == 72)
						{
							channelCount = 6;
						}
						else if(mKnob.getSubDeviceType() == 43 || mKnob.getSubDeviceType() == 64)
						{
							channelCount = 3;
						}
						else if(mKnob.getSubDeviceType() == 44 )
						{
							channelCount = 4;
						}
						else if(mKnob.getSubDeviceType() == 83 || mKnob.getSubDeviceType() == 63)
						{
							channelCount = 2;
						}
						if(channelCount > 0)
						{
							curChann = 1;
							chann_gallery.setVisibility(View.VISIBLE);
							if (chann_adapter != null) {
								chann_adapter = null;
								chann_gallery.setAdapter(null);
							}
							chann_adapter = new ChannelAdapter();
							chann_gallery.setAdapter(chann_adapter);
						}
						else
						{
							curChann = 0;
							chann_gallery.setVisibility(View.GONE);
							if (chann_adapter != null) {
								chann_adapter = null;
								chann_gallery.setAdapter(null);
							}
							if(mKnob.getSubDeviceType() == 8)
							{
								mDeviceList = DatabaseManager.getInstance().getLightToningListOfSingle(mKnob).getmDeviceList();
							}
							else if(mKnob.getSubDeviceType() == 82)
							{
								mDeviceList = DatabaseManager.getInstance().getLightToningListOfCurtain(mKnob).getmDeviceList();
							}
							else if(mKnob.getSubDeviceType() == 62)
							{
								mDeviceList = DatabaseManager.getInstance().getLightToningListOfSwitchcontrol(mKnob,false).getmDeviceList();
							}
							else if(mKnob.getSubDeviceType() == 9)
							{
								mDeviceList = DatabaseManager.getInstance().getLightToningList(mKnob).getmDeviceList();
							}
							else if(mKnob.getSubDeviceType() == 13)
							{
								mDeviceList = DatabaseManager.getInstance().getLightRGBListOfSingle(mKnob).getmDeviceList();
							}
							else if(mKnob.getSubDeviceType() == 22)
							{
								mDeviceList = DatabaseManager.getInstance().getLightRGBCWListOfSingle(mKnob).getmDeviceList();
							}
							else if(mKnob.getSubDeviceType() == 5)
							{
								if(mKnob.getChannelInfo() == 4)
								{
									mDeviceList = DatabaseManager.getInstance().getLightToningListOfSwitchcontrol(mKnob,true).getmDeviceList();
								}
								else if(mKnob.getChannelInfo() == 3)
								{
									mDeviceList = DatabaseManager.getInstance().getLightToningList(mKnob).getmDeviceList();
								}
								else
								{
									mDeviceList = DatabaseManager.getInstance().getLightallToningList(mKnob).getmDeviceList();
								}
							}
							else if(mKnob.getSubDeviceType() == 7)
							{
								if(mKnob.getChannelInfo() == 1)
								{
									mDeviceList = DatabaseManager.getInstance().getLightRGBListOfSingle(mKnob).getmDeviceList();
								}
								else if(mKnob.getChannelInfo() == 4)
								{
									mDeviceList = DatabaseManager.getInstance().getLightToningList(mKnob).getmDeviceList();
								}
							}
							mDeviceOfCurrKnob = DatabaseManager.getInstance().getDeviceOfKnob(mKnob, 0).getmDeviceList();
							if (adapter != null) {
								adapter = null;
								mListView.setAdapter(null);
							}
							if (mDeviceList != null && mDeviceList.size() > 0) {
								adapter = new MyAdapter(mKnob);
								mListView.setAdapter(adapter);
							}
						}
					}
				});
			}
		}
	}
	/**
	 * Rows over the activity's shared mDeviceList, one per candidate, each with an icon, a name
	 * and a tick. Each bind resets the row's isIschoose flag from mDeviceOfCurrKnob, so the flags
	 * the save loop reads match what is on screen.
	 */
	class MyAdapter extends BaseAdapter
	{
		Device mKnob = null;
		public MyAdapter(Device mKnob) {
			this.mKnob = mKnob;
		}
		public int getCount() {
			// Reads the outer field on each call; a new adapter is set whenever mDeviceList is
			// replaced.
			return mDeviceList.size();
		}

		public Object getItem(int arg0) {
			return mDeviceList.get(arg0);
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(final int arg0, View arg1, ViewGroup arg2) {
			if(mListView.getChildCount() > 30)
			{
				mListView.removeViewAt(0);
			}
			if (arg1 == null) {
				arg1 = LayoutInflater.from(PairingActivity.this).inflate(
						R.layout.knob_devicelist, null);
			}
			final TextView devicename_text = (TextView) arg1.findViewById(R.id.devicename_text);
			final ImageView device_pic_tick = (ImageView) arg1.findViewById(R.id.device_pic_tick);
			Rect r = new Rect();
			Paint paint = new Paint();
			paint.getTextBounds(devicename_text.getText().toString(), 0, devicename_text.getText().toString().length(), r);
			if(r.width() > devicename_text.getWidth())
			{
				devicename_text.setMaxWidth((int) ((int)devicename_text.getTextSize()-(r.width()-devicename_text.getWidth())));
			}
			devicename_text.setText(mDeviceList.get(arg0).getDeviceName());
			ImageView device_img = (ImageView) arg1.findViewById(R.id.device_img);
			RelativeLayout layout1 = (RelativeLayout) arg1.findViewById(R.id.layout_knob_device);
			// The icon comes from the target's sub-type: 1..4 use IMG_DEV_ZIGBEE[0..3], and
			// 97..100 use IMG_GROUP_ZIGBEE[0..3], so 98 gives index 1. Sub-types not listed keep
			// whatever icon the recycled view had.
			if(mDeviceList.get(arg0).getSubDeviceType() >= 1 && 
					mDeviceList.get(arg0).getSubDeviceType() <= 4)
			{
				device_img.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[mDeviceList.get(arg0).getSubDeviceType()-1]);
			} 
			else if(mDeviceList.get(arg0).getSubDeviceType() >= 97 &&
					mDeviceList.get(arg0).getSubDeviceType() <= 100)
			{
				device_img.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[mDeviceList.get(arg0).getSubDeviceType()-97]);
			}
			else if(mDeviceList.get(arg0).getSubDeviceType() == 14)
			{
				device_img.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[5]);
			}
			else if(mDeviceList.get(arg0).getSubDeviceType() == 22)
			{
				device_img.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[6]);
			}
			else if(mDeviceList.get(arg0).getSubDeviceType() == 110)
			{
				device_img.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[5]);
			}
			else if(mDeviceList.get(arg0).getSubDeviceType() == 15)
			{
				device_img.setImageResource(R.drawable.curtain_pic);
			}
			else if(mDeviceList.get(arg0).getSubDeviceType() == 111)
			{
				device_img.setImageResource(R.drawable.curtain_group_pic);
			}
			else if(mDeviceList.get(arg0).getSubDeviceType() == 53)
			{
				device_img.setImageResource(R.drawable.switchcontr_3);
			}
			else if(mDeviceList.get(arg0).getSubDeviceType() == 54)
			{
				device_img.setImageResource(R.drawable.switchcontr_4);
			}
			else if(mDeviceList.get(arg0).getSubDeviceType() == 149)
			{
				device_img.setImageResource(R.drawable.switchcontr_3_group);
			}
			else if(mDeviceList.get(arg0).getSubDeviceType() == 150)
			{
				device_img.setImageResource(R.drawable.switchcontr_4_group);
			}
			// A tap toggles the row. A ticked row is removed from mDeviceOfCurrKnob by matching
			// device index, and an unticked row is added. Only memory changes here; the table is
			// written on save.
			layout1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					boolean ischoose = mDeviceList.get(arg0).isIschoose();
					if (ischoose)
					{
						for (int j = 0; j < mDeviceOfCurrKnob.size(); j++)
						{
							if (mDeviceList.get(arg0).getDeviceIndex() == mDeviceOfCurrKnob.get(j).getDeviceIndex())
							{
								mDeviceOfCurrKnob.remove(j);
								device_pic_tick.setImageResource(R.drawable.device_pic_tick);
								mDeviceList.get(arg0).setIschoose(false);
								break;
							}
						}
					} 
					else
					{
						device_pic_tick.setImageResource(R.drawable.device_pic_tick_choose);
						mDeviceOfCurrKnob.add(mDeviceList.get(arg0));
						mDeviceList.get(arg0).setIschoose(true);
					}
				}
			});
			// Starts unticked, then ticks the row if its index appears in mDeviceOfCurrKnob.
			// Because taps edit that list, rows scrolled away and back keep the choices made since
			// loading.
			device_pic_tick.setImageResource(R.drawable.device_pic_tick);
			mDeviceList.get(arg0).setIschoose(false);
			for (int i = 0; i < mDeviceOfCurrKnob.size(); i++) 
			{
				if (mDeviceList.get(arg0).getDeviceIndex() == mDeviceOfCurrKnob.get(i).getDeviceIndex()) 
				{
					device_pic_tick.setImageResource(R.drawable.device_pic_tick_choose);
					mDeviceList.get(arg0).setIschoose(true);
					break;
				}
				else
				{
					device_pic_tick.setImageResource(R.drawable.device_pic_tick);
					mDeviceList.get(arg0).setIschoose(false);
				}
			}
			return arg1;
		}

	}
	/**
	 * One item per channel of the current knob. The count is channelCount and the labels come
	 * from strchannel6, which must have at least channelCount entries.
	 */
	class ChannelAdapter extends BaseAdapter {
		public int getCount() {
			// Read live, so a change to channelCount only shows once the adapter is replaced or
			// notified, as the gallery listeners do.
			return channelCount;
		}

		public Object getItem(int arg0) {
			// Returns the key number for a position, for example 1 for position 0.
			return allChann[arg0];
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(int arg0, View arg1, ViewGroup arg2) {
			if (arg1 == null) {
				arg1 = LayoutInflater.from(PairingActivity.this).inflate(
						R.layout.knob_chann_induction, null);
			}
			TextView tv = (TextView) arg1.findViewById(R.id.text_item_data);
			Rect r = new Rect();
			Paint paint = new Paint();
			paint.getTextBounds(tv.getText().toString(), 0, tv.getText().toString().length(), r);
			if (r.width() > tv.getWidth()) {
				tv.setMaxWidth((int) ((int) tv.getTextSize() - (r.width() - tv
						.getWidth())));
			}
			// Label i comes from strchannel6[i]; R.array.channel_num_6 must have at least as many
			// entries as the largest channelCount, which is 6.
			tv.setText(strchannel6[arg0]);
			return arg1;
		}
	}

	/**
	 * Items for the top gallery, one per entry of knobList, each showing an icon chosen by
	 * sub-type and the device name.
	 */
	class KnobAdapter extends BaseAdapter {

		public int getCount() {
			return knobList.size();
		}

		public Object getItem(int arg0) {
			return knobList.get(arg0);
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(int arg0, View arg1, ViewGroup arg2) {
			if (gallery.getChildCount() > 30) {
				gallery.removeViewAt(0);
			}
			if (arg1 == null) {
				arg1 = LayoutInflater.from(PairingActivity.this).inflate(
						R.layout.knob_induction, null);
			}
			ImageView img = (ImageView) arg1.findViewById(R.id.img_item_data);
			TextView tv = (TextView) arg1.findViewById(R.id.text_item_data);
			Rect r = new Rect();
			Paint paint = new Paint();
			paint.getTextBounds(tv.getText().toString(), 0, tv.getText()
					.toString().length(), r);
			if (r.width() > tv.getWidth()) {
				tv.setMaxWidth((int) ((int) tv.getTextSize() - (r.width() - tv
						.getWidth())));
			}
			// Each sub-type has its own icon; sub-type 5 also depends on channel info (1, 3, or
			// other). Sub-types not matched keep the icon already in the recycled view.
			if (knobList.get(arg0).getSubDeviceType() == 8) {
				// 手拉
				img.setImageResource(R.drawable.knob);
			} else if (knobList.get(arg0).getSubDeviceType() == 9) {
				// 温控
				img.setImageResource(R.drawable.knob_temp);
			} else if (knobList.get(arg0).getSubDeviceType() == 13) {
				// rgb
				img.setImageResource(R.drawable.knob_rgb);
			} else if (knobList.get(arg0).getSubDeviceType() == 22) {
				// rgbcw
				img.setImageResource(R.drawable.rgbcw_m);
			}
			else if (knobList.get(arg0).getSubDeviceType() == 7) 
			{
				// 遥控器
				img.setImageResource(R.drawable.post);
			}
			else if(knobList.get(arg0).getSubDeviceType() == 6)
			{
				//面板
				img.setImageResource(R.drawable.remote);
			}
			else if (knobList.get(arg0).getSubDeviceType() == 5) 
			{
				// 吸顶
				if(knobList.get(arg0).getChannelInfo() == 1)
				{
					img.setImageResource(R.drawable.induction);
				}
				else if(knobList.get(arg0).getChannelInfo() == 3)
				{
					img.setImageResource(R.drawable.temperature);
				}
				else
				{
					img.setImageResource(R.drawable.sensor);
				}
			} 
			else if (knobList.get(arg0).getSubDeviceType() == 43) 
			{
				img.setImageResource(R.drawable.knob_temp_t);
			}
			else if (knobList.get(arg0).getSubDeviceType() == 44) 
			{
				img.setImageResource(R.drawable.knob_t);
			} 
			else if (knobList.get(arg0).getSubDeviceType() == 82) 
			{
				img.setImageResource(R.drawable.panel_curtain);
			} 
			else if (knobList.get(arg0).getSubDeviceType() == 83) 
			{
				img.setImageResource(R.drawable.panel_curtain_two);
			} 
			else if (knobList.get(arg0).getSubDeviceType() == 62) 
			{
				img.setImageResource(R.drawable.panel_switch);
			} 
			else if (knobList.get(arg0).getSubDeviceType() == 63) 
			{
				img.setImageResource(R.drawable.panel_switch_two);
			} 
			else if (knobList.get(arg0).getSubDeviceType() == 64) 
			{
				img.setImageResource(R.drawable.panel_switch_three);
			} 
			else if (knobList.get(arg0).getSubDeviceType() == 72) 
			{
				img.setImageResource(R.drawable.panel_switch_six);
			} 
			// The name is set after the width check above, which measured the text the recycled
			// view already held.
			tv.setText(knobList.get(arg0).getDeviceName());
			return arg1;
		}

	}

}
