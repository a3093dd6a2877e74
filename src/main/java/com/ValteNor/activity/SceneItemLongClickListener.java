/*
 * Handles a long press on a scene row in MainActivity by showing a dimmed dialog whose buttons
 * edit, delete, delete all, cancel, or open SceneInputActivity for the pressed scene. Every dialog
 * is kept in activity.mdialog, and each handler cancels and nulls that field before it opens
 * another dialog or leaves the screen. The input button first collapses the scene's devices into
 * groups and leftover singles, then enforces a limit of 20 entries. Deletions ask for confirmation
 * in a second dialog, then remove database rows and image files, reload mSceneList and refresh
 * mSceneAdapter.
 */
package com.ValteNor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ValteNor.activity.action.SysApplication;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.datadeal.iWiFisConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds no scene data of its own; it reads and replaces fields of the owning MainActivity
 * (mdialog, mSceneList, mSceneAdapter), so it must run on that activity's UI thread.
 */
class SceneItemLongClickListener implements AdapterView.OnItemLongClickListener
{
	final MainActivity activity;
	SceneItemLongClickListener(MainActivity activity)
	{
		this.activity = activity;
	}
	/**
	 * Set on every long press and read later by the button handlers, so each handler acts on the
	 * row that opened the current dialog.
	 */
	int position;
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		this.position = arg2;
		// Closing any dialog that is still showing keeps activity.mdialog pointing at a single
		// live dialog.
		if (activity.mdialog != null && activity.mdialog.isShowing())
		{
			activity.mdialog.cancel();
			activity.mdialog = null;
		}
		View view = activity.inflater.inflate(R.layout.dev_edit_dialog, null);
		activity.mdialog = new Dialog(activity,R.style.Theme_dialog);
		android.view.WindowManager.LayoutParams lp = activity.mdialog.getWindow().getAttributes();
		lp.dimAmount = 0.3f;
		activity.mdialog.getWindow().setAttributes(lp);
		activity.mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		activity.mdialog.setContentView(view);
		activity.mdialog.setCancelable(true);
		// Back still dismisses the dialog, but a touch outside it does not.
		activity.mdialog.setCanceledOnTouchOutside(false);
		activity.mdialog.show();
		
		// The input option is only offered when a WiFi-only gateway belongs to the current network
		boolean gatewayOnThisWifi = false;
		// With no current SSID, gatewayOnThisWifi stays false and the input row keeps its layout
		// default visibility.
		byte[] SSID = SysApplication.getInstance().getWifiSSID(activity);
		if(SSID != null){
			// Stops at the first device of type 10, sub-type 7, whose parent device carries the
			// same SSID bytes; a missing parent or a null parent SSID skips that entry.
			for(int j=0; j<activity.alldeviceList.size(); j++){
				if((activity.alldeviceList.get(j).getDeviceType() == 10)
						&& (activity.alldeviceList.get(j).getSubDeviceType() == 7)){
					Device mfthDevice = DatabaseManager.getInstance().getFathDeviceFordevList(activity.alldeviceList.get(j).getFathDevIndex());
					if(mfthDevice != null){
						if(mfthDevice.getSSID() != null){
							if(Arrays.equals(mfthDevice.getSSID(), SSID)){
								gatewayOnThisWifi = true;
								break;
							}
						}
					}
				}
			}
		}
		Button mEditor_btn = (Button) view.findViewById(R.id.editor_btn);
		Button mDelete_btn = (Button) view.findViewById(R.id.delete_btn);
		Button mInput_btn = (Button) view.findViewById(R.id.input_btn);
		Button mDeleteall_btn = (Button) view.findViewById(R.id.deleteall_btn);
		Button mCancle_btn = (Button) view.findViewById(R.id.cancle_btn);

		RelativeLayout input_layout = (RelativeLayout)view.findViewById(R.id.rllt_input);
		// When no match is found the visibility is left untouched rather than hidden explicitly.
		if(gatewayOnThisWifi){
			input_layout.setVisibility(View.VISIBLE);
		}

