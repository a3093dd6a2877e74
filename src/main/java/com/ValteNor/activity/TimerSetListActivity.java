/*
 * Shows and edits the list of up to ten timers for the device stored in
 * SysApplication.time_mDevice, using the shared SysApplication.timerSetListMap (keys 1 to 10, each
 * value a 13-byte record) as the single source of timer data. On create, unless the intent carries
 * the "timerSetitem" marker, it sends a command-17 gateway packet, shows a progress dialog and
 * waits for EVENT_TIME_STATE on mHandler; EVENT_DEV_TIMER_UPDATA later brings single-timer
 * additions, updates or deletions. Every change is merged into the shared map, then deviceList is
 * rebuilt from it in key order and MyTimerSetAdapter is notified. The adapter draws each record
 * according to the device type and sub-type. The long-press dialog, the delete confirmation and
 * the clock toggle send command-18 packets, and every navigation to MainActivity or
 * TimerSetNewActivity also finishes this activity.
 */
package com.ValteNor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.soldavel.hls.widgetcustom.MyTestView;

import java.util.HashMap;
import java.util.Map;

public class TimerSetListActivity extends Activity{
	Button btn_back=null;
	Button btn_add=null;
	ListView mListView=null;
	/**
	 * Row source for the list: a copy of the shared map's entries for keys 1 to 10. The values are
	 * the same array objects, not copies. Adapter position p reads key p+1, so every row has a
	 * record only while the keys run without gaps from 1.
	 */
	Map<Integer, byte[]> deviceList=null;
	MyTimerSetAdapter adapter=null;
	LayoutInflater inflater=null;
	private CustomProgressDialog progressDialog = null;
	/**
	 * The one dialog slot shared by the long-press menu, the delete confirmation and DialogTip.
	 * Each opener first cancels whatever is showing, so at most one of these dialogs is visible.
	 */
	Dialog mdialog=null;
	
	/**
	 * The device whose timers are listed. It is taken from SysApplication.time_mDevice in onCreate
	 * and cleared in onDestroy.
	 */
	private Device m_tDevice=null;
	
