package com.ValteNor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.database.Scene;
import com.soldavel.hls.datadeal.iWiFisConstants;

import java.io.File;
import java.util.ArrayList;

/**
 * Adds a scene: its name, a picture and the devices chosen in ChooseDeviceActivity with their
 * settings. Save stores the scene and its devices in the database and moves the picture to
 * STR_SCENE_PATH + name + ".jpg". The screen, the picture dialog and the bottom menu are
 * EditSceneActivity's; with no scene to edit, OldSceneName and photo stay null, so every existing
 * name counts as taken and only the unsaved picture is deleted.
 */
public class AddSceneActivity extends EditSceneActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AddListening listening = new AddListening();
		mChooseDeviceButton.setOnClickListener(listening);
		mSaveButton.setOnClickListener(listening);
	}

	/** EditSceneActivity's layout under this screen's own title. */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.activity_addscene);
	}

	/**
	  * 描述：加载情景信息
	  * Restores what was typed and picked before the device chooser was opened: ChooseDevice
	  * hands back "SceneName" and "picturePath".
	  * @end
	  * */
	@Override
	void LoadSceneInfo(){
		picturePath = getIntent().getStringExtra("picturePath");
		String SceneName = getIntent().getStringExtra("SceneName");
		if(SceneName != null) {
			mEditText.setText(SceneName);
		}
		if(picturePath != null){
			ShowPicture(picturePath);
		}
	}

	/**
	 * Choose device and Save of a new scene; EditSceneActivity's WeightListening keeps the rest.
	 * It hides the soft keyboard before any action.
	 */
	class AddListening implements View.OnClickListener{

		@Override
		public void onClick(View v) { 
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
       		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			switch (v.getId()) {
			case R.id.addscene_choose_device:
				String SceneName = mEditText.getText().toString();
				Intent intent = new Intent(AddSceneActivity.this, ChooseDeviceActivity.class);
				// ChooseDevice starts a new selection for a new scene when it gets this index
				// and a scene.
				intent.putExtra("index", "AddSceneToChooseDevice");
				intent.putExtra("scene", new Scene());
				intent.putExtra("SceneName", SceneName);
			    if(picturePath != null){
			    	intent.putExtra("picturePath", picturePath);
				}
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				AddSceneActivity.this.finish();
				break;
			case R.id.addscene_save:
			{
				ArrayList<Device> mDeviceListOfCurrAreaOrScene = (ArrayList<Device>)getIntent().getSerializableExtra("mDeviceListOfCurrAreaOrScene");
				// Saving needs a non-empty name that no scene uses yet and at least one chosen
				// device.
				if(!mEditText.getText().toString().equals("") && !_findSceneName(mEditText.getText().toString())
						&& mDeviceListOfCurrAreaOrScene != null && mDeviceListOfCurrAreaOrScene.size() > 0){
					Scene scene = new Scene();
					scene.setSceneName(mEditText.getText().toString());
					// addScene sets the new scene's index, which the device rows refer to.
					boolean ret = DatabaseManager.getInstance().addScene(scene);
					if(ret){
						/**循环保存设备数据*/
						for(int i=0;i<mDeviceListOfCurrAreaOrScene.size();i++)
							DatabaseManager.getInstance().AddSceneDevice(scene, mDeviceListOfCurrAreaOrScene.get(i));						
						/**判断是否拍照*/
						if(picturePath != null){
							new File(picturePath).renameTo(new File(iWiFisConstants.STR_SCENE_PATH+scene.getSceneName()+".jpg"));
						}
						SavedTip(getResources().getString(R.string.add_success));
					}
				}
				else{
					SaveFailTip();
				}
				break;
			}
			default:
				break;
			}
		}
		
	}

}