		mInput_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (activity.mdialog != null && activity.mdialog.isShowing())
				{
					activity.mdialog.cancel();
					activity.mdialog = null;
				}
				ArrayList<Device> mdevList = null;
				// The scene is looked up again from the database at click time, using the position
				// stored by the long press.
				mdevList = DatabaseManager.getInstance().getDeviceListofScene(activity.mSceneList.get(position)).getmDeviceList();
				if((mdevList == null) || (mdevList.size() == 0))
				{
					activity.DialogTip(activity.getResources().getString(R.string.scene_nodevice));
				}
				else
				{
					// Split the scene's entries into groups and single devices
					ArrayList<Device> mGroupList = null;
					ArrayList<Device> singleDevices = null;
					for(int j=0; j<mdevList.size(); j++){
						// Only type 10 entries are sorted; others end up in neither list and are
						// dropped if the list is rebuilt below.
						if(mdevList.get(j).getDeviceType() == 10){
							// A sub-type above 96 marks an entry as a group, and anything up to 96
							// counts as a single device.
							if(mdevList.get(j).getSubDeviceType() > 96){
								if(mGroupList == null){
									mGroupList = new ArrayList<Device>();
								}
								mGroupList.add(mdevList.get(j));
							}
							else{
								if(singleDevices == null){
									singleDevices = new ArrayList<Device>();
								}
								singleDevices.add(mdevList.get(j));
							}
						}
					}
					// Devices already covered by a group are not counted separately
					if(mGroupList != null){
						// Rebuilt as groups followed by surviving singles; when there are no
						// groups the original list, including any non-type-10 entries, is counted
						// unchanged.
						mdevList.clear();
						ArrayList<Device> groupMembers = null;
						for(int j=0; j<mGroupList.size(); j++){
							if(groupMembers != null){
								groupMembers.clear();
							}
							groupMembers = DatabaseManager.getInstance().getDeviceOfGroup(mGroupList.get(j)).getmDeviceList();
							for(int k=0; k<groupMembers.size(); k++){
								// Once every single has been matched, the remaining members need
								// no comparison.
								if((singleDevices == null) || (singleDevices.size() == 0)){
									break;
								}
								for(int l=0; l<singleDevices.size(); l++){
									// Matching is by device index, and only the first matching
									// single is removed per member. Example: group G with members
									// 1 and 2, singles 1, 2 and 3, gives the rebuilt list [G, 3],
									// which counts 2.
									if(groupMembers.get(k).getDeviceIndex() == singleDevices.get(l).getDeviceIndex()){
										singleDevices.remove(l);
										break;
									}
								}
							}
							mdevList.add(mGroupList.get(j));
						}
						if(singleDevices != null){
							for(int k=0; k<singleDevices.size(); k++){
								mdevList.add(singleDevices.get(k));
							}
						}
						if(groupMembers != null){
							groupMembers.clear();
						}
					}
					
					if(mGroupList != null){
						mGroupList.clear();
					}
					if(singleDevices != null){
						singleDevices.clear();
					}
					
					// A count of 21 or more shows the limit tip and stays on this screen; 20 or
					// fewer opens the input screen.
					if(mdevList.size() > 20)
					{
						activity.DialogTip(activity.getResources().getString(R.string.sce_download_top));
					}
					else{
						if(mdevList != null){
							mdevList.clear();
							mdevList = null;
						}
						Intent intent = new Intent(activity, SceneInputActivity.class);
						intent.putExtra("scene", activity.mSceneList.get(position));
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						// MainActivity finishes, so the new screen replaces it rather than
						// stacking above it.
						activity.finish();
					}
					// Only reached non-null on the over-limit path, since the launch path already
					// nulled the list.
					if(mdevList != null){ 
						mdevList.clear();
					}
				}
			}
		});		
		
		mEditor_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (activity.mdialog != null && activity.mdialog.isShowing())
				{
					activity.mdialog.cancel();
					activity.mdialog = null;
				}
				Intent intent = new Intent(activity, EditSceneActivity.class);
				intent.putExtra("scene", activity.mSceneList.get(position));
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				activity.finish();
			}
		});
		
		mDelete_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (activity.mdialog != null && activity.mdialog.isShowing())
				{
					activity.mdialog.cancel();
					activity.mdialog = null;
				}
				View view = activity.inflater.inflate(R.layout.msg_dialog, null);
				Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
				Button btn_no = (Button) view.findViewById(R.id.btn_cancel);
				TextView textinfor = (TextView) view.findViewById(R.id.textinfor);
				textinfor.setText(activity.getResources().getString(R.string.isdelete));
				activity.mdialog = new Dialog(activity,R.style.Theme_dialog);
				android.view.WindowManager.LayoutParams lp = activity.mdialog.getWindow().getAttributes();
				lp.dimAmount = 0.3f;
				activity.mdialog.getWindow().setAttributes(lp);
				activity.mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				activity.mdialog.setContentView(view);
				activity.mdialog.setCancelable(true);
				activity.mdialog.setCanceledOnTouchOutside(false);
				activity.mdialog.show();
				// No only closes the confirmation; nothing is deleted.
				btn_no.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (activity.mdialog != null && activity.mdialog.isShowing())
						{
							activity.mdialog.cancel();
							activity.mdialog = null;
						}
					}
				});
				btn_ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (activity.mdialog != null && activity.mdialog.isShowing())
						{
							activity.mdialog.cancel();
							activity.mdialog = null;
						}
						// The scene is still taken from the in-memory list, so its name remains
						// available for the image path after the database row is gone.
						if (DatabaseManager.getInstance().deleteScene(activity.mSceneList.get(position))) 
						{
							activity.DialogTip(activity.getResources().getString(R.string.del_success));
							// The scene's picture is stored as its name plus ".jpg" under the
							// scene directory and is removed only when the database delete
							// succeeds.
							String Path = iWiFisConstants.STR_SCENE_PATH+ activity.mSceneList.get(position).getSceneName() + ".jpg";
							File file = new File(Path);
							if (file.exists()) {
								file.delete();
							}
							// The list is reloaded from the database before the adapter is
							// notified, so the row that was just deleted disappears.
							activity.mSceneList = DatabaseManager.getInstance().getSceneList().getSceneArrayList();
							activity.mSceneAdapter.notifyDataSetChanged();
						} 
						else 
						{
							activity.DialogTip(activity.getResources().getString(R.string.del_fail));
						}
					}
				});
			}
		});
		
		mDeleteall_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (activity.mdialog != null && activity.mdialog.isShowing())
				{
					activity.mdialog.cancel();
					activity.mdialog = null;
				}
				View view = activity.inflater.inflate(R.layout.msg_dialog, null);
				Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
				Button btn_no = (Button) view.findViewById(R.id.btn_cancel);
				TextView textinfor = (TextView) view.findViewById(R.id.textinfor);
				textinfor.setText(activity.getResources().getString(R.string.isdelete));
				activity.mdialog = new Dialog(activity,R.style.Theme_dialog);
				android.view.WindowManager.LayoutParams lp = activity.mdialog.getWindow().getAttributes();
				lp.dimAmount = 0.3f;
				activity.mdialog.getWindow().setAttributes(lp);
				activity.mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				activity.mdialog.setContentView(view);
				activity.mdialog.setCancelable(true);
				activity.mdialog.setCanceledOnTouchOutside(false);
				activity.mdialog.show();
				btn_no.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (activity.mdialog != null && activity.mdialog.isShowing())
						{
							activity.mdialog.cancel();
							activity.mdialog = null;
						}
					}
				});
				btn_ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A failed delete sets ret to false but the loop keeps going, so the
						// remaining scenes are still attempted.
						boolean ret = true;
						for(int i=0;i< activity.mSceneList.size();i++)
						{
							if(!DatabaseManager.getInstance().deleteScene(activity.mSceneList.get(i)))
								ret = false;
						}
						// The whole scene image directory is removed whatever ret is.
						File file = new File(iWiFisConstants.STR_SCENE_PATH);
						if(file.exists())
						{
							activity.DeleteRecursive(file);
						}
						activity.DialogTip(activity.getResources().getString(ret ? R.string.del_success : R.string.del_fail));
						activity.mSceneList = DatabaseManager.getInstance().getSceneList().getSceneArrayList();
						activity.mSceneAdapter.notifyDataSetChanged();
					}
				});
			}
		});
		
		mCancle_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (activity.mdialog != null && activity.mdialog.isShowing())
				{
					activity.mdialog.cancel();
					activity.mdialog = null;
				}
			}
		});
		// Returning true consumes the long press, so a normal item click does not also fire for
		// the same touch.
		return true;
	}
}
