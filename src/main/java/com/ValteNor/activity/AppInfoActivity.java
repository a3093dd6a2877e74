/*
 * Shows an app info screen whose logo the user can replace from the camera or gallery, or delete,
 * plus a three-item bottom menu that returns to MainActivity with the chosen position. onCreate
 * sizes the target image from the screen, wires listeners, fills the menu and loads the saved logo
 * file or the bundled default. Tapping the logo opens a dialog whose buttons check runtime
 * permissions and launch the system camera or picker. onActivityResult decodes the result, writes
 * it to logo.jpg and displays it. bitmaplist holds the custom logo on screen, and pickFromCamera
 * carries the user's choice across the permission request.
 */
package com.ValteNor.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ValteNor.activity.action.SysApplication;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.datadeal.iWiFisConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppInfoActivity extends Activity {
	private GridView gridViewMenu=null;
	Button mBackButton=null;
	ImageView imageview=null;
	
	String picturePath=null;
	Bitmap bm=null;
	Bitmap bm1=null;
	HashMap<String,Object> hashMap=null;	
	GridViewMenuAdapter bottomMenuAdapter=null;
	String[] bottomGridViewMenuText=null;
	Toast toast=null;
	/**
	 * Holds the custom logo bitmap on screen. Each add is followed by recycling and removing the
	 * older entry at index 0 when it is still live, so one entry remains. A non-empty list is what
	 * makes the delete option visible.
	 */
	ArrayList<Bitmap> bitmaplist=new ArrayList<Bitmap>();
	Dialog mdialog=null;
	LayoutInflater inflater =null;
	
	/**
	 * Target size passed to ImgRoom, set once in onCreate.
	 */
	int bitmapwidth=0;
	int bitmapheight=0;
	DisplayMetrics DM=null;	
	
	/**
	 * Set by the dialog's camera and gallery buttons before checkPermission runs, then read in
	 * onRequestPermissionsResult to decide which picker to open once access is granted.
	 */
	boolean pickFromCamera=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_appinfo);
		SysApplication.getInstance().addActivity(this);
		inflater=(LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		DM = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(DM);
		// Width is half the screen and height keeps the screen's ratio. Multiplying before
		// dividing keeps integer precision: 1080x1920 gives 540, then 540*1920/1080 = 960.
		bitmapwidth=DM.widthPixels/2;
		bitmapheight=bitmapwidth*DM.heightPixels/DM.widthPixels;
		findViewsById();
		// The database helper is created only if nothing earlier has initialised it.
		if (DatabaseManager.getInstance().mDBHelper==null) {
			DatabaseManager.getInstance().DatabaseInit(this);
		}
		// The listeners need the views found above, so findViewsById must run first. LoadLogo also
		// needs imageview and the target size.
		WeightListening();
		loadBottomGridViewMenu();
		LoadLogo();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		bottomGridViewMenuText=null;
		mdialog=null;
		if (gridViewMenu!=null) {
			gridViewMenu.setAdapter(null);
			gridViewMenu=null;
		}
		// Bitmaps are recycled here to release their pixel memory as the screen closes, and fields
		// are nulled afterwards.
		if (bm!=null&&!bm.isRecycled()) {
			bm.recycle();
			bm=null;
		}
		if (bm1!=null&&!bm1.isRecycled()) {
			bm1.recycle();
			bm1=null;
		}
		if (toast!=null) {
			toast.cancel();
			toast=null;
		}
		if (bitmaplist!=null&&bitmaplist.size()>0) {
			for (int i = 0; i < bitmaplist.size(); i++) {
				bitmaplist.get(i).recycle();
				bitmaplist.remove(i);
			}
			bitmaplist.clear();
			bitmaplist=null;
		}
		if (hashMap!=null) {
			hashMap.clear();
			hashMap=null;
		}
		if (bottomMenuAdapter!=null) {
			bottomMenuAdapter=null;
		}
		if (picturePath!=null) {
			picturePath=null;
		}
		DM=null;
		System.gc();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press, not only back, sends the user to MainActivity with position 3 and
		// finishes this screen, the same as the back button.
		Intent intent = new Intent(
				AppInfoActivity.this,
				MainActivity.class);
		intent.putExtra("mainactivity", 3);

		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		finish();
		return super.onKeyDown(keyCode, event);
	}
	
	//加载图片logo
	
	private void LoadLogo(){
		// The same fixed file is written by onActivityResult and removed by the delete action.
		picturePath=iWiFisConstants.STR_LOGO_PATH+"logo.jpg";
		File file=new File(picturePath);
		if (file.exists()) {
			
			try {
				bm = BitmapFactory.decodeFile(picturePath);
				// decodeFile returns null when the file cannot be decoded, so the bundled default
				// is shown instead.
				if (bm!=null) {
					imageview.setImageBitmap(bm);
					// The new bitmap is appended, and the older one at index 0, if still live, is
					// recycled and dropped, leaving only the shown bitmap.
					bitmaplist.add(bm);
					if (bitmaplist!=null&&bitmaplist.size()>1&&bitmaplist.get(0)!=null&&!bitmaplist.get(0).isRecycled()) {
						bitmaplist.get(0).recycle();
						bitmaplist.remove(0);
					}
				}else {
					setimgLogo();
				}
				
			} catch (Exception e) {
				// One Toast instance is reused and its text replaced, so repeated errors update
				// one message instead of queuing several.
				if (toast==null) {
					toast=Toast.makeText(AppInfoActivity.this,this.getString(R.string.error), Toast.LENGTH_SHORT);
				}else {
					toast.setText(this.getString(R.string.error));
				}
				toast.show();
				setimgLogo();
			}catch (OutOfMemoryError e) {
				if (toast==null) {
					toast=Toast.makeText(AppInfoActivity.this,this.getString(R.string.error), Toast.LENGTH_SHORT);
				}else {
					toast.setText(this.getString(R.string.error));
				}
				toast.show();
				setimgLogo();
			}
			
		}else {
			setimgLogo();
		}
		
	}

	private void findViewsById() {
		gridViewMenu=(GridView) findViewById(R.id.appinfo_gridview);
		mBackButton=(Button) findViewById(R.id.btn_back_appinfo);
		imageview=(ImageView) findViewById(R.id.imageView2);
	}

	private void loadBottomGridViewMenu() {
		//得到底部表格布局菜单文本
		bottomGridViewMenuText = this.getResources().getStringArray(R.array.bottom_menu_text_data);	
		GridViewMenuAdapter bottomMenuAdapter=new GridViewMenuAdapter();
		gridViewMenu.setAdapter(bottomMenuAdapter);
		// A transparent selector hides the default highlight drawn on a pressed item.
		gridViewMenu.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		gridViewMenu.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped position, 0 to 2 since the adapter reports three items, tells
				// MainActivity which section to show. The transition animation is disabled for
				// this switch.
				Intent intent = new Intent(AppInfoActivity.this, MainActivity.class);
				intent.putExtra("mainactivity", position);
				startActivity(intent);
				overridePendingTransition(0, 0);
				AppInfoActivity.this.finish();
			}
		});
	}
	
	private void setimgLogo(){
		// The default logo is decoded once and reused until recycled. It is never added to
		// bitmaplist, so the delete option stays hidden while it is shown.
		if (bm1==null||bm1.isRecycled()) {
			//获取资源图片
			bm1 = BitmapFactory.decodeResource(getResources(), 
			                                   R.drawable.logo);
		}
		// The view shows the bitmap that ImgRoom returns for bm1 and the target size, while bm1
		// itself stays cached.
		Bitmap btm=SysApplication.getInstance().ImgRoom(bm1, bitmapwidth, bitmapheight);
		imageview.setImageBitmap(btm);
	}
	
	// 设置点击监听
	private void WeightListening() {
		// Both views share the same onClick, which dispatches on the view id.
		mBackButton.setOnClickListener(new WeightListening());
		imageview.setOnClickListener(new WeightListening());
	}
	
	// 权限管理
	public boolean checkPermission() {
		// Returns true only when every needed permission is already granted. Otherwise it requests
		// the missing ones with request code 1 and returns false, leaving
		// onRequestPermissionsResult to open the picker.
		boolean flag = true;
		List<String> permissionsList = new ArrayList<String>();
		// Camera access is requested only when the camera was chosen. Storage write access is
		// checked for both pickers.
		if (pickFromCamera && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(Manifest.permission.CAMERA);
		}
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (permissionsList.size() > 0) {
			flag = false;
			requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 1);
		}
		return flag;
	}

	// 返回结果
	//requestCode 申请码
	//permissions 申请的权限
	//grantResults 结果
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 1:
			// Only permissions not yet granted are requested, so the result holds one or two
			// entries. With two, both must be granted. pickFromCamera records which picker the user
			// chose before the request.
			if (permissions.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if(pickFromCamera){OpenCamera();}else{OpenPhoto();}
			} else {
				if (permissions.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						 && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
					if(pickFromCamera){OpenCamera();}else{OpenPhoto();}
				}
			}
			break;
		default:
			break;
		}
	}

	private void OpenCamera(){
		Intent openCameraIntent = new Intent(    
		MediaStore.ACTION_IMAGE_CAPTURE); 
		//拍摄照片的保存位置
		Uri imageUri=null;
		// The camera app writes the photo to this file, and the TAKE_PHOTO case of
		// onActivityResult reads back the same path, so the two must stay in step.
		imageUri = Uri.fromFile(new File(iWiFisConstants.STR_IWIFIS_PATH,
				                    "Tempimage.jpg"));
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);                            
		startActivityForResult(openCameraIntent, iWiFisConstants.TAKE_PHOTO);  
	}
	
	private void OpenPhoto(){
		// 激活系统图库，选择一张图片，调用系统内置的图库
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// ACTION_GET_CONTENT with an image MIME type lets the user choose from any image source.
		// The result arrives as a URI in the CHOOSE_PICTURE case.
		intent.setType("image/*");
		startActivityForResult(intent, iWiFisConstants.CHOOSE_PICTURE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or picker returns a result other than RESULT_OK and leaves the
		// current logo unchanged.
		if (resultCode==RESULT_OK) {
			File file=null;
			Bitmap btm=null;
			switch (requestCode) {
			case iWiFisConstants.TAKE_PHOTO:
				//拍照		
				if (SysApplication.getInstance().checkSDcard()) {
					//读取保存到sd卡的图片（拍照）
					String strpathString=iWiFisConstants.STR_IWIFIS_PATH+
			                             "Tempimage.jpg";	
					
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					// inSampleSize 2 decodes at half width and half height, a quarter of the
					// pixels, so a 4000x3000 photo becomes 2000x1500.
					options.inSampleSize = 2;
					Bitmap bms=BitmapFactory.decodeFile(strpathString, 
			                                           options);
					if (bms!=null) {
						//图片旋转
						//读取图片旋转角度
						int degree=SysApplication.getInstance().readPictureDegree(strpathString);
						//将bitmap旋转
						bm=SysApplication.getInstance().rotaingImageView(degree, bms);
						try {
							file=new File(iWiFisConstants.STR_LOGO_PATH);
							// mkdirs creates the logo folder if it is absent, so opening the
							// output stream below does not fail on a missing directory.
							file.mkdirs();
							picturePath=iWiFisConstants.STR_LOGO_PATH+"logo.jpg";
							FileOutputStream fos=new FileOutputStream(picturePath);
							// The scaled copy, not the full decode, is both saved at JPEG quality
							// 100 and displayed, so LoadLogo later reads the scaled image.
							btm=SysApplication.getInstance().ImgRoom(bm, bitmapwidth, bitmapheight);
							//压缩
							btm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							
							if (btm!=null) {
								imageview.setImageBitmap(btm);
								bitmaplist.add(btm);
								if (bitmaplist!=null&&bitmaplist.size()>1&&bitmaplist.get(0)!=null&&!bitmaplist.get(0).isRecycled()) {
									bitmaplist.get(0).recycle();
									bitmaplist.remove(0);
								}
							}
							
							if (fos!=null) {
								fos.flush();
								fos.close();
							}
							
							// The full-size decode is no longer needed once the scaled copy
							// exists, so it is recycled at once.
							if (bm!=null&&!bm.isRecycled()) {
								bm.recycle();
								bm=null;
								System.gc();
							}
							
						} catch (Exception e) {
							// Any exception here, such as a failed write, shows the nophoto
							// message and leaves the view as it was.
							if (toast==null) {
								toast=Toast.makeText(AppInfoActivity.this,this.getString(R.string.nophoto), Toast.LENGTH_SHORT);
							}else {
								toast.setText(this.getString(R.string.nophoto));
							}
							toast.show();			
						}catch (OutOfMemoryError e) {			
								if (toast==null) {
									toast=Toast.makeText(AppInfoActivity.this,this.getString(R.string.error), Toast.LENGTH_SHORT);
								}else {
									toast.setText(this.getString(R.string.error));
								}
								toast.show();
						}
					}
						
					
				}else {
					// Without an SD card the photo file cannot be read, so only a message is
					// shown.
					Toast.makeText(AppInfoActivity.this, this.getResources().getString(R.string.sdnot), Toast.LENGTH_SHORT).show();
				}
				break;
			case iWiFisConstants.CHOOSE_PICTURE:
				//相册
				Uri originalUri = data.getData(); // 获得图片的uri
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					// The URI is opened through the ContentResolver because picker results are
					// URIs rather than file paths.
					InputStream in = getContentResolver().openInputStream(originalUri);
					bm = BitmapFactory.decodeStream(in,
								                    null, 
								                    options);
					in.close();
					if (bm!=null) {
						file=new File(iWiFisConstants.STR_LOGO_PATH);
						file.mkdirs();
						picturePath=iWiFisConstants.STR_LOGO_PATH+"logo.jpg";
						FileOutputStream fos=new FileOutputStream(picturePath);
						// As in the camera case, the scaled copy is what gets saved and shown, but
						// the gallery copy is written at JPEG quality 20 instead of 100.
						btm=SysApplication.getInstance().ImgRoom(bm, bitmapwidth, bitmapheight);
						
						//压缩
						btm.compress(Bitmap.CompressFormat.JPEG, 20, fos);
						if (btm!=null) {
							imageview.setImageBitmap(btm);
							bitmaplist.add(btm);
							if (bitmaplist!=null&&bitmaplist.size()>1&&bitmaplist.get(0)!=null&&!bitmaplist.get(0).isRecycled()) {
								bitmaplist.get(0).recycle();
								bitmaplist.remove(0);
							}
						}else {
							Toast.makeText(AppInfoActivity.this,this.getString(R.string.error), Toast.LENGTH_SHORT).show();
						}
						
						if (fos!=null) {
							fos.flush();
							fos.close();
						}
						if (bm!=null&&!bm.isRecycled()) {
							bm.recycle();
							bm=null;
							System.gc();
						}
						
						
					}	
					
				} catch (Exception e) {
					// Exceptions from opening or decoding the URI, or from writing the file, show
					// the nophoto message.
					Toast.makeText(AppInfoActivity.this,this.getString(R.string.nophoto), Toast.LENGTH_SHORT).show();
				}catch (OutOfMemoryError e) {
					Toast.makeText(AppInfoActivity.this,this.getString(R.string.error), Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		}
		
	}
	
	
	
	class GridViewMenuAdapter extends BaseAdapter{		
		@Override
		public int getCount() {
			// Fixed at three items. bottomGridViewMenuText and IMG_BOTTOM_MENU are indexed by
			// position, so each needs at least three entries.
			return 3;
		}

		@Override
		public Object getItem(int position) {
			// The click handler reads only the position, so item and id are never used.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				// A recycled convertView is reused, and every field is set again below, so no text
				// or image is left over from an earlier position.
				convertView=LayoutInflater.from(AppInfoActivity.this).inflate(R.layout.bottom_menu_item, null);
			}
			ImageView img=(ImageView) convertView.findViewById(R.id.img_item_data);
			TextView btextView=(TextView) convertView.findViewById(R.id.text_item_data);
			RelativeLayout layout_item=(RelativeLayout) convertView.findViewById(R.id.layout_item);
			//添加数据
			
			btextView.setText(bottomGridViewMenuText[position]);		
			btextView.setTextColor(AppInfoActivity.this.getResources().getColor(R.color.bomtvcolor));
			img.setImageResource(iWiFisConstants.IMG_BOTTOM_MENU[position]);
			layout_item.setBackgroundResource(R.drawable.bottom_menu_bgr);
			return convertView;
		}
	}
	
	
	//监听
	class WeightListening implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Back button: the same return to MainActivity at position 3 as onKeyDown.
			case R.id.btn_back_appinfo:
				Intent i = new Intent(
						AppInfoActivity.this,
						MainActivity.class);
				i.putExtra("mainactivity", 3);

				startActivity(i);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				AppInfoActivity.this.finish();
				break;
			case R.id.imageView2:
				// 点击修改头像
				View view = inflater.inflate(R.layout.chooseimg_dialog, null);
				// A new dialog is built on each tap of the logo, and mdialog keeps the showing one
				// so the buttons can close it.
				mdialog = new Dialog(AppInfoActivity.this, R.style.Theme_dialog);
				android.view.WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();
				// dimAmount 0.3 together with FLAG_DIM_BEHIND dims the content behind the dialog.
				lp.dimAmount = 0.3f;
				mdialog.getWindow().setAttributes(lp);
				mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				mdialog.setContentView(view);
				// The back key closes the dialog, but taps outside it do not.
				mdialog.setCancelable(true);
				mdialog.setCanceledOnTouchOutside(false);
				mdialog.show();

				Button mPhotograph_btn = (Button) view.findViewById(R.id.photograph_btn);
				Button mChoosefromphoto_btn = (Button) view.findViewById(R.id.choosefromphoto_btn);
				Button mCancle_btn = (Button) view.findViewById(R.id.cancle_btn);
				Button mDelimg_btn = (Button) view.findViewById(R.id.delimg_btn);
				RelativeLayout mDelimg_layout = (RelativeLayout) view.findViewById(R.id.rllt_delimg);
				RelativeLayout rllt_photograph = (RelativeLayout) view.findViewById(R.id.rllt_photograph);
				// Delete is offered only when a custom logo is held in bitmaplist.
				if (bitmaplist!=null&&bitmaplist.size()>0) {
					mDelimg_layout.setVisibility(View.VISIBLE);
				}else {
					mDelimg_layout.setVisibility(View.GONE);
				}	
				// When FindBackCamera returns -1 the camera row is hidden, leaving gallery, delete
				// and cancel.
				if (SysApplication.getInstance().FindBackCamera()==-1) {
					rllt_photograph.setVisibility(View.GONE);
				}
				//删除图片
				mDelimg_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {			
						// The chooser is closed before the confirmation dialog takes its place in
						// mdialog.
						if (mdialog != null && mdialog.isShowing()) {
							mdialog.cancel();						
							mdialog = null;
						}	
						View view2=inflater.inflate(R.layout.msg_dialog, null);
						Button btn_ok=(Button) view2.findViewById(R.id.btn_ok);
						Button btn_no=(Button) view2.findViewById(R.id.btn_cancel);
						TextView textinfor=(TextView) view2.findViewById(R.id.textinfor);
						textinfor.setText(getResources().getString(R.string.isdelete));
						mdialog = new Dialog(AppInfoActivity.this, R.style.Theme_dialog);
						android.view.WindowManager.LayoutParams lp = mdialog.getWindow().getAttributes();
						lp.dimAmount = 0.3f;
						mdialog.getWindow().setAttributes(lp);
						mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
						mdialog.setContentView(view2);
						mdialog.setCancelable(true);
						mdialog.setCanceledOnTouchOutside(false);
						mdialog.show();
						btn_no.setOnClickListener(new View.OnClickListener() {						
							@Override
							public void onClick(View v) {
								if (mdialog != null && mdialog.isShowing()) {
									mdialog.cancel();						
									mdialog = null;
								}								
							}
						});
						btn_ok.setOnClickListener(new View.OnClickListener() {						
							@Override
							public void onClick(View v) {
								if (mdialog != null && mdialog.isShowing()) {
									mdialog.cancel();						
									mdialog = null;
								}
								// picturePath was set to logo.jpg by LoadLogo or onActivityResult,
								// so this removes the saved logo, and later loads fall back to the
								// default.
								File file2 = new File(picturePath);
								if (file2.exists()) {
									file2.delete();
								}
								// The shown custom bitmap is recycled and removed, which empties
								// bitmaplist, and setimgLogo then puts the default in the view.
								if (bitmaplist != null&&bitmaplist.size()>0&&bitmaplist.get(0)!=null&&!bitmaplist.get(0).isRecycled()) {
									bitmaplist.get(0).recycle();
									bitmaplist.remove(0);
								}
								setimgLogo();
							}
						});						
					}
				});
				// 打开相机
				mPhotograph_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {			
						// 启动系统相机
						if (mdialog != null && mdialog.isShowing()) {
							mdialog.cancel();						
							mdialog = null;
						}

						// pickFromCamera is set before checkPermission, which uses it to decide
						// whether to request camera access. The permission callback reads it
						// again.
						pickFromCamera = true;
						// Below Build.VERSION_CODES.M the short-circuit skips checkPermission,
						// whose checkSelfPermission and requestPermissions calls need that level.
						if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M||checkPermission()) {
							OpenCamera();
						}
						
						
				  }
				});

				// 从相册选择
				mChoosefromphoto_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
							if (mdialog != null && mdialog.isShowing()) {
								mdialog.cancel();						
								mdialog = null;
							}

						// Gallery path: checkPermission asks only for storage access here.
						pickFromCamera = false;
						if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M||checkPermission()) {
							OpenPhoto();
						}

					}
				});

				// 取消
				mCancle_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						if (mdialog != null && mdialog.isShowing()) {
							mdialog.cancel();						
							mdialog = null;
						}
												
					}
				});
				
				
				break;
			default:
				break;
			}
		}
		
	}
	
}
