/*
 * Lets the user name and configure one newly found device, then stores it and sends it to the
 * gateway. onCreate reads the Device from the intent, showDevice fills the form and shows only the
 * options that apply to its type, and the click listener writes each toggle straight into mDevice.
 * A custom picture goes through a chooser dialog, a runtime permission check and onActivityResult,
 * which writes a scaled JPEG to a temporary file that saving renames after the device. Saving
 * checks the name, inserts the device and any per-type sub-devices into the database, sends the
 * encoded device over the shared socket, and then either closes the screen or loads the next
 * pending device. Dialogs share the single mdialog slot, and every way out of the screen sets the
 * application's add-over flag.
 */
package com.ValteNor.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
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

public class AddDeviceActivity extends Activity 
{
	/**
	 * Bottom menu grid. onDestroy detaches its adapter and sets it to null.
	 */
	private GridView gridViewMenu=null;
	/**
	 * Labels for the bottom menu, read from resources and indexed by grid position in
	 * GridViewMenuAdapter.getView.
	 */
	String[] bottomGridViewMenuText=null;
	Button mBackButton = null;
	Button madddevice_testbtn=null;
	Button mSaveButton=null;
	ImageView img_dev = null;
	EditText editText=null;
	TextView tv_editdev_ipaddr=null;
	ImageView img_dev_search=null;
	ImageView img_dev_remote=null;
	RelativeLayout dev_beep_layout=null;
	ImageView img_dev_beep=null;
	ImageView blank_beep_down=null;
	TextView tv_devbeep=null;
	RelativeLayout dev_up_down_layout=null;
	ImageView img_dev_up_down=null;
	ImageView blank_up_down_down=null;
	TextView tv_devup_down=null;
	private Device mDevice=null;
	Dialog mdialog=null;
	LayoutInflater inflater=null;
	/**
	 * Chooses which of two parameter sets the next press of the test button sends. The test
	 * handler flips it on each press, and showDevice sets it back to false.
	 */
	boolean testOn=true;
	/**
	 * Compared case-insensitively with the main activity's class name to decide how each exit
	 * hands control back: through setResult when it matches, or through a new MainActivity intent
	 * from the bottom menu.
	 */
	String className=null;//上一个activity的类名
	/**
	 * Holds the square preview bitmap of a custom picture. The pick handlers keep at most the
	 * newest one, and a non-empty list is what shows the delete option in the image chooser.
	 */
	ArrayList<Bitmap> bitmaplist=new ArrayList<Bitmap>();
	/**
	 * Path of the scaled JPEG written after a pick. Saving renames it after the device name, and
	 * deleting the image removes the file.
	 */
	String picturePath=null;
	String photo=null;
	/**
	 * Full decoded picture from the camera or gallery. It is recycled once the scaled copies
	 * exist, and again in onDestroy if it is still set.
	 */
	Bitmap bm=null;
	/**
	 * One reused toast for pick errors, so a new message replaces the text of the shown one and
	 * does not stack a second toast.
	 */
	Toast toast = null;
	ImageView blank_rem_pswd=null;
	ImageView img_dev_pswd=null;
	/**
	 * Remembers which source the user chose, because the action may resume later in
	 * onRequestPermissionsResult after a permission prompt.
	 */
	boolean pickFromCamera=false;
	/**
	 * Sets up views and listeners first, then shows the device passed in. showDevice needs every
	 * view found by findViewsById, so that call must come first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adddevice);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强制竖屏
		// Kept in a field for the dialog layouts inflated later by DialogTip, DialogTipadd,
		// SetGatewayPswd and the image chooser.
		inflater= (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		findViewsById();
		// Creates the database helper on demand, because the save handler and the name checks call
		// DatabaseManager and would fail on a helper that was never initialised.
		if (DatabaseManager.getInstance().mDBHelper == null)
		{
			DatabaseManager.getInstance().DatabaseInit(this);
		}
		//获取上一个activity的名称，若是mainactivity跳转过来，那么添加设备成功返回后直接返回到mainactivity中
		className=SysApplication.getInstance().getCurrentActivity().getComponentName().getClassName();
		// The menu and the listeners are attached before the device is shown. Only the
		// data-dependent visibility is left to showDevice, which can run again later for another
		// device.
		loadBottomGridViewMenu();
		WeightListening();
		// The "NewDevice" extra must be present. showDevice dereferences mDevice straight away.
		mDevice = (Device) getIntent().getSerializableExtra("NewDevice");
		showDevice();
	}
	@Override
	protected void onDestroy() 
	{
		// Dismisses any open dialog, so its window is not left attached to a finished activity.
		super.onDestroy();	
		if(mdialog!=null)
		{
			mdialog.dismiss();
		}
		mdialog=null;
		// Clearing the adapter releases the inner adapter, which holds a reference to this
		// activity.
		if (gridViewMenu != null) 
		{
			gridViewMenu.setAdapter(null);
			gridViewMenu=null;
		}
		if(toast!=null)
		{
			toast.cancel();
			toast=null;
		}
		// Recycles the held preview bitmaps and then drops the list itself. After this, bitmaplist
		// is null, so no code may touch it once the activity is destroyed.
		if (bitmaplist != null && bitmaplist.size() > 0) 
		{
			for (int i = 0; i < bitmaplist.size(); i++)
			{
				bitmaplist.get(i).recycle();
				bitmaplist.remove(i);
			}
			bitmaplist=null;
		}
		// bm stays set only when a pick stopped between decoding and its own recycle, for example
		// when the JPEG write threw an exception.
		if (bm != null && !bm.isRecycled()) {
			bm.recycle();
			bm = null;
		}
		// Asks for a garbage collection after freeing the bitmaps. The request is only a hint to
		// the runtime.
		System.gc();
	}
	/* 通过ID来获取对应的View组件 */
	private void findViewsById() {
		gridViewMenu = (GridView) findViewById(R.id.scene_editdevice_set);
		mBackButton = (Button) findViewById(R.id.btn_back_adddevice);
		mSaveButton=(Button) findViewById(R.id.adddevice_savebtn);
		madddevice_testbtn=(Button) findViewById(R.id.adddevice_testbtn);
		editText = (EditText) findViewById(R.id.device_et);
		// Enter, on both key down and key up, hides the soft keyboard and is consumed, so it never
		// reaches the name field as input.
		editText.setOnKeyListener(new View.OnKeyListener() 
		{
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                if ( keyCode == KeyEvent.KEYCODE_ENTER) 
                {
                	InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive())
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					ret = true;
                }
                return ret;
            }
        });
		// The device name length is limited by the application's shared name filter. That limit
		// also bounds the derived sub-device names built from it at save time.
		InputFilter[] filters = { new SysApplication.AdnNameLengthFilter() }; 
		editText.setFilters(filters);
		img_dev=(ImageView) findViewById(R.id.img_editdev_devimg);
		tv_editdev_ipaddr=(TextView) findViewById(R.id.tv_editdev_ipaddr);
		img_dev_search=(ImageView) findViewById(R.id.img_dev_search);
		img_dev_remote=(ImageView) findViewById(R.id.img_dev_remote);
		dev_beep_layout=(RelativeLayout) findViewById(R.id.dev_beep_layout);
		blank_beep_down=(ImageView) findViewById(R.id.blank_beep_down);
		img_dev_beep=(ImageView) findViewById(R.id.img_dev_beep);
		tv_devbeep=(TextView) findViewById(R.id.tv_devbeep);
		dev_up_down_layout=(RelativeLayout) findViewById(R.id.dev_up_down_layout);
		blank_up_down_down=(ImageView) findViewById(R.id.blank_up_down_down);
		img_dev_up_down=(ImageView) findViewById(R.id.img_dev_up_down);
		tv_devup_down=(TextView) findViewById(R.id.tv_devup_down);
		blank_rem_pswd=(ImageView) findViewById(R.id.blank_rem_pswd);
		img_dev_pswd=(ImageView) findViewById(R.id.img_dev_pswd);
	}
	private void loadBottomGridViewMenu()
	{
		// The adapter reports a fixed count of three and indexes this array by position, so the
		// resource must contain at least three labels.
		bottomGridViewMenuText = getResources().getStringArray(R.array.bottom_menu_text_data);
		GridViewMenuAdapter bottomMenuAdapter = new GridViewMenuAdapter();
		gridViewMenu.setAdapter(bottomMenuAdapter);
		// A transparent selector, so pressing an item shows only the item's own background
		// drawable.
		gridViewMenu.setSelector(new ColorDrawable(0));
		// Tapping any bottom menu item leaves this screen. When the main activity opened it, the
		// position goes back as a string result: the second item returns "1". Otherwise a new
		// MainActivity starts with the position as the int extra "mainactivity".
		gridViewMenu.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				if(className!=null && className.equalsIgnoreCase("com.ValteNor.activity.MainActivity"))
				{
					Intent resultIntent = new Intent();
					Bundle bundle=new Bundle();
					bundle.putString("resultadddev", arg2+"");
					resultIntent.putExtras(bundle);
					setResult(RESULT_OK, resultIntent);
				}
				else
				{
					Intent intent = new Intent(AddDeviceActivity.this,MainActivity.class);
					intent.putExtra("mainactivity", arg2);
					startActivity(intent);
				}
				AddDeviceActivity.this.finish();
				// Called right after finish, this suppresses the exit animation for the menu jump.
				AddDeviceActivity.this.overridePendingTransition(0, 0);
				SysApplication.getInstance().SetbolAddDevOver(true);
			}
		});
	}
	/**
	  控件监听
	 */
	private void WeightListening() {
		// Each view gets its own instance of the inner listener class. That class has no fields
		// and dispatches on the view id, so every instance behaves the same.
		mBackButton.setOnClickListener(new WeightListening());
		madddevice_testbtn.setOnClickListener(new WeightListening());
		mSaveButton.setOnClickListener(new WeightListening());
		img_dev.setOnClickListener(new WeightListening());
		img_dev_search.setOnClickListener(new WeightListening());
		img_dev_remote.setOnClickListener(new WeightListening());
		img_dev_pswd.setOnClickListener(new WeightListening());
		img_dev_beep.setOnClickListener(new WeightListening());
		img_dev_up_down.setOnClickListener(new WeightListening());
	}
	
	/**
	 * Returns a new width-by-height ARGB bitmap with the source scaled into a circle in the
	 * top-left square whose side is the shorter edge. The rest stays transparent. For a 300x200
	 * source, r is 200: the whole image is squeezed into a 200x200 circle at the left, and the
	 * right 100 columns stay empty. The input bitmap is not modified or recycled.
	 */
	public Bitmap toRoundBitmap(Bitmap bitmap) 
	{
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int r = 0;
        //取最短边做边长
        if(width > height) {
            r = height;
        } else {
            r = width;
        }
        //构建一个bitmap
        Bitmap backgroundBmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        //new一个Canvas，在backgroundBmp上画图
        Canvas canvas = new Canvas(backgroundBmp);
        // Anti-aliasing smooths the circle's edge. Because the same paint is reused, the SRC_IN
        // mode set later applies only to the drawBitmap call.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The destination square starts at the origin. The circle is therefore not centred when
        // the source is not square.
        RectF rect = new RectF(0, 0, r, r);
        //通过制定的rect画一个圆角矩形，当圆角X轴方向的半径等于Y轴方向的半径时，
        //且都等于r/2时，画出来的圆角矩形就是圆形
        canvas.drawRoundRect(rect, r/2, r/2, paint);
        //设置当两个图形相交时的模式，SRC_IN为取SRC图形相交的部分，多余的将被去掉
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        //canvas将bitmap画在backgroundBmp上
        canvas.drawBitmap(bitmap, null, rect, paint);
        //返回已经绘画好的backgroundBmp
        return backgroundBmp;
    }
	
	private void OpenCamera()
	{
		//调用系统拍照
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes into a fixed temporary file. Case 1 of onActivityResult decodes the
		// same path, so the two file names must stay identical.
		Uri imageUri = Uri.fromFile(new File(iWiFisConstants.STR_IWIFIS_PATH,"Tempimage.jpg"));
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		// Request code 1 routes the result to the camera branch in onActivityResult.
		startActivityForResult(openCameraIntent, 1);
	}
	private void OpenPhoto()
	{
		//调用系统相册
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Any image type may be chosen. The picker returns a content Uri in the result intent.
		intent.setType("image/*");
		// Request code 2 routes the result to the gallery branch, which reads data.getData().
		startActivityForResult(intent, 2);
	}
	/**
	 * Requests only the permissions still missing. It returns true when camera and storage are
	 * both already granted. Otherwise it returns false, and the pending camera or gallery action
	 * continues in onRequestPermissionsResult under request code 1. checkSelfPermission needs API
	 * 23, so callers test SDK_INT before calling this.
	 */
	public boolean checkPermission()
	{
		List<String> permissionsList = new ArrayList<String>();
		if (checkSelfPermission(Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) 
		{
			permissionsList.add(Manifest.permission.CAMERA);
		}
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
		{
			permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		// The initial value is always overwritten by one of the two branches below.
		boolean ret=true;
		if (permissionsList.size() > 0) 
		{
			requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),1);//此接口申请多个权限，结果在onRequestPermissionsResult中处理
			ret= false;
		}
		else
		{
			ret = true;
		}
		return ret;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Depending on how many permissions were missing, the result holds one or two entries. Any
		// denial, or an empty result from a cancelled request, opens nothing. pickFromCamera, set
		// before checkPermission, chooses camera or gallery.
		if (requestCode ==1)
		{
			//判断系统是否返回将要args传递的权限值，并进行判断
			if(permissions.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				if(pickFromCamera)
				{
					OpenCamera();
				}
				else
				{
					OpenPhoto();
				}	
			} 
			else if(permissions.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1]==PackageManager.PERMISSION_GRANTED)
			{
				if(pickFromCamera)
				{
					OpenCamera();
				}
				else
				{
					OpenPhoto();
				}
			}
		} 
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only successful results are handled. A cancelled camera or picker leaves the current
		// image and files as they were.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) 
		{
			switch (requestCode) 
			{
			case 1:
				// The camera branch reads the temporary file from external storage, so it first
				// checks that the card is available. If it is not, it only shows the "sdnot"
				// toast.
				if (SysApplication.getInstance().checkSDcard())
				{
					String strpathString=iWiFisConstants.STR_IWIFIS_PATH+"Tempimage.jpg";
					android.graphics.BitmapFactory.Options options = new BitmapFactory.Options();
		            // An inSampleSize of 2 decodes at half width and half height, a quarter of the
		            // pixels. A 4000x3000 photo decodes to 2000x1500, which lowers the risk of
		            // running out of memory.
		            options.inSampleSize = 2;
		            // decodeFile returns null when the file is missing or unreadable. In that case
		            // the branch does nothing and shows no message.
		            Bitmap bms = BitmapFactory.decodeFile(strpathString, options);
					if(bms!=null)
					{
						// The decoded image goes through the application's rotate helper with the
						// degree read from the same file, and bm holds the result that both scaled
						// copies are made from.
						int degree=SysApplication.getInstance().readPictureDegree(strpathString);
						bm=SysApplication.getInstance().rotaingImageView(degree, bms);
						FileOutputStream fos;
						try {
							// mkdirs creates the device image folder when needed. Its false return
							// when the folder already exists is ignored.
							File file=new File(iWiFisConstants.STR_DEV_PATH);
							file.mkdirs();
							// Both sources write to the same temporary name, so a second pick
							// overwrites the first before saving.
							picturePath = iWiFisConstants.STR_DEV_PATH+"TempDevimage.jpg";
							fos = new FileOutputStream(picturePath);
							// Makes two scaled copies: one at 1.5 times the view size, written to
							// disk, and one at the view size, used for the preview. Integer
							// division runs first, so a 120-pixel width gives 120/2*3 = 180, and a
							// 121-pixel width also gives 180.
							Bitmap btm=SysApplication.getInstance().ImgRoom(bm, img_dev.getWidth()/2*3, img_dev.getHeight()/2*3);
							Bitmap btms=SysApplication.getInstance().ImgRoom(bm, img_dev.getWidth(), img_dev.getHeight());
							// JPEG quality 100 keeps the saved copy at the highest quality the
							// encoder offers.
							btm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							// The view shows a new round copy, while the list keeps the square
							// btms. The list entry is what onDestroy and the delete handler
							// recycle.
							if(btms!=null)
							{
								img_dev.setImageBitmap(toRoundBitmap(btms));
								bitmaplist.add(btms);    	
								// Keeps one preview in the list. After adding, any older entry at
								// index 0 is recycled and removed, so only the newest remains.
								if(bitmaplist!=null && bitmaplist.size()>1)
								{
									if(bitmaplist.get(0)!=null && !bitmaplist.get(0).isRecycled())
									{
										bitmaplist.get(0).recycle();
										bitmaplist.remove(0);
									}
								}
							}
							// The stream is flushed and closed only on the normal path. An
							// exception thrown earlier skips this block.
							if(fos!=null)
							{
								fos.flush();
								fos.close();
							}
							// The full-size picture is freed as soon as both scaled copies exist,
							// since it is the largest bitmap in memory.
							if(bm!=null && !bm.isRecycled())
							{
							   bm.recycle();
							   bm=null;
							   System.gc();
							}
						}
						catch (Exception e)
						{
							// Any exception in the write step, such as a failure to open the file,
							// reaches this branch and shows the "nophoto" message.
							if(toast==null)
							{
								toast = Toast.makeText(AddDeviceActivity.this, getString(R.string.nophoto), Toast.LENGTH_SHORT);
							}
							else
							{
								toast.setText(getString(R.string.nophoto));
							}
							toast.show();
						}
						catch (OutOfMemoryError e) 
						{
							// OutOfMemoryError is an Error, not an Exception, so it needs its own
							// catch. It shows the generic "error" message instead.
							if (toast == null) 
							{
								toast = Toast.makeText(AddDeviceActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
							}
							else
							{
								toast.setText(getString(R.string.error));
							}
							toast.show();
						}
					}
				}
				else
				{
					// A new toast is made here, not the shared one, so this message can appear
					// alongside a pick error toast.
					Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.sdnot), Toast.LENGTH_SHORT).show();
				}
				break;
	        case 2:
	        	// The Uri the picker returned for the chosen image.
	        	Uri originalUri = data.getData();
	        	try {
	        		android.graphics.BitmapFactory.Options options = new BitmapFactory.Options();
	        		options.inSampleSize = 2;
					// Opening through the content resolver handles content Uris as well as file
					// Uris. The same half-size sampling as the camera path applies.
					InputStream in = getContentResolver().openInputStream(originalUri);
					bm = BitmapFactory.decodeStream(in,null,options);
					in.close();
					// decodeStream returns null for data that is not a decodable image. The method
					// then ends with no change and no message.
					if(bm!=null)
					{
						// From here the gallery path repeats the camera path step by step, writing
						// to the same temporary file, but without the rotation step.
						FileOutputStream fos;
						File file=new File(iWiFisConstants.STR_DEV_PATH);
						file.mkdirs();
						picturePath = iWiFisConstants.STR_DEV_PATH+"TempDevimage.jpg";
						fos = new FileOutputStream(picturePath);
						Bitmap btm=SysApplication.getInstance().ImgRoom(bm, img_dev.getWidth()/2*3, img_dev.getHeight()/2*3);
						Bitmap btms=SysApplication.getInstance().ImgRoom(bm, img_dev.getWidth(), img_dev.getHeight());
						btm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						if(btms!=null)
						{
							img_dev.setImageBitmap(toRoundBitmap(btms));
							bitmaplist.add(btms);
							if(bitmaplist!=null && bitmaplist.size()>1)
							{
								if(bitmaplist.get(0)!=null && !bitmaplist.get(0).isRecycled())
								{
									bitmaplist.get(0).recycle();
									bitmaplist.remove(0);
								}
							}
						}
						if(fos!=null)
						{
							fos.flush();
							fos.close();
						}
						if(bm!=null && !bm.isRecycled())
						{
						   bm.recycle();
						   bm=null;
						   System.gc();
						}
					}
				} 
	        	catch (Exception e) 
	        	{
	        		if(toast==null)
					{
						toast = Toast.makeText(AddDeviceActivity.this, getString(R.string.nophoto), Toast.LENGTH_SHORT);
					}
					else
					{
						toast.setText(getString(R.string.nophoto));
					}
					toast.show();
				} 
	        	catch (OutOfMemoryError e) 
	        	{
					if (toast == null) 
					{
						toast = Toast.makeText(AddDeviceActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
					}
					else
					{
						toast.setText(getString(R.string.error));
					}
					toast.show();
				}
				break;
			}
		}
	}
	/**
	 * Shows an OK-only message whose button also closes the screen. The save handler uses it after
	 * a successful add when no other new devices are pending.
	 */
	private void DialogTipadd(String message)
	{
		// A dialog already in the shared slot is cancelled first, so only one dialog shows at a
		// time.
		if(mdialog!=null && mdialog.isShowing())
		{
			mdialog.cancel();
			mdialog=null;
		}
		View view = inflater.inflate(R.layout.msg_dialog_ok, null);
		Button btn_ok=(Button) view.findViewById(R.id.btn_ok);
		TextView textinfor=(TextView) view.findViewById(R.id.textinfor);
		textinfor.setText(message);
		mdialog = new Dialog(this,R.style.Theme_dialog);
		// Dims the activity behind the dialog to 30 percent.
		LayoutParams lp=mdialog.getWindow().getAttributes();  
		lp.dimAmount=0.3f;  
		mdialog.getWindow().setAttributes(lp);
		mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mdialog.setContentView(view);
		// The Back key may dismiss the dialog, but a touch outside may not. Dismissing with Back
		// skips the OK listener, so the activity stays open.
		mdialog.setCancelable(true);
		mdialog.setCanceledOnTouchOutside(false);
		mdialog.show();
		btn_ok.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(mdialog!=null && mdialog.isShowing())
				{
					mdialog.cancel();
					mdialog=null;
				}
				// The result "4" is the fixed code every non-menu exit returns to the main
				// activity. The bottom menu returns the item position instead.
				if(className!=null && className.equalsIgnoreCase("com.ValteNor.activity.MainActivity"))
				{
					Intent resultIntent = new Intent();
					Bundle bundle=new Bundle();
					bundle.putString("resultadddev", "4");
					resultIntent.putExtras(bundle);
					setResult(RESULT_OK, resultIntent);
				}
				AddDeviceActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				AddDeviceActivity.this.finish();
				SysApplication.getInstance().SetbolAddDevOver(true);
			}
		});
	}
	/**
	 * Same layout as DialogTipadd, but OK only closes the dialog and the activity stays open. The
	 * save and password checks use it for validation errors.
	 */
	private void DialogTip(String message)
	{
		if(mdialog!=null && mdialog.isShowing())
		{
			mdialog.cancel();
			mdialog=null;
		}
		View view = inflater.inflate(R.layout.msg_dialog_ok, null);
		Button btn_ok=(Button) view.findViewById(R.id.btn_ok);
		TextView textinfor=(TextView) view.findViewById(R.id.textinfor);
		textinfor.setText(message);
		mdialog = new Dialog(this,R.style.Theme_dialog);
		LayoutParams lp=mdialog.getWindow().getAttributes();  
		lp.dimAmount=0.3f;  
		mdialog.getWindow().setAttributes(lp);
		mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mdialog.setContentView(view);
		mdialog.setCancelable(true);
		mdialog.setCanceledOnTouchOutside(false);
		mdialog.show();
		btn_ok.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(mdialog!=null && mdialog.isShowing())
				{
					mdialog.cancel();
					mdialog=null;
				}
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Handles only Back on the form: it sets the result when the main activity opened this
		// screen, finishes, and sets the add-over flag. The event still goes on to super
		// afterwards.
		switch (keyCode) 
		{
		case KeyEvent.KEYCODE_BACK:
			if(className!=null && className.equalsIgnoreCase("com.ValteNor.activity.MainActivity"))
			{
				Intent resultIntent = new Intent();
				Bundle bundle=new Bundle();
				bundle.putString("resultadddev", "4");
				resultIntent.putExtras(bundle);
				setResult(RESULT_OK, resultIntent);
			}
			AddDeviceActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);//进场用前一个动画，而出场才用后一个动画
			this.finish();
			SysApplication.getInstance().SetbolAddDevOver(true);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Fills every widget from mDevice. It runs in onCreate and again when the user continues to
	 * the next pending device, so each branch sets both the shown and the hidden state.
	 */
	private void showDevice() 
	{    
		// A device without a name gets an empty field, which the save handler rejects with
		// "fail_name".
		String strdevname=mDevice.getDeviceName();
		if(strdevname==null)
		{
			editText.setText("");  
		}
		else
		{
			editText.setText(strdevname);
		}
		try
		{
			// The IP is stored as bytes and shown as UTF-8 text. If decoding fails, the error is
			// only logged and the view keeps its previous text.
			tv_editdev_ipaddr.setText(new String(mDevice.getIP(),"UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		//开关或类型8的设备才显示蜂鸣器选项
		if(SysApplication.getInstance().IsSwitch(mDevice.getDeviceType())||(mDevice.getDeviceType()==8))
		{
			// The beep option is stored in ImgIndex. Only the value 1 shows as checked, and any
			// other value shows as unchecked.
			dev_beep_layout.setVisibility(View.VISIBLE);
			blank_beep_down.setVisibility(View.VISIBLE);
			img_dev_beep.setVisibility(View.VISIBLE);
			if(mDevice.getImgIndex()==1)
			{
				img_dev_beep.setImageResource(R.drawable.dev_choose_click);
			}
			else
			{
				img_dev_beep.setImageResource(R.drawable.dev_choose);
			}
		}
		else
		{
			dev_beep_layout.setVisibility(View.GONE);
			blank_beep_down.setVisibility(View.GONE);
			img_dev_beep.setVisibility(View.GONE);
		}
		if(mDevice.getDeviceType()==8)
		{
			// Only type 8 has the up/down option. Its state lives in ChannelInfo, where 1 is
			// checked.
			dev_up_down_layout.setVisibility(View.VISIBLE);
			blank_up_down_down.setVisibility(View.VISIBLE);
			img_dev_up_down.setVisibility(View.VISIBLE);
			if(mDevice.getChannelInfo()==1)
			{
				img_dev_up_down.setImageResource(R.drawable.dev_choose_click);
			}
			else
			{
				img_dev_up_down.setImageResource(R.drawable.dev_choose);
			}
		}
		else
		{
			dev_up_down_layout.setVisibility(View.GONE);
			blank_up_down_down.setVisibility(View.GONE);
			img_dev_up_down.setVisibility(View.GONE);
		}
		//是否搜索
		if(mDevice.getOpenSearch()==1)
		{
		   img_dev_search.setImageResource(R.drawable.dev_choose_click);
		}
		else
		{
		   img_dev_search.setImageResource(R.drawable.dev_choose);
		}
		//远程控制按钮，控制密码
		if(mDevice.getOpenRemoteControl()==1)
		{
		   // The password row appears only while remote control is on. The remote toggle in the
		   // click handler keeps the two in step.
		   img_dev_remote.setImageResource(R.drawable.dev_choose_click);
		   img_dev_pswd.setVisibility(View.VISIBLE);
		   blank_rem_pswd.setVisibility(View.VISIBLE);
		}
		else
		{
		   img_dev_remote.setImageResource(R.drawable.dev_choose);
		   img_dev_pswd.setVisibility(View.GONE);
		   blank_rem_pswd.setVisibility(View.GONE);
		}
		// The test button is shown again for every device because the type-10 branch hides it.
		// Without this, a device shown after a type-10 one would have no test button.
		madddevice_testbtn.setVisibility(View.VISIBLE);
		// Picks the default image by device type. Types not listed here keep whatever image was on
		// the view before.
		if(mDevice.getDeviceType()==1)
		{  
			img_dev.setImageResource(R.drawable.dev_a);
		}
		else if(mDevice.getDeviceType()==8)
		{
			img_dev.setImageResource(R.drawable.dev_c);
		}
		else if(mDevice.getDeviceType()==4)
		{
			img_dev.setImageResource(R.drawable.dev_rgblight);
		}
		else if(mDevice.getDeviceType()==11)
		{
			img_dev.setImageResource(R.drawable.dev_switch_a);
		}
		else if(mDevice.getDeviceType()==12)
		{
			img_dev.setImageResource(R.drawable.dev_switch_b);
		}
		else if(mDevice.getDeviceType()==13)
		{
			img_dev.setImageResource(R.drawable.dev_switch_c);
		}
		else if(mDevice.getDeviceType()==10)
		{
			// Builds a 16-bit value from the first two open-params bytes, high byte first.
			// {0x00,0x00} gives 0, which selects dev_b_a and ChannelInfo 0. {0x01,0x02} gives
			// 0x0102, which selects dev_b and ChannelInfo 1.
			short devs=(short) ((mDevice.getOpenDevParams()[0]&0xFF) << 8);
			devs=(short) (devs | (mDevice.getOpenDevParams()[1] & 0xFF));
			if(devs==0)
			{
				img_dev.setImageResource(R.drawable.dev_b_a);
				// This overwrites the device's ChannelInfo before saving. The delete-image handler
				// later reads it back to restore the matching default image.
				mDevice.setChannelInfo((short)0);
			}
			else
			{
				img_dev.setImageResource(R.drawable.dev_b);
				mDevice.setChannelInfo((short)1);
			}
			madddevice_testbtn.setVisibility(View.GONE);//B系列去掉测试按钮
		}
		//清除list集合里的bitmap对象
		if(bitmaplist!=null && bitmaplist.size()>0)
		{
			// Recycles one held preview bitmap, so a newly shown device no longer counts as having
			// a custom picture and the chooser hides its delete option.
			if(bitmaplist.get(0)!=null && !bitmaplist.get(0).isRecycled())
			{
				bitmaplist.get(0).recycle();
				bitmaplist.remove(0);
			}
		}
		// Leaving testOn false means the first press of the test button always takes the
		// "!testOn" branch. Because it is reset here, a newly shown device also starts from that
		// branch.
		testOn=false;
	}
	//设置网关密码
	private void SetGatewayPswd(Device device)
	{
		// Opens a three-field password dialog. The first field is checked against the device's
		// stored password, and the second and third must match to become the new one. It is always
		// called with mDevice, and a valid entry changes mDevice in memory; the change reaches the
		// database and gateway only on save.
		if(mdialog!=null && mdialog.isShowing())
		{
			mdialog.cancel();
			mdialog=null;
		}
		// Any open dialog in the shared slot is cancelled before the password dialog takes it.
		View view = inflater.inflate(R.layout.gateway_verify_password, null);
		EditText et1=(EditText) view.findViewById(R.id.editText1);
		// Each field is limited to 8 characters, which matches the 8-byte password arrays used
		// below.
		et1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
		SysApplication.getInstance().SetEditType(et1);
		EditText et2=(EditText) view.findViewById(R.id.editText2);
		et2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
		SysApplication.getInstance().SetEditType(et2);
		EditText et3=(EditText) view.findViewById(R.id.editText3);
		et3.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
		SysApplication.getInstance().SetEditType(et3);
		// On the last field, Enter hides the keyboard and is consumed instead of being entered as
		// text.
		et3.setOnKeyListener(new View.OnKeyListener() 
		{
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                if ( keyCode == KeyEvent.KEYCODE_ENTER) 
                {
                	InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive())
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					ret = true;
                }
                return ret;
            }
        });
		// The layout supplies separate confirm and cancel buttons. Cancel only closes the dialog.
		Button btn_ok=(Button) view.findViewById(R.id.btn_ok);
		Button btn_no=(Button) view.findViewById(R.id.btn_cancel);
		RelativeLayout layout_right1=(RelativeLayout) view.findViewById(R.id.layout_right1);
		TextView textView1=(TextView) view.findViewById(R.id.textView1);
		byte []pwd=new byte[8];
		if(Arrays.equals(device.getPassword(), pwd))
		{
			layout_right1.setVisibility(View.GONE);
			textView1.setVisibility(View.GONE);
		}
		mdialog = new Dialog(this,R.style.Theme_dialog);
		LayoutParams lp=mdialog.getWindow().getAttributes();  
		lp.dimAmount=0.3f;  
		mdialog.getWindow().setAttributes(lp);
		mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mdialog.setCancelable(true);
		mdialog.setCanceledOnTouchOutside(false);
		mdialog.setContentView(view);
		mdialog.show();
		btn_no.setOnClickListener(new OnClickListener() 
		{	
			public void onClick(View arg0) 
			{
				if(mdialog!=null && mdialog.isShowing())
				{
					mdialog.cancel();
					mdialog=null;
				}
			}
		});
		btn_ok.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				// Fields are read when OK is pressed. An error shown through DialogTip cancels
				// this dialog, because both use mdialog, so the entries are lost and the user must
				// open it again.
				String str1=et1.getText().toString();
				String str2=et2.getText().toString();
				String str3=et3.getText().toString();
				if(Arrays.equals(device.getPassword(), pwd))
				{
					str1="00000000";//这里是为了后面判断
				}
				 // The empty check comes first, then a minimum of 6 characters. With the
				 // 8-character limit, valid entries are 6 to 8 characters, so "abc12" fails with
				 // "password_err".
				 if(str1.equals("") || str2.equals("") || str3.equals(""))//有一个为空，就提示
				 {  
                     DialogTip(getResources().getString(R.string.password_isempty));
				 }
				 else if(str1.length()<6 || str2.length()<6 || str3.length()<6)//有一个小于6个字符
				 {
					 DialogTip(getResources().getString(R.string.password_err));
				 }
				 else
				 {
					try
					{
						// Copies the typed text into an 8-byte array padded with zero bytes, so it
						// can be compared with the stored 8-byte password. "abc123" becomes its
						// six bytes followed by two zeros.
						byte[] datas=str1.getBytes("UTF-8");
						byte[] data1s=new byte[8];
						System.arraycopy(datas, 0, data1s, 0, datas.length);
						if(Arrays.equals(device.getPassword(), pwd) && !str1.equals("00000000"))
						{
							DialogTip(getResources().getString(R.string.curr_pswd_err));
						}
						else if(!Arrays.equals(device.getPassword(), pwd) && !Arrays.equals(device.getPassword(), data1s))//网关密码和当前密码不对应
						{
							DialogTip(getResources().getString(R.string.curr_pswd_err));
						}
						else if(!Arrays.equals(str2.getBytes("UTF-8"), str3.getBytes("UTF-8")))
						{
							// The new password and its confirmation must match byte for byte, or
							// "new_pswd_err" is shown.
							DialogTip(getResources().getString(R.string.new_pswd_err));
						}
						else
						{
							try 
							{
								// The new password is padded to 8 bytes the same way as the
								// current one before it is stored on the device.
								byte[] data=str2.getBytes("UTF-8");
								byte[] data1=new byte[8];
								System.arraycopy(data, 0, data1, 0, data.length);
									mDevice.setPassword(data1);//修改设备密码
							} 
							catch (UnsupportedEncodingException e) 
							{
								e.printStackTrace();
							}
							// The dialog closes only after a successful change. Each failure path
							// replaces it with a message instead.
							if(mdialog!=null && mdialog.isShowing())
							{
								mdialog.cancel();
								mdialog=null;
							}
						}
					}
					catch (UnsupportedEncodingException e) 
					{
						e.printStackTrace();
					}
				 }
			}
		});
	}
	/**
	 * Adapter for the three bottom menu items. Each item's label comes from bottomGridViewMenuText
	 * and its icon from IMG_BOTTOM_MENU at the same position.
	 */
	class GridViewMenuAdapter extends BaseAdapter 
	{
		@Override
		public int getCount() {
			// A fixed count, so both the label array and the icon array need at least three
			// entries.
			return 3;//底部菜单的个数
		}
		@Override
		public Object getItem(int arg0) {
			return null;
		}
		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) 
		{
			// A recycled item view is reused, and only its content is reset below.
			if (arg1 == null) {
				arg1 = LayoutInflater.from(AddDeviceActivity.this).inflate(R.layout.bottom_menu_item, null);
			}
			ImageView img = (ImageView) arg1.findViewById(R.id.img_item_data);
			TextView btextView = (TextView) arg1.findViewById(R.id.text_item_data);
			// 改变每一项布局的背景
			RelativeLayout layout_item = (RelativeLayout) arg1.findViewById(R.id.layout_item);
			btextView.setText(bottomGridViewMenuText[arg0]);
			btextView.setTextColor(getResources().getColor(R.color.bomtvcolor)); // 设置主页底部菜单文体颜色
			// The icon array is indexed by the same position as the labels, so the two arrays must
			// keep the same order.
			img.setImageResource(iWiFisConstants.IMG_BOTTOM_MENU[arg0]);
			layout_item.setBackgroundResource(R.drawable.bottom_menu_bgr);
			return arg1;
		}
	}
	/**
	 * One click handler for every control on the form, dispatched by view id. Each case reads and
	 * writes mDevice directly.
	 */
	class WeightListening implements OnClickListener 
	{
		@Override
		public void onClick(View v) 
		{
			// The keyboard is hidden first on every click, so it never stays open over a dialog or
			// while the screen closes.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			switch (v.getId()) 
			{
			// The back button behaves like the Back key in onKeyDown: it sets the result, plays
			// the slide animation, finishes and sets the add-over flag.
			case R.id.btn_back_adddevice:
				if(className!=null && className.equalsIgnoreCase("com.ValteNor.activity.MainActivity"))
				{
					Intent resultIntent = new Intent();
					Bundle bundle=new Bundle();
					bundle.putString("resultadddev", "4");
					resultIntent.putExtras(bundle);
					setResult(RESULT_OK, resultIntent);
				}
				AddDeviceActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);//进场用前一个动画，而出场才用后一个动画
				AddDeviceActivity.this.finish();
				SysApplication.getInstance().SetbolAddDevOver(true);
				break;	
			case R.id.img_editdev_devimg:
			{
				// The image chooser dialog offers camera, gallery, delete and cancel. Each button
				// closes it before acting.
				final View view_room = inflater.inflate(R.layout.chooseimg_dialog, null);
				mdialog = new Dialog(AddDeviceActivity.this,R.style.Theme_dialog);
				LayoutParams lp=mdialog.getWindow().getAttributes();  
				lp.dimAmount=0.3f;  
				mdialog.getWindow().setAttributes(lp);
				mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				mdialog.setContentView(view_room);
				mdialog.setCancelable(true);
				mdialog.setCanceledOnTouchOutside(false);
				mdialog.show();
				Button mPhotograph_btn=(Button) view_room.findViewById(R.id.photograph_btn);
				Button mChoosefromphoto_btn=(Button) view_room.findViewById(R.id.choosefromphoto_btn);
				Button mCancle_btn=(Button) view_room.findViewById(R.id.cancle_btn);
				Button mDelimg_btn=(Button) view_room.findViewById(R.id.delimg_btn);
				RelativeLayout mDelimg_layout=(RelativeLayout) view_room.findViewById(R.id.rllt_delimg);
				RelativeLayout rllt_photograph=(RelativeLayout) view_room.findViewById(R.id.rllt_photograph);
				//删除布局显示变化
				if(bitmaplist!=null && bitmaplist.size()>0)
				{
					// The delete row appears only while a custom preview is held, because the
					// delete action resets the image to the type default.
					mDelimg_layout.setVisibility(View.VISIBLE);
				}
				else
				{
					mDelimg_layout.setVisibility(View.GONE);
				}
				// When the application finds no back camera (the lookup returns -1), the camera
				// row is hidden and only the gallery can be used.
				if(SysApplication.getInstance().FindBackCamera()==-1)
				{
					rllt_photograph.setVisibility(View.GONE);
				}
				// Delete replaces the chooser with a confirmation dialog. The picture is removed
				// only after OK.
				mDelimg_btn.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						if(mdialog!=null && mdialog.isShowing())
						{
							mdialog.cancel();
							mdialog=null;
						}
						// This confirmation layout has OK and cancel buttons. Cancel only closes
						// the dialog.
						View view = inflater.inflate(R.layout.msg_dialog, null);
						Button btn_ok=(Button) view.findViewById(R.id.btn_ok);
						Button btn_no=(Button) view.findViewById(R.id.btn_cancel);
						TextView textinfor=(TextView) view.findViewById(R.id.textinfor);
						textinfor.setText(getResources().getString(R.string.isdelete));
						mdialog = new Dialog(AddDeviceActivity.this,R.style.Theme_dialog);
						LayoutParams lp=mdialog.getWindow().getAttributes();  
						lp.dimAmount=0.3f;  
						mdialog.getWindow().setAttributes(lp);
						mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
						mdialog.setContentView(view);
						mdialog.setCancelable(true);
						mdialog.setCanceledOnTouchOutside(false);
						mdialog.show();
						btn_no.setOnClickListener(new OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								//关闭对话框
								if(mdialog!=null && mdialog.isShowing())
								{
									mdialog.cancel();
									mdialog=null;
								}
							}
						});
						btn_ok.setOnClickListener(new OnClickListener() 
						{
							@Override
							public void onClick(View v)
							{
								if(mdialog!=null && mdialog.isShowing())
								{
									mdialog.cancel();
									mdialog=null;
								}
								// Removes the temporary JPEG. picturePath keeps its value, but the
								// rename at save finds no file and is skipped by its exists()
								// check.
								if(picturePath!=null)
					        	{
					        		File file=new File(picturePath);
					        		if(file.exists())
					        		{
					        			file.delete();
					        		}
					        	}
								if(photo!=null)
					        	{
					        		File file=new File(photo);
					        		if(file.exists())
					        		{
					        			file.delete();
					        		}
					        	}
								// Frees the preview, so the chooser hides the delete row next
								// time.
								if(bitmaplist!=null && bitmaplist.size()>0)
								{
									if(bitmaplist.get(0)!=null && !bitmaplist.get(0).isRecycled())
					        		{
					        			bitmaplist.get(0).recycle();
					        			bitmaplist.remove(0);
					        		}
								}
								//恢复设备类型对应的默认图片
								if(mDevice.getDeviceType()==1)
								{
									// Restores the same type-to-image mapping as showDevice. Types
									// not listed keep the round custom image on the view.
									img_dev.setImageResource(R.drawable.dev_a);
								}
								else if(mDevice.getDeviceType()==8)
								{
									img_dev.setImageResource(R.drawable.dev_c);
								}
								else if(mDevice.getDeviceType()==11)
								{
									img_dev.setImageResource(R.drawable.dev_switch_a);
								}
								else if(mDevice.getDeviceType()==4)
								{
									img_dev.setImageResource(R.drawable.dev_rgblight);
								}
								else if(mDevice.getDeviceType()==12)
								{
									img_dev.setImageResource(R.drawable.dev_switch_b);
								}
								else if(mDevice.getDeviceType()==13)
								{
									img_dev.setImageResource(R.drawable.dev_switch_c);
								}
								else if(mDevice.getDeviceType()==10)
								{
									// Relies on the 0 or 1 that showDevice stored in
									// ChannelInfo for type 10.
									if(mDevice.getChannelInfo()==0)
									{
										img_dev.setImageResource(R.drawable.dev_b_a);
									}
									else
									{
										img_dev.setImageResource(R.drawable.dev_b);
									}
								}
							}
						});
					}
				});
				mPhotograph_btn.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						if(mdialog!=null && mdialog.isShowing())
						{
							mdialog.cancel();
							mdialog=null;
						}
						// Set before the permission check, because onRequestPermissionsResult
						// reads it to choose between camera and gallery.
						pickFromCamera=true;
						// Below API 23 permissions are granted at install, so no runtime check is
						// made.
						if(Build.VERSION.SDK_INT < 23) 
						{
							OpenCamera();
						}
						else
						{
							// When checkPermission returns false, a request is in flight and the
							// camera opens from onRequestPermissionsResult once both permissions
							// are granted.
							if (checkPermission())
							{
								OpenCamera();
							}
						}
					}
				});
				mChoosefromphoto_btn.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						if(mdialog!=null && mdialog.isShowing())
						{
							mdialog.cancel();
							mdialog=null;
						}
						// Cleared, so a permission callback opens the gallery instead of the
						// camera.
						pickFromCamera=false;
						if(Build.VERSION.SDK_INT < 23) 
						{
							OpenPhoto();
						}
						else
						{
							if (checkPermission())
							{
								OpenPhoto();
							}
						}
					}
				});
				mCancle_btn.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						if(mdialog!=null && mdialog.isShowing())
						{
							mdialog.cancel();
							mdialog=null;
						}
					}
				});
				break;
			}
			case R.id.img_dev_search:
				// Only 1 counts as on. Any other stored value shows unchecked and becomes 1 on the
				// first click, so a stored 2 turns into 1.
				if(mDevice.getOpenSearch()==1)
				{
					img_dev_search.setImageResource(R.drawable.dev_choose);
					mDevice.setOpenSearch((short)0);
				}
				else
				{
					img_dev_search.setImageResource(R.drawable.dev_choose_click);
					mDevice.setOpenSearch((short)1);
				}
				break;
			case R.id.img_dev_remote:
				// Turning remote control off also hides the password row. The stored password is
				// left unchanged.
				if(mDevice.getOpenRemoteControl()==1)
				{
					img_dev_remote.setImageResource(R.drawable.dev_choose);
				    mDevice.setOpenRemoteControl((short)0);
				    img_dev_pswd.setVisibility(View.GONE);
				    blank_rem_pswd.setVisibility(View.GONE);
				}
				else
				{
					img_dev_remote.setImageResource(R.drawable.dev_choose_click);
					mDevice.setOpenRemoteControl((short)1);
					img_dev_pswd.setVisibility(View.VISIBLE);
					blank_rem_pswd.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.img_dev_pswd://设置网关密码
				// Opens the password dialog for the device on screen. A change there updates
				// mDevice in memory.
				SetGatewayPswd(mDevice);
				break;
			case R.id.img_dev_beep:
				// The beep choice is stored in ImgIndex as 1 or 0, matching what showDevice reads.
				if(mDevice.getImgIndex()==1) 
				{
					 img_dev_beep.setImageResource(R.drawable.dev_choose);
					 mDevice.setImgIndex((short)0);
				}
				else
				{
					img_dev_beep.setImageResource(R.drawable.dev_choose_click);
					mDevice.setImgIndex((short)1);
				}
				break;
			case R.id.img_dev_up_down:
				// The up/down choice is stored in ChannelInfo as 1 or 0. This control is visible
				// only for type 8.
				if(mDevice.getChannelInfo()==1)
				{
					img_dev_up_down.setImageResource(R.drawable.dev_choose);
					mDevice.setChannelInfo((short)0);
					
				}
				else
				{
					img_dev_up_down.setImageResource(R.drawable.dev_choose_click);
					mDevice.setChannelInfo((short)1);
				}
				break;
			case R.id.adddevice_testbtn:
			{
				int idevtype=mDevice.getDeviceType();
				// Other types, including 10, do nothing when the test button is pressed, and
				// testOn stays unchanged.
				if(idevtype==1||idevtype==4||idevtype==11||idevtype==12||idevtype==13||idevtype==8)//只有这些设备类型才能测试
				{
				// A ten-byte parameter block, all zeros to start. Only bytes 0, 1 and 7 are copied
				// into the device below, but all ten are sent.
				byte[]curparams=new byte[10];
				//每次点击在开、关两种测试状态间切换
				if(!testOn)
				{
					// The first press, and every press after a completed pair, sends the "on" set.
					// For type 12 that is byte 0 = 3 and byte 7 = 3.
					if(idevtype==1)
					{  
						curparams[0]=1;
					}
					else if(idevtype==8)
					{
						curparams[0]=(byte)0x11;
						curparams[1]=(byte)0x2;
					}
					else if(idevtype==4)
					{
						curparams[0]=(byte)0xC2;
						curparams[1]=(byte)0x1;
					}
					else if(idevtype==11)
				    {
						curparams[0]=(byte)0x1;//1路
					    curparams[7]=1;
				    }
					else if(idevtype==12)
				    {
					    curparams[0]=(byte)0x3;//2路
					    curparams[7]=(byte)0x3;
				    }
					else if(idevtype==13)
				    {
					    curparams[0]=(byte)0x7;//3路
					    curparams[7]=(byte)0x7;
				    }
					testOn=true;
				}
				else
				{
					// The second press sends the "off" set, which keeps only the listed bytes. For
					// type 12 that is byte 0 = 0 and byte 7 = 3. For type 1 all bytes are zero.
					if(idevtype==4)
					{
						curparams[0]=(byte)0xC2;
					}
					else if(idevtype==8)
					{
						curparams[0]=(byte)0x11;	
					}
					else if(idevtype==11)
				    {
					    curparams[7]=(byte)0x1;
				    }
					else if(idevtype==12)
					{
					    curparams[7]=(byte)0x3;
					}
					else if(idevtype==13)
					{
					    curparams[7]=(byte)0x7;
					}
					testOn=false;
				}
				// Writes bytes 0, 1 and 7 into the array the device returns from getCurrentParams,
				// so the last test state also goes into the encoded device on save.
				mDevice.getCurrentParams()[0]=curparams[0];
				mDevice.getCurrentParams()[1]=curparams[1];
				mDevice.getCurrentParams()[7]=curparams[7];
				// Wraps the ten bytes in a gateway packet whose length field is 10 and whose
				// offset is 0.
				DevicePacket packet=DevicePacket.createGatewayPacket((byte)0x1, (byte)0x1, (short)curparams.length, (short)0, curparams);
				// The message is addressed with the device's own MAC, password, SSID, IDN, IP and
				// port, and is sent through the shared socket singleton without waiting for a
				// reply.
				Message msg = Message.createMessage((byte)0x1, packet, mDevice.getMacAddress(), mDevice.getPassword(),mDevice.getSSID(), mDevice.getIDN(), mDevice.getIP(), mDevice.getPort(),AddDeviceActivity.this);
				msg.setDevtype(mDevice.getDeviceType());
				DeviceSocket.getInstance().send(msg);
				}
			}
				break;
			case R.id.adddevice_savebtn:
				// The name is checked in order: empty gives "fail_name", a name already in the
				// device list gives "fail_ov", and only then is the device added.
				String devicename=editText.getText().toString();
				boolean boladd=false;
				if(devicename.equals(""))
				{
					DialogTip(getResources().getString(R.string.fail_name));
				}
				else if(DatabaseManager.getInstance().findDeviceNameForList(devicename))
				{
					DialogTip(getResources().getString(R.string.fail_ov));
				}
				else
				{
					//保存前重新设置名字
					mDevice.setDeviceName(devicename);
					// Sub-devices, the image rename and the gateway send all happen only after
					// this insert succeeds. A failed insert shows "fail_dev" and leaves the form
					// open.
					boladd=DatabaseManager.getInstance().addDevice(mDevice);
					if(boladd)
					{
						// After a successful insert the device is passed to the application's
						// delDevice, and the NewdeviceMap check below decides which dialog
						// follows.
						SysApplication.getInstance().delDevice(mDevice);
						if(picturePath!=null)
			        	{
							// The picture is renamed to the saved name. A device named "Kitchen"
							// gets STR_DEV_PATH + "Kitchen.jpg", so the name must be set before
							// this line.
							String newfileName= iWiFisConstants.STR_DEV_PATH+mDevice.getDeviceName()+".jpg";
			        		File file=new File(picturePath);
			        		File newfile=new File(newfileName);
			        		if(file.exists())
			        		{
			        			file.renameTo(newfile);
			        		}
			        	}
						// Only the main device is encoded and sent to the gateway. The sub-devices
						// added below are stored in the database only.
						final byte[] devsta=Device.encodeDevice(mDevice);
						DevicePacket packet=DevicePacket.createGatewayPacket((byte)0x1, (byte)0x3, (short)devsta.length, (short)0, devsta);
						Message msg = Message.createMessage((byte)0x1, packet, mDevice.getMacAddress(), mDevice.getPassword(),mDevice.getSSID(), mDevice.getIDN(), mDevice.getIP(), mDevice.getPort(),AddDeviceActivity.this);
						msg.setDevtype(mDevice.getDeviceType());
						DeviceSocket.getInstance().send(msg);
						//添加B系列的子设备
						int stri;
						// Label used as the middle part of the sub-device names for type 10.
						String sensorName;
				    	// Sensor entries are created only for a type-10 device whose sub-device
				    	// type is 0, so a sub-device is never expanded again.
				    	if(mDevice.getDeviceType()==10 && mDevice.getSubDeviceType()==0)//B系列添加
						{
				    		// The device address is built big-endian from the first two
				    		// open-params bytes, e.g. {0x12,0x34} gives 0x1234. The same formula
				    		// in showDevice chooses the type-10 image.
				    		short motionAddress=(short) ((mDevice.getOpenDevParams()[0]&0xFF) << 8);
				    		motionAddress=(short) (motionAddress | (mDevice.getOpenDevParams()[1] & 0xFF));
				    		//温度传感器
				    		short tempAddress=(short) (((mDevice.getOpenDevParams()[0]+32)&0xFF) << 8);
				    		tempAddress=(short) (tempAddress | (mDevice.getOpenDevParams()[1] & 0xFF));
							// tempAddress has the same low byte as motionAddress and a high byte 32 higher,
							// wrapping within 8 bits. With params {0x12,0x34} that gives 0x3234;
							// with {0xF0,0x34} it gives 0x1034. The two high bytes always differ
							// by 32 mod 256, so the addresses never collide. Sub-devices are added
							// only when both addresses are non-zero.
							if(motionAddress!=0 && tempAddress!=0)
							{
								// Each sensor is added only when its address is not already
								// stored, so adding the same device again does not duplicate the
								// sensors.
								if(!DatabaseManager.getInstance().findDeviceAddress(motionAddress))
								{
									Device mDevices=new Device();//人体传感器
									mDevices.setDeviceType((short)10);
									mDevices.setSubDeviceType((short)5);
									// Both entries share device type 10 and sub type 5.
									// ChannelInfo 2 or 3 tells them apart, and each links to its
									// parent through the father device index.
									mDevices.setChannelInfo((short)2);
									mDevices.setDeviceAddress(motionAddress);
									mDevices.setFathDevIndex(mDevice.getDeviceIndex());
									sensorName=getResources().getString(R.string.sensor);
							        // Finds a free name: first "<name>_<label>", then with 1, 2
							        // and so on appended. If "Hall_Sensor" is taken, the next try
							        // is "Hall_Sensor1". The loop ends only when a free name is
							        // found.
							        stri = 0;
									while(true)
									{
										String devicename_sub=mDevice.getDeviceName()+"_"+sensorName;
										if(stri>0)
											devicename_sub=devicename_sub+stri;
								    	if (!DatabaseManager.getInstance().findDeviceNameForList(devicename_sub))
								    	{
								    		mDevices.setDeviceName(devicename_sub);
								    		DatabaseManager.getInstance().addDevice(mDevices);
								    		break;
								    	}
								    	stri++;
							        }
								}
								if(!DatabaseManager.getInstance().findDeviceAddress(tempAddress))
								{
									Device mDevices=new Device();//温度传感器
									mDevices.setDeviceType((short)10);
									mDevices.setSubDeviceType((short)5);
									mDevices.setChannelInfo((short)3);
									mDevices.setDeviceAddress(tempAddress);
									mDevices.setFathDevIndex(mDevice.getDeviceIndex());
									sensorName=getResources().getString(R.string.temperature_sensor);
							        stri = 0;
									while(true)
									{
										String devicename_sub=mDevice.getDeviceName()+"_"+sensorName;
										if(stri>0)
											devicename_sub=devicename_sub+stri;
								    	if (!DatabaseManager.getInstance().findDeviceNameForList(devicename_sub))
								    	{
								    		mDevices.setDeviceName(devicename_sub);
								    		DatabaseManager.getInstance().addDevice(mDevices);
								    		break;
								    	}
								    	stri++;
							        }
								}
							}
						}
				    	else if(mDevice.getDeviceType()==12)
				    	{
				    		//添加第一路,2通道开关
							Device channel1=new Device();
							// Type 12 gets one database entry per channel, with sub types 1 and 2
							// and no connection fields, linked to the parent by its index.
							channel1.setDeviceType((short)12);
							channel1.setSubDeviceType((short)1);
							channel1.setFathDevIndex(mDevice.getDeviceIndex());
				    		// The name search starts at the channel number. With parent "Lamp",
				    		// channel 1 becomes "Lamp_1" when that is free. If "Lamp_1" is taken,
				    		// channel 1 takes "Lamp_2" and channel 2 then moves on to "Lamp_3".
				    		stri = 1;
				    		while (true)
							{
				    			String devicename_sub=mDevice.getDeviceName()+"_";
								if(stri>0)
									devicename_sub=devicename_sub+stri;
						    	if (!DatabaseManager.getInstance().findDeviceNameForList(devicename_sub))
						    	{
						    		channel1.setDeviceName(devicename_sub);
						    		DatabaseManager.getInstance().addDevice(channel1);
						    		break;
						    	}
						    	stri++;
							}
				    		//添加第2路
				    		Device channel2=new Device();
				    		channel2.setDeviceType((short)12);
				    		channel2.setSubDeviceType((short)2);
				    		channel2.setFathDevIndex(mDevice.getDeviceIndex());
				    		// Channel 2 starts its search at 2, after channel 1's entry is already
				    		// stored, so the two never get the same name.
				    		stri = 2;
				    		while (true)
							{
				    			String devicename_sub=mDevice.getDeviceName()+"_";
								if(stri>0)
									devicename_sub=devicename_sub+stri;
						    	if (!DatabaseManager.getInstance().findDeviceNameForList(devicename_sub))
						    	{
						    		channel2.setDeviceName(devicename_sub);
						    		DatabaseManager.getInstance().addDevice(channel2);
						    		break;
						    	}
						    	stri++;
							}
				    	}
				    	else if(mDevice.getDeviceType()==13)
				    	{
				    		//添加第一路,3通道开关
							Device channel1=new Device();
							// Type 13 follows the same scheme with three channels, sub types 1 to
							// 3, each starting its name search at its own number.
							channel1.setDeviceType((short)13);
							channel1.setSubDeviceType((short)1);
							channel1.setFathDevIndex(mDevice.getDeviceIndex());
				    		stri = 1;
				    		while (true)
							{
				    			String devicename_sub=mDevice.getDeviceName()+"_";
								if(stri>0)
									devicename_sub=devicename_sub+stri;
						    	if (!DatabaseManager.getInstance().findDeviceNameForList(devicename_sub))
						    	{
						    		channel1.setDeviceName(devicename_sub);
						    		DatabaseManager.getInstance().addDevice(channel1);
						    		break;
						    	}
						    	stri++;
							}
				    		//添加第2路
				    		Device channel2=new Device();
				    		channel2.setDeviceType((short)13);
				    		channel2.setSubDeviceType((short)2);
				    		channel2.setFathDevIndex(mDevice.getDeviceIndex());
				    		stri = 2;
				    		while (true)
							{
				    			String devicename_sub=mDevice.getDeviceName()+"_";
								if(stri>0)
									devicename_sub=devicename_sub+stri;
						    	if (!DatabaseManager.getInstance().findDeviceNameForList(devicename_sub))
						    	{
						    		channel2.setDeviceName(devicename_sub);
						    		DatabaseManager.getInstance().addDevice(channel2);
						    		break;
						    	}
						    	stri++;
							}
				    		//添加第3路
				    		Device channel3=new Device();
				    		channel3.setDeviceType((short)13);
				    		channel3.setSubDeviceType((short)3);
				    		channel3.setFathDevIndex(mDevice.getDeviceIndex());
				    		stri = 3;
				    		while (true)
							{
				    			String devicename_sub=mDevice.getDeviceName()+"_";
								if(stri>0)
									devicename_sub=devicename_sub+stri;
						    	if (!DatabaseManager.getInstance().findDeviceNameForList(devicename_sub))
						    	{
						    		channel3.setDeviceName(devicename_sub);
						    		DatabaseManager.getInstance().addDevice(channel3);
						    		break;
						    	}
						    	stri++;
							}
				    	}
				    	else if(mDevice.getDeviceType()==4)
				    	{
				    		//添加第一路
							Device channel1=new Device();
							// Type 4 gets two entries that, unlike the switch channels, copy the
							// parent's connection fields, so each can be addressed on its own.
							channel1.setDeviceType((short)4);
							channel1.setSubDeviceType((short)1);
							channel1.setFathDevIndex(mDevice.getDeviceIndex());
							channel1.setMacAddress(mDevice.getMacAddress());
							channel1.setPassword(mDevice.getPassword());
							channel1.setSSID(mDevice.getSSID());
							channel1.setIDN(mDevice.getIDN());
							channel1.setIP(mDevice.getIP());
							channel1.setPort(mDevice.getPort());
							// Channel 1 gets its own ten-byte block: a fixed byte 0, and byte 1
							// taken from the parent's byte 7, which the test button may have set.
							byte[]params=new byte[10];
				    		params[0]=(byte)0xC7;//(1100 0111)
				    		params[1]=mDevice.getCurrentParams()[7];
							channel1.setCurrentParams(params);
				    		stri = 1;
				    		while (true)
							{
				    			String devicename_sub=mDevice.getDeviceName()+"_";
								if(stri>0)
									devicename_sub=devicename_sub+stri;
						    	if (!DatabaseManager.getInstance().findDeviceNameForList(devicename_sub))
						    	{
						    		channel1.setDeviceName(devicename_sub);
						    		DatabaseManager.getInstance().addDevice(channel1);
						    		break;
						    	}
						    	stri++;
							}
				    		//添加第2路
				    		Device channel2=new Device();
				    		channel2.setDeviceType((short)4);
				    		channel2.setSubDeviceType((short)2);
				    		channel2.setFathDevIndex(mDevice.getDeviceIndex());
							channel2.setMacAddress(mDevice.getMacAddress());
							channel2.setPassword(mDevice.getPassword());
							channel2.setSSID(mDevice.getSSID());
							channel2.setIDN(mDevice.getIDN());
							channel2.setIP(mDevice.getIP());
							channel2.setPort(mDevice.getPort());
							// Channel 2 is given the same parameter array the parent returns, not
							// a new one built here.
							channel2.setCurrentParams(mDevice.getCurrentParams());
				    		stri = 2;
				    		while (true)
							{
				    			String devicename_sub=mDevice.getDeviceName()+"_";
								if(stri>0)
									devicename_sub=devicename_sub+stri;
						    	if (!DatabaseManager.getInstance().findDeviceNameForList(devicename_sub))
						    	{
						    		channel2.setDeviceName(devicename_sub);
						    		DatabaseManager.getInstance().addDevice(channel2);
						    		break;
						    	}
						    	stri++;
							}
				    	}
						// When no other new devices are pending in the application map, the
						// single-button dialog closes the screen. Otherwise the two-button dialog
						// lets the user leave or go on to the next device.
						if(SysApplication.getInstance().NewdeviceMap.size()<=0)
						{
							DialogTipadd(getResources().getString(R.string.add_success));//弹出对话框，判断点击确认按钮后返回界面
						}
						else
						{
							// Built inline because it needs a second button. It reuses the shared
							// dialog slot without cancelling the current dialog first.
							final View view = inflater.inflate(R.layout.msg_dialog, null);
							Button btn_ok=(Button) view.findViewById(R.id.btn_ok);
							Button btn_no=(Button) view.findViewById(R.id.btn_cancel);
							btn_no.setText(getResources().getString(R.string.gonoadd));
							TextView textinfor=(TextView) view.findViewById(R.id.textinfor);
							textinfor.setText(getResources().getString(R.string.add_success));
							mdialog = new Dialog(AddDeviceActivity.this,R.style.Theme_dialog);
							LayoutParams lp=mdialog.getWindow().getAttributes();  
							lp.dimAmount=0.3f;  
							mdialog.getWindow().setAttributes(lp);
							mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							mdialog.setContentView(view);
							mdialog.setCancelable(true);
							mdialog.setCanceledOnTouchOutside(false);
							mdialog.show();
							btn_ok.setOnClickListener(new OnClickListener() 
							{
								@Override
								public void onClick(View v) 
								{
									if(mdialog!=null && mdialog.isShowing())
									{
										mdialog.cancel();
										mdialog=null;
									}
									if(className!=null && className.equalsIgnoreCase("com.ValteNor.activity.MainActivity"))
									{
										Intent resultIntent = new Intent();
										Bundle bundle=new Bundle();
										bundle.putString("resultadddev", "4");
										resultIntent.putExtras(bundle);
										setResult(RESULT_OK, resultIntent);
									}
									AddDeviceActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
									AddDeviceActivity.this.finish();
									// Called after finish, this replaces the slide animation
									// requested two lines above, so the screen closes with no
									// animation.
									AddDeviceActivity.this.overridePendingTransition(0, 0);
									SysApplication.getInstance().SetbolAddDevOver(true);
								}
							});
							// "Continue" keeps this activity open and reuses it for the next
							// pending device, without saving anything else.
							btn_no.setOnClickListener(new OnClickListener() 
							{
								@Override
								public void onClick(View v) {
									//关闭对话框，继续显示下一个新设备
									if(mdialog!=null && mdialog.isShowing())
									{
										mdialog.cancel();
										mdialog=null;
									}
									// When the map returns a device, showDevice redraws the form
									// and resets testOn and the preview. A null result leaves the
									// device just saved on screen.
									final Device nextDevice=SysApplication.getInstance().getDeviceformap();
									if(nextDevice!=null)
									{
										mDevice=nextDevice;
										showDevice(); 
									}
								}
							});
						}
					}
					else
					{
						// The insert failed. No sub-devices are created, nothing is sent, and the
						// user can edit and try again.
						DialogTip(getResources().getString(R.string.fail_dev));//新增到数据库失败
					}	
				}
				break;
			default:
				break;
			}
		}
	}
}