	String[] bottomGridViewMenuText=null;
	private GridView gridViewMenu=null;
	/**
	 * Looked up only for type 10 and for the types IsSwitchTwoAndThree accepts. Packets for those
	 * types are addressed with its connection details, while all other types use m_tDevice's own.
	 */
	private Device m_fathDevice=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timersetlist);
		SysApplication.getInstance().addActivity(this);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
		// The database must be ready before getFathDeviceFordevList is called a few lines below,
		// so it is initialised here if no helper exists yet.
		if(DatabaseManager.getInstance().mDBHelper==null)
			DatabaseManager.getInstance().DatabaseInit(this);
		deviceList=new HashMap<Integer, byte[]>();
		findViewsById();
		WeightListening();
		loadBottomGridViewMenu();
		// The calling screen must have set time_mDevice. If it is null, the type check on the next
		// line throws.
		m_tDevice=SysApplication.time_mDevice;
		if(m_tDevice.getDeviceType()==10||SysApplication.getInstance().IsSwitchTwoAndThree(m_tDevice.getDeviceType()))
			m_fathDevice=DatabaseManager.getInstance().getFathDeviceFordevList(m_tDevice.getFathDevIndex());
		// The fetch is skipped only when the extra equals "timerSetitem" exactly; then the list
		// comes from the cached map alone. A missing extra or any other value starts a fresh
		// request.
		String cacheMarker = getIntent().getStringExtra("timerSetitem");
		if(cacheMarker==null||!cacheMarker.equals("timerSetitem"))
		{
			// The subscription is made before the send so that a fast reply still reaches
			// mHandler.
			SysApplication.getInstance().subscibeEvent("TimerSetListActivity",Event.EVENT_TIME_STATE, mHandler);
			startProgressDialog(getResources().getString(R.string.deal));
			// The two-byte payload depends on the device type. Type 10 puts its 16-bit address
			// high byte first (address 0x1234 gives {0x12, 0x34}). IsSwitchTwoAndThree types put
			// the sub-type in byte 1, types 11 and 8 put 1 there, and any other type sends {0, 0}.
			byte[] data = new byte[2];
			
			if(m_tDevice.getDeviceType()==10)
			{
				short idevaddr=m_tDevice.getDeviceAddress();
				data[0] = (byte) ((idevaddr >> 8) & 0xFF);
				data[1] = (byte) (idevaddr & 0xFF);
			}
			else if (SysApplication.getInstance().IsSwitchTwoAndThree(m_tDevice.getDeviceType())) {
				data[1] = (byte) m_tDevice.getSubDeviceType();
			}
			else if(m_tDevice.getDeviceType()==11||m_tDevice.getDeviceType()==8)
				data[1] = 1;
			DevicePacket packet=DevicePacket.createGatewayPacket((byte)1, (byte)17, (short)data.length, (short)0, data);
			com.soldavel.hls.datadeal.Message msg;
			// Type 10 and the IsSwitchTwoAndThree types are both addressed through m_fathDevice,
			// but only the switch branch and the own-device branch call setDevtype.
			if(m_tDevice.getDeviceType()==10)
				msg = com.soldavel.hls.datadeal.Message.createMessage((byte)1,packet, m_fathDevice.getMacAddress(),m_fathDevice.getPassword(), m_fathDevice.getSSID(), m_fathDevice.getIDN(), m_fathDevice.getIP(), m_fathDevice.getPort(),this);
			else if(SysApplication.getInstance().IsSwitchTwoAndThree(m_tDevice.getDeviceType()))
			{
				msg=com.soldavel.hls.datadeal.Message.createMessage((byte)1, packet, m_fathDevice.getMacAddress(), m_fathDevice.getPassword(), m_fathDevice.getSSID(), m_fathDevice.getIDN(), m_fathDevice.getIP(), m_fathDevice.getPort(), this);
				msg.setDevtype(m_tDevice.getDeviceType());
			}
			else
			{
				msg = com.soldavel.hls.datadeal.Message.createMessage((byte)1,packet, m_tDevice.getMacAddress(), m_tDevice.getPassword(), m_tDevice.getSSID(), m_tDevice.getIDN(), m_tDevice.getIP(), m_tDevice.getPort(), this);
				msg.setDevtype(m_tDevice.getDeviceType());
			}
			DeviceSocket.getInstance().send(msg);
			// Raised while the request is outstanding; the EVENT_TIME_STATE handler lowers it
			// again.
			SysApplication.getInstance().boolNewgettime=true;
		}
		// The cached map is shown at once, so earlier timers appear before the reply arrives and
		// are refreshed when it does.
		LoadDeviceList();
		// This subscription stays in force for the whole life of the activity and is removed only
		// in onDestroy.
		SysApplication.getInstance().subscibeEvent("TimerSetListActivity",Event.EVENT_DEV_TIMER_UPDATA, mHandler);
	}
	
	/**
	 * Runs on the main thread, so both cases can change deviceList and the adapter directly.
	 */
	public Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case Event.EVENT_TIME_STATE:
				{
					// The reply is handled once: the event is unsubscribed and the progress dialog
					// closed before the payload is looked at.
					SysApplication.getInstance().removeEvent("TimerSetListActivity", Event.EVENT_TIME_STATE);
					stopProgressDialog();
					SysApplication.getInstance().boolNewgettime=false;
					// arg1 of 0 is treated as a failed send and only shows the send_socket_null
					// tip. Any other value hands a non-null payload to UpdataAlarmSetListForData.
					if(msg.arg1 == 0)
					{
						DialogTip(getResources().getString(R.string.send_socket_null));
					}
					else
					{
						byte[] data = (byte[])msg.obj;
						if(data!=null)
						{
							UpdataAlarmSetListForData(data);
						}
					}
				}
					break;
				case Event.EVENT_DEV_TIMER_UPDATA:
				{
					byte [] data = (byte[])msg.obj;
					// Only two sizes are accepted: 3 bytes means a deletion and 15 bytes an add or
					// update. Any other length returns at once, skipping the rebuild as well.
					if(data==null||(data.length!=3&&data.length!=15))
						return;
					// Byte 2 is the timer index, clamped to 1..10. The byte is sign-extended, so 0
					// or 0x80 (-128) becomes 1, and 12 becomes 10.
					int itimer=data[2];
					if(itimer<1)
						itimer=1;
					else if(itimer>10)
						itimer=10;
					int i=1;
					// Deletion: the first key whose record starts with this index is removed.
					if(data.length==3)
					{
						boolean notFound=true;
						for(i=1;i<11;i++)
						{
							if(!SysApplication.getInstance().timerSetListMap.containsKey(i))
								continue;
							if(SysApplication.getInstance().timerSetListMap.get(i)[0]==itimer)
							{
								SysApplication.getInstance().timerSetListMap.remove(i);
								notFound=false;
								break;
							}
						}
						// If no record has that index, nothing changed, so the rebuild and refresh
						// are skipped.
						if(notFound)
						{
							break;
						}
						// Every later key moves down by one so the keys stay gap-free. For
						// example, with keys 1 to 4, removing key 2 and shifting 3→2 and 4→3
						// leaves keys 1 to 3.
						i++;
						for(;i<11;i++)
						{
							if(!SysApplication.getInstance().timerSetListMap.containsKey(i))
								continue;
							byte[] strdata=SysApplication.getInstance().timerSetListMap.get(i);
							SysApplication.getInstance().timerSetListMap.put(i-1, strdata);
							SysApplication.getInstance().timerSetListMap.remove(i);
						}
					}
					else
					{
						// Add or update: the record is laid out as the index followed by payload
						// bytes 3 to 14, the same 13-byte layout UpdataAlarmSetListForData builds.
						byte[] devstatic=new byte[13];
						System.arraycopy(data, 3, devstatic, 1, 12);
						devstatic[0]=(byte)itimer;
						// A record with the same index is replaced in place. When none is found
						// the loop ends with i at 11, which the next test detects.
						for(i=1;i<11;i++)
						{
							if(SysApplication.getInstance().timerSetListMap.containsKey(i))
							{
								if(SysApplication.getInstance().timerSetListMap.get(i)[0]==itimer)
								{
									SysApplication.getInstance().timerSetListMap.put(i, devstatic);
									break;
								}
							}
						}
						// A new record is placed at size()+1. With gap-free keys 1..n this is the
						// next free key, n+1.
						if(i>10)
							SysApplication.getInstance().timerSetListMap.put(SysApplication.getInstance().timerSetListMap.size()+1, devstatic);
					}
					// The rows are rebuilt from keys 1 to 10 in order, matching the
					// position-to-key rule the adapter uses.
					deviceList.clear();
					for(i=1;i<11;i++)
					{
						if(SysApplication.getInstance().timerSetListMap.containsKey(i))
						{
							byte[] strdata=SysApplication.getInstance().timerSetListMap.get(i);
							deviceList.put(i, strdata);
						}
					}
					if(adapter!=null)
						adapter.notifyDataSetChanged();
				}
					break;
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SysApplication.getInstance().removeEvent("TimerSetListActivity", Event.EVENT_TIME_STATE);
		SysApplication.getInstance().removeEvent("TimerSetListActivity", Event.EVENT_DEV_TIMER_UPDATA);
		adapter=null;
		if(mListView!=null)
		{
			mListView.setAdapter(null);
			mListView=null;
		}
		inflater=null;
		mdialog=null;
		if(deviceList!=null)
		{
			deviceList.clear();
			deviceList=null;
		}
		m_tDevice=null;
		m_fathDevice=null;
		stopProgressDialog();
		System.gc();
	}
	
	/**
	 * Reads a full timer list. Byte 0 is the count n, and n records of 13 bytes start at offset 3;
	 * bytes 1 and 2 are not read. The length must be exactly n*13+3, otherwise nothing changes;
	 * for example, n=2 needs 29 bytes, with record 1's index at 3 and its data at 4..15. The
	 * result is always true and the caller ignores it.
	 */
	private boolean UpdataAlarmSetListForData(byte[] timerdata)
	{
		int timernum=timerdata[0];
		// A count of 0 with a 3-byte payload passes this check, leaves the map as it is and still
		// rebuilds the rows.
		if(timerdata.length!=(timernum*13+3))
			return true;
		int i=0;
		for(i=0;i<timernum;i++)
		{
			// Each record's index byte is clamped to 1..10, in the same way as the update event.
			int idev=timerdata[i*13+3];
			if(idev<1)
				idev=1;
			else if(idev>10)
				idev=10;
			byte[] devstatic=new byte[13];
			System.arraycopy(timerdata, i*13+4, devstatic, 1, 12);
			devstatic[0]=(byte)idev;
			int j=1;
			// The merge rule is the same as for a single update: replace the record with the same
			// index, or else append at size()+1.
			for(j=1;j<11;j++)
			{
				if(SysApplication.getInstance().timerSetListMap.containsKey(j))
				{
					if(SysApplication.getInstance().timerSetListMap.get(j)[0]==devstatic[0])
					{
						SysApplication.getInstance().timerSetListMap.put(j, devstatic);
						break;
					}
				}
			}
			if(j>10)
			{
				SysApplication.getInstance().timerSetListMap.put(SysApplication.getInstance().timerSetListMap.size()+1, devstatic);
			}
		}
		
		deviceList.clear();
		for(i=1;i<11;i++)
		{
			if(SysApplication.getInstance().timerSetListMap.containsKey(i))
			{
				byte[] strdata=SysApplication.getInstance().timerSetListMap.get(i);
				deviceList.put(i, strdata);
			}
		}
		if(adapter!=null)
			adapter.notifyDataSetChanged();
		return true;
	}
	
	/**
	 * Fills the three-item bottom menu. Tapping item p reopens MainActivity with "mainactivity"
	 * set to p and finishes this screen with no transition animation.
	 */
	private void loadBottomGridViewMenu()
	{
		bottomGridViewMenuText = this.getResources().getStringArray(R.array.bottom_menu_text_data);
		GridViewMenuAdapter bottomMenuAdapter = new GridViewMenuAdapter();
		gridViewMenu.setAdapter(bottomMenuAdapter);
		gridViewMenu.setSelector(new ColorDrawable(0));
		gridViewMenu.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				Intent intent=new Intent(TimerSetListActivity.this,MainActivity.class);
				intent.putExtra("mainactivity", position);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});
	}
	
	/**
	 * The count is fixed at 3, so bottom_menu_text_data and IMG_BOTTOM_MENU must each have at
	 * least three entries.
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
			// A recycled cell is reused, and every field is set again below, so no earlier content
			// is left over.
			if (convertView == null) 
			{
				convertView = LayoutInflater.from(TimerSetListActivity.this).inflate(R.layout.bottom_menu_item, null);
			}
			
			ImageView img = (ImageView) convertView.findViewById(R.id.img_item_data);
			TextView btextView = (TextView) convertView.findViewById(R.id.text_item_data);
			RelativeLayout layout_item=(RelativeLayout)convertView.findViewById(R.id.layout_item);
			btextView.setText(bottomGridViewMenuText[position]);
			btextView.setTextColor(getResources().getColor(R.color.bomtvcolor));
			img.setImageResource(iWiFisConstants.IMG_BOTTOM_MENU[position]);
			layout_item.setBackgroundResource(R.drawable.bottom_menu_bgr);
			return convertView;
		}
		
	}
	
	/**
	 * The message is set only when the dialog is first created. A second call while a dialog
	 * exists shows it again with the old text.
	 */
	private void startProgressDialog(String message)
    {
        if (progressDialog == null)
        {
        	progressDialog = CustomProgressDialog.createDialog(this);
        	progressDialog.setMessage(message);
        }
        progressDialog.show();
    }
	
    /**
     * Clearing the reference makes the next start build a new dialog with a new message. It also
     * makes repeated stops, as in onDestroy after a reply, do nothing.
     */
    private void stopProgressDialog()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
	
	/**
	 * Must run before WeightListening and loadBottomGridViewMenu, which use these views. The
	 * bottom menu grid is the view with id timer_list_view, and the timer list is timelistview.
	 */
	private void findViewsById() {
		gridViewMenu=(GridView)findViewById(R.id.timer_list_view);
		btn_back=(Button)findViewById(R.id.btn_back_devlist);
		btn_add=(Button)findViewById(R.id.btn_addtimerset);
		mListView=(ListView)findViewById(R.id.timelistview);
	}

	/**
	 * Both buttons get a separate instance of the inner listener class of the same name, which
	 * tells them apart by view id.
	 */
	private void WeightListening() 
	{
		btn_back.setOnClickListener(new WeightListening());
		btn_add.setOnClickListener(new WeightListening());
	}
	
	class WeightListening implements OnClickListener 
	{
		@Override
		public void onClick(View v) {
			// Any open soft keyboard is hidden before leaving the screen.
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(),0);
			switch (v.getId()) 
			{
				case R.id.btn_back_devlist:
					Intent intent=new Intent(TimerSetListActivity.this,MainActivity.class);
					intent.putExtra("mainactivity", 0);
					startActivity(intent);
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					finish();
					break;
				case R.id.btn_addtimerset:
				{
					// The map holds at most ten timers (keys 1 to 10). When it is full, a tip is
					// shown instead of opening the editor.
					if(SysApplication.getInstance().timerSetListMap.size()==10)
					{
						DialogTip(getResources().getString(R.string.aftertimenew_info));
						break;
					}
					Intent intent1=new Intent(TimerSetListActivity.this,TimerSetNewActivity.class);
					// Index 0 asks the editor for a new timer. Editing from the long-press menu
					// passes position+1 instead.
					intent1.putExtra("timerSetDevIndex", 0);
					startActivity(intent1);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					finish();
				}
					break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key opens MainActivity on its first tab with the slide-right animation, the
		// same as the back button.
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			Intent intent=new Intent(TimerSetListActivity.this,MainActivity.class);
			intent.putExtra("mainactivity", 0);
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Copies the cached map into the rows, installs the adapter and sets the long-press menu. It
	 * is called from onCreate after the optional fetch has been sent.
	 */
	private void LoadDeviceList()
	{
		deviceList.clear();
		int i=1;
		for(i=1;i<11;i++)
		{
			if(SysApplication.getInstance().timerSetListMap.containsKey(i))
			{
				byte[] strdata=SysApplication.getInstance().timerSetListMap.get(i);
				deviceList.put(i, strdata);
			}
		}
		adapter=new MyTimerSetAdapter();
		mListView.setAdapter(adapter);
		mListView.setSelector(new ColorDrawable(0));
		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView,
					final int position, long id) {
				// Any dialog left open is closed first, so a second long press replaces the menu
				// rather than stacking a new one on top.
				if(mdialog!= null && mdialog.isShowing())
				{
					mdialog.cancel();
					mdialog=null;
				}
				final View view = inflater.inflate(R.layout.dev_edit_dialog, null);
				mdialog=new Dialog(TimerSetListActivity.this,R.style.Theme_dialog);
				// The window is dimmed at 30% behind the dialog, the same setting the other
				// dialogs in this class use.
				LayoutParams lp=mdialog.getWindow().getAttributes();
				lp.dimAmount=0.3F;
				mdialog.getWindow().setAttributes(lp);
				mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				mdialog.setContentView(view);
				mdialog.setCancelable(true);
				mdialog.setCanceledOnTouchOutside(false);
				mdialog.show();
				//按钮监听
				Button mEditor_btn=(Button)view.findViewById(R.id.editor_btn);
				Button mDelete_btn=(Button)view.findViewById(R.id.delete_btn);
				Button mCancle_btn=(Button)view.findViewById(R.id.cancle_btn);
				RelativeLayout rllt_deleteall=(RelativeLayout)view.findViewById(R.id.rllt_deleteall);
				// Only single-timer actions are offered here, so the delete-all row is hidden.
				rllt_deleteall.setVisibility(View.GONE);
				
				mEditor_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mdialog!= null && mdialog.isShowing())
						{
							mdialog.cancel();
							mdialog=null;
						}
						Intent intent=new Intent(TimerSetListActivity.this,TimerSetNewActivity.class);
						// position+1 is the map key of the pressed row, following the adapter's
						// position-to-key rule.
						intent.putExtra("timerSetDevIndex", position+1);
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						finish();
					}
				});
				mDelete_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mdialog!= null && mdialog.isShowing())
						{
							mdialog.cancel();
							mdialog=null;
						}
						final View view = inflater.inflate(R.layout.msg_dialog, null);
						final Button btn_ok=(Button)view.findViewById(R.id.btn_ok);
						Button btn_no=(Button)view.findViewById(R.id.btn_cancel);
						TextView textinfor=(TextView)view.findViewById(R.id.textinfor);
						textinfor.setText(getResources().getString(R.string.isdelete));
						mdialog=new Dialog(TimerSetListActivity.this,R.style.Theme_dialog);
						LayoutParams lp=mdialog.getWindow().getAttributes();
						lp.dimAmount=0.3F;
						mdialog.getWindow().setAttributes(lp);
						mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
						mdialog.setContentView(view);
						mdialog.setCancelable(true);
						mdialog.setCanceledOnTouchOutside(false);
						mdialog.show();
						btn_no.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(mdialog!= null && mdialog.isShowing())
								{
									mdialog.cancel();
									mdialog=null;
								}
							}
						});
						btn_ok.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(mdialog!= null && mdialog.isShowing())
								{
									mdialog.cancel();
									mdialog=null;
								}
								
								// The pressed row's record is looked up and its index byte gets
								// the high bit set: index 3 becomes 0x83 (-125 as a byte). That
								// flagged index is sent as byte 2 of a command-18 packet whose
								// first two bytes follow the same type rules as the fetch. Nothing
								// local changes here; the row goes away only through the 3-byte
								// EVENT_DEV_TIMER_UPDATA path.
								if(m_tDevice!=null)
								{
									byte[] devinfo=deviceList.get(position+1);
									if(devinfo!=null)
									{
										byte devindex=devinfo[0];
										short MASK=128;
										devindex |= MASK;
										
										byte[] data = new byte[3];
										
										if(m_tDevice.getDeviceType()==10)
										{
											short idevaddr=m_tDevice.getDeviceAddress();
											data[0] = (byte) ((idevaddr >> 8) & 0xFF);
											data[1] = (byte) (idevaddr & 0xFF);
										}
										else if (SysApplication.getInstance().IsSwitchTwoAndThree(m_tDevice.getDeviceType())) {
											data[1] = (byte) m_tDevice.getSubDeviceType();
										}
										else if(m_tDevice.getDeviceType()==11||m_tDevice.getDeviceType()==8)
											data[1] = 1;
										data[2] = devindex;
										DevicePacket packet=DevicePacket.createGatewayPacket((byte)1, (byte)18, (short)data.length, (short)0, data);
										com.soldavel.hls.datadeal.Message msg;
										// The routing matches onCreate: IsSwitchTwoAndThree types
										// and type 10 go through m_fathDevice, and only the switch
										// branch sets devtype.
										if(SysApplication.getInstance().IsSwitchTwoAndThree(m_tDevice.getDeviceType()))
										{
											msg=com.soldavel.hls.datadeal.Message.createMessage((byte)1, packet, m_fathDevice.getMacAddress(), m_fathDevice.getPassword(), m_fathDevice.getSSID(), m_fathDevice.getIDN(), m_fathDevice.getIP(), m_fathDevice.getPort(), TimerSetListActivity.this);
											msg.setDevtype(m_tDevice.getDeviceType());
										}
										else if(m_tDevice.getDeviceType()==10)
											msg = com.soldavel.hls.datadeal.Message.createMessage((byte)1,packet, m_fathDevice.getMacAddress(), m_fathDevice.getPassword(), m_fathDevice.getSSID(), m_fathDevice.getIDN(), m_fathDevice.getIP(), m_fathDevice.getPort(), TimerSetListActivity.this);
										else
										{
											msg = com.soldavel.hls.datadeal.Message.createMessage((byte)1,packet, m_tDevice.getMacAddress(), m_tDevice.getPassword(), m_tDevice.getSSID(), m_tDevice.getIDN(), m_tDevice.getIP(), m_tDevice.getPort(), TimerSetListActivity.this);
											msg.setDevtype(m_tDevice.getDeviceType());
										}
										DeviceSocket.getInstance().send(msg);
									}
									
								}
							}
						});
					}
				});
				mCancle_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mdialog!= null && mdialog.isShowing())
						{
							mdialog.cancel();
							mdialog=null;
						} 
					}
				});
				return true;
			}
		});
	}
	
	/**
	 * Row p shows the record at deviceList key p+1. The count is the number of entries, so rows
	 * stay aligned only while the keys run from 1 without gaps.
	 */
	class MyTimerSetAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return deviceList.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			if ( convertView == null ) {
				convertView = LayoutInflater.from(TimerSetListActivity.this).inflate(R.layout.dev_timer_item,null);
			}
			TextView devtime_text=(TextView)convertView.findViewById(R.id.tv_alarm_timestr);
			ImageView checkbox1=(ImageView)convertView.findViewById(R.id.checkBox1);
			ImageView tv_info=(ImageView)convertView.findViewById(R.id.tv_info);
			TextView tv_week_1=(TextView)convertView.findViewById(R.id.tv_a);
			TextView tv_week_2=(TextView)convertView.findViewById(R.id.tv_b);
			TextView tv_week_3=(TextView)convertView.findViewById(R.id.tv_c);
			TextView tv_week_4=(TextView)convertView.findViewById(R.id.tv_d);
			TextView tv_week_5=(TextView)convertView.findViewById(R.id.tv_e);
			TextView tv_week_6=(TextView)convertView.findViewById(R.id.tv_f);
			TextView tv_week_7=(TextView)convertView.findViewById(R.id.tv_g);
			LinearLayout way_layout=(LinearLayout)convertView.findViewById(R.id.way_layout);
			// If key p+1 is missing, the row is returned as inflated or recycled, with no data
			// set.
			byte[] devinfo=deviceList.get(position+1);
			
			if(devinfo!=null)
			{
				// Toggles byte 1 of the shared record between 0x11 and 0x10 in place, which
				// changes the same array held in timerSetListMap. It then sends a 15-byte
				// command-18 payload: two device bytes by type, then the whole 13-byte record. The
				// icon is redrawn only on the next notifyDataSetChanged.
				checkbox1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						byte[] devinfo=deviceList.get(position+1);
						if(devinfo[1]==0x11)
							devinfo[1]=0x10;
						else
							devinfo[1]=0x11;
						
						// For type 10 the high byte comes from this int and the low byte from the
						// short, so the payload holds the same address bytes as the fetch request.
						int devaddr=m_tDevice.getDeviceAddress();
						byte[] data = new byte[15];
						if(m_tDevice.getDeviceType()==10)
						{
							short idevaddr=m_tDevice.getDeviceAddress();
							data[0] = (byte) ((devaddr >> 8) & 0xFF);
							data[1] = (byte) (idevaddr & 0xFF);
						}
						else if (SysApplication.getInstance().IsSwitchTwoAndThree(m_tDevice.getDeviceType())) {
							data[1] = (byte) m_tDevice.getSubDeviceType();
						}
						else if(m_tDevice.getDeviceType()==11||m_tDevice.getDeviceType()==8)
							data[1] = 1;
						System.arraycopy(devinfo, 0, data, 2, 13);
						DevicePacket packet=DevicePacket.createGatewayPacket((byte)1, (byte)18, (short)data.length, (short)0, data);
						com.soldavel.hls.datadeal.Message msg;
						if(SysApplication.getInstance().IsSwitchTwoAndThree(m_tDevice.getDeviceType()))
						{
							msg=com.soldavel.hls.datadeal.Message.createMessage((byte)1, packet, m_fathDevice.getMacAddress(), m_fathDevice.getPassword(), m_fathDevice.getSSID(), m_fathDevice.getIDN(), m_fathDevice.getIP(), m_fathDevice.getPort(), TimerSetListActivity.this);
							msg.setDevtype(m_tDevice.getDeviceType());
						}
						else if(m_tDevice.getDeviceType()==10)
							msg = com.soldavel.hls.datadeal.Message.createMessage((byte)1,packet, m_fathDevice.getMacAddress(), m_fathDevice.getPassword(), m_fathDevice.getSSID(), m_fathDevice.getIDN(), m_fathDevice.getIP(), m_fathDevice.getPort(), TimerSetListActivity.this);
						else
						{
							msg = com.soldavel.hls.datadeal.Message.createMessage((byte)1,packet, m_tDevice.getMacAddress(), m_tDevice.getPassword(), m_tDevice.getSSID(), m_tDevice.getIDN(), m_tDevice.getIP(), m_tDevice.getPort(), TimerSetListActivity.this);
							msg.setDevtype(m_tDevice.getDeviceType());
						}
						DeviceSocket.getInstance().send(msg);
					}
				});
				// Byte 1 equal to 0x11 shows the pressed clock icon; any other value shows the
				// plain clock.
				if(devinfo[1]==0x11)
					checkbox1.setImageResource(R.drawable.timer_clock_click);
				else
					checkbox1.setImageResource(R.drawable.timer_clock);
				// Bytes 2 and 3 are shown as two fields joined by a colon, each with a leading
				// zero when 9 or less: 7 and 5 give "07:05", and 12 and 30 give "12:30".
				String strtime;
				if(devinfo[2]>9)
					strtime=new StringBuilder(String.valueOf(devinfo[2])).toString();
				else
					strtime="0"+devinfo[2];
				strtime=new StringBuilder(String.valueOf(strtime)).append(":").toString();
				if(devinfo[3]>9)
					strtime=new StringBuilder(String.valueOf(strtime)).append(devinfo[3]).toString();
				else
					strtime=new StringBuilder(String.valueOf(strtime)).append("0").append(devinfo[3]).toString();
				devtime_text.setText(strtime);
				
				way_layout.setVisibility(View.VISIBLE);
						
				TextView[]  week_tv_array = new TextView[7];
				week_tv_array[0] = tv_week_1;
				week_tv_array[1] = tv_week_2;
				week_tv_array[2] = tv_week_3;
				week_tv_array[3] = tv_week_4;
				week_tv_array[4] = tv_week_5;
				week_tv_array[5] = tv_week_6;
				week_tv_array[6] = tv_week_7;
				
				// Bits 0 to 6 of byte 4 colour the seven labels tv_a to tv_g in order. After seven
				// shifts the mask is 0x80, and that bit controls tv_info. For example, 0x85
				// highlights tv_a and tv_c and shows tv_info.
				short mask_one = 0x01;
				short bit;
				short weekoneMask=devinfo[4];
				for(int j=0;j<week_tv_array.length;j++)
				{
					bit=(short) (weekoneMask & mask_one);
					if (bit != 0)
					{
						week_tv_array[j].setTextColor(getResources().getColor(R.color.bomtvclickcolor));
					}
					else
					{
						week_tv_array[j].setTextColor(getResources().getColor(R.color.midtvcolor));
					}
					mask_one <<= 1;
				}
				bit=(short) (weekoneMask & mask_one);
				if (bit != 0)
				{
					tv_info.setVisibility(View.VISIBLE);
				}
				else
				{
					tv_info.setVisibility(View.GONE);
				}
						
				TextView  tv_close1 = (TextView)convertView.findViewById(R.id.tv_close1);
				TextView  tv_close1_1 = (TextView)convertView.findViewById(R.id.tv_close1_1);
				RelativeLayout  alarm_close_rllt1 = (RelativeLayout)convertView.findViewById(R.id.alarm_close_rllt1);
				RelativeLayout time1_bright = (RelativeLayout)convertView.findViewById(R.id.time1_bright);
				ImageView light_bright_1 = (ImageView)convertView.findViewById(R.id.light_bright_1);
				TextView tv_param = (TextView)convertView.findViewById(R.id.tv_param);
				RelativeLayout effect1 = (RelativeLayout)convertView.findViewById(R.id.effect1);
				ImageView effect_alarm1 = (ImageView)convertView.findViewById(R.id.effect_alarm1);
				ImageView interval_alarm1 = (ImageView)convertView.findViewById(R.id.interval_alarm1);
				ImageView start_alarm1 = (ImageView)convertView.findViewById(R.id.start_alarm1);
						
						
				// For type 4 the layout is chosen by byte 5. As signed bytes, -64, -63 and -62 are
				// 0xC0, 0xC1 and 0xC2; any other value leaves the row's extra parts as inflated or
				// recycled.
				if(m_tDevice.getDeviceType()==4)
				{
					// 0xC0 shows a colour swatch and a percentage. Bytes 6 to 8 become 0..255 by
					// adding 256 to negatives (so -1 gives 255), and byte 9 is printed followed by
					// "%".
					if(devinfo[5]==-64)
					{
						alarm_close_rllt1.setVisibility(View.INVISIBLE);
						effect1.setVisibility(View.INVISIBLE);
						time1_bright.setVisibility(View.VISIBLE);
						tv_param.setVisibility(View.VISIBLE);
						tv_param.setBackgroundResource(R.drawable.bright_bg_new);
						tv_param.setText(new StringBuilder(String.valueOf(devinfo[9])).append("%").toString());
						tv_param.setPadding(30, 0, 0, 0);
						int mR_1,mG_1,mB_1,width,height;
						if(devinfo[6]<0)
							mR_1=devinfo[6]+256;
						else
							mR_1=devinfo[6];
						if(devinfo[7]<0)
							mG_1=devinfo[7]+256;
						else
							mG_1=devinfo[7];
						if(devinfo[8]<0)
							mB_1=devinfo[8]+256;
						else
							mB_1=devinfo[8];
								
						// Before the first layout pass the image has zero size, so it is measured
						// with UNSPECIFIED specs to obtain a usable size for the swatch.
						width = light_bright_1.getWidth();
						height = light_bright_1.getHeight();
						if (width == 0 || height == 0) 
						{  
					        int w = View.MeasureSpec.makeMeasureSpec(0,   
					                MeasureSpec.UNSPECIFIED);  
					        int h = View.MeasureSpec.makeMeasureSpec(0,   
					                MeasureSpec.UNSPECIFIED);  
					        //重新测量  
					        light_bright_1.measure(w, h);  
					        //得到测量宽
					        width = light_bright_1.getMeasuredWidth();
					        //得到测量高  
					        height = light_bright_1.getMeasuredHeight();  
					    }
						// The swatch is a MyTestView in the decoded colour, sized to the image and
						// aligned with its left and right edges.
						view_1 = new MyTestView(TimerSetListActivity.this,Color.rgb(mR_1, mG_1, mB_1), width, height);
						((MyTestView)view_1).setsweepangle(-360);
						RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
						param.addRule(RelativeLayout.ALIGN_LEFT, light_bright_1.getId());
						param.addRule(RelativeLayout.ALIGN_RIGHT, light_bright_1.getId());
						view_1.setLayoutParams(param);
						// A redrawn row drops its earlier colour view, the one after the layout's two.
						if(time1_bright.getChildCount()>2)
							time1_bright.removeViewAt(2);
						time1_bright.addView(view_1);
					}
					else if(devinfo[5]==-63)
					{
								// 0xC1 shows an effect. Byte 6 minus 1 indexes IMG_EFFECT_5_RGB
								// and byte 7 minus 1 indexes IMG_INTERVAL, so both bytes must be
								// at least 1. Byte 8 chooses the stop or open icon only when it is
								// 0 or 1.
								alarm_close_rllt1.setVisibility(View.INVISIBLE);
								time1_bright.setVisibility(View.INVISIBLE);
								effect1.setVisibility(View.VISIBLE);
								effect_alarm1.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[devinfo[6]-1]);
								interval_alarm1.setImageResource(iWiFisConstants.IMG_INTERVAL[devinfo[7]-1]);
								if(devinfo[8]==0)
									start_alarm1.setImageResource(R.drawable.hue_stop);
								else if(devinfo[8]==1)
									start_alarm1.setImageResource(R.drawable.hue_open);
					}
					else if(devinfo[5]==-62)
					{
								// 0xC2 shows a single label whose text is close when byte 6 is 0
								// and open otherwise.
								alarm_close_rllt1.setVisibility(View.VISIBLE);
								time1_bright.setVisibility(View.INVISIBLE);
								effect1.setVisibility(View.INVISIBLE);
								tv_close1_1.setVisibility(View.GONE);
								tv_close1.setBackgroundResource(R.drawable.alarm_new_blank);
								if(devinfo[6]==0)
									tv_close1.setText(getResources().getString(R.string.close));
								else
									tv_close1.setText(getResources().getString(R.string.open));
								tv_close1.setGravity(Gravity.CENTER);
					}
				}
				else
				{
					// Type 1 and IsSwitch types show open only when byte 5 is positive. Zero, or
					// any byte of 0x80 and above (negative in Java), shows close.
					if(m_tDevice.getDeviceType()==1||SysApplication.getInstance().IsSwitch(m_tDevice.getDeviceType()))
					{
						alarm_close_rllt1.setVisibility(View.VISIBLE);
						tv_close1.setVisibility(View.VISIBLE);
						tv_close1.setGravity(Gravity.CENTER);
						tv_close1.setText("");
						if(devinfo[5]>0)
						{
							tv_close1.setText(getResources().getString(R.string.open));
						}
						else
							tv_close1.setText(getResources().getString(R.string.close));
					}
					else if(m_tDevice.getDeviceType()==8)
					{
						alarm_close_rllt1.setVisibility(View.VISIBLE);
						tv_close1.setVisibility(View.VISIBLE);
						tv_close1.setGravity(Gravity.CENTER);
						tv_close1.setText("");
						// For type 8, byte 6 values 0, 1 and 2 show stop, up and down. Any other
						// value leaves the label empty.
						byte bpar=devinfo[6];
						if(bpar==0)
							tv_close1.setText(getResources().getString(R.string.stop));
						else if(bpar==1)
							tv_close1.setText(getResources().getString(R.string.up));
						else if(bpar==2)
							tv_close1.setText(getResources().getString(R.string.down));
					}
					else if(m_tDevice.getDeviceType()==10)
					{
						// For type 10, the sub-type picks how the record is read. This group uses
						// the same 0xC0, 0xC1 and 0xC2 layouts as type 4, but its effects come
						// from IMG_EFFECT_5 and it adds 0x11.
						if(m_tDevice.getSubDeviceType()==1||m_tDevice.getSubDeviceType()==97||m_tDevice.getSubDeviceType()==14
							||m_tDevice.getSubDeviceType()==110||m_tDevice.getSubDeviceType()==22)
						{
							if(devinfo[5]==-64)
							{
										alarm_close_rllt1.setVisibility(View.INVISIBLE);
										effect1.setVisibility(View.INVISIBLE);
										time1_bright.setVisibility(View.VISIBLE);
										tv_param.setVisibility(View.VISIBLE);
										tv_param.setBackgroundResource(R.drawable.bright_bg_new);
										tv_param.setText(new StringBuilder(String.valueOf(devinfo[9])).append("%").toString());
										tv_param.setPadding(30, 0, 0, 0);
										int mR_1,mG_1,mB_1,width,height;
										if(devinfo[6]<0)
											mR_1=devinfo[6]+256;
										else
											mR_1=devinfo[6];
										if(devinfo[7]<0)
											mG_1=devinfo[7]+256;
										else
											mG_1=devinfo[7];
										if(devinfo[8]<0)
											mB_1=devinfo[8]+256;
										else
											mB_1=devinfo[8];
										
										width = light_bright_1.getWidth();
										height = light_bright_1.getHeight();
										if (width == 0 || height == 0) 
										{  
									        int w = View.MeasureSpec.makeMeasureSpec(0,   
									                MeasureSpec.UNSPECIFIED);  
									        int h = View.MeasureSpec.makeMeasureSpec(0,   
									                MeasureSpec.UNSPECIFIED);  
									        //重新测量  
									        light_bright_1.measure(w, h);  
									        //得到测量宽
									        width = light_bright_1.getMeasuredWidth();
									        //得到测量高  
									        height = light_bright_1.getMeasuredHeight();  
									    }
										view_1 = new MyTestView(TimerSetListActivity.this,Color.rgb(mR_1, mG_1, mB_1), width, height);
										((MyTestView)view_1).setsweepangle(-360);
										RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
										param.addRule(RelativeLayout.ALIGN_LEFT, light_bright_1.getId());
										param.addRule(RelativeLayout.ALIGN_RIGHT, light_bright_1.getId());
										view_1.setLayoutParams(param);
										// A redrawn row drops its earlier colour view, the one after the layout's two.
										if(time1_bright.getChildCount()>2)
											time1_bright.removeViewAt(2);
										time1_bright.addView(view_1);
							}
							else if(devinfo[5]==-63)
							{

										alarm_close_rllt1.setVisibility(View.INVISIBLE);
										time1_bright.setVisibility(View.INVISIBLE);
										effect1.setVisibility(View.VISIBLE);
										effect_alarm1.setImageResource(iWiFisConstants.IMG_EFFECT_5[devinfo[6]-1]);
										interval_alarm1.setImageResource(iWiFisConstants.IMG_INTERVAL[devinfo[7]-1]);
										if(devinfo[8]==0)
											start_alarm1.setImageResource(R.drawable.hue_stop);
										else if(devinfo[8]==1)
											start_alarm1.setImageResource(R.drawable.hue_open);
							}
							else if(devinfo[5]==-62)
							{

										alarm_close_rllt1.setVisibility(View.VISIBLE);
										time1_bright.setVisibility(View.INVISIBLE);
										effect1.setVisibility(View.INVISIBLE);
										tv_close1_1.setVisibility(View.GONE);
										tv_close1.setBackgroundResource(R.drawable.alarm_new_blank);
										if(devinfo[6]==0)
											tv_close1.setText(getResources().getString(R.string.close));
										else
											tv_close1.setText(getResources().getString(R.string.open));
										tv_close1.setGravity(Gravity.CENTER);
							}
							else if(devinfo[5]==0x11)
							{
										// 0x11 shows two percentages, byte 6 on the first label
										// and byte 7 on the second, using separate backgrounds.
										alarm_close_rllt1.setVisibility(View.VISIBLE);
										tv_close1_1.setVisibility(View.VISIBLE);
										tv_close1.setVisibility(View.VISIBLE);
										effect1.setVisibility(View.INVISIBLE);
										tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
										tv_close1_1.setBackgroundResource(R.drawable.color_tem_bbg_new);
										tv_close1.setText(new StringBuilder(String.valueOf(devinfo[6])).append("%").toString());
										tv_close1_1.setText(new StringBuilder(String.valueOf(devinfo[7])).append("%").toString());
										tv_close1.setPadding(20, 0, 0, 0);
										tv_close1_1.setPadding(20, 0, 0, 0);
							}
						}
						else if(m_tDevice.getSubDeviceType()==5||m_tDevice.getSubDeviceType()==53||m_tDevice.getSubDeviceType()==54
								||m_tDevice.getSubDeviceType()==149||m_tDevice.getSubDeviceType()==150)
						{
							// This sub-type group shows a single open/close label chosen by byte
							// 6, where 0 means close.
							alarm_close_rllt1.setVisibility(View.VISIBLE);
							tv_close1.setVisibility(View.VISIBLE);
							tv_close1.setGravity(Gravity.CENTER);
							tv_close1.setText("");
							if(devinfo[6]==0)
								tv_close1.setText(getResources().getString(R.string.close));
							else
								tv_close1.setText(getResources().getString(R.string.open));
						}
						else if(m_tDevice.getSubDeviceType()==15||m_tDevice.getSubDeviceType()==111)
						{
							alarm_close_rllt1.setVisibility(View.VISIBLE);
							tv_close1.setVisibility(View.VISIBLE);
							tv_close1.setGravity(Gravity.CENTER);
							tv_close1.setText("");
							// The same stop/up/down mapping as type 8 is read from byte 6.
							byte bpar=devinfo[6];
							if(bpar==0)
								tv_close1.setText(getResources().getString(R.string.stop));
							else if(bpar==1)
								tv_close1.setText(getResources().getString(R.string.up));
							else if(bpar==2)
								tv_close1.setText(getResources().getString(R.string.down));
						}
						else if(m_tDevice.getSubDeviceType()==4||m_tDevice.getSubDeviceType()==100)
						{
							if(devinfo[5]==-63)
							{
										// Byte 6 value 4 picks the second IMG_EFFECT_3 image, 5
										// the third, and any other value the first. Here byte 8
										// shows open only when it is 1, and every other value
										// shows stop.
										alarm_close_rllt1.setVisibility(View.INVISIBLE);
										effect1.setVisibility(View.VISIBLE);
										int effectImage=1;
										if(devinfo[6]==4)
											effectImage=2;
										else if(devinfo[6]==5)
											effectImage=3;
										effect_alarm1.setImageResource(iWiFisConstants.IMG_EFFECT_3[effectImage-1]);
										interval_alarm1.setImageResource(iWiFisConstants.IMG_INTERVAL[devinfo[7]-1]);
										if(devinfo[8]==1)
											start_alarm1.setImageResource(R.drawable.hue_open);
										else
											start_alarm1.setImageResource(R.drawable.hue_stop);
							}
							else if(devinfo[5]==0x11)
							{
								// 0x11 for these sub-types shows two percentages in the same way
								// as the first sub-type group.
								alarm_close_rllt1.setVisibility(View.VISIBLE);
								tv_close1_1.setVisibility(View.VISIBLE);
								tv_close1.setVisibility(View.VISIBLE);
								effect1.setVisibility(View.INVISIBLE);
								tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
								tv_close1_1.setBackgroundResource(R.drawable.color_tem_bbg_new);
								tv_close1.setText(new StringBuilder(String.valueOf(devinfo[6])).append("%").toString());
								tv_close1_1.setText(new StringBuilder(String.valueOf(devinfo[7])).append("%").toString());
								tv_close1.setPadding(20, 0, 0, 0);
								tv_close1_1.setPadding(20, 0, 0, 0);
							}
						}
						else if(m_tDevice.getSubDeviceType()==3||m_tDevice.getSubDeviceType()==99)
						{
							if(devinfo[5]==-63)
							{
										// This is the same effect mapping as the previous group;
										// it also hides the text label so only the effect row
										// shows.
										effect1.setVisibility(View.VISIBLE);
										alarm_close_rllt1.setVisibility(View.INVISIBLE);
										tv_close1.setVisibility(View.INVISIBLE);
										int effectImage=1;
										if(devinfo[6]==4)
											effectImage=2;
										else if(devinfo[6]==5)
											effectImage=3;
										effect_alarm1.setImageResource(iWiFisConstants.IMG_EFFECT_3[effectImage-1]);
										interval_alarm1.setImageResource(iWiFisConstants.IMG_INTERVAL[devinfo[7]-1]);
										if(devinfo[8]==1)
											start_alarm1.setImageResource(R.drawable.hue_open);
										else
											start_alarm1.setImageResource(R.drawable.hue_stop);
							}
							else if(devinfo[5]==0x11)
							{
								// 0x11 for these sub-types shows only one percentage, from byte 6,
								// with wider left padding.
								effect1.setVisibility(View.INVISIBLE);
								alarm_close_rllt1.setVisibility(View.VISIBLE);
								tv_close1.setVisibility(View.VISIBLE);
								tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
								tv_close1.setText(new StringBuilder(String.valueOf(devinfo[6])).append("%").toString());
								tv_close1.setPadding(30, 0, 0, 0);
							}
						}
					}
				}
			}
				
			return convertView;
		}

	}
	/**
	 * Holds the swatch most recently built by getView; each 0xC0 row replaces it.
	 */
	private View view_1=null;
	/**
	 * Closes any dialog in the shared slot and shows a one-button message whose OK button only
	 * dismisses it. It is used for the send-failure tip and the full-list tip.
	 */
	private void DialogTip(String message) 
	{
		if(mdialog!= null && mdialog.isShowing())
		{
			mdialog.cancel();
			mdialog=null;
		}
		final View view = inflater.inflate(R.layout.msg_dialog_ok, null);
		final Button btn_ok=(Button)view.findViewById(R.id.btn_ok);
		TextView textinfor=(TextView)view.findViewById(R.id.textinfor);
		textinfor.setText(message);
		mdialog=new Dialog(this,R.style.Theme_dialog);
		LayoutParams lp=mdialog.getWindow().getAttributes();
		lp.dimAmount=0.3F;
		mdialog.getWindow().setAttributes(lp);
		mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mdialog.setContentView(view);
		mdialog.setCancelable(true);
		mdialog.setCanceledOnTouchOutside(false);
		mdialog.show();
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mdialog!= null && mdialog.isShowing())
				{
					mdialog.cancel();
					mdialog=null;
				}
			}
		});
	}

}
