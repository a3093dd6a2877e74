/*
 * Edits an existing scene's name, picture and device links. The Scene, and any pending name,
 * picture path and device list, arrive as intent extras and are shown by LoadSceneInfo. The
 * picture dialog starts the camera or gallery, and onActivityResult writes the new image to a
 * temporary JPEG whose path is kept in picturePath. Save updates the Scene in the database,
 * replaces its device links when a list was supplied, and moves or renames the picture file to the
 * scene-name path. Dialogs share the single mdialog field, and the displayed bitmap is tracked in
 * bitmaplist so it can be recycled when it is replaced.
 */
package com.ValteNor.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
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
import android.widget.TextView;
import android.widget.Toast;

import com.ValteNor.activity.action.SysApplication;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.database.Scene;
import com.soldavel.hls.datadeal.iWiFisConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class EditSceneActivity extends Activity {
    private GridView gridViewMenu = null;
    Button	mBackButton = null;		 									//返回按钮
	Button mChooseDeviceButton = null;									//选择设备按钮
	Button mSaveButton = null;											//保存按钮
	EditText mEditText = null;											//情景名称
	ImageView mEditscene_iv = null;										//情景图片
	/**
	 * Scene received through the "scene" extra; Save renames this object and writes it back with
	 * updateScene.
	 */
	Scene scene = null;													//情景
	/**
	 * Path of a newly taken or picked image that has not been saved yet. When it is non-null, Save
	 * moves that file into place; when it is null, Save renames the old picture instead.
	 */
	String picturePath = null;											//情景图片缓存路径
	/**
	 * Name the scene had when loaded. It locates the old picture file on save and lets
	 * _findSceneName accept the scene keeping its own name.
	 */
	String OldSceneName = null;											//原来情景名称
	/**
	 * Path of the scene's stored picture. It is forwarded to ChooseDeviceActivity when no pending
	 * picture exists and is deleted by the delete-image action.
	 */
	String photo = null;												//情景图片
	Toast toast = null;													//提示
	/**
	 * Full decoded image. The displayed and stored copies are derived from it, and it is then
	 * recycled.
	 */
	Bitmap bm = null;													//图片
	String[] bottomGridViewMenuText = null;								//底部菜单文本
	HashMap<String,Object> hashMap = null;								//数据集合
	GridViewMenuAdapter bottomMenuAdapter = null;						//菜单适配器
	/**
	 * Holds the bitmap shown in mEditscene_iv. After each add, the entry at index 0 is recycled
	 * and removed when the list holds more than one, so the newest stays. Whether it is empty
	 * decides if the delete-image option is offered.
	 */
	ArrayList<Bitmap> bitmaplist = new ArrayList<Bitmap>();//*****用于保存图片的列表，用于销毁图片	
	ImageView addscene_iv_blank = null;
	 /**
	  * One dialog reference shared by every prompt in this screen; the openers cancel any showing
	  * dialog before reassigning it.
	  */
	 Dialog mdialog = null;												//提示框
		LayoutInflater inflater = null;									//布局文件
		/**
		 * Remembers whether the user chose camera or gallery, so the permission callback can
		 * repeat that choice.
		 */
		boolean pickFromCamera = false;										//true打开相机，false打开相册
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editscene);
		// Registers this activity in SysApplication's activity list.
		SysApplication.getInstance().addActivity(this);
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Views must be bound before LoadSceneInfo writes into mEditText and mEditscene_iv.
		findViewsById();
		// The database is initialised here only if no helper exists yet; the name check and save
		// both go through DatabaseManager.
		if(DatabaseManager.getInstance().mDBHelper == null) 
			DatabaseManager.getInstance().DatabaseInit(this);	
		// Picture and name are loaded before the menu and listeners are attached.
		LoadSceneInfo();
		loadBottomGridViewMenu();
		WeightListening();	   //监听
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		/**资源释放*/
		if(gridViewMenu != null){
			// Detaches the adapter so the grid no longer holds the inner adapter, which refers to
			// this activity.
			gridViewMenu.setAdapter(null);
			gridViewMenu = null;
		}
			//图片
			if(bm != null && !bm.isRecycled()) {
				bm.recycle();
				bm = null;
			}
			//对话框
			if(mdialog != null && mdialog.isShowing()){
				mdialog.cancel();
				mdialog = null;
			}
			//*********************循环回收大图片
			if(bitmaplist != null && bitmaplist.size()>0){
				for(int i=0;i<bitmaplist.size();i++){
					bitmaplist.get(i).recycle();
					bitmaplist.remove(i);
				}
				bitmaplist.clear();
				bitmaplist = null;
			}	
			if(toast != null){
				toast.cancel();
				toast = null;
			}
			bottomMenuAdapter = null;
			if(hashMap != null) {
				hashMap.clear();
				hashMap = null;
			}
			bottomGridViewMenuText = null;
			photo = null;
	        OldSceneName = null;
			picturePath = null;
			scene = null;
			// Only requests a garbage collection; the JVM may ignore it.
			System.gc();
       
	}
	
	/**
	  * 描述：加载情景信息
	  * @end
	  * */
	void LoadSceneInfo(){
		/**获取情景数据*/
		picturePath = getIntent().getStringExtra("picturePath");
		// These extras have the same names as those the choose-device button passes to
		// ChooseDeviceActivity, so pending edits can come back in.
		photo = getIntent().getStringExtra("photo");
		// The "scene" extra is required: getSceneName is called on it directly, so a missing extra
		// throws NullPointerException.
		scene = (Scene)getIntent().getSerializableExtra("scene");
		// Captured before any edit, so later renames can still find the old picture file.
		OldSceneName = scene.getSceneName();		
		String SceneName = getIntent().getStringExtra("SceneName");
		// A passed-in SceneName, which is an unsaved edited name, takes precedence over the stored
		// one.
		if(SceneName != null) {
			mEditText.setText(SceneName);
		}
		else {
			mEditText.setText(scene.getSceneName());
		}
		// A pending picture wins. Otherwise the stored picture is looked up by name.
		if(picturePath != null){
			ShowPicture(picturePath);
		}
		else{
			// The stored path is always rebuilt from the scene's saved name, replacing any "photo"
			// extra. Example: name "Night" gives STR_SCENE_PATH + "Night.jpg".
			photo = iWiFisConstants.STR_SCENE_PATH + scene.getSceneName() + ".jpg";
			File file = new File(photo);
			// With no stored file, the image view keeps its layout default and bitmaplist stays
			// empty, which hides the delete option.
			if(file.exists()){
	            	 try
	        		 {
	            		 BitmapFactory.Options options=new BitmapFactory.Options();
		         		// An inSampleSize of 2 decodes at half the width and height. Example: a
		         		// 2000x1500 file becomes 1000x750, a quarter of the pixels.
		         		options.inSampleSize=2;
		         		bm =BitmapFactory.decodeFile(photo, options);
		         		if(bm != null){
		         			// The displayed copy is made with ImgRoom at the intrinsic size of the
		         			// pic_broder frame drawable.
		         			Bitmap btms = SysApplication.getInstance().ImgRoom(bm, getResources().getDrawable(R.drawable.pic_broder).getIntrinsicWidth(),getResources().getDrawable(R.drawable.pic_broder).getIntrinsicHeight());
		         			if(btms != null){
		         				mEditscene_iv.setImageBitmap(btms);
		         				bitmaplist.add(btms);//*******************利用列表保存图片，用于销毁释放图片
								// Keeps only the newest bitmap: the previous one at index 0 is
								// recycled once it is no longer displayed.
								if(bitmaplist != null && bitmaplist.size()>1){
									if(bitmaplist.get(0) != null && !bitmaplist.get(0).isRecycled()){
										bitmaplist.get(0).recycle();
										bitmaplist.remove(0);
									}
								}
		         			}
		         		}
        	        }
	        
	                catch(Exception e)
	       	        {
	       	        	 if(toast == null) 
	        				 toast = Toast.makeText(EditSceneActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
	        			else
	        				toast.setText(getString(R.string.error));
	        			toast.show();
	       	        }
	        	    catch (OutOfMemoryError  e) {				
	        			  if(toast == null) 
	       				    toast = Toast.makeText(EditSceneActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
	       	              else 
	       				    toast.setText(getString(R.string.error));		
					 toast.show();
				    }
			  
			}
		}
		
	}
	
	/**
	 * 描述：设置控件对象
	 * @end
	 */
	private void findViewsById(){
		gridViewMenu = (GridView)findViewById(R.id.scene_addscene_set);
		mBackButton = (Button)findViewById(R.id.btn_back_addscene);
		mChooseDeviceButton = (Button)findViewById(R.id.addscene_choose_device);
		mSaveButton = (Button)findViewById(R.id.addscene_save);
		mEditText = (EditText)findViewById(R.id.addscene_name);
		// Enter hides the soft keyboard and returns true, which consumes the key so it is not
		// passed on to the field.
		mEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
					if(imm.isActive())
					{
					       imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),0);
					}
				     return true;
				} else {
					return false;
				}
			}
		});
		// setFilters replaces any filters from the layout, so SysApplication's AdnNameLengthFilter
		// becomes the field's only input filter.
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new SysApplication.AdnNameLengthFilter();
		mEditText.setFilters(filters);
		mEditscene_iv = (ImageView)findViewById(R.id.addscene_iv);
	
			
	}
	
	/**
	 * 描述：底部菜单
	 * @end
	 */
	private void loadBottomGridViewMenu(){
		 // Menu labels are indexed by position in getView, so the array needs at least as many
		 // entries as getCount returns, which is three.
		 bottomGridViewMenuText = getResources().getStringArray(R.array.bottom_menu_text_data);	 
		 //导入适配器
		 bottomMenuAdapter = new GridViewMenuAdapter();
		 gridViewMenu.setAdapter(bottomMenuAdapter);
		 //去掉选中效果
		 gridViewMenu.setSelector(new ColorDrawable(0));
		 //点击事件监听
		 gridViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			 // The tapped position goes to MainActivity as "mainactivity", with no transition
			 // animation. This screen finishes, so unsaved edits are dropped.
			 public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intent = new Intent(EditSceneActivity.this,MainActivity.class);
				intent.putExtra("mainactivity", position);
				startActivity(intent);
				overridePendingTransition(0, 0);
				EditSceneActivity.this.finish();
			}
		 });
	}
	/**监听*/
	private void WeightListening(){
		// Each view gets its own listener instance, but they all act on this activity's fields and
		// dispatch by view id.
		mBackButton.setOnClickListener(new WeightListening());
		mChooseDeviceButton.setOnClickListener(new WeightListening());
		mSaveButton.setOnClickListener(new WeightListening());
		mEditscene_iv.setOnClickListener(new WeightListening());
		
	}
	/**
	 * 开启相机
	 */
	private void OpenCamera(){
		// The camera writes its full image to Tempimage.jpg under STR_IWIFIS_PATH. Request code 1
		// sends the result to case 1, which reads that same file.
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri imageUri = Uri.fromFile(new File(iWiFisConstants.STR_IWIFIS_PATH, "Tempimage.jpg"));
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(openCameraIntent, 1);
	}
	
	/**
	 * 打开相册
	 */
	private void OpenPhoto(){
		// Request code 2 sends the chosen content URI to case 2 of onActivityResult.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
		startActivityForResult(intent, 2); // 采用ForResult打开
    
	}
	//检查权限 
		 public boolean checkPermission() {
		    	// Collects whichever of CAMERA and WRITE_EXTERNAL_STORAGE are missing, for the
		    	// gallery as well as the camera. If any are missing, it requests them with code 1
		    	// and returns false; the caller then waits for onRequestPermissionsResult. It
		    	// returns true only when both are already granted.
		    	List<String> permissionsList = new ArrayList<>();
				if (checkSelfPermission(Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
					permissionsList.add(Manifest.permission.CAMERA);
				}
				
				if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
					permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
				if(permissionsList.size()>0){
					requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),1);
					return false;
				}
				else{
					return true;
				}
		    }
		  
		  @Override
			public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				// Code 1 here is the permission request code and is separate from the activity
				// result code 1 used for the camera. The picker opens only when every requested
				// permission was granted; a denial does nothing.
				if(requestCode == 1){
					if(permissions.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
						// pickFromCamera is set before checkPermission, so after the asynchronous grant
						// this picks the same action the user tapped.
						if(pickFromCamera)
							OpenCamera();
						else {
							OpenPhoto();
						}
					
					}
					else if(permissions.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
						if(pickFromCamera)
							OpenCamera();
						else {
							OpenPhoto();
						}
						
					}
				}
			}
	
	/**获取返回值*/
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode,resultCode,data);
       // Cancelled or failed picks are ignored, so the current picture and picturePath stay as
       // they were.
       if(resultCode == RESULT_OK)
       { 
    	   switch(requestCode){  
            case 1: 
            	 // Without the storage card check passing, only the sdnot toast is shown and no
            	 // file is read.
            	 if(SysApplication.getInstance().checkSDcard()){
            		 String strpathString = iWiFisConstants.STR_IWIFIS_PATH+"Tempimage.jpg";
            		 int degree = 0;
            		 BitmapFactory.Options options=new BitmapFactory.Options();
            		 options.inSampleSize=2;
            		 Bitmap bms = BitmapFactory.decodeFile(strpathString, options);	
            		 if(bms != null){
            			 // The degree from readPictureDegree and the decoded bitmap are passed to
            			 // rotaingImageView, and the result becomes bm.
            			 degree=SysApplication.getInstance().readPictureDegree(strpathString);
            			 bm  = SysApplication.getInstance().rotaingImageView(degree, bms);
	            		 try
	        			 {
			            		 File file = new File(iWiFisConstants.STR_SCENE_PATH);
			            		 file.mkdirs();
			            		 // The new image becomes the pending picture. Save later moves
			            		 // TempSceneimage.jpg to the scene-name path.
			            		 picturePath = iWiFisConstants.STR_SCENE_PATH+"TempSceneimage.jpg";
			             		 FileOutputStream  fos = new FileOutputStream(picturePath);
			             		 // The stored copy is 1.5 times the frame size, but /2 is integer
			             		 // division done first. Example: a width of 101 gives 50*3 = 150,
			             		 // not 151.
			             		 Bitmap btm =  SysApplication.getInstance().ImgRoom(bm, (getResources().getDrawable(R.drawable.pic_broder).getIntrinsicWidth())/2*3,(getResources().getDrawable(R.drawable.pic_broder).getIntrinsicHeight())/2*3);
			             		 // The displayed copy is made at exactly the frame drawable's
			             		 // size.
			             		 Bitmap btms = SysApplication.getInstance().ImgRoom(bm, getResources().getDrawable(R.drawable.pic_broder).getIntrinsicWidth(),getResources().getDrawable(R.drawable.pic_broder).getIntrinsicHeight());
			             		 // Written as a JPEG at quality 100.
			             		 btm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			             		 if(btms != null){
			     					mEditscene_iv.setImageBitmap(btms);
			     					bitmaplist.add(btms);//*******************利用列表保存图片，用于销毁释放图片
			    					if(bitmaplist != null && bitmaplist.size()>1){
			    						if(bitmaplist.get(0) != null && !bitmaplist.get(0).isRecycled()){
			    							bitmaplist.get(0).recycle();
			    							bitmaplist.remove(0);
			    						}
			    					}
			             		 }
			             		 if(fos != null){
			             		    fos.flush();
			             		    fos.close();
			             		 }
	        	            	// Once both copies have been made from it, the large bm is
	        	            	// recycled.
	        	            	if(bm != null && !bm.isRecycled()){
	        	            		 bm.recycle();
            	            		 bm = null;
            	            		 System.gc();
            	            	}
	        	         }
	                     catch(Exception e)
	       	             {
	       	        	   if(toast == null) 
	        				   toast = Toast.makeText(EditSceneActivity.this, getString(R.string.nophoto), Toast.LENGTH_SHORT);
	        			   else
	        				   toast.setText(getString(R.string.nophoto));
	        			   toast.show();
	       	             }
	                     catch (OutOfMemoryError  e) {				
	           			   if(toast == null) 
	          				    toast = Toast.makeText(EditSceneActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
	          	           else 
	          				    toast.setText(getString(R.string.error));		
	       				   toast.show();
	       			     }
            		 }
            	 }
            	 else{
            		 Toast.makeText(this,getResources().getString(R.string.sdnot), Toast.LENGTH_SHORT).show();	 
            	 }
            	 break;
         case 2:
        	 // The gallery returns a content URI, read through the ContentResolver rather than as
        	 // a file path.
        	 Uri originalUri = data.getData(); //获得图片的uri;
        	  try
    		 {
	              
        		BitmapFactory.Options options=new BitmapFactory.Options();
          		options.inSampleSize=2;
          		InputStream in = getContentResolver().openInputStream(originalUri);
          		// Same half-size decode as the camera path, but read from a stream.
          		bm = BitmapFactory.decodeStream(in,null, options);
          		in.close();
          		if(bm != null){
	          		File file = new File(iWiFisConstants.STR_SCENE_PATH);
	          		file.mkdirs();
	         		picturePath = iWiFisConstants.STR_SCENE_PATH+"TempSceneimage.jpg";
	         		FileOutputStream  fos = new FileOutputStream(picturePath);
	         		 // Unlike the camera path, sizes come from the image view's current width and
	         		 // height, with the same integer 1.5x rule for the stored copy.
	         		 Bitmap btm =SysApplication.getInstance().ImgRoom(bm, (mEditscene_iv.getWidth())/2*3,(mEditscene_iv.getHeight()/2*3));
	         		 Bitmap btms  =  SysApplication.getInstance().ImgRoom(bm, mEditscene_iv.getWidth(),mEditscene_iv.getHeight());
	         		 btm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	         		 if(btms != null){
		             	mEditscene_iv.setImageBitmap(btms);
		             	bitmaplist.add(btms);//*******************利用列表保存图片，用于销毁释放图片
						if(bitmaplist != null && bitmaplist.size()>1){
							if(bitmaplist.get(0) != null && !bitmaplist.get(0).isRecycled()){
								bitmaplist.get(0).recycle();
								bitmaplist.remove(0);
							}
						}
		             }
	         	     if(fos != null){
	         		   fos.flush();
	         		   fos.close();
	         	      }
	            	  if(bm != null && !bm.isRecycled()){
	            		 bm.recycle();
	            		 bm = null;
	            		 System.gc();
	            	  }
          		}
             }
   	        catch(Exception e)
  	        {
  	        	 if(toast == null) 
  	        		 toast = Toast.makeText(EditSceneActivity.this, getString(R.string.nophoto), Toast.LENGTH_SHORT);
  	        	 else
  	        		 toast.setText(getString(R.string.nophoto));
  	        	toast.show();
    	    }
      	    catch (OutOfMemoryError  e) {				
      		  if(toast == null) 
     				    toast = Toast.makeText(EditSceneActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
    	      else 
     				    toast.setText(getString(R.string.error));		
			  toast.show();
			}
        	 break;
         default:
        	 break;
          }
       }
    }
	
	/**
	 * 描述：底部菜单栏适配器
	 * @end
	 */
	class GridViewMenuAdapter extends BaseAdapter{
		/**
		 * A fixed three items. getItem and getItemId are not used by the click handler, which
		 * works from position.
		 */
		public int getCount() {
			return 3;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				// Reuses convertView when the grid supplies one and inflates only when it is null.
				convertView = LayoutInflater.from(EditSceneActivity.this).inflate(R.layout.bottom_menu_item, null);
			}
			ImageView img = (ImageView)convertView.findViewById(R.id.img_item_data);
			TextView btextView = (TextView)convertView.findViewById(R.id.text_item_data);
			RelativeLayout layout_item = (RelativeLayout)convertView.findViewById(R.id.layout_item);
			btextView.setText(bottomGridViewMenuText[position]);
			btextView.setTextColor(getResources().getColor(R.color.bomtvcolor));
			// Icons are indexed by position, so IMG_BOTTOM_MENU needs at least three entries.
			img.setImageResource(iWiFisConstants.IMG_BOTTOM_MENU[position]);
			layout_item.setBackgroundResource(R.drawable.bottom_menu_bgr);
			return convertView;
		}		
	}
	
	/**
	 * 描述：监听返回按钮
	 * @end
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//按下键盘上返回按钮
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back behaves like the back button: it opens MainActivity with "mainactivity" 1 and a
			// slide-right animation, discarding unsaved edits. The event is still passed on to
			// super.
			Intent intent = new Intent(EditSceneActivity.this, MainActivity.class);
        	intent.putExtra("mainactivity", 1);
			startActivity(intent);
		    overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
		    EditSceneActivity.this.finish();	
		}
		return super.onKeyDown(keyCode,event);
	}
	

		/**查找比对名字*/
	boolean _findSceneName(String sceneName){
		   // Returns true only when a different scene already uses the name, compared ignoring
		   // case. Example: with OldSceneName "Home", typing "HOME" matches "Home" itself and
		   // returns false, so it is allowed. Typing "Office" when another scene is "office"
		   // returns true, so it is refused.
		   boolean ret = false;
		   ArrayList<Scene> mSceneList = DatabaseManager.getInstance().getSceneList().getSceneArrayList();	
		   if(mSceneList != null)
		   {
			   Iterator<Scene> iterator = mSceneList.iterator();
			   while(iterator.hasNext()){
			    	Scene scene = iterator.next();
			    	// The loop stops at the first case-insensitive match, so list order decides
			    	// the result. The local scene hides the field of the same name.
			    	if(scene.getSceneName().equalsIgnoreCase(sceneName)){
			    		if(!scene.getSceneName().equalsIgnoreCase(OldSceneName))
			    			ret = true;
			    		break;
			    	}
			   }   			   
		   }
		  return ret;
	}
	/**
	   * @param message
	   * 描述：dialog提示
	   * @end
	   * */
	void DialogTip(String message){
		// A showing dialog is closed first, so at most one prompt is on screen.
		if(mdialog != null && mdialog.isShowing()){			
			mdialog.cancel();
			mdialog = null;
		}
		View view = inflater.inflate(R.layout.msg_dialog_ok, null);
		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		TextView textinfor = (TextView) view.findViewById(R.id.textinfor);
		textinfor.setText(message);
		// create dialog
		mdialog = new Dialog(this, R.style.Theme_dialog);
		WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();
		lp.dimAmount = 0.3F; 
		mdialog.getWindow().setAttributes(lp);
		mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mdialog.setContentView(view);
		mdialog.setCancelable(true);
		mdialog.setCanceledOnTouchOutside(false);		
		mdialog.show();
		// set click
		btn_ok.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if (mdialog != null && mdialog.isShowing()) {
					mdialog.cancel();
					mdialog = null;
				}				
			}
		});
	}
	/** Shows the picture at path in the scene's frame. */
	void ShowPicture(String path){
		// Decodes at half size, then shows a frame-sized copy made with ImgRoom. bm keeps the
		// half-size decode until it is reassigned or recycled in onDestroy.
		try{
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inSampleSize=2;
			bm =BitmapFactory.decodeFile(path, options);
			if(bm != null){
				Bitmap btms = SysApplication.getInstance().ImgRoom(bm, getResources().getDrawable(R.drawable.pic_broder).getIntrinsicWidth(),getResources().getDrawable(R.drawable.pic_broder).getIntrinsicHeight());
				if(btms != null){
					mEditscene_iv.setImageBitmap(btms);
					bitmaplist.add(btms);//*******************利用列表保存图片，用于销毁释放图片
					if(bitmaplist != null && bitmaplist.size()>1){
						if(bitmaplist.get(0) != null && !bitmaplist.get(0).isRecycled()){
							bitmaplist.get(0).recycle();
							bitmaplist.remove(0);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			if(toast == null)
				toast = Toast.makeText(EditSceneActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
			else
				toast.setText(getString(R.string.error));
			toast.show();
		}
		catch (OutOfMemoryError  e) {
			if(toast == null)
				toast = Toast.makeText(EditSceneActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
			else
				toast.setText(getString(R.string.error));
			toast.show();
		}
	}
	/** DialogTip with the saved message, whose OK goes back to the scenes page. */
	void SavedTip(String message){
		// DialogTip leaves the new dialog in mdialog, so its OK button can be found there and
		// given a listener. That listener dismisses and then returns to MainActivity page 1.
		DialogTip(message);
		mdialog.findViewById(R.id.btn_ok).setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if (mdialog != null && mdialog.isShowing()) {
					mdialog.cancel();
					mdialog = null;
				}
				Intent intent = new Intent(EditSceneActivity.this, MainActivity.class);
				intent.putExtra("mainactivity", 1);
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
				EditSceneActivity.this.finish();
			}
		});
	}
	/**
	 * Why Save was refused: the save's checks are repeated only to choose the message, and the
	 * last branch shows fail_dev.
	 */
	void SaveFailTip(){
		// Runs the same two tests as the save condition, in the same order, so the first failing
		// test picks the message.
		if(mEditText.getText().toString().equals("")){
			DialogTip(getResources().getString(R.string.fail_name));
		}
		else if(_findSceneName(mEditText.getText().toString())){
			DialogTip(getResources().getString(R.string.fail_ov));
		}
		else
			DialogTip(getResources().getString(R.string.fail_dev));
	}
	class WeightListening implements View.OnClickListener{

		@Override
		public void onClick(View v) { 
			// The keyboard is hidden for every tapped view before the action runs.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
       		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			switch (v.getId()) {
			// Leaves without saving and opens MainActivity with "mainactivity" 1.
			case R.id.btn_back_addscene:
		         Intent intent = new Intent(EditSceneActivity.this, MainActivity.class);
		         intent.putExtra("mainactivity", 1);
				 startActivity(intent);
				 overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
				 EditSceneActivity.this.finish();
				break;
			case R.id.addscene_iv:
			{
				//设置
				final View view = inflater.inflate(R.layout.chooseimg_dialog, null);  
				 // Opens the picture chooser, with take-photo, choose-from-album, delete and
				 // cancel options.
				 mdialog = new Dialog(EditSceneActivity.this, R.style.Theme_dialog);
				 WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();
				 lp.dimAmount = 0.3F; 
				 mdialog.getWindow().setAttributes(lp);
				 mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				 mdialog.setContentView(view);
				 mdialog.setCancelable(true);
				 mdialog.setCanceledOnTouchOutside(false);		
				 mdialog.show();  
				 Button mPhotograph_btn = (Button)view.findViewById(R.id.photograph_btn);
			     Button mChoosefromphoto_btn = (Button)view.findViewById(R.id.choosefromphoto_btn);
			     Button mCancle_btn = (Button)view.findViewById(R.id.cancle_btn);
			     Button mDelimg_btn = (Button)view.findViewById(R.id.delimg_btn);
			     RelativeLayout mDelimg_layout = (RelativeLayout)view.findViewById(R.id.rllt_delimg);
			     RelativeLayout rllt_photograph =(RelativeLayout)view.findViewById(R.id.rllt_photograph);
			     // Delete is offered only when a bitmap is currently held, meaning a picture is
			     // displayed.
			     if(bitmaplist != null && bitmaplist.size()>0)
			    	 mDelimg_layout.setVisibility(View.VISIBLE);
			     else {
					mDelimg_layout.setVisibility(View.GONE);
				}
			    
			     // The take-photo row is hidden when FindBackCamera returns -1.
			     if(SysApplication.getInstance().FindBackCamera() == -1 )
						 rllt_photograph.setVisibility(View.GONE);

			     // Delete first asks for confirmation in a second dialog that replaces the chooser
			     // in mdialog.
			     mDelimg_btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mdialog != null && mdialog.isShowing()){
							mdialog.cancel();
							mdialog = null;
						}
						 final View view = inflater.inflate(R.layout.msg_dialog, null);
						 Button btn_ok = (Button)view.findViewById(R.id.btn_ok);
						 Button btn_no = (Button)view.findViewById(R.id.btn_cancel);
						 TextView textinfor = (TextView) view.findViewById(R.id.textinfor);
						 textinfor.setText(getResources().getString(R.string.isdelete));
						// create dialog
						 mdialog = new Dialog(EditSceneActivity.this, R.style.Theme_dialog);
						 WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();
						 lp.dimAmount = 0.3F; 
						 mdialog.getWindow().setAttributes(lp);
						 mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
						 mdialog.setContentView(view);
						 mdialog.setCancelable(true);
						 mdialog.setCanceledOnTouchOutside(false);		
				         mdialog.show();
						// set click
						btn_no.setOnClickListener(new android.view.View.OnClickListener() {
							public void onClick(View v) {
								if (mdialog != null && mdialog.isShowing()) {
									mdialog.cancel();
									mdialog = null;
								}
							}
						});
						
						btn_ok.setOnClickListener(new android.view.View.OnClickListener() {
							public void onClick(View v) {
								if (mdialog != null && mdialog.isShowing()) {
									mdialog.cancel();
									mdialog = null;
								}
								// Removes the pending file and the stored picture file at once.
								// This happens before any Save, so the stored picture is gone even
								// if the user then leaves without saving.
								if(picturePath != null){
									File file = new File(picturePath);
									if(file.exists()){
										file.delete();
									}
								}
								if(photo != null){
									File file = new File(photo);
									if(file.exists()){
										file.delete();
									}
								}
								/**释放图片*/
								if(bitmaplist != null && bitmaplist.size()>0){
									// Recycles the shown bitmap, then displays the empty frame
									// drawable, which empties the list so delete is no longer
									// offered.
									if(bitmaplist.get(0) != null && !bitmaplist.get(0).isRecycled()){
										bitmaplist.get(0).recycle();
										bitmaplist.remove(0);
									}
								}
								mEditscene_iv.setImageResource(R.drawable.pic_broder);
							}
						});
						
					}
				});
			     
			     mPhotograph_btn.setOnClickListener(new View.OnClickListener() {
						  
						@Override
						public void onClick(View v) {
							if(mdialog != null && mdialog.isShowing()){
								mdialog.cancel();
								mdialog = null;
							}
							// Set before checkPermission, because the grant may arrive later in
							// onRequestPermissionsResult.
							pickFromCamera = true;
							// Below API 23 there are no runtime permissions, so the camera opens
							// directly. Otherwise it opens here only if checkPermission returns
							// true.
							if (Build.VERSION.SDK_INT < 23 || checkPermission()) {
								OpenCamera();
							}
					
						}
					});
			     
			     mChoosefromphoto_btn.setOnClickListener(new View.OnClickListener() {
						   
						@Override
						public void onClick(View v) {
							if(mdialog != null && mdialog.isShowing()) {
								mdialog.cancel();
								mdialog = null;
							}
							// Set before checkPermission, because the grant may arrive later in
							// onRequestPermissionsResult.
							pickFromCamera = false;
							// Below API 23 there are no runtime permissions, so the gallery opens
							// directly. Otherwise it opens here only if checkPermission returns
							// true.
							if (Build.VERSION.SDK_INT < 23 || checkPermission()) {
								OpenPhoto();
							}							
						}
					});
			     
			     mCancle_btn.setOnClickListener(new View.OnClickListener() {
						   
						@Override
						public void onClick(View v) {
							if(mdialog != null && mdialog.isShowing()){
								mdialog.cancel();
								mdialog = null;
							}
						}
					});
					 
				break;
			}
			// Passes the Scene, the typed name and one picture path, with the pending picture
			// preferred over the stored one. This activity then finishes, so its edits survive
			// only through these extras.
			case R.id.addscene_choose_device:
				String SceneName = mEditText.getText().toString();
				Intent intent2 = new Intent(EditSceneActivity.this, ChooseDeviceActivity.class);
				intent2.putExtra("scene", scene);
				intent2.putExtra("SceneName", SceneName);
			    if(picturePath != null){
			    	intent2.putExtra("picturePath", picturePath);
				}
			    else if(photo != null){
			    	intent2.putExtra("photo", photo);
			    }
				startActivity(intent2);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				EditSceneActivity.this.finish();
				break;
			case R.id.addscene_save:
				// Saves only when the name is non-empty and not used by another scene; otherwise
				// SaveFailTip explains why.
				if(!mEditText.getText().toString().equals("") && !_findSceneName(mEditText.getText().toString())){
					// The name is set on the Scene before updateScene. If updateScene returns
					// false, only the error dialog follows and no device links or files change.
					scene.setSceneName(mEditText.getText().toString());
					boolean ret = DatabaseManager.getInstance().updateScene(scene);
					if(ret){
						/**循环保存设备数据*/
						ArrayList<Device> mDeviceListOfCurrAreaOrScene = (ArrayList<Device>)getIntent().getSerializableExtra("mDeviceListOfCurrAreaOrScene");
						if(mDeviceListOfCurrAreaOrScene != null){
							DatabaseManager.getInstance().deleteSceneDeviceForScene(scene);
							for(int i=0;i<mDeviceListOfCurrAreaOrScene.size();i++)
								DatabaseManager.getInstance().AddSceneDevice(scene, mDeviceListOfCurrAreaOrScene.get(i));						
						}
						/**判断是否拍照*/
						if(picturePath != null){
							/****************删除原有的文件***********************/
							String Path = iWiFisConstants.STR_SCENE_PATH + OldSceneName+ ".jpg";
							File Oldfile = new File(Path);
							if(Oldfile.exists()){
								Oldfile.delete();
							}
							
							String newfileName = iWiFisConstants.STR_SCENE_PATH+scene.getSceneName()+".jpg";
							File file = new File(picturePath);
							File  newfile = new File(newfileName);
							if(file.exists()){
								try{
									file.renameTo(newfile);
									// Decoded without inSampleSize, so this reload is at full
									// resolution.
									bm  =  BitmapFactory.decodeFile(picturePath);
									if(bm != null){
										mEditscene_iv.setImageBitmap(bm);
				         				bitmaplist.add(bm);//*******************利用列表保存图片，用于销毁释放图片
										if(bitmaplist != null && bitmaplist.size()>1){
											if(bitmaplist.get(0) != null && !bitmaplist.get(0).isRecycled()){
												bitmaplist.get(0).recycle();
												bitmaplist.remove(0);
											}
										}
				         			}	
								}
								catch(Exception e)
					    	     {
					    	    	 if(toast == null) 
					     				toast = Toast.makeText(EditSceneActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
					     			else
					     				toast.setText(getString(R.string.error));
					     			toast.show();
					    	     }
					        	 catch (OutOfMemoryError  e) {				
					    			  if(toast == null) 
					   				    toast = Toast.makeText(EditSceneActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
					   	              else 
					   				    toast.setText(getString(R.string.error));		
									 toast.show();
					   			  }
							}							
						}
						else{
							/*********************文件重命名***********************************/		
													
							String Path = iWiFisConstants.STR_SCENE_PATH + OldSceneName+ ".jpg";
							// With no new picture, the existing file follows the rename. Example:
							// "Home" to "Den" renames Home.jpg to Den.jpg; an unchanged name
							// renames the file to itself.
							String newfileName = iWiFisConstants.STR_SCENE_PATH+scene.getSceneName()+".jpg";
							File Oldfile = new File(Path);
							File newfile = new File(newfileName);
							
							if(Oldfile.exists()){
								try{
									Oldfile.renameTo(newfile);
									 // The renamed file is decoded without inSampleSize and
									 // replaces the displayed bitmap.
									 bm  =  BitmapFactory.decodeFile(newfileName);
									if(bm != null){
										mEditscene_iv.setImageBitmap(bm);
				         				bitmaplist.add(bm);//*******************利用列表保存图片，用于销毁释放图片
										if(bitmaplist != null && bitmaplist.size()>1){
											if(bitmaplist.get(0) != null && !bitmaplist.get(0).isRecycled()){
												bitmaplist.get(0).recycle();
												bitmaplist.remove(0);
											}
										}
				         			}	
								}
								catch(Exception e)
					    	     {
					    	    	 if(toast == null) 
					     				toast = Toast.makeText(EditSceneActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
					     			else
					     				toast.setText(getString(R.string.error));
					     			toast.show();
					    	     }
					        	 catch (OutOfMemoryError  e) {				
					    			  if(toast == null) 
					   				    toast = Toast.makeText(EditSceneActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
					   	              else 
					   				    toast.setText(getString(R.string.error));		
									 toast.show();
					   			  }
								
							} 
						}
						// The success dialog's OK returns to MainActivity page 1 and finishes this
						// screen.
						SavedTip(getResources().getString(R.string.update_success));
					}
					else
						DialogTip(getResources().getString(R.string.error));
				}
				else{
					SaveFailTip();
				}
				break;
			default:
				break;
			}
		}
		
	}

	
	/**
	 * onRestart, onResume and onStart only call super and add no behaviour.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	

}
