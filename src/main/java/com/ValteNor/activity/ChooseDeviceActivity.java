/*
 * Lets the user pick which devices belong to a scene and set each picked device's scene parameter
 * bytes, then returns the picked list to the add-scene or edit-scene screen. onCreate reads the
 * scene, mode and picture extras, and when a scene was passed LoadDeviceList gives each device its
 * bytes before attaching MyAdapter: defaults for a new scene, or the values stored for the scene
 * being edited. MyAdapter.getView draws each row from those bytes and wires three handlers: a tick
 * that edits the static chosen list, an on/off toggle that writes default bytes, and a row tap
 * that opens a dialog for the device type. Each dialog's OK button writes a new array. The colour
 * dialog shares currbulb, R_1/G_1/B_1, the marker bounds newls/newts/newrs/newbs and bolIsstart
 * with galleryadapter, which draws the bulb picture whose pixels supply the colour. The save
 * button copies row bytes into the chosen list by device name and passes the list on with the
 * scene name and picture extras.
 */
package com.ValteNor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ValteNor.activity.action.DataStorage;
import com.ValteNor.activity.action.SysApplication;
import com.soldavel.hls.database.DatabaseManager;
import com.soldavel.hls.database.Device;
import com.soldavel.hls.database.Scene;
import com.soldavel.hls.datadeal.iWiFisConstants;
import com.soldavel.hls.widgetcustom.CustomGallery;
import com.soldavel.hls.widgetcustom.CustomImageView;
import com.soldavel.hls.widgetcustom.MyTestView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ChooseDeviceActivity extends Activity {

	/**
	 * Shows one row per entry of devicelist. onDestroy detaches the adapter and drops the
	 * reference.
	 */
	private ListView mList = null;

	/**
	 * All devices the database returns for this screen, in row order. Rows, listeners and the save
	 * button read and change the scene bytes, colour position and chosen flag kept on these same
	 * Device objects.
	 */
	private ArrayList<Device> devicelist = null;
	private Button mChoosedeviceBackButton = null;
	private Button mChoosedeviceSaveButton = null;

	/**
	 * Scene from the "scene" extra. LoadDeviceList prepares parameters only when it is non-null,
	 * and the back and save paths pass it on to the edit-scene screen.
	 */
	private Scene mScene = null;
	/**
	 * Mode from the "index" extra. The value "AddSceneToChooseDevice" means a new scene: defaults
	 * are written, the chosen list starts empty, and back or save returns to AddSceneActivity.
	 */
	private String index = null;
	/**
	 * photo and picturePath are only carried through to the next screen. When both are set,
	 * picturePath is forwarded and photo is dropped.
	 */
	private String photo = null;
	private String picturePath = null;
	/**
	 * Devices ticked for the scene, sent to the next screen on save. Because it is static, it is
	 * shared by all instances of this activity, and onDestroy leaves it as it is. LoadDeviceList
	 * replaces it only for an existing scene or in add mode, so in any other case the list left by
	 * an earlier visit stays in use.
	 */
	private static ArrayList<Device> mDeviceListOfCurrAreaOrScene = null;
	/**
	 * Created and released inside getView, only to measure the row's name text.
	 */
	private Paint paint = null;

	MyAdapter adapter = null;
	/**
	 * mdialog holds the open device dialog, and mdialog1 holds the effect or interval picker
	 * opened from inside it. Each is set back to null after it is cancelled.
	 */
	Dialog mdialog = null;
	Dialog mdialog1 = null;
	LayoutInflater inflater = null;
	/**
	 * bm_device holds a decoded device photo only until its thumbnail exists. bitMaplist_device
	 * keeps each thumbnail shown so onDestroy can recycle them, and getView trims it once it
	 * passes 30 entries.
	 */
	Bitmap bm_device = null;
	ArrayList<Bitmap> bitMaplist_device = new ArrayList<Bitmap>();
	/**
	 * Last colour sampled from the bulb picture, as 0..255 components. Each time the colour dialog
	 * opens, it is reset to 255,255,255 for subtypes 14, 22 and 110 and to these starting values
	 * for the rest.
	 */
	int R_1 = 183, G_1 = 234, B_1 = 253;
	/**
	 * newls, newts, newrs and newbs are the left, top, right and bottom of the colour marker
	 * inside the bulb picture. galleryadapter fills them from the saved position, and touches on
	 * the picture overwrite them. The colour dialog samples the pixel at (newls, newts), and its
	 * OK button saves all four as the device's colour position.
	 */
	int newrs = 0, newbs = 0, newls = 0, newts = 0, mWea;
	/**
	 * Scaled bulb picture that colour pixels are read from. galleryadapter.getView replaces it on
	 * each call, and onDestroy recycles the last one.
	 */
	Bitmap blubbitmap = null;
	DisplayMetrics DM = null;
	/**
	 * Marker view, null until the bulb picture first gets a touch-down. While it is null, the
	 * gallery's item click does nothing.
	 */
	ImageView imageViewdown = null;
	/**
	 * bitmapwidth and bitmapheight bound the bulb picture area, starting at the screen width and
	 * half the screen height. bitmapsmlwidth and bitmapsmlheight are the marker's size, measured
	 * once by galleryadapter. Marker positions are clamped on each axis to 0..(area minus marker
	 * minus 1).
	 */
	int lightwidth = 0, lightheight = 0, bitmapwidth = 0, bitmapheight = 0,
			bitmapsmlwidth = 0, bitmapsmlheight = 0;
	/**
	 * Working copy of parameter bytes 0..4 for the colour dialog; each control there edits it, and
	 * OK copies it into bytes 0..4 of the device's new array. Byte 0 selects the form the rest
	 * follow. 0xc0 keeps red, green, blue and brightness in bytes 1..4. 0xc1 keeps a 1-based
	 * effect, a 1-based interval, a running flag and a brightness. 0xc2 treats a zero byte 1 as
	 * off. 0x11 is filled by ColorMake.
	 */
	byte currbulb[] = { (byte) 0xc2, 0x00, 0x00, 0x00, 0x00 };
	/**
	 * Whether the effect start button shows as running. Dialog listeners flip it together with the
	 * running flag in byte 3, and any switch to a colour or 0x11 form clears it.
	 */
	boolean bolIsstart = false;
	/**
	 * Adapter of the bulb gallery in the colour dialog, rebuilt each time that dialog opens.
	 */
	galleryadapter adapterblub = null;

	/**
	 * Sets the layout, registers with SysApplication and finds the views. It then opens the
	 * database if no helper exists yet, because LoadDeviceList queries it. Screen metrics are read
	 * before the bulb picture size is derived from them. The intent extras are read before
	 * LoadDeviceList, which branches on mScene and index.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choosedevice);
		SysApplication.getInstance().addActivity(this);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		findViewsById();
		if (DatabaseManager.getInstance().mDBHelper == null) {
			DatabaseManager.getInstance().DatabaseInit(ChooseDeviceActivity.this);
		}
		DM = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(DM);

		// The bulb picture area is the full width and half the height; a 1080 by 1920 screen gives
		// 1080 by 960.
		bitmapwidth = DM.widthPixels;
		bitmapheight = DM.heightPixels / 2;

		mScene = (Scene) getIntent().getSerializableExtra("scene");
		index = getIntent().getStringExtra("index");
		photo = getIntent().getStringExtra("photo");
		picturePath = getIntent().getStringExtra("picturePath");

		// A single listener type serves both header buttons and tells them apart by view id.
		mChoosedeviceBackButton.setOnClickListener(new WeightListen());
		mChoosedeviceSaveButton.setOnClickListener(new WeightListen());
		LoadDeviceList();
	}

	/**
	 * Detaches the list and recycles the decoded photo, every kept thumbnail and the bulb picture,
	 * then drops the other references. The static chosen list is not cleared here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mScene = null;
		index = null;
		paint = null;
		adapter = null;
		photo = null;
		picturePath = null;
		mdialog = null;
		mdialog1 = null;
		if (mList != null) {
			mList.setAdapter(null);
			mList = null;
		}
		if (bm_device != null && !bm_device.isRecycled()) {
			bm_device.recycle();
			bm_device = null;
		}
		if (null != bitMaplist_device) {
			for (int i = 0; i < bitMaplist_device.size(); i++) {
				Bitmap bitmap2 = bitMaplist_device.get(i);
				bitmap2.recycle();
			}
			bitMaplist_device.clear();
			bitMaplist_device = null;
		}
		if (blubbitmap != null && !blubbitmap.isRecycled()) {
			blubbitmap.recycle();
			blubbitmap = null;
		}
		DM = null;
		adapterblub = null;
		currbulb = null;
		System.gc();
	}

	/**
	 * Looks up the list and the two header buttons. onCreate calls it before attaching listeners
	 * to them.
	 */
	private void findViewsById() {
		mList = (ListView) findViewById(R.id.listView1);
		mChoosedeviceBackButton = (Button) findViewById(R.id.btn_back_choosedevice);
		mChoosedeviceSaveButton = (Button) findViewById(R.id.btn_save_choosedevice);
	}

	/**
	 * Fetches the device list and, when a scene was passed, gives each device scene bytes and a
	 * chosen flag before the adapter is attached. In add mode each device gets fresh defaults by
	 * type and a zeroed colour position. Otherwise the bytes stored for this scene are read from
	 * the database and can mark the device as chosen. If the database returns no list, no adapter
	 * is set and the screen stays empty.
	 */
	private void LoadDeviceList() {
		devicelist = DatabaseManager.getInstance().getDeviceListChooseDeviceList().getmDeviceList();
		if (devicelist != null) {
			for (int i = 0; i < devicelist.size(); i++) {
				short devtype = devicelist.get(i).getDeviceType();
				short devsubtype = devicelist.get(i).getSubDeviceType();
				// Without a scene, devices keep whatever bytes and chosen flags they already
				// carry.
				if (mScene != null) {
					// Every device starts unticked. Only the edit branch below and the row drawing
					// in getView set the flag back to true.
					devicelist.get(i).setIschoose(false);
					if (index != null && index.equals("AddSceneToChooseDevice")) {
						// Add-mode defaults. Type 1 stays all zeros, and type 11 sets byte 7 to 1.
						// Type 4 and the type-10 subtypes that open the colour dialog (1, 97, 14,
						// 110, 22) start in the 0xc2 form; type 8 and the other listed type-10
						// subtypes start in the 0x11 form. A device matching none of these keeps
						// its previous array.
						if (devtype == 1) {
							devicelist.get(i).setSceneParams(new byte[10]);
						} else if (devtype == 11) {
							Device device = devicelist.get(i);
							byte[] bs = new byte[10];
							bs[7] = 1;
							device.setSceneParams(bs);

						} else if (SysApplication.getInstance().IsSwitchTwoAndThree(devtype)) {

							Device device = devicelist.get(i);
							byte[] bs = new byte[10];
							// Minus binds tighter than shift, so this is 1 << (subtype - 1).
							// Subtype 2 gives 0x02 and subtype 3 gives 0x04, one bit per subtype.
							bs[7] = (byte) (1 << devicelist.get(i).getSubDeviceType() - 1);
							device.setSceneParams(bs);
						} else if (devtype == 4) {
							Device device = devicelist.get(i);
							byte[] bs = new byte[10];
							bs[0] = (byte) 0xc2;
							device.setSceneParams(bs);
						} else if (devtype == 8) {
							Device device = devicelist.get(i);
							byte[] bs = new byte[10];
							bs[0] = 0x11;
							device.setSceneParams(bs);
						} else if (devtype == 10) {
							if (devsubtype == 1 || devsubtype == 97 || devsubtype == 14 || devsubtype == 110 || devsubtype == 22) {
								Device device = devicelist.get(i);
								byte[] bs = new byte[10];
								bs[0] = (byte) 0xc2;
								device.setSceneParams(bs);
							} else if (devsubtype == 3 || devsubtype == 99 || devsubtype == 4 || devsubtype == 100 || devsubtype == 15 || devsubtype == 111 || devsubtype == 53 || devsubtype == 54 || devsubtype == 149
									|| devsubtype == 150) {
								Device device = devicelist.get(i);
								byte[] bs = new byte[10];
								bs[0] = 0x11;
								device.setSceneParams(bs);
							} else if (devsubtype == 5) {
								// Subtype 5 picks byte 0 by channel info: 1 gives 0x30, 3 gives
								// 0x34, and any other value gives 0x3A. getView's on/off toggle
								// uses the same three values.
								if (devicelist.get(i).getChannelInfo() == 1) {
									Device device = devicelist.get(i);
									byte[] bs = new byte[10];
									bs[0] = 0x30;
									device.setSceneParams(bs);
								} else if (devicelist.get(i).getChannelInfo() == 3) {
									Device device = devicelist.get(i);
									byte[] bs = new byte[10];
									bs[0] = 0x34;
									device.setSceneParams(bs);
								} else {
									Device device = devicelist.get(i);
									byte[] bs = new byte[10];
									bs[0] = 0x3A;
									device.setSceneParams(bs);
								}
							}
						}
						// Runs for every device in add mode, whichever branch above matched, so no
						// marker position carries over into a new scene.
						devicelist.get(i).setColorPositionForScene(new int[4]);
					} else {
						// Edit mode: the stored bytes for this device in this scene are read by
						// device index and scene index.
						byte[] mScenePar = DatabaseManager.getInstance()
								.getScenelightingofDevice(devicelist.get(i).getDeviceIndex(), mScene.getSceneInfoIndex());
						// For type 10, a stored byte 0 of zero is treated as not in the scene: the
						// device gets the add-mode defaults and stays unticked. Only the
						// colour-dialog subtypes also get a zeroed colour position here.
						if (devtype == 10 && mScenePar[0] == 0) {
							if (devsubtype == 1 || devsubtype == 97 || devsubtype == 14 || devsubtype == 110 || devsubtype == 22) {
								Device device = devicelist.get(i);
								byte[] bs = new byte[10];
								bs[0] = (byte) 0xc2;
								device.setSceneParams(bs);
								devicelist.get(i).setColorPositionForScene(new int[4]);
							} else if (devsubtype == 3 || devsubtype == 99 || devsubtype == 4 || devsubtype == 100 || devsubtype == 15 || devsubtype == 111 || devsubtype == 53 || devsubtype == 54 || devsubtype == 149
									|| devsubtype == 150) {
								Device device = devicelist.get(i);
								byte[] bs = new byte[10];
								bs[0] = 0x11;
								device.setSceneParams(bs);
							} else if (devsubtype == 5) {
								if (devicelist.get(i).getChannelInfo() == 1) {
									Device device = devicelist.get(i);
									byte[] bs = new byte[10];
									bs[0] = 0x30;
									device.setSceneParams(bs);
								} else if (devicelist.get(i).getChannelInfo() == 3) {
									Device device = devicelist.get(i);
									byte[] bs = new byte[10];
									bs[0] = 0x34;
									device.setSceneParams(bs);
								} else {
									Device device = devicelist.get(i);
									byte[] bs = new byte[10];
									bs[0] = 0x3A;
									device.setSceneParams(bs);
								}
							}
						} else {
							// Every other device adopts the stored bytes as they are and is
							// ticked. A device of another type is ticked even when its stored byte
							// 0 is zero. Colour positions are loaded only for type 4 and the
							// colour-dialog subtypes, the devices whose dialog shows the bulb
							// marker.
							devicelist.get(i).setSceneParams(mScenePar);
							devicelist.get(i).setIschoose(true);
							int[] mScenepos;
							if (devtype == 10 && (devsubtype == 1 || devsubtype == 97 || devsubtype == 14 || devsubtype == 22 || devsubtype == 110)) {
								mScenepos = DatabaseManager.getInstance().getScenePosofDevice(
										devicelist.get(i), mScene);
								devicelist.get(i).setColorPositionForScene(mScenepos);
							} else if (devtype == 4) {
								mScenepos = DatabaseManager.getInstance().getScenePosofDevice(
										devicelist.get(i), mScene);
								devicelist.get(i).setColorPositionForScene(mScenepos);
							}
						}
					}
				}
			}
			// For a scene that already exists, the chosen list is the scene's device list from the
			// database. PageIndex 3 is stored, which the back and save paths test to route to
			// EditSceneActivity.
			if (mScene != null && mScene.getSceneInfoIndex() > 0) {
				DataStorage.getInstance(ChooseDeviceActivity.this).putInt("PageIndex", 3);
				mDeviceListOfCurrAreaOrScene = DatabaseManager.getInstance().getDeviceListofScene(mScene)
						.getmDeviceList();
			}
			// Checked after the block above, so add mode wins when both hold: PageIndex becomes 2
			// and the chosen list starts empty.
			if (index != null && index.equals("AddSceneToChooseDevice")) {
				DataStorage.getInstance(ChooseDeviceActivity.this).putInt("PageIndex", 2);
				mDeviceListOfCurrAreaOrScene = new ArrayList<Device>();
			}
			// The adapter reads devicelist directly, so the loop above must finish before it is
			// attached.
			adapter = new MyAdapter();
			mList.setAdapter(adapter);
			mList.setRecyclerListener(new AbsListView.RecyclerListener() {
				@Override
				public void onMovedToScrapHeap(View view) {
				}
			});
		}
	}

	/**
	 * The back key returns to the screen this one came from instead of simply finishing. The first
	 * test reads as (add mode) or (stored PageIndex is 2), and the second as (a scene was passed)
	 * or (PageIndex is 3). Both forward SceneName and one picture extra and return true to consume
	 * the key; any other case falls to the default handling. Unlike save, back never forwards the
	 * chosen list.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (index != null && index.toString().equals("AddSceneToChooseDevice") || DataStorage.getInstance(ChooseDeviceActivity.this).getInt("PageIndex") == 2) {
				String SceneName = getIntent().getStringExtra("SceneName");
				Intent intent = new Intent(ChooseDeviceActivity.this, AddSceneActivity.class);
				intent.putExtra("SceneName", SceneName);
				// picturePath wins over photo, so the next screen receives at most one of them.
				if (picturePath != null) {
					intent.putExtra("picturePath", picturePath);
				} else if (photo != null) {
					intent.putExtra("photo", photo);
				}
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				finish();
			} else if (mScene != null || DataStorage.getInstance(ChooseDeviceActivity.this).getInt("PageIndex") == 3) {
				String SceneName = getIntent().getStringExtra("SceneName");
				Intent intent = new Intent(ChooseDeviceActivity.this, EditSceneActivity.class);
				// The scene is put even when only PageIndex matched, in which case the extra is
				// null.
				intent.putExtra("scene", mScene);
				intent.putExtra("SceneName", SceneName);
				if (picturePath != null) {
					intent.putExtra("picturePath", picturePath);
				} else if (photo != null) {
					intent.putExtra("photo", photo);
				}
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				finish();
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		// Reached only after one of the two routes above has started the next screen.
		return true;
	}

	/**
	 * Click handler shared by the back and save buttons, dispatched by view id. Back follows the
	 * same two routes as the back key but does nothing when neither matches. Save follows them too
	 * and also forwards the chosen list.
	 */
	class WeightListen implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_back_choosedevice:
					if (index != null && index.toString().equals("AddSceneToChooseDevice") || DataStorage.getInstance(ChooseDeviceActivity.this).getInt("PageIndex") == 2) {
						String SceneName = getIntent().getStringExtra("SceneName");
						Intent intent = new Intent(ChooseDeviceActivity.this, AddSceneActivity.class);
						intent.putExtra("SceneName", SceneName);
						if (picturePath != null) {
							intent.putExtra("picturePath", picturePath);
						} else if (photo != null) {
							intent.putExtra("photo", photo);
						}
						startActivity(intent);
						overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
						finish();
					} else if (mScene != null || DataStorage.getInstance(ChooseDeviceActivity.this).getInt("PageIndex") == 3) {
						String SceneName = getIntent().getStringExtra("SceneName");
						Intent intent = new Intent(ChooseDeviceActivity.this, EditSceneActivity.class);
						intent.putExtra("scene", mScene);
						intent.putExtra("SceneName", SceneName);
						if (picturePath != null) {
							intent.putExtra("picturePath", picturePath);
						} else if (photo != null) {
							intent.putExtra("photo", photo);
						}
						startActivity(intent);
						overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
						finish();
					}
					break;
				case R.id.btn_save_choosedevice:
					// New scene: the tick listener adds the very Device objects edited in the
					// rows, so the chosen list already carries their bytes and is forwarded
					// unchanged.
					if (index != null && index.toString().equals("AddSceneToChooseDevice") || DataStorage.getInstance(ChooseDeviceActivity.this).getInt("PageIndex") == 2) {
						String SceneName = getIntent().getStringExtra("SceneName");
						Intent intent = new Intent(ChooseDeviceActivity.this, AddSceneActivity.class);
						intent.putExtra("mDeviceListOfCurrAreaOrScene", mDeviceListOfCurrAreaOrScene);
						intent.putExtra("SceneName", SceneName);
						if (picturePath != null) {
							intent.putExtra("picturePath", picturePath);
						} else if (photo != null) {
							intent.putExtra("photo", photo);
						}
						startActivity(intent);
						overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
						finish();
					} else if (mScene != null || DataStorage.getInstance(ChooseDeviceActivity.this).getInt("PageIndex") == 3) {
						String SceneName = getIntent().getStringExtra("SceneName");
						Intent intent = new Intent(ChooseDeviceActivity.this, EditSceneActivity.class);
						intent.putExtra("scene", mScene);
						// Existing scene: entries loaded from the database are separate objects.
						// Each row device's bytes and colour position are therefore copied onto
						// the chosen entry with the same name, and only the first such entry per
						// row device is updated. Devices ticked during this visit are the row
						// objects themselves.
						if (mDeviceListOfCurrAreaOrScene != null && mDeviceListOfCurrAreaOrScene.size() > 0) {
							for (int j = 0; j < devicelist.size(); j++) {
								for (int i = 0; i < mDeviceListOfCurrAreaOrScene.size(); i++) {
									if (mDeviceListOfCurrAreaOrScene.get(i).getDeviceName()
											.equals(devicelist.get(j).getDeviceName())) {
										mDeviceListOfCurrAreaOrScene.get(i).setSceneParams(devicelist.get(j).getSceneParams());
										mDeviceListOfCurrAreaOrScene.get(i).setColorPositionForScene(devicelist.get(j).getColorPositionForScene());
										break;
									}
								}
							}
						}
						intent.putExtra("mDeviceListOfCurrAreaOrScene", mDeviceListOfCurrAreaOrScene);
						intent.putExtra("SceneName", SceneName);
						if (picturePath != null) {
							intent.putExtra("picturePath", picturePath);
						} else if (photo != null) {
							intent.putExtra("photo", photo);
						}
						startActivity(intent);
						overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
						finish();
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Decides whether a picked colour can be stored in the compact 0x11 form instead of raw RGB.
	 * It accepts only colours with red at 255 that lie within ±5 on blue of the straight line from
	 * (255,200,50) to (255,255,255). On success it fills currbulb as {0x11, brightness,
	 * value 0..100, 0, 0} and returns true. On false currbulb is left untouched, and every caller
	 * then writes the 0xc0 RGB form itself. brightness is cast to a byte, so it is expected to be a
	 * seek bar progress of 0..100.
	 */
	private boolean ColorMake(int cR, int cG, int cB, int brightness) {
		// First gate: any colour without full red, with green under 200 or with blue under 50 is
		// rejected at once. For example, (255,240,100) passes here and is then tested against the
		// line below.
		if (cR == 255 && cG >= 200 && cB >= 50) {
			if (cR == 255 && cG == 255 && cB == 255) {
				currbulb[0] = 0x11;
				currbulb[1] = (byte) brightness;
				currbulb[2] = 100;
				currbulb[3] = 0;
				currbulb[4] = 0;
				return true;
			} else if (cR == 255 && cG == 200 && cB == 50) {
				currbulb[0] = 0x11;
				currbulb[1] = (byte) brightness;
				currbulb[2] = 0;
				currbulb[3] = 0;
				currbulb[4] = 0;
				return true;
			} else {
				// mB is the blue the line predicts for this green, using integer division. Green
				// 240 gives 40*205/55 = 149, plus 50 is 199, so only blue 194..204 is accepted.
				// (255,240,100) therefore returns false, and the caller stores 0xc0 with raw RGB.
				int mB = ((cG - 200) * 205 / 55) + 50;
				int imin = cB - 5;
				int imax = cB + 5;
				if (mB >= imin && mB <= imax) {
					// Blue is mapped linearly onto 0..100: 50 gives 0 and 255 gives 100. For
					// example, (255,227,152) with brightness 80 stores {0x11, 80, 49, 0, 0}, since
					// 102*100/205 truncates to 49.
					int warmToCold = (cB - 50) * 100 / 205;
					currbulb[0] = 0x11;
					currbulb[1] = (byte) brightness;
					currbulb[2] = (byte) warmToCold;
					currbulb[3] = 0;
					currbulb[4] = 0;
					return true;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * Row adapter over devicelist. getItem and getItemId return placeholders, so every listener
	 * reaches its device through the position captured in getView rather than through the list
	 * view.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@SuppressWarnings("deprecation")
	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return devicelist.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Builds or refreshes one row. It picks the picture, sets the name and restores the tick
		 * from the chosen list, then draws the row summary from the device's scene bytes and
		 * attaches the tick, on/off and detail listeners. Each listener captures this row's
		 * Device, position and views, so a recycled row gets fresh listeners on every call.
		 */
		@Override
		public View getView(final int position, View arg1, ViewGroup arg2) {
			if (mList.getChildCount() > 30) {
				mList.removeViewAt(0);
			}
			final Device LoadDevice = devicelist.get(position);
			// A recycled row still shows the previous device's images and visibilities, which is
			// why the type branches below set each indicator explicitly.
			if (arg1 == null) {
				arg1 = LayoutInflater.from(ChooseDeviceActivity.this)
						.inflate(R.layout.choose_dev_item, null);
			}

			ImageView imgview = (ImageView) arg1.findViewById(R.id.imageView2);
			final ImageView mDevice_pic_tick = (ImageView) arg1.findViewById(R.id.device_pic_tick);
			RelativeLayout dev_up_layout = (RelativeLayout) arg1.findViewById(R.id.dev_up_layout);
			final ImageView img_onoff = (ImageView) arg1.findViewById(R.id.imageView4);
			final TextView deviceName_tv = (TextView) arg1.findViewById(R.id.textView1);

			final TextView tv_close1 = (TextView) arg1.findViewById(R.id.tv_close1);
			final TextView tv_close1_1 = (TextView) arg1.findViewById(R.id.tv_close1_1);
			final RelativeLayout alarm_close_rllt1 = (RelativeLayout) arg1.findViewById(R.id.alarm_close_rllt1);

			final RelativeLayout time1_bright = (RelativeLayout) arg1
					.findViewById(R.id.time1_bright);
			final ImageView light_bright_1 = (ImageView) arg1.findViewById(R.id.light_bright_1);
			final TextView tv_param = (TextView) arg1.findViewById(R.id.tv_param);
			final RelativeLayout effect1 = (RelativeLayout) arg1.findViewById(R.id.effect1);
			final ImageView effect_alarm1 = (ImageView) arg1.findViewById(R.id.effect_alarm1);
			final ImageView interval_alarm1 = (ImageView) arg1.findViewById(R.id.interval_alarm1);
			final ImageView start_alarm1 = (ImageView) arg1.findViewById(R.id.start_alarm1);

			// Type, subtype and channel are read once and captured by the listeners below. All
			// branching in this method and its dialogs uses them.
			final short devsubtype = LoadDevice.getSubDeviceType();
			final short devtype = LoadDevice.getDeviceType();
			final short devchann = LoadDevice.getChannelInfo();

			// The tick toggles membership in the chosen list. Unticking removes the first entry
			// with the same device name. Ticking appends this row's own Device object, so later
			// edits in the row reach the chosen list without copying.
			mDevice_pic_tick.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Device IsChooseDevice = devicelist.get(position);
					boolean ischoose = IsChooseDevice.isIschoose();
					String ss = IsChooseDevice.getDeviceName();
					if (ischoose) {
						mDevice_pic_tick.setImageResource(R.drawable.dev_pic_tick);
						if (mDeviceListOfCurrAreaOrScene != null && mDeviceListOfCurrAreaOrScene.size() > 0) {
							for (int i = 0; i < mDeviceListOfCurrAreaOrScene.size(); i++) {
								String s = mDeviceListOfCurrAreaOrScene.get(i).getDeviceName();
								if (s.equals("" + ss)) {
									mDeviceListOfCurrAreaOrScene.remove(i);
									break;
								}
							}
						}
						IsChooseDevice.setIschoose(false);
					} else {
						mDevice_pic_tick.setImageResource(R.drawable.dev_pic_tick_choose);
						mDeviceListOfCurrAreaOrScene.add(IsChooseDevice);
						IsChooseDevice.setIschoose(true);
					}
				}
			});
			// Per-device photo path: the device folder constant, then the device name, then
			// ".jpg". This local hides the picturePath field, which is left untouched here.
			String picturePath = iWiFisConstants.STR_DEV_PATH
					+ LoadDevice.getDeviceName() + ".jpg";
			File file = new File(picturePath);
			if (file.exists()) {
				try {
					FileInputStream is = new FileInputStream(picturePath);
					bm_device = BitmapFactory.decodeFileDescriptor(
							is.getFD());
					if (bm_device != null) {
						// Measuring with unspecified specs gives the image view's own size even
						// before layout, so the thumbnail can match it.
						int w = MeasureSpec.makeMeasureSpec(0,
								MeasureSpec.UNSPECIFIED);
						int h = MeasureSpec.makeMeasureSpec(0,
								MeasureSpec.UNSPECIFIED);
						imgview.measure(w, h);
						int height = imgview.getMeasuredHeight();
						int width = imgview.getMeasuredWidth();
						// extractThumbnail is told to recycle its input. The check below then
						// recycles bm_device only if that has not already happened.
						Bitmap btm = ThumbnailUtils.extractThumbnail(bm_device, width,
								height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						if (bm_device != null && !bm_device.isRecycled()) {
							bm_device.recycle();
							bm_device = null;
							System.gc();
						}
						imgview.setImageBitmap(btm);
						// Thumbnails are kept so onDestroy can recycle them. When a 31st is added,
						// the oldest is recycled and removed.
						bitMaplist_device.add(btm);
						if (bitMaplist_device.size() > 30) {
							Bitmap bitmap2 = null;
							if (bitMaplist_device.get(0) != null) {
								bitmap2 = bitMaplist_device.get(0);
								if (!bitmap2.isRecycled()) {
									bitmap2.recycle();
									bitMaplist_device.remove(0);
								}

							}
						}
					}
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (OutOfMemoryError oe) {
				}

			} else {
				// Without a photo, a built-in icon is chosen by type and subtype. Subtypes 1..4
				// index IMG_DEV_ZIGBEE at subtype-1 and 97..100 index IMG_GROUP_ZIGBEE at
				// subtype-97, so subtype 98 uses entry 1. The other listed subtypes use fixed
				// entries, and subtype 5 picks by channel. An unmatched type or subtype leaves the
				// image unchanged.
				if (devtype == 10) {
					if (devsubtype >= 1 && devsubtype <= 4) {
						imgview.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[(LoadDevice
								.getSubDeviceType() - 1)]);
					} else if (devsubtype >= 97 && devsubtype <= 100) {
						imgview.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[(LoadDevice
								.getSubDeviceType() - 97)]);
					} else if (devsubtype == 15) {
						imgview.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[4]);
					} else if (devsubtype == 14) {
						imgview.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[5]);
					} else if (devsubtype == 22) {
						imgview.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[6]);
					} else if (devsubtype == 53) {
						imgview.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[7]);
					} else if (devsubtype == 54) {
						imgview.setImageResource(iWiFisConstants.IMG_DEV_ZIGBEE[8]);
					} else if (devsubtype == 111) {
						imgview.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[4]);
					} else if (devsubtype == 110) {
						imgview.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[5]);
					} else if (devsubtype == 149) {
						imgview.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[6]);
					} else if (devsubtype == 150) {
						imgview.setImageResource(iWiFisConstants.IMG_GROUP_ZIGBEE[7]);
					} else if (devsubtype == 5) {
						if (devchann == 1) {
							imgview.setImageResource(R.drawable.induction);
						} else if (devchann == 3) {
							imgview.setImageResource(R.drawable.temperature);
						} else {
							imgview.setImageResource(R.drawable.sensor);
						}
					}
				} else if (devtype == 1) {
					imgview.setImageResource(R.drawable.dev_a_sml);
				} else if (devtype == 8) {
					imgview.setImageResource(R.drawable.dev_c_sml);
				} else if (devtype == 4) {
					imgview.setImageResource(R.drawable.dev_rgblight_sml);
				} else if (SysApplication.getInstance().IsSwitch(devtype)) {
					if (devsubtype == 1 || devsubtype == 0) {
						imgview.setImageResource(R.drawable.dev_switch_sml_a);
					} else if (devsubtype == 2) {
						imgview.setImageResource(R.drawable.dev_switch_sml_b);
					} else if (devsubtype == 3) {
						imgview.setImageResource(R.drawable.dev_switch_sml_c);
					}
				}
			}
			/** 设置名称 **/
			Rect r = new Rect();
			paint = new Paint();
			paint.getTextBounds(deviceName_tv.getText().toString(), 0, deviceName_tv.getText().toString().length(), r);
			if (r.width() > deviceName_tv.getWidth()) {
				deviceName_tv.setMaxWidth((int) deviceName_tv.getTextSize()
						- (r.width() - deviceName_tv.getWidth()));
			}
			deviceName_tv.setText(devicelist.get(position).getDeviceName());
			paint = null;

			// The on/off toggle flips isClick and replaces the scene bytes with a new 10-byte
			// array holding the plain on or off values for the type. Any colour, effect or
			// brightness chosen before is discarded, and the row summary parts are hidden or shown
			// to match. For example, type 10 subtype 4 on gives {0x11, 100, 50} and off gives
			// {0x11, 0, 0}, both with the address in bytes 8 and 9.
			img_onoff.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					byte[] curparams = new byte[10];
					if (!LoadDevice.isClick()) {
						LoadDevice.setClick(true);
						img_onoff.setImageResource(R.drawable.dev_on);
						/** 场景部分开始 **/
						if (devtype == 1) {
							curparams[0] = 0x01;
						} else if (devtype == 8) {
							curparams[0] = 0x11;
							curparams[1] = 0x02;
							// The old bytes are read before they are replaced, to decide whether
							// the summary must be rebuilt as a centred label. Byte 1 of 0x02 is
							// the value the row summary draws with the down label.
							if (LoadDevice.getSceneParams()[1] == 0x00) {
								time1_bright.setVisibility(View.INVISIBLE);
								effect1.setVisibility(View.INVISIBLE);
								alarm_close_rllt1.setVisibility(View.VISIBLE);
								tv_close1_1.setVisibility(View.INVISIBLE);
								tv_close1.setVisibility(View.VISIBLE);
								tv_close1.setBackgroundResource(R.drawable.alarm_new_blank);
								tv_close1.setGravity(Gravity.CENTER);
								tv_close1.setText("");
							}
							tv_close1.setText( getResources().getString(R.string.down));
						} else if (devtype == 4) {
							curparams[0] = (byte) 0xc2;
							curparams[1] = 0x01;
							// The other summary parts are hidden only when the old bytes were not
							// already in the 0xc2 form.
							if (LoadDevice.getSceneParams()[0] != (byte) 0xc2) {
								alarm_close_rllt1.setVisibility(View.INVISIBLE);
								time1_bright.setVisibility(View.INVISIBLE);
								effect1.setVisibility(View.INVISIBLE);
							}
						} else if (devtype == 11) {
							curparams[0] = 0x01;
							curparams[7] = 0x01;
						} else if (SysApplication.getInstance().IsSwitchTwoAndThree(
								devtype)) {
							// Types accepted by IsSwitchTwoAndThree set their subtype bit in bytes
							// 0 and 7 when turned on. Subtype 3 gives 0x04 in both, and the off
							// path below keeps 0x04 in byte 7 alone.
							curparams[0] = (byte) (0x01 << (LoadDevice.getSubDeviceType() - 1));
							curparams[7] = (byte) (0x01 << (LoadDevice.getSubDeviceType() - 1));
						} else if (devtype == 10) {
							// The device address goes high byte first into bytes 8 and 9; address
							// 0x1A2B gives 0x1A, then 0x2B. The mask keeps a negative short to
							// eight bits per byte.
							short devaddr = LoadDevice.getDeviceAddress();
							curparams[8] = (byte) ((devaddr >> 8) & 0xff);
							curparams[9] = (byte) (devaddr & 0xff);
							if (devsubtype == 1 || devsubtype == 97 || devsubtype == 14 || devsubtype == 110 || devsubtype == 22) {
								curparams[0] = (byte) 0xc2;
								curparams[1] = 0x01;
								if (LoadDevice.getSceneParams()[0] != (byte) 0xc2) {
									alarm_close_rllt1.setVisibility(View.INVISIBLE);
									time1_bright.setVisibility(View.INVISIBLE);
									effect1.setVisibility(View.INVISIBLE);
								}
							} else if (devsubtype == 3 || devsubtype == 99) {
								curparams[0] = 0x11;
								curparams[1] = 100;

								if (LoadDevice.getSceneParams()[0] != 0x11) {
									time1_bright.setVisibility(View.INVISIBLE);
									effect1.setVisibility(View.INVISIBLE);
									alarm_close_rllt1.setVisibility(View.VISIBLE);
									tv_close1_1.setVisibility(View.INVISIBLE);
									tv_close1.setVisibility(View.VISIBLE);
								}
								tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
								// Shows the new brightness as text: 100% here, and 0% on the off
								// path below, where byte 1 stays zero.
								tv_close1
										.setText(curparams[1] + "%");
								tv_close1.setPadding(30, 0, 0, 0);
							} else if (devsubtype == 4 || devsubtype == 100) {
								curparams[0] = 0x11;
								curparams[1] = 100;
								curparams[2] = 50;

								if (LoadDevice.getSceneParams()[0] != 0x11) {
									time1_bright.setVisibility(View.INVISIBLE);
									alarm_close_rllt1.setVisibility(View.VISIBLE);
									tv_close1_1.setVisibility(View.VISIBLE);
									tv_close1.setVisibility(View.VISIBLE);
									effect1.setVisibility(View.INVISIBLE);
									tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
									tv_close1_1.setBackgroundResource(R.drawable.color_tem_bbg_new);
									tv_close1.setPadding(30, 0, 0, 0);
									tv_close1_1.setPadding(30, 0, 0, 0);
								}
								tv_close1
										.setText(curparams[1] + "%");
								tv_close1_1
										.setText(curparams[2] + "%");
							} else if (devsubtype == 5 || devsubtype == 53 || devsubtype == 54|| devsubtype == 149|| devsubtype == 150) {
								if (LoadDevice.getSceneParams()[0] != 0x11) {
									time1_bright.setVisibility(View.INVISIBLE);
									alarm_close_rllt1.setVisibility(View.INVISIBLE);
									effect1.setVisibility(View.INVISIBLE);
								}
								// Subtype 5 uses the same channel-based byte 0 as LoadDeviceList,
								// with 1 in byte 1. The other subtypes here use the 0x11 form at
								// 100.
								if (devsubtype == 5) {
									if (devchann == 1) {
										curparams[0] = 0x30;
										curparams[1] = 0x01;
									} else if (devchann == 3) {
										curparams[0] = 0x34;
										curparams[1] = 0x01;
									} else {
										curparams[0] = 0x3A;
										curparams[1] = 0x01;
									}
								} else {
									curparams[0] = 0x11;
									curparams[1] = 100;
								}
							} else if (devsubtype == 15 || devsubtype == 111) {
								curparams[0] = 0x11;
								curparams[1] = 0x01;

								if (LoadDevice.getSceneParams()[0] != 0x11) {
									time1_bright.setVisibility(View.INVISIBLE);
									effect1.setVisibility(View.INVISIBLE);
									alarm_close_rllt1.setVisibility(View.VISIBLE);
									tv_close1_1.setVisibility(View.INVISIBLE);
									tv_close1.setVisibility(View.VISIBLE);
									tv_close1.setBackgroundResource(R.drawable.alarm_new_blank);
									tv_close1.setGravity(Gravity.CENTER);
									tv_close1.setText("");
								}
								tv_close1.setText( getResources().getString(R.string.up));
							}
						}
						/** 场景部分结束 **/
					} else {
						// Off path: byte 0 keeps the form used when on, with zero values after it.
						// Type 11 and the IsSwitchTwoAndThree types keep only byte 7, and type 1
						// stays all zeros.
						LoadDevice.setClick(false);
						img_onoff.setImageResource(R.drawable.dev_off);
						/** 场景部分开始 **/
						if (devtype == 1) {
						} else if (devtype == 8) {
							curparams[0] = 0x11;
							if (LoadDevice.getSceneParams()[1] == 0x00) {
								effect1.setVisibility(View.INVISIBLE);
								time1_bright.setVisibility(View.INVISIBLE);
								alarm_close_rllt1.setVisibility(View.VISIBLE);
								tv_close1_1.setVisibility(View.INVISIBLE);
								tv_close1.setVisibility(View.VISIBLE);
								tv_close1.setBackgroundResource(R.drawable.alarm_new_blank);
								tv_close1.setGravity(Gravity.CENTER);
								tv_close1.setText("");
							}
							tv_close1.setText( getResources().getString(R.string.stop));
						} else if (devtype == 4) {
							curparams[0] = (byte) 0xc2;
							if (LoadDevice.getSceneParams()[0] != (byte) 0xc2) {
								alarm_close_rllt1.setVisibility(View.INVISIBLE);
								time1_bright.setVisibility(View.INVISIBLE);
								effect1.setVisibility(View.INVISIBLE);
							}
						} else if (devtype == 11) {
							curparams[7] = 0x01;
						} else if (SysApplication.getInstance().IsSwitchTwoAndThree(
								devtype)) {
							curparams[7] = (byte) (0x01 << (LoadDevice.getSubDeviceType() - 1));
						} else if (devtype == 10) {
							short devaddr = LoadDevice.getDeviceAddress();
							curparams[8] = (byte) ((devaddr >> 8) & 0xff);
							curparams[9] = (byte) (devaddr & 0xff);
							if (devsubtype == 1 || devsubtype == 97 || devsubtype == 14 || devsubtype == 110 || devsubtype == 22) {
								curparams[0] = (byte) 0xc2;
								if (LoadDevice.getSceneParams()[0] != (byte) 0xc2) {
									alarm_close_rllt1.setVisibility(View.INVISIBLE);
									time1_bright.setVisibility(View.INVISIBLE);
									effect1.setVisibility(View.INVISIBLE);
								}
							} else if (devsubtype == 3 || devsubtype == 99) {
								curparams[0] = 0x11;
								if (LoadDevice.getSceneParams()[0] != 0x11) {
									time1_bright.setVisibility(View.INVISIBLE);
									effect1.setVisibility(View.INVISIBLE);
									alarm_close_rllt1.setVisibility(View.VISIBLE);
									tv_close1.setVisibility(View.VISIBLE);
								}
								tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
								tv_close1
										.setText(curparams[1] + "%");
								tv_close1.setPadding(30, 0, 0, 0);
							} else if (devsubtype == 4 || devsubtype == 100) {
								curparams[0] = 0x11;
								if (LoadDevice.getSceneParams()[0] != 0x11) {
									alarm_close_rllt1.setVisibility(View.VISIBLE);
									time1_bright.setVisibility(View.INVISIBLE);
									tv_close1_1.setVisibility(View.VISIBLE);
									tv_close1.setVisibility(View.VISIBLE);
									effect1.setVisibility(View.INVISIBLE);
									tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
									tv_close1_1.setBackgroundResource(R.drawable.color_tem_bbg_new);
									tv_close1.setPadding(30, 0, 0, 0);
									tv_close1_1.setPadding(30, 0, 0, 0);
								}
								tv_close1
										.setText(curparams[1] + "%");
								tv_close1_1
										.setText(curparams[2] + "%");
							} else if (devsubtype == 5 || devsubtype == 53 || devsubtype == 54|| devsubtype == 149|| devsubtype == 150) {
								if (LoadDevice.getSceneParams()[0] != 0x11) {
									effect1.setVisibility(View.INVISIBLE);
									time1_bright.setVisibility(View.INVISIBLE);
									alarm_close_rllt1.setVisibility(View.INVISIBLE);
								}
								if (devsubtype == 5) {
									if (devchann == 1) {
										curparams[0] = 0x30;
									} else if (devchann == 3) {
										curparams[0] = 0x34;
									} else {
										curparams[0] = 0x3A;
									}
								} else {
									curparams[0] = 0x11;
								}
							} else if (devsubtype == 15 || devsubtype == 111) {
								curparams[0] = 0x11;
								if (LoadDevice.getSceneParams()[0] != 0x11) {
									effect1.setVisibility(View.INVISIBLE);
									time1_bright.setVisibility(View.INVISIBLE);
									alarm_close_rllt1.setVisibility(View.VISIBLE);
									tv_close1_1.setVisibility(View.INVISIBLE);
									tv_close1.setVisibility(View.VISIBLE);
									tv_close1.setBackgroundResource(R.drawable.alarm_new_blank);
									tv_close1.setGravity(Gravity.CENTER);
									tv_close1.setText("");
								}
								tv_close1.setText( getResources().getString(R.string.stop));
							}
						}
						/** 场景部分结束 **/
					}
					// The new array replaces the old one on the row's Device. In add mode that
					// same object sits in the chosen list. In edit mode the bytes reach the chosen
					// list on save, or the next time this row is drawn.
					LoadDevice.setSceneParams(curparams);
				}
			});

			// The tick starts unticked and is set only when the chosen list has an entry with this
			// device's name. A match also copies this row's bytes and colour position onto that
			// entry; an unmatched row keeps its chosen flag as it was.
			mDevice_pic_tick.setImageResource(R.drawable.dev_pic_tick);
			if (mDeviceListOfCurrAreaOrScene != null
					&& mDeviceListOfCurrAreaOrScene.size() > 0) {
				for (int j = 0; j < mDeviceListOfCurrAreaOrScene.size(); j++) {
					String s = mDeviceListOfCurrAreaOrScene.get(j).getDeviceName();
					if (s.equals("" + LoadDevice.getDeviceName())) {
						mDeviceListOfCurrAreaOrScene.get(j).setSceneParams(LoadDevice.getSceneParams());
						mDeviceListOfCurrAreaOrScene.get(j).setColorPositionForScene(LoadDevice.getColorPositionForScene());
						mDevice_pic_tick.setImageResource(R.drawable.dev_pic_tick_choose);
						devicelist.get(position).setIschoose(true);
						break;
					}
				}
			}

			/** 场景部分开始 **/
			if (devtype == 1 || SysApplication.getInstance().IsSwitch(devtype)) {
				// Row summary from the scene bytes. For type 1 and switches only the on/off image
				// shows, and it is on when byte 0 is positive. Bytes are signed, so a value of
				// 0x80 or more reads negative and counts as off.
				alarm_close_rllt1.setVisibility(View.INVISIBLE);
				time1_bright.setVisibility(View.INVISIBLE);
				effect1.setVisibility(View.INVISIBLE);
				if (LoadDevice.getSceneParams()[0] > 0) {
					img_onoff.setImageResource(R.drawable.dev_on);
					LoadDevice.setClick(true);
				} else {
					img_onoff.setImageResource(R.drawable.dev_off);
					LoadDevice.setClick(false);
				}
			} else if (devtype == 8) {
				// Type 8 shows a text label from byte 1: 0 is stop and off, 1 is up, 2 is down.
				// Any other non-zero value is on with the label left as it was.
				time1_bright.setVisibility(View.INVISIBLE);
				effect1.setVisibility(View.INVISIBLE);
				byte bpar = LoadDevice.getSceneParams()[1];
				alarm_close_rllt1.setVisibility(View.VISIBLE);
				tv_close1_1.setVisibility(View.INVISIBLE);
				tv_close1.setVisibility(View.VISIBLE);
				tv_close1.setBackgroundResource(R.drawable.alarm_new_blank);
				tv_close1.setGravity(Gravity.CENTER);
				if (bpar == 0x00) {
					tv_close1.setText( getResources().getString(R.string.stop));
					LoadDevice.setClick(false);
					img_onoff.setImageResource(R.drawable.dev_off);
				} else {
					img_onoff.setImageResource(R.drawable.dev_on);
					LoadDevice.setClick(true);
					if (bpar == 0x01) {
						tv_close1.setText( getResources().getString(R.string.up));
					} else if (bpar == 0x02) {
						tv_close1.setText( getResources().getString(R.string.down));
					}
				}
			} else if (devtype == 4) {
				// Type 4 starts as on, and each form below may turn it off. 0xc1 shows the effect
				// and interval icons; bytes 1 and 2 are 1-based, so byte 1 of 3 shows entry 2.
				// 0xc0 shows byte 4 as brightness plus a swatch of bytes 1..3, and a brightness of
				// 0 means off. 0xc2 or 0 is off when byte 1 is zero.
				LoadDevice.setClick(true);
				if (LoadDevice.getSceneParams()[0] == (byte) 0xc1) {
					alarm_close_rllt1.setVisibility(View.INVISIBLE);
					time1_bright.setVisibility(View.INVISIBLE);
					effect1.setVisibility(View.VISIBLE);
					effect_alarm1.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[(LoadDevice
							.getSceneParams()[1] - 1)]);
					interval_alarm1.setImageResource(iWiFisConstants.IMG_INTERVAL[(LoadDevice
							.getSceneParams()[2] - 1)]);
					if (LoadDevice.getSceneParams()[3] == 1) {
						start_alarm1.setImageResource(R.drawable.hue_open);
					} else {
						start_alarm1.setImageResource(R.drawable.hue_stop);
					}
				} else if (LoadDevice.getSceneParams()[0] == (byte) 0xc0) {
					effect1.setVisibility(View.INVISIBLE);
					alarm_close_rllt1.setVisibility(View.INVISIBLE);
					if (LoadDevice.getSceneParams()[4] == 0) {
						time1_bright.setVisibility(View.INVISIBLE);
						LoadDevice.setClick(false);
					} else {
						time1_bright.setVisibility(View.VISIBLE);
						tv_param.setVisibility(View.VISIBLE);
						tv_param.setBackgroundResource(R.drawable.bright_bg_new);
						tv_param.setText(LoadDevice.getSceneParams()[4] + "%");
						tv_param.setPadding(30, 0, 0, 0);
						// Bytes are signed, so components above 127 read negative. Adding 256
						// maps, for example, -73 back to 183 before Color.rgb.
						int mR_1 = LoadDevice.getSceneParams()[1];
						int mG_1 = LoadDevice.getSceneParams()[2];
						int mB_1 = LoadDevice.getSceneParams()[3];
						if (mR_1 < 0) {
							mR_1 = 256 + mR_1;
						}
						if (mG_1 < 0) {
							mG_1 = 256 + mG_1;
						}
						if (mB_1 < 0) {
							mB_1 = 256 + mB_1;
						}
						// Before the row is laid out, the slot reports zero size, so it is
						// measured instead to size the swatch.
						int width = light_bright_1.getWidth();
						int height = light_bright_1.getHeight();
						if (width == 0 || height == 0) {
							int w = MeasureSpec.makeMeasureSpec(0,
									MeasureSpec.UNSPECIFIED);
							int h = MeasureSpec.makeMeasureSpec(0,
									MeasureSpec.UNSPECIFIED);
							light_bright_1.measure(w, h);
							width = light_bright_1.getMeasuredWidth();
							height = light_bright_1.getMeasuredHeight();
						}
						// The swatch is a MyTestView of the stored colour, sized to light_bright_1
						// and aligned to its left and right edges.
						MyTestView view = new MyTestView(
								ChooseDeviceActivity.this, Color.rgb(mR_1,
								mG_1, mB_1), width, height);
						view.setsweepangle(-360);
						RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
								width, height);
						param.addRule(RelativeLayout.ALIGN_LEFT,
								light_bright_1.getId());
						param.addRule(RelativeLayout.ALIGN_RIGHT,
								light_bright_1.getId());
						view.setLayoutParams(param);
						// A redrawn row drops its earlier colour view, the one after the layout's two.
						if (time1_bright.getChildCount() > 2) {
							time1_bright.removeViewAt(2);
						}
						time1_bright.addView(view);
					}
				} else if (LoadDevice.getSceneParams()[0] == (byte) 0xc2 || LoadDevice.getSceneParams()[0] == 0x00) {
					alarm_close_rllt1.setVisibility(View.INVISIBLE);
					time1_bright.setVisibility(View.INVISIBLE);
					effect1.setVisibility(View.INVISIBLE);
					if (LoadDevice.getSceneParams()[1] == 0) {
						LoadDevice.setClick(false);
					}
				}
				// The on/off image follows the flag left by the branch above.
				if (LoadDevice.isClick()) {
					img_onoff.setImageResource(R.drawable.dev_on);
				} else {
					img_onoff.setImageResource(R.drawable.dev_off);
				}
			} else if (devtype == 10) {
				// The colour-dialog subtypes of type 10 follow the type 4 rules with IMG_EFFECT_5
				// icons. They also accept the 0x11 form, which shows bytes 1 and 2 as two
				// percentages.
				if (devsubtype == 1 || devsubtype == 97 || devsubtype == 14 || devsubtype == 110 || devsubtype == 22) {
					LoadDevice.setClick(true);
					if (LoadDevice.getSceneParams()[0] == (byte) 0xc1) {
						alarm_close_rllt1.setVisibility(View.INVISIBLE);
						time1_bright.setVisibility(View.INVISIBLE);
						effect1.setVisibility(View.VISIBLE);
						effect_alarm1.setImageResource(iWiFisConstants.IMG_EFFECT_5[(LoadDevice.getSceneParams()[1] - 1)]);
						interval_alarm1.setImageResource(iWiFisConstants.IMG_INTERVAL[(LoadDevice
								.getSceneParams()[2] - 1)]);
						if (LoadDevice.getSceneParams()[3] == 1) {
							start_alarm1.setImageResource(R.drawable.hue_open);
						} else {
							start_alarm1.setImageResource(R.drawable.hue_stop);
						}
					} else if (LoadDevice.getSceneParams()[0] == (byte) 0xc0) {
						effect1.setVisibility(View.INVISIBLE);
						alarm_close_rllt1.setVisibility(View.INVISIBLE);
						if (LoadDevice.getSceneParams()[4] == 0) {
							time1_bright.setVisibility(View.INVISIBLE);
							LoadDevice.setClick(false);
						} else {
							time1_bright.setVisibility(View.VISIBLE);
							tv_param.setVisibility(View.VISIBLE);
							tv_param.setBackgroundResource(R.drawable.bright_bg_new);
							tv_param.setText(LoadDevice.getSceneParams()[4] + "%");
							tv_param.setPadding(30, 0, 0, 0);
							int mR_1 = LoadDevice.getSceneParams()[1];
							int mG_1 = LoadDevice.getSceneParams()[2];
							int mB_1 = LoadDevice.getSceneParams()[3];
							if (mR_1 < 0) {
								mR_1 = 256 + mR_1;
							}
							if (mG_1 < 0) {
								mG_1 = 256 + mG_1;
							}
							if (mB_1 < 0) {
								mB_1 = 256 + mB_1;
							}
							int width = light_bright_1.getWidth();
							int height = light_bright_1.getHeight();
							if (width == 0 || height == 0) {
								int w = MeasureSpec.makeMeasureSpec(0,
										MeasureSpec.UNSPECIFIED);
								int h = MeasureSpec.makeMeasureSpec(0,
										MeasureSpec.UNSPECIFIED);
								light_bright_1.measure(w, h);
								width = light_bright_1.getMeasuredWidth();
								height = light_bright_1.getMeasuredHeight();
							}
							MyTestView view = new MyTestView(
									ChooseDeviceActivity.this, Color.rgb(mR_1,
									mG_1, mB_1), width, height);
							view.setsweepangle(-360);
							RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
									width, height);
							param.addRule(RelativeLayout.ALIGN_LEFT,
									light_bright_1.getId());
							param.addRule(RelativeLayout.ALIGN_RIGHT,
									light_bright_1.getId());
							view.setLayoutParams(param);
							// A redrawn row drops its earlier colour view, the one after the layout's two.
							if (time1_bright.getChildCount() > 2) {
								time1_bright.removeViewAt(2);
							}
							time1_bright.addView(view);
						}
					} else if (LoadDevice.getSceneParams()[0] == 0x11) {
						time1_bright.setVisibility(View.INVISIBLE);
						effect1.setVisibility(View.INVISIBLE);
						alarm_close_rllt1.setVisibility(View.VISIBLE);
						tv_close1_1.setVisibility(View.VISIBLE);
						tv_close1.setVisibility(View.VISIBLE);
						tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
						tv_close1_1.setBackgroundResource(R.drawable.color_tem_bbg_new);
						tv_close1
								.setText(LoadDevice.getSceneParams()[1] + "%");
						tv_close1_1
								.setText(LoadDevice.getSceneParams()[2] + "%");
						tv_close1.setPadding(30, 0, 0, 0);
						tv_close1_1.setPadding(30, 0, 0, 0);
					} else if (LoadDevice.getSceneParams()[0] == (byte) 0xc2 || LoadDevice.getSceneParams()[0] == 0x00) {
						alarm_close_rllt1.setVisibility(View.INVISIBLE);
						time1_bright.setVisibility(View.INVISIBLE);
						effect1.setVisibility(View.INVISIBLE);
						if (LoadDevice.getSceneParams()[1] == 0) {
							LoadDevice.setClick(false);
						}
					}
				} else if (devsubtype == 3 || devsubtype == 99) {
					// Subtypes 3 and 99 show an effect with IMG_EFFECT_3 icons. For 0x11 or 0 they
					// show byte 1 as a single percentage, and a zero byte 1 means off.
					LoadDevice.setClick(true);
					if (LoadDevice.getSceneParams()[0] == (byte) 0xc1) {
						time1_bright.setVisibility(View.INVISIBLE);
						alarm_close_rllt1.setVisibility(View.INVISIBLE);
						effect1.setVisibility(View.VISIBLE);
						effect_alarm1.setImageResource(iWiFisConstants.IMG_EFFECT_3[(LoadDevice.getSceneParams()[1] - 1)]);
						interval_alarm1.setImageResource(iWiFisConstants.IMG_INTERVAL[(LoadDevice
								.getSceneParams()[2] - 1)]);
						if (LoadDevice.getSceneParams()[3] == 1) {
							start_alarm1.setImageResource(R.drawable.hue_open);
						} else {
							start_alarm1.setImageResource(R.drawable.hue_stop);
						}
					} else if (LoadDevice.getSceneParams()[0] == 0x11 || LoadDevice.getSceneParams()[0] == 0x00) {
						time1_bright.setVisibility(View.INVISIBLE);
						effect1.setVisibility(View.INVISIBLE);
						if (LoadDevice.getSceneParams()[1] == 0) {
							alarm_close_rllt1.setVisibility(View.INVISIBLE);
							LoadDevice.setClick(false);
						} else {
							alarm_close_rllt1.setVisibility(View.VISIBLE);
							tv_close1_1.setVisibility(View.INVISIBLE);
							tv_close1.setVisibility(View.VISIBLE);
							tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
							tv_close1
									.setText(LoadDevice.getSceneParams()[1] + "%");
							tv_close1.setPadding(30, 0, 0, 0);
						}
					}
				} else if (devsubtype == 4 || devsubtype == 100) {
					// Subtypes 4 and 100 follow the same rules but also show byte 2 as a second
					// percentage.
					LoadDevice.setClick(true);
					if (LoadDevice.getSceneParams()[0] == (byte) 0xc1) {
						time1_bright.setVisibility(View.INVISIBLE);
						alarm_close_rllt1.setVisibility(View.INVISIBLE);
						effect1.setVisibility(View.VISIBLE);
						effect_alarm1.setImageResource(iWiFisConstants.IMG_EFFECT_3[(LoadDevice.getSceneParams()[1] - 1)]);
						interval_alarm1.setImageResource(iWiFisConstants.IMG_INTERVAL[(LoadDevice
								.getSceneParams()[2] - 1)]);
						if (LoadDevice.getSceneParams()[3] == 1) {
							start_alarm1.setImageResource(R.drawable.hue_open);
						} else {
							start_alarm1.setImageResource(R.drawable.hue_stop);
						}
					} else if (LoadDevice.getSceneParams()[0] == 0x11 || LoadDevice.getSceneParams()[0] == 0x00) {
						time1_bright.setVisibility(View.INVISIBLE);
						effect1.setVisibility(View.INVISIBLE);
						if (LoadDevice.getSceneParams()[1] == 0) {
							LoadDevice.setClick(false);
							alarm_close_rllt1.setVisibility(View.INVISIBLE);
						} else {
							alarm_close_rllt1.setVisibility(View.VISIBLE);
							tv_close1_1.setVisibility(View.VISIBLE);
							tv_close1.setVisibility(View.VISIBLE);
							tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
							tv_close1_1.setBackgroundResource(R.drawable.color_tem_bbg_new);
							tv_close1
									.setText(LoadDevice.getSceneParams()[1] + "%");
							tv_close1_1
									.setText(LoadDevice.getSceneParams()[2] + "%");
							tv_close1.setPadding(30, 0, 0, 0);
							tv_close1_1.setPadding(30, 0, 0, 0);
						}
					}
				} else if (devsubtype == 5 || devsubtype == 53 || devsubtype == 54|| devsubtype == 149|| devsubtype == 150) {
					// These subtypes show no summary, only on or off from byte 1.
					LoadDevice.setClick(true);
					if (LoadDevice.getSceneParams()[1] == 0) {
						alarm_close_rllt1.setVisibility(View.INVISIBLE);
						LoadDevice.setClick(false);
					} else {
						alarm_close_rllt1.setVisibility(View.INVISIBLE);
						LoadDevice.setClick(true);
					}
					time1_bright.setVisibility(View.INVISIBLE);
					effect1.setVisibility(View.INVISIBLE);
				} else if (devsubtype == 15 || devsubtype == 111) {
					// Subtypes 15 and 111 read byte 1 into the same stop, up and down labels as
					// type 8.
					time1_bright.setVisibility(View.INVISIBLE);
					effect1.setVisibility(View.INVISIBLE);
					LoadDevice.setClick(true);
					byte bpar = LoadDevice.getSceneParams()[1];
					if (bpar == 0x00) {
						alarm_close_rllt1.setVisibility(View.INVISIBLE);
						LoadDevice.setClick(false);
					} else {
						alarm_close_rllt1.setVisibility(View.VISIBLE);
						tv_close1_1.setVisibility(View.INVISIBLE);
						tv_close1.setVisibility(View.VISIBLE);
						tv_close1.setBackgroundResource(R.drawable.alarm_new_blank);
						tv_close1.setGravity(Gravity.CENTER);
						if (bpar == 0x01) {
							tv_close1.setText( getResources().getString(R.string.up));
						} else if (bpar == 0x02) {
							tv_close1.setText( getResources().getString(R.string.down));
						}
					}
				}
				if (LoadDevice.isClick()) {
					img_onoff.setImageResource(R.drawable.dev_on);
				} else {
					img_onoff.setImageResource(R.drawable.dev_off);
				}
			}
			/** 场景部分结束 **/
			dev_up_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// A row tap opens a detail dialog chosen by type. Type 1, switches and type 10
					// subtypes 5, 53, 54, 149 and 150 open nothing, while type 4 and the
					// colour-dialog subtypes open the colour dialog. Otherwise subtypes 3 and 99
					// open the single-brightness dialog, type 8 and subtypes 15 and 111 the
					// three-button dialog, and subtypes 4 and 100 the two-value dialog. Apart from
					// the type 8 check, these later branches test the subtype alone.
					boolean opensColorPicker = false;
					if (devtype != 1 && !SysApplication.getInstance().IsSwitch(devtype) && !(devtype == 10 && (devsubtype == 5 || devsubtype == 53 || devsubtype == 54 || devsubtype == 149 || devsubtype == 150))) {
						if (devtype == 4) {
							opensColorPicker = true;
						} else if (devtype == 10 && (devsubtype == 1 || devsubtype == 97 || devsubtype == 14 || devsubtype == 110 || devsubtype == 22)) {
							opensColorPicker = true;
						}
						if (opensColorPicker) {
							// Only one device dialog is kept: a dialog still showing is cancelled
							// before mdialog is replaced.
							if (mdialog != null && mdialog.isShowing()) {
								mdialog.cancel();
								mdialog = null;
							}
							View view = inflater.inflate(R.layout.dev_1, null);
							mdialog = new Dialog(ChooseDeviceActivity.this,
									R.style.Theme_dialog);
							// Dims the screen behind the dialog to 0.3 and sizes the dialog to the
							// full screen from the stored metrics.
							LayoutParams lp = mdialog.getWindow().getAttributes();
							lp.dimAmount = 0.3f;
							mdialog.getWindow().setAttributes(lp);
							mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							mdialog.setContentView(view);
							mdialog.setCancelable(true);
							mdialog.getWindow().setLayout(
									DM.widthPixels,
									DM.heightPixels);
							mdialog.setCanceledOnTouchOutside(true);
							mdialog.show();
							// Resets the colour used whenever no pixel can be sampled at the
							// marker.
							if (LoadDevice.getSubDeviceType() == 14 || LoadDevice.getSubDeviceType() == 22 || LoadDevice.getSubDeviceType() == 110) {
								R_1 = 255;
								G_1 = 255;
								B_1 = 255;
							} else {
								R_1 = 183;
								G_1 = 234;
								B_1 = 253;
							}
							// currbulb starts from the saved params, which also position the
							// controls below. Pressing OK without touching any control therefore
							// stores the saved setting again.
							bolIsstart = false;
							currbulb[0] = LoadDevice.getSceneParams()[0];
							currbulb[1] = LoadDevice.getSceneParams()[1];
							currbulb[2] = LoadDevice.getSceneParams()[2];
							currbulb[3] = LoadDevice.getSceneParams()[3];
							currbulb[4] = LoadDevice.getSceneParams()[4];

							final CustomGallery gallery = (CustomGallery) view
									.findViewById(R.id.gallery3);
							final ImageButton ib3 = (ImageButton) view
									.findViewById(R.id.imageView13);
							final ImageButton ib4 = (ImageButton) view
									.findViewById(R.id.imageView15);
							final ImageButton ib5 = (ImageButton) view
									.findViewById(R.id.imageView16);
							final SeekBar seekBar1 = (SeekBar) view
									.findViewById(R.id.seekBar1);

							final RelativeLayout relativeLayoutstatic = (RelativeLayout) view
									.findViewById(R.id.relativeLayoutstatic);
							final ImageView blank211 = (ImageView) view
									.findViewById(R.id.blank211);
							final RelativeLayout pic_name = (RelativeLayout) view
									.findViewById(R.id.pic_name);

							relativeLayoutstatic.setVisibility(View.GONE);
							blank211.setVisibility(View.GONE);
							pic_name.setVisibility(View.GONE);

							final Button btn_ok = (Button) view
									.findViewById(R.id.btn_ok);
							final ImageView imageView7612 = (ImageView) view
									.findViewById(R.id.imageView7612);
							btn_ok.setVisibility(View.VISIBLE);
							imageView7612.setVisibility(View.VISIBLE);

							gallery.setCallbackDuringFling(true);

							// The gallery holds one item, the bulb picture. Its adapter gets this
							// device, the brightness bar and the three effect buttons so that
							// dragging the marker can update currbulb and reset the buttons.
							adapterblub = new galleryadapter(LoadDevice, position, seekBar1, ib3, ib4, ib5);
							gallery.setAdapter(adapterblub);
							gallery.setSelection(0);
							// Tap on the gallery item. It acts only once the picture has had a
							// touch-down, which set imageViewdown and the marker bounds. It moves
							// the marker there and samples the pixel at its top-left corner.
							gallery.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									if (imageViewdown != null) {
										imageViewdown.layout(newls, newts,
												newrs, newbs);
										int pixel = blubbitmap.getPixel(newls, newts);
										int RR = Color.red(pixel);
										int G = Color.green(pixel);
										int B = Color.blue(pixel);

										R_1 = RR;
										G_1 = G;
										B_1 = B;

										if (R_1 < 0) {
											R_1 = 256 + R_1;
										}
										if (G_1 < 0) {
											G_1 = 256 + G_1;
										}
										if (B_1 < 0) {
											B_1 = 256 + B_1;
										}
										// A zero brightness is raised to 100 first. setProgress
										// from code reaches the seek listener with fromUser false,
										// so only the reads below see the new value.
										if (seekBar1.getProgress() == 0) {
											LoadDevice.setClick(true);
											seekBar1.setProgress(100);
										}
										// Subtypes 14, 110 and 22 try the compact 0x11 form first
										// and fall back to 0xc0 with raw RGB. Coming from an
										// effect or 0xc2 form first resets the effect, interval
										// and start buttons and the running flag. Other devices
										// always use 0xc0.
										if (LoadDevice.getSubDeviceType() == 14 || LoadDevice.getSubDeviceType() == 110 || LoadDevice.getSubDeviceType() == 22) {
											if (currbulb[0] != (byte) 0xc0
													&& currbulb[0] != 0x11) {
												ib5.setImageResource(R.drawable.hue_stop);
												ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
												if (LoadDevice.getDeviceType() == 4) {
													ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[0]);
												} else {
													ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5[0]);
												}
												bolIsstart = false;
											}
											if (!ColorMake(R_1,G_1,B_1,seekBar1.getProgress())) {
												currbulb[0] = (byte) 0xc0;
												currbulb[1] = (byte) (R_1);
												currbulb[2] = (byte) (G_1);
												currbulb[3] = (byte) (B_1);
												currbulb[4] = (byte) (seekBar1.getProgress());
											}
										}else {
											// Entering 0xc0 from any other form resets the effect
											// buttons and the running flag. Bytes 1..4 are then
											// overwritten with the sampled colour and the bar's
											// brightness.
											if (currbulb[0] != (byte) 0xc0) {
												currbulb[0] = (byte) 0xc0;
												ib5.setImageResource(R.drawable.hue_stop);
												bolIsstart = false;
												ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
												if (LoadDevice.getDeviceType() == 4) {
													ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[0]);
												} else {
													ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5[0]);
												}
											}
											currbulb[1] = (byte) (R_1);
											currbulb[2] = (byte) (G_1);
											currbulb[3] = (byte) (B_1);
											currbulb[4] = (byte) (seekBar1.getProgress());
										}

									}
								}
							});
							// Only user moves change currbulb. For subtypes 14, 110 and 22 the
							// value goes to byte 4 in 0xc0 form or byte 1 in 0x11 form, and from
							// any other form the bar switches to a colour taken at the marker.
							// Other devices always store it in byte 4 and switch to 0xc0. The
							// exception is type 4 in effect form, where byte 4 stays the effect
							// brightness.
							seekBar1.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
								@Override
								public void onStopTrackingTouch(
										SeekBar seekBar) {
								}

								@Override
								public void onStartTrackingTouch(
										SeekBar seekBar) {
								}

								@Override
								public void onProgressChanged(SeekBar seekBar,
										int progress, boolean fromUser) {
									if (fromUser) {
										if (LoadDevice.getSubDeviceType() == 14 || LoadDevice.getSubDeviceType() == 110 || LoadDevice.getSubDeviceType() == 22) {
											if (currbulb[0] == (byte) 0xc0) {
												currbulb[4] = (byte) progress;
											}else if (currbulb[0] == 0x11) {
												currbulb[1] = (byte) progress;
											}else {
												ib5.setImageResource(R.drawable.hue_stop);
												ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
												if (LoadDevice.getDeviceType() == 4) {
													ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[0]);
												} else {
													ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5[0]);
												}
												bolIsstart = false;
												// The marker pixel is sampled only when its left and
												// top are both above 0 and within the clamp limits.
												// At 0 on either axis, the previous R_1, G_1 and B_1
												// are used, which after a fresh dialog opening are
												// the reset starting colour.
												if(newls >0 &&newls<=(bitmapwidth-bitmapsmlwidth-1))
												{
													if(newts >0 &&newts<=(bitmapheight-bitmapsmlheight-1))
													{
														int pixel = blubbitmap.getPixel(newls, newts);
														int RR = Color.red(pixel);
														int G = Color.green(pixel);
														int B = Color.blue(pixel);

														R_1 = RR;
														G_1 = G;
														B_1 = B;
													}
												}
												if (R_1 < 0) {
													R_1 = 256 + R_1;
												}
												if (G_1 < 0) {
													G_1 = 256 + G_1;
												}
												if (B_1 < 0) {
													B_1 = 256 + B_1;
												}
												if (!ColorMake(R_1,G_1,B_1,progress)) {
													currbulb[0] = (byte) 0xc0;
													currbulb[1] = (byte) (R_1);
													currbulb[2] = (byte) (G_1);
													currbulb[3] = (byte) (B_1);
													currbulb[4] = (byte) (progress);
												}
											}
										}else {
											currbulb[4] = (byte) progress;
											// For type 4, this test lets a brightness change keep
											// the 0xc1 effect. For every other device, any form
											// other than 0xc0 is replaced.
											if ((devtype != 4 || currbulb[0] != (byte) 0xc1) && currbulb[0] != (byte) 0xc0) {
												currbulb[0] = (byte) 0xc0;
												ib5.setImageResource(R.drawable.hue_stop);
												bolIsstart = false;
												ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
												if (LoadDevice.getDeviceType() == 4) {
													ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[0]);
												} else {
													ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5[0]);
												}
												if(newls >0 &&newls<=(bitmapwidth-bitmapsmlwidth-1))
												{
													if(newts >0 &&newts<=(bitmapheight-bitmapsmlheight-1))
													{
														int pixel = blubbitmap.getPixel(newls, newts);
														int RR = Color.red(pixel);
														int G = Color.green(pixel);
														int B = Color.blue(pixel);

														R_1 = RR;
														G_1 = G;
														B_1 = B;
													}
												}
												if (R_1 < 0) {
													R_1 = 256 + R_1;
												}
												if (G_1 < 0) {
													G_1 = 256 + G_1;
												}
												if (B_1 < 0) {
													B_1 = 256 + B_1;
												}
												currbulb[1] = (byte) (R_1);
												currbulb[2] = (byte) (G_1);
												currbulb[3] = (byte) (B_1);
											}
										}
									}
								}
							});
							// Type 4 uses the IMG_EFFECT_5_RGB icons and the hue_effect_4 names,
							// and other colour devices use IMG_EFFECT_5 and hue_effect. The same
							// choice recurs in the pickers below.
							if(devtype == 4)
							{
								ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[0]);
							}
							else 
							{
								ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5[0]);
							}
							// The effect picker lists the effect names with their icons in a
							// second dialog. Choosing row n stores effect n+1 in byte 1 and
							// running flag 1 in byte 3. On first entry to 0xc1, the interval is
							// reset to 1 and its icon to the first entry. Type 4 keeps the bar's
							// brightness in byte 4, raising 0 to 100, while other devices store 0.
							ib3.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									ArrayList<HashMap<String, Object>> arraylist = new ArrayList<HashMap<String, Object>>();
									String[] effect = null;
									if(devtype == 4)
									{
										effect = getResources().getStringArray(R.array.hue_effect_4);
									}
									else {
										effect = getResources().getStringArray(R.array.hue_effect);
									}
									for (int i = 0; i < effect.length; i++) {
										HashMap<String, Object> hashMap = new HashMap<String, Object>();
										if(devtype == 4)
										{
											hashMap.put("imgItem", iWiFisConstants.IMG_EFFECT_5_RGB[i]);
										}
										else
										{
											hashMap.put("imgItem", iWiFisConstants.IMG_EFFECT_5[i]);
										}
										hashMap.put("textItem", effect[i]);
										arraylist.add(hashMap);
									}

									View view =  inflater.inflate(R.layout.spinner_view, null);
									mdialog1= new Dialog(ChooseDeviceActivity.this,R.style.Theme_dialog);
									LayoutParams lp = mdialog1.getWindow().getAttributes();
									lp.dimAmount = 0.3f;
									mdialog1.getWindow().setAttributes(lp);
									mdialog1.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
									mdialog1.setContentView(view);
									mdialog1.setCancelable(true);
									mdialog1.setCanceledOnTouchOutside(true);
									mdialog1.show();

									ListView mListView = (ListView) view
											.findViewById(R.id.moreItemsListView);
									SimpleAdapter mAdapter = new SimpleAdapter(
											ChooseDeviceActivity.this,
											arraylist,
											R.layout.spinner_item,
											new String[] { "imgItem", "textItem" },
											new int[] { R.id.device_img,
													R.id.skjnjg });
									RelativeLayout moreItemsRelativeLayout = (RelativeLayout) view
											.findViewById(R.id.moreItemsRelativeLayout);
									// Pads the list top and bottom by one measured row height.
									// measure(0, 0) is an unspecified measure in both directions.
									int totalHeight = 0;
									View listItem = mAdapter.getView(0, null, mListView);
									listItem.measure(0, 0);
									totalHeight += listItem.getMeasuredHeight();
									moreItemsRelativeLayout.setPadding(0, totalHeight,0, totalHeight);
									mListView.setAdapter(mAdapter);
									mListView.setOnItemClickListener(new OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
											if(devtype == 4)
											{
												if(seekBar1.getProgress() == 0)
												{
													seekBar1.setProgress(100);
												}
												currbulb[4] = (byte) (seekBar1.getProgress());
											}
											else {
												currbulb[4] = (byte) (0);
											}
											if(!bolIsstart)
											{
												ib5.setImageResource(R.drawable.hue_open);
												bolIsstart = true;
											}
											if(devtype == 4)
											{
												ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[arg2]);
											}
											else {
												ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5[arg2]);
											}
											currbulb[1] = (byte) (arg2+1);
											currbulb[3] = (byte) (1);
											if(currbulb[0] != (byte) 0xc1)
											{
												currbulb[0] = (byte) 0xc1;
												ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
												currbulb[2] = (byte) (1);
											}
											if (mdialog1 != null && mdialog1.isShowing()) {
												mdialog1.cancel();
												mdialog1 = null;
											}
										}
									});
								}
							});
							ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
							// The interval picker stores n+1 in byte 2 for row n and sets the
							// running flag. On first entry to 0xc1 the effect is reset to 1.
							// Brightness follows the same type 4 rule as the effect picker.
							ib4.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									ArrayList<HashMap<String, Object>> arraylist = new ArrayList<HashMap<String, Object>>();
									String[] interval = getResources()
											.getStringArray(R.array.time_interval);
									for (int i = 0; i < interval.length; i++) {
										HashMap<String, Object> hashMap = new HashMap<String, Object>();
										hashMap.put("imgItem", iWiFisConstants.IMG_INTERVAL[i]);
										hashMap.put("textItem", interval[i]);
										arraylist.add(hashMap);
									}
									View view =  inflater.inflate(R.layout.spinner_view, null);
									mdialog1= new Dialog(ChooseDeviceActivity.this,R.style.Theme_dialog);
									LayoutParams lp = mdialog1.getWindow().getAttributes();
									lp.dimAmount = 0.3f;
									mdialog1.getWindow().setAttributes(lp);
									mdialog1.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
									mdialog1.setContentView(view);
									mdialog1.setCancelable(true);
									mdialog1.setCanceledOnTouchOutside(true);
									mdialog1.show();

									ListView mListView = (ListView) view
											.findViewById(R.id.moreItemsListView);
									SimpleAdapter mAdapter = new SimpleAdapter(
											ChooseDeviceActivity.this,
											arraylist,
											R.layout.spinner_item,
											new String[] { "imgItem", "textItem" },
											new int[] { R.id.device_img,
													R.id.skjnjg });
									RelativeLayout moreItemsRelativeLayout = (RelativeLayout) view
											.findViewById(R.id.moreItemsRelativeLayout);
									int totalHeight = 0;
									View listItem = mAdapter.getView(0, null, mListView);
									listItem.measure(0, 0);
									totalHeight += listItem.getMeasuredHeight();
									moreItemsRelativeLayout.setPadding(0, totalHeight,
											0, totalHeight);
									mListView.setAdapter(mAdapter);
									mListView.setOnItemClickListener(new OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
											if(devtype == 4)
											{
												if(seekBar1.getProgress() == 0)
												{
													seekBar1.setProgress(100);
												}
												currbulb[4] = (byte) (seekBar1.getProgress());
											}
											else {
												currbulb[4] = (byte) (0);
											}
											if(!bolIsstart)
											{
												ib5.setImageResource(R.drawable.hue_open);
												bolIsstart = true;
											}

											ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[arg2]);
											currbulb[2] = (byte) (arg2+1);
											currbulb[3] = (byte) (1);
											if(currbulb[0] != (byte) 0xc1)
											{
												currbulb[0] = (byte)0xc1;
												if(devtype == 4)
												{
													ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[0]);
												}
												else {
													ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5[0]);
												}
												currbulb[1] = (byte) (1);
											}
											if (mdialog1 != null && mdialog1.isShowing()) {
												mdialog1.cancel();
												mdialog1 = null;
											}
										}
									});
								}
							});
							ib5.setImageResource(R.drawable.hue_stop);
							// The start button toggles the running flag in byte 3 and its icon. If
							// the bytes are not yet in effect form, it enters 0xc1 with effect 1
							// and interval 1. A first press on a type 10 colour setting therefore
							// gives {0xc1, 1, 1, 1, 0}.
							ib5.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if(devtype == 4)
									{
										if(seekBar1.getProgress() == 0)
										{
											seekBar1.setProgress(100);
										}
										currbulb[4] = (byte) (seekBar1.getProgress());
									}
									else {
										currbulb[4] = (byte) (0);
									}
									if(currbulb[0] != (byte) 0xc1)
									{
										currbulb[0] = (byte)0xc1;
										currbulb[1] = (byte) (1);
										currbulb[2] = (byte) (1);
									}
									if(!bolIsstart)
									{
										ib5.setImageResource(R.drawable.hue_open);
										bolIsstart = true;
										currbulb[3] = (byte) (1);
									}
									else {
										ib5.setImageResource(R.drawable.hue_stop);
										bolIsstart = false;
										currbulb[3] = (byte) (0);
									}
								}
							});
							// OK updates the row summary for the form now held in currbulb, then
							// stores a new 10-byte array: bytes 0..4 from currbulb, the address in
							// 8 and 9, and zeros in 5..7. A form that none of the branches knows,
							// such as a leading 0, leaves the summary unchanged but is still
							// stored.
							btn_ok.setOnClickListener( new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									if(currbulb[0]==(byte) 0xc0)
									{
										alarm_close_rllt1.setVisibility(View.INVISIBLE);
										effect1.setVisibility(View.INVISIBLE);
										// In colour form, zero brightness counts as off and hides
										// the swatch.
										if(currbulb[4]==(byte)0)
										{
											time1_bright.setVisibility(View.INVISIBLE);
											img_onoff.setImageResource(R.drawable.dev_off);
											LoadDevice.setClick(false);
										}
										else {
											time1_bright.setVisibility(View.VISIBLE);
											tv_param.setVisibility(View.VISIBLE);
											tv_param.setBackgroundResource(R.drawable.bright_bg_new);
											tv_param.setText(currbulb[4]+"%");
											tv_param.setPadding(30, 0, 0, 0);

											if(currbulb[1]<0)
											{
												R_1 = (currbulb[1])+256;
											}
											else {
												R_1 = currbulb[1];
											}
											if(currbulb[2]<0)
											{
												G_1 = (currbulb[2])+256;
											}
											else {
												G_1 = currbulb[2];
											}
											if(currbulb[3]<0)
											{
												B_1 = (currbulb[3])+256;
											}
											else {
												B_1 = currbulb[3];
											}
											// Marker bounds are saved only here, for colour form
											// with a brightness above 0. galleryadapter reads the
											// first two back to place the marker next time.
											LoadDevice.setColorPositionForScene(new int[] { newls, newts,
													newrs, newbs });
											int width = light_bright_1.getWidth();
											int height = light_bright_1.getHeight();
											if (width == 0 || height == 0) {
												int w = MeasureSpec.makeMeasureSpec(0,
														MeasureSpec.UNSPECIFIED);
												int h = MeasureSpec.makeMeasureSpec(0,
														MeasureSpec.UNSPECIFIED);
												light_bright_1.measure(w, h);
												width = light_bright_1.getMeasuredWidth();
												height = light_bright_1.getMeasuredHeight();
											}
											MyTestView view = new MyTestView(
													ChooseDeviceActivity.this, Color.rgb(R_1,
													G_1, B_1), width, height);
											view.setsweepangle(-360);
											RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
													width, height);
											param.addRule(RelativeLayout.ALIGN_LEFT,
													light_bright_1.getId());
											param.addRule(RelativeLayout.ALIGN_RIGHT,
													light_bright_1.getId());
											view.setLayoutParams(param);
											// A redrawn row drops its earlier colour view, the one after the layout's two.
											if (time1_bright.getChildCount() > 2) {
												time1_bright.removeViewAt(2);
											}
											time1_bright.addView(view);
											img_onoff.setImageResource(R.drawable.dev_on);
											LoadDevice.setClick(true);
										}
									}
									else if(currbulb[0]==(byte) 0xc1)
									{
										alarm_close_rllt1.setVisibility(View.INVISIBLE);
										time1_bright.setVisibility(View.INVISIBLE);
										effect1.setVisibility(View.VISIBLE);
										if(devtype == 4)
										{
											// Effect and interval are 1-based in the bytes, so
											// each icon index is one less.
											effect_alarm1.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[(currbulb[1]-1)]);
										}
										else
										{
											effect_alarm1.setImageResource(iWiFisConstants.IMG_EFFECT_5[(currbulb[1]-1)]);
										}
										interval_alarm1.setImageResource(iWiFisConstants.IMG_INTERVAL[(currbulb[2]-1)]);
										if(currbulb[3]==(byte)(0))
										{
											start_alarm1.setImageResource(R.drawable.hue_stop);
										}
										else if(currbulb[3]==(byte)(1))
										{
											start_alarm1.setImageResource(R.drawable.hue_open);
										}
										img_onoff.setImageResource(R.drawable.dev_on);
										LoadDevice.setClick(true);
									}
									else if(currbulb[0]==(byte) 0xc2)
									{
										alarm_close_rllt1.setVisibility(View.INVISIBLE);
										time1_bright.setVisibility(View.INVISIBLE);
										effect1.setVisibility(View.INVISIBLE);
										if(currbulb[1]==(byte)(0))
										{
											img_onoff.setImageResource(R.drawable.dev_off);
											LoadDevice.setClick(false);
										}
										else {
											img_onoff.setImageResource(R.drawable.dev_on);
											LoadDevice.setClick(true);
										}
									}
									else if(currbulb[0]==(byte) (0x11))
									{
										effect1.setVisibility(View.INVISIBLE);
										time1_bright.setVisibility(View.INVISIBLE);
										alarm_close_rllt1.setVisibility(View.VISIBLE);
										tv_close1_1.setVisibility(View.VISIBLE);
										tv_close1.setVisibility(View.VISIBLE);
										tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
										tv_close1_1.setBackgroundResource(R.drawable.color_tem_bbg_new);
										tv_close1
												.setText(currbulb[1]+"%");
										tv_close1_1
												.setText(currbulb[2]+"%");
										tv_close1.setPadding(30, 0, 0, 0);
										tv_close1_1.setPadding(30, 0, 0, 0);

										img_onoff.setImageResource(R.drawable.dev_on);
										LoadDevice.setClick(true);
									}
									byte[] params = new byte[10];
									short devaddr = LoadDevice.getDeviceAddress();
									params[8] = (byte) ((devaddr >> 8) & 0xff);
									params[9] = (byte) (devaddr & 0xff);
									params[0] = currbulb[0];
									params[1] = currbulb[1];
									params[2] = currbulb[2];
									params[3] = currbulb[3];
									params[4] = currbulb[4];
									LoadDevice.setSceneParams(params);
									if (mdialog != null && mdialog.isShowing()) {
										mdialog.cancel();
										mdialog = null;
									}
								}
							});
							lightwidth = light_bright_1.getWidth();
							lightheight = light_bright_1.getHeight();
							if (lightwidth == 0 || lightheight == 0) {
								int w = MeasureSpec.makeMeasureSpec(0,
										MeasureSpec.UNSPECIFIED);
								int h = MeasureSpec.makeMeasureSpec(0,
										MeasureSpec.UNSPECIFIED);
								light_bright_1.measure(w, h);
								lightwidth = light_bright_1.getMeasuredWidth();
								lightheight = light_bright_1.getMeasuredHeight();
							}
							// Restore the dialog controls from the saved params. These setProgress
							// calls are not user changes, so currbulb keeps the saved params until
							// the user acts.
							if (LoadDevice.getSceneParams()[0] == (byte) 0xc1) {
								if(devtype == 4)
								{
									ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[(LoadDevice.getSceneParams()[1] - 1)]);
								}
								else {
									ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5[(LoadDevice.getSceneParams()[1] - 1)]);
								}
								ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[(LoadDevice.getSceneParams()[2] - 1)]);
								if(LoadDevice.getSceneParams()[3] ==(byte) 0x00)
								{
									ib5.setImageResource(R.drawable.hue_stop);
									bolIsstart = false;
								}
								else if(LoadDevice.getSceneParams()[3] ==(byte) 0x01)
								{
									ib5.setImageResource(R.drawable.hue_open);
									bolIsstart = true;
								}
								if(devtype == 4)
								{
									// In effect form, type 4 restores the saved effect brightness
									// and raises 0 to 100; other devices show 100.
									seekBar1.setProgress(LoadDevice.getSceneParams()[4]);
									if(seekBar1.getProgress() == 0)
									{
										seekBar1.setProgress(100);
									}
								}
								else {
									seekBar1.setProgress(100);
								}
							} else if (LoadDevice.getSceneParams()[0] == (byte) 0xc2 || LoadDevice.getSceneParams()[0] == 0x00) {
								// In 0xc2 or 0 form, byte 1 puts the bar at either 0 or 100; a
								// saved {0xc2, 1} shows 100.
								if (LoadDevice.getSceneParams()[1] == 0) {
									seekBar1.setProgress(0);
								} else {
									seekBar1.setProgress(100);
								}
							} else if (LoadDevice.getSceneParams()[0] == (byte) 0xc0) {
								// Colour form restores brightness from byte 4; the 0x11 form below
								// restores it from byte 1.
								seekBar1.setProgress(LoadDevice
										.getSceneParams()[4]);
							} else if (LoadDevice.getSceneParams()[0] == (byte) (0x11)) {
								seekBar1.setProgress(LoadDevice
										.getSceneParams()[1]);
							}
						}
						else if (devsubtype == 3 || devsubtype == 99) {
							// Single-brightness dialog for subtypes 3 and 99. It edits a local
							// five-byte array instead of currbulb. The bar switches to the 0x11
							// form with byte 1 as brightness, and the effect, interval and start
							// controls switch to 0xc1 with 1-based values.
							if (mdialog != null && mdialog.isShowing()) {
								mdialog.cancel();
								mdialog = null;
							}
							View view = inflater.inflate(R.layout.dev_3, null);
							mdialog = new Dialog(ChooseDeviceActivity.this,R.style.Theme_dialog);
							LayoutParams lp = mdialog.getWindow().getAttributes();
							lp.dimAmount = 0.3f;
							mdialog.getWindow().setAttributes(lp);
							mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							mdialog.setContentView(view);
							mdialog.setCancelable(true);
							mdialog.setCanceledOnTouchOutside(true);
							mdialog.show();
							final ImageButton ib3 = (ImageButton) view
									.findViewById(R.id.imageView13);
							final ImageButton ib4 = (ImageButton) view
									.findViewById(R.id.imageView15);
							final ImageButton ib5 = (ImageButton) view
									.findViewById(R.id.imageView16);
							final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar1);

							final RelativeLayout relativelayout1a = (RelativeLayout) view
									.findViewById(R.id.relativelayout1a);
							final ImageView blank_ytop = (ImageView) view
									.findViewById(R.id.blank_ytop);

							relativelayout1a.setVisibility(View.GONE);
							blank_ytop.setVisibility(View.GONE);

							final Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
							final ImageView imageView7612 = (ImageView) view
									.findViewById(R.id.imageView7612);
							btn_ok.setVisibility(View.VISIBLE);
							imageView7612.setVisibility(View.VISIBLE);
							
							bolIsstart = false;
							// Declared final so the listeners below can capture it while its
							// elements stay writable. The initial values are replaced from the
							// saved bytes at the end of this branch.
							final byte curr[] = { 0x11, 0x00, 0x00, 0x00, 0x00 };
							btn_ok.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									time1_bright.setVisibility(View.INVISIBLE);
									// In 0x11 form, a brightness of 0 means off; otherwise the row
									// shows the percentage. In effect form the row shows the
									// picked effect and interval icons.
									if (curr[0] == (byte) 0x11) {
										time1_bright.setVisibility(View.INVISIBLE);
										effect1.setVisibility(View.INVISIBLE);
										if (curr[1] == 0) {
											alarm_close_rllt1.setVisibility(View.INVISIBLE);
											img_onoff.setImageResource(R.drawable.dev_off);
											LoadDevice.setClick(false);
										} else {
											alarm_close_rllt1.setVisibility(View.VISIBLE);
											tv_close1_1.setVisibility(View.INVISIBLE);
											tv_close1.setVisibility(View.VISIBLE);
											tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
											tv_close1.setText(curr[1] + "%");
											tv_close1.setPadding(30, 0, 0, 0);

											img_onoff.setImageResource(R.drawable.dev_on);
											LoadDevice.setClick(true);
										}
									} else if (curr[0] == (byte) 0xc1) {
										time1_bright.setVisibility(View.INVISIBLE);
										alarm_close_rllt1.setVisibility(View.INVISIBLE);
										effect1.setVisibility(View.VISIBLE);
										effect_alarm1.setImageResource(iWiFisConstants.IMG_EFFECT_3[(curr[1] - 1)]);
										interval_alarm1.setImageResource(iWiFisConstants.IMG_INTERVAL[(curr[2] - 1)]);
										if (curr[3] == (byte) (0)) {
											start_alarm1.setImageResource(R.drawable.hue_stop);
										} else if (curr[3] == (byte) (1)) {
											start_alarm1.setImageResource(R.drawable.hue_open);
										}
										img_onoff.setImageResource(R.drawable.dev_on);
										LoadDevice.setClick(true);
									} 
									// Only bytes 0..4 and the address are set; bytes 5..7 stay
									// zero.
									byte[] params = new byte[10];
									short devaddr = LoadDevice.getDeviceAddress();
									params[8] = (byte) ((devaddr >> 8) & 0xff);
									params[9] = (byte) (devaddr & 0xff);
									params[0] = curr[0];
									// Only an effect position is remapped (2 to 4, 3 to 5, else 1);
									// in the 0x11 form byte 1 is the brightness and is kept.
									if (curr[0] != (byte) 0xc1) {
										params[1] = curr[1];
									} else if (curr[1] == 2) {
										params[1] = 4;
									} else if (curr[1] == 3) {
										params[1] = 5;
									} else {
										params[1] = 1;
									}
									params[2] = curr[2];
									params[3] = curr[3];
									params[4] = curr[4];
									LoadDevice.setSceneParams(params);
									if (mdialog != null && mdialog.isShowing()) {
										mdialog.cancel();
										mdialog = null;
									}
								}
							});
							seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
								@Override
								public void onStopTrackingTouch(SeekBar arg0) {
								}

								@Override
								public void onStartTrackingTouch(SeekBar arg0) {
								}
								@Override
								public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
									// User moves only: the first move switches to 0x11 and resets
									// the effect controls. Each move then stores the brightness
									// and clears bytes 2..4.
									if (arg2) {
										if (curr[0] != (byte) 0x11) {
											curr[0] = (byte) 0x11;
											ib5.setImageResource(R.drawable.hue_stop);
											ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
											ib3.setImageResource(iWiFisConstants.IMG_EFFECT_3[0]);
											bolIsstart = false;
										}
										curr[1] = (byte) (arg1);
										curr[2] = 0;
										curr[3] = (byte) (0);
										curr[4] = (byte) (0);
									}
								}
							});
							
							ib3.setImageResource(iWiFisConstants.IMG_EFFECT_3[0]);
							ib3.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									ArrayList<HashMap<String, Object>> arraylist = new ArrayList<HashMap<String, Object>>();
									String[] effect = getResources().getStringArray(R.array.hue_effect_color);
									for (int i = 0; i < effect.length; i++) {
										HashMap<String, Object> hashMap = new HashMap<String, Object>();
										hashMap.put("imgItem", iWiFisConstants.IMG_EFFECT_3[i]);
										hashMap.put("textItem", effect[i]);
										arraylist.add(hashMap);
									}

									View view = inflater.inflate(R.layout.spinner_view, null);
									mdialog1 = new Dialog(ChooseDeviceActivity.this,R.style.Theme_dialog);
									LayoutParams lp = mdialog1.getWindow().getAttributes();
									lp.dimAmount = 0.3f;
									mdialog1.getWindow().setAttributes(lp);
									mdialog1.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
									mdialog1.setContentView(view);
									mdialog1.setCancelable(true);
									mdialog1.setCanceledOnTouchOutside(true);
									mdialog1.show();

									ListView mListView = (ListView) view.findViewById(R.id.moreItemsListView);
									SimpleAdapter mAdapter = new SimpleAdapter(
											ChooseDeviceActivity.this, arraylist,
											R.layout.spinner_item,
											new String[] { "imgItem", "textItem" },
											new int[] { R.id.device_img, R.id.skjnjg });
									RelativeLayout moreItemsRelativeLayout = (RelativeLayout) view
											.findViewById(R.id.moreItemsRelativeLayout);
									int totalHeight = 0;
									View listItem = mAdapter.getView(0, null, mListView);
									listItem.measure(0, 0);
									totalHeight += listItem.getMeasuredHeight();
									moreItemsRelativeLayout.setPadding(0, totalHeight, 0,
											totalHeight);
									mListView.setAdapter(mAdapter);
									mListView.setOnItemClickListener(new OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
											// Picking an effect shows the bar at 100 from code,
											// which the bar's listener ignores. It then stores
											// effect n+1 with running flag 1 and byte 4 cleared.
											seekBar.setProgress(100);
											if (!bolIsstart) {
												ib5.setImageResource(R.drawable.hue_open);
												bolIsstart = true;
											}
											ib3.setImageResource(iWiFisConstants.IMG_EFFECT_3[arg2]);
											curr[1] = (byte) (arg2 + 1);
											curr[3] = (byte) (1);
											curr[4] = (byte) (0);
											if (curr[0] != (byte) 0xc1) {
												curr[0] = (byte) 0xc1;
												curr[2] = (byte) (1);
											}
											if (mdialog1 != null && mdialog1.isShowing()) {
												mdialog1.cancel();
												mdialog1 = null;
											}
										}
									});
								}
							});

							ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
							ib4.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									ArrayList<HashMap<String, Object>> arraylist = new ArrayList<HashMap<String, Object>>();
									String[] interval = getResources().getStringArray(R.array.time_interval);
									for (int i = 0; i < interval.length; i++) {
										HashMap<String, Object> hashMap = new HashMap<String, Object>();
										hashMap.put("imgItem", iWiFisConstants.IMG_INTERVAL[i]);
										hashMap.put("textItem", interval[i]);
										arraylist.add(hashMap);
									}
									View view = inflater.inflate(R.layout.spinner_view, null);
									mdialog1 = new Dialog(ChooseDeviceActivity.this,R.style.Theme_dialog);
									LayoutParams lp = mdialog1.getWindow().getAttributes();
									lp.dimAmount = 0.3f;
									mdialog1.getWindow().setAttributes(lp);
									mdialog1.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
									mdialog1.setContentView(view);
									mdialog1.setCancelable(true);
									mdialog1.setCanceledOnTouchOutside(true);
									mdialog1.show();

									ListView mListView = (ListView) view.findViewById(R.id.moreItemsListView);
									SimpleAdapter mAdapter = new SimpleAdapter(
											ChooseDeviceActivity.this, arraylist,
											R.layout.spinner_item,
											new String[] { "imgItem", "textItem" },
											new int[] { R.id.device_img, R.id.skjnjg });
									RelativeLayout moreItemsRelativeLayout = (RelativeLayout) view
											.findViewById(R.id.moreItemsRelativeLayout);
									int totalHeight = 0;
									View listItem = mAdapter.getView(0, null, mListView);
									listItem.measure(0, 0);
									totalHeight += listItem.getMeasuredHeight();
									moreItemsRelativeLayout.setPadding(0, totalHeight, 0,
											totalHeight);
									mListView.setAdapter(mAdapter);
									mListView.setOnItemClickListener(new OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
											seekBar.setProgress(100);
											if (!bolIsstart) {
												ib5.setImageResource(R.drawable.hue_open);
												bolIsstart = true;
											}
											ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[arg2]);
											curr[2] = (byte) (arg2 + 1);
											curr[3] = (byte) (1);
											curr[4] = (byte) (0);
											if (curr[0] != (byte) 0xc1) {
												curr[0] = (byte) 0xc1;
												curr[1] = (byte) (1);
											}
											if (mdialog1 != null && mdialog1.isShowing()) {
												mdialog1.cancel();
												mdialog1 = null;
											}
										}
									});
								}
							});
							ib5.setImageResource(R.drawable.hue_stop);
							ib5.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Start toggles the running flag. Entering effect form starts
									// with effect 1 and interval 1, and the bar is shown at 100
									// from code.
									curr[4] = (byte) (0);
									seekBar.setProgress(100);
									if (curr[0] != (byte) 0xc1) {
										curr[0] = (byte) 0xc1;
										curr[1] = (byte) (1);
										curr[2] = (byte) (1);
									}
									if (!bolIsstart) {
										ib5.setImageResource(R.drawable.hue_open);
										bolIsstart = true;
										curr[3] = (byte) (1);
									} else {
										ib5.setImageResource(R.drawable.hue_stop);
										bolIsstart = false;
										curr[3] = (byte) (0);
									}
								}
							});
							if (LoadDevice.getSceneParams()[0] == (byte) 0xc1) {
								ib3.setImageResource(iWiFisConstants.IMG_EFFECT_3[(LoadDevice.getSceneParams()[1] - 1)]);
								ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[(LoadDevice.getSceneParams()[2] - 1)]);
								if (LoadDevice.getSceneParams()[3] == (byte) 0x01) {
									ib5.setImageResource(R.drawable.hue_open);
									bolIsstart = true;
								} else{
									ib5.setImageResource(R.drawable.hue_stop);
									bolIsstart = false;
								}
								// The bar shows the saved byte 4 only for effect 3 with a value
								// above 1; any other effect shows 100.
								if (LoadDevice.getSceneParams()[1] == 3 && LoadDevice.getSceneParams()[4] > 1){
									seekBar.setProgress(LoadDevice.getSceneParams()[4]);
								} else {
									seekBar.setProgress(100);
								}
							} else if (LoadDevice.getSceneParams()[0] == (byte) 0x11){
								// The 0x11 and 0 forms show byte 1 on the bar.
								seekBar.setProgress(LoadDevice.getSceneParams()[1]);
							} else if (LoadDevice.getSceneParams()[0] == 0x00) {
								seekBar.setProgress(LoadDevice.getSceneParams()[1]);
							}
							// Loaded after the controls are set up, so pressing OK without any
							// change stores bytes 0..3 again. Byte 4 keeps the 0 from the
							// initializer.
							curr[0] = LoadDevice.getSceneParams()[0];
							curr[1] = LoadDevice.getSceneParams()[1];
							curr[2] = LoadDevice.getSceneParams()[2];
							curr[3] = LoadDevice.getSceneParams()[3];
						} else if (devsubtype != 4 && devsubtype != 100 && (devtype == 8 || devsubtype == 15 ||devsubtype == 111)) {
							// Three-button dialog for type 8 and subtypes 15 and 111: button1
							// stores 1, button2 stores 0 and button3 stores 2 in byte 1. Byte 0 of
							// the local array is never changed from 0x11, so OK always stores
							// {0x11, choice} plus the address.
							if (mdialog != null && mdialog.isShowing()) {
								mdialog.cancel();
								mdialog = null;
							}
							View view = inflater.inflate(R.layout.dev_15, null);
							mdialog = new Dialog(ChooseDeviceActivity.this,
									R.style.Theme_dialog);
							LayoutParams lp = mdialog.getWindow().getAttributes();
							lp.dimAmount = 0.3f;
							mdialog.getWindow().setAttributes(lp);
							mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							mdialog.setContentView(view);
							mdialog.setCancelable(true);
							mdialog.setCanceledOnTouchOutside(true);
							mdialog.show();
							final Button button1 = (Button) view.findViewById(R.id.button1);
							final Button button2 = (Button) view.findViewById(R.id.button2);
							final Button button3 = (Button) view.findViewById(R.id.button3);
							final Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
							final ImageView imageView7612 = (ImageView) view
									.findViewById(R.id.imageView7612);
							btn_ok.setVisibility(View.VISIBLE);
							imageView7612.setVisibility(View.VISIBLE);
							
							bolIsstart = false;
							final byte curr[] = { 0x11, 0x00, 0x00, 0x00, 0x00 };
							btn_ok.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									time1_bright.setVisibility(View.INVISIBLE);
									effect1.setVisibility(View.INVISIBLE);
									alarm_close_rllt1.setVisibility(View.VISIBLE);
									tv_close1_1.setVisibility(View.INVISIBLE);
									tv_close1.setVisibility(View.VISIBLE);
									tv_close1.setBackgroundResource(R.drawable.alarm_new_blank);
									tv_close1.setGravity(Gravity.CENTER);
									// Byte 1 of 0 shows stop and off, 1 shows up and 2 shows down,
									// matching getView's summary.
									if (curr[1] == 0x00) {
										tv_close1.setText( getResources().getString(R.string.stop));
										img_onoff.setImageResource(R.drawable.dev_off);
										LoadDevice.setClick(false);
									} else {
										img_onoff.setImageResource(R.drawable.dev_on);
										LoadDevice.setClick(true);
										if (curr[1] == 0x01) {
											tv_close1.setText( getResources().getString(R.string.up));
										} else if (curr[1] == 0x02) {
											tv_close1.setText( getResources().getString(R.string.down));
										}
									}
									// Only bytes 0, 1 and the address are set; the others stay
									// zero.
									byte[] params = new byte[10];
									short devaddr = LoadDevice.getDeviceAddress();
									params[8] = (byte) ((devaddr >> 8) & 0xff);
									params[9] = (byte) (devaddr & 0xff);
									params[0] = curr[0];
									params[1] = curr[1];
									LoadDevice.setSceneParams(params);
									if (mdialog != null && mdialog.isShowing()) {
										mdialog.cancel();
										mdialog = null;
									}
								}
							});
							button1.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									curr[1] = 0x01;
									button1.setTextColor(ChooseDeviceActivity.this.getResources().getColor(R.color.bomtvclickcolor));
									button2.setTextColor(ChooseDeviceActivity.this.getResources().getColor(R.color.midtvcolor));
									button3.setTextColor(ChooseDeviceActivity.this.getResources().getColor(R.color.midtvcolor));
								}
							});
							button2.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									curr[1] = 0x00;
									button1.setTextColor(ChooseDeviceActivity.this.getResources().getColor(R.color.midtvcolor));
									button2.setTextColor(ChooseDeviceActivity.this.getResources().getColor(R.color.bomtvclickcolor));
									button3.setTextColor(ChooseDeviceActivity.this.getResources().getColor(R.color.midtvcolor));
								}
							});
							button3.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									curr[1] = 0x02;
									button1.setTextColor(ChooseDeviceActivity.this.getResources().getColor(R.color.midtvcolor));
									button2.setTextColor(ChooseDeviceActivity.this.getResources().getColor(R.color.midtvcolor));
									button3.setTextColor(ChooseDeviceActivity.this.getResources().getColor(R.color.bomtvclickcolor));
								}
							});
							// All three buttons start grey and the saved choice is highlighted.
							// curr[1] takes the saved byte so that OK without a press keeps it.
							button2.setTextColor(ChooseDeviceActivity.this.getResources().getColor(R.color.midtvcolor));
							button1.setTextColor(ChooseDeviceActivity.this.getResources().getColor(R.color.midtvcolor));
							button3.setTextColor(ChooseDeviceActivity.this.getResources().getColor(R.color.midtvcolor));
							byte bpar = LoadDevice.getSceneParams()[1];
							if (bpar == 0x00) {
								button2.setTextColor(ChooseDeviceActivity.this.getResources().getColor(R.color.bomtvclickcolor));
							} else if (bpar == 0x01) {
								button1.setTextColor(ChooseDeviceActivity.this.getResources().getColor(R.color.bomtvclickcolor));
							} else if (bpar == 0x02) {
								button3.setTextColor(ChooseDeviceActivity.this.getResources().getColor(R.color.bomtvclickcolor));
							}
							curr[1] = bpar;
						} else if (devsubtype == 4 || devsubtype == 100) {
							// Two-value dialog for subtypes 4 and 100. seekBar sets byte 1,
							// seekBar1 sets byte 2 as 100 minus its progress, and seekBar2 sets
							// both at once. The effect controls work as in the single-brightness
							// dialog.
							if (mdialog != null && mdialog.isShowing()) {
								mdialog.cancel();
								mdialog = null;
							}
							View view = inflater.inflate(R.layout.dev_4, null);
							mdialog = new Dialog(ChooseDeviceActivity.this,
									R.style.Theme_dialog);
							LayoutParams lp = mdialog.getWindow().getAttributes();
							lp.dimAmount = 0.3f;
							mdialog.getWindow().setAttributes(lp);
							mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							mdialog.setContentView(view);
							mdialog.setCancelable(true);
							mdialog.setCanceledOnTouchOutside(true);
							mdialog.show();
							final ImageButton ib3 = (ImageButton) view
									.findViewById(R.id.imageView13);
							final ImageButton ib4 = (ImageButton) view
									.findViewById(R.id.imageView15);
							final ImageButton ib5 = (ImageButton) view
									.findViewById(R.id.imageView16);
							final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
							final SeekBar seekBar1 = (SeekBar) view.findViewById(R.id.seekBar2);
							final SeekBar seekBar2 = (SeekBar) view.findViewById(R.id.seekBar3);

							final RelativeLayout relativelayout1 = (RelativeLayout) view
									.findViewById(R.id.relativelayout1);
							final ImageView blank_ytop = (ImageView) view
									.findViewById(R.id.blank_ytop);

							relativelayout1.setVisibility(View.GONE);
							blank_ytop.setVisibility(View.GONE);

							final Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
							final ImageView imageView7612 = (ImageView) view
									.findViewById(R.id.imageView7612);
							btn_ok.setVisibility(View.VISIBLE);
							imageView7612.setVisibility(View.VISIBLE);
							
							bolIsstart = false;
							final byte curr[] = { 0x11, 0x00, 0x00, 0x00, 0x00 };
							btn_ok.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									// 0x11 with a zero byte 1 means off. Any other form is shown
									// as an effect, and curr[1] is remapped in place after the
									// icon is drawn and before it is stored.
									if (curr[0] == (byte) 0x11) {
										effect1.setVisibility(View.INVISIBLE);
										time1_bright.setVisibility(View.INVISIBLE);
										if ( curr[1] == 0) {
											alarm_close_rllt1.setVisibility(View.INVISIBLE);
											img_onoff.setImageResource(R.drawable.dev_off);
											LoadDevice.setClick(false);
										} else {
											alarm_close_rllt1.setVisibility(View.VISIBLE);
											tv_close1_1.setVisibility(View.VISIBLE);
											tv_close1.setVisibility(View.VISIBLE);
											tv_close1.setBackgroundResource(R.drawable.bright_bg_new);
											tv_close1_1.setBackgroundResource(R.drawable.color_tem_bbg_new);
											tv_close1.setText(curr[1] + "%");
											tv_close1_1.setText(curr[2] + "%");
											tv_close1.setPadding(30, 0, 0, 0);
											tv_close1_1.setPadding(30, 0, 0, 0);

											img_onoff.setImageResource(R.drawable.dev_on);
											LoadDevice.setClick(true);
										}
									} else {
										alarm_close_rllt1.setVisibility(View.INVISIBLE);
										time1_bright.setVisibility(View.INVISIBLE);
										effect1.setVisibility(View.VISIBLE);
										effect_alarm1.setImageResource(iWiFisConstants.IMG_EFFECT_3[(curr[1] - 1)]);
										interval_alarm1.setImageResource(iWiFisConstants.IMG_INTERVAL[(curr[2] - 1)]);
										if (curr[3] == (byte) 0x00) {
											start_alarm1.setImageResource(R.drawable.hue_stop);
										} else if (curr[3] == (byte) 0x01) {
											start_alarm1.setImageResource(R.drawable.hue_open);
										}
										img_onoff.setImageResource(R.drawable.dev_on);
										LoadDevice.setClick(true);
										if (curr[1] == 2) {
											curr[1] = 4;
										} else if (curr[1] == 3) {
											curr[1] = 5;
										} else {
											curr[1] = 1;
										}
									}
									byte[] params = new byte[10];
									short devaddr = LoadDevice.getDeviceAddress();
									params[8] = (byte) ((devaddr >> 8) & 0xff);
									params[9] = (byte) (devaddr & 0xff);
									params[0] = curr[0];
									params[1] = curr[1];
									params[2] = curr[2];
									params[3] = curr[3];
									params[4] = curr[4];
									LoadDevice.setSceneParams(params);
									if (mdialog != null && mdialog.isShowing()) {
										mdialog.cancel();
										mdialog = null;
									}
								}
							});
							seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
								@Override
								public void onStopTrackingTouch(SeekBar arg0) {
								}
								@Override
								public void onStartTrackingTouch(SeekBar arg0) {
								}
								@Override
								public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
									if (arg2) {
										if (curr[0] != 0x11) {
											ib5.setImageResource(R.drawable.hue_stop);
											ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
											ib3.setImageResource(iWiFisConstants.IMG_EFFECT_3[0]);
											bolIsstart = false;
											curr[0] = 0x11;
										}
										curr[1] = (byte) (arg1);
										// Byte 2 follows seekBar1 inverted: progress 30 stores 70.
										curr[2] = (byte) (100 - seekBar1.getProgress());
										curr[3] = (byte) (0);
										curr[4] = (byte) (0);
									}
								}
							});
							seekBar1.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
								@Override
								public void onStopTrackingTouch(SeekBar arg0) {
								}
								@Override
								public void onStartTrackingTouch(SeekBar arg0) {
								}
								@Override
								public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
									if (arg2) {
										if (curr[0] != 0x11) {
											ib5.setImageResource(R.drawable.hue_stop);
											ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
											ib3.setImageResource(iWiFisConstants.IMG_EFFECT_3[0]);
											bolIsstart = false;
											curr[0] = 0x11;
										}
										curr[1] = (byte) (seekBar.getProgress());
										curr[2] = (byte) (100 - arg1);
										curr[3] = (byte) (0);
										curr[4] = (byte) (0);
									}
								}
							});
							seekBar2.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
								@Override
								public void onStopTrackingTouch(SeekBar arg0) {
								}
								@Override
								public void onStartTrackingTouch(SeekBar arg0) {
								}
								@Override
								public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
									if (arg2) {
										if (curr[0] != 0x11) {
											curr[0] = 0x11;
											ib5.setImageResource(R.drawable.hue_stop);
											ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
											ib3.setImageResource(iWiFisConstants.IMG_EFFECT_3[0]);
											bolIsstart = false;
										}
										// seekBar2 at 30 stores {0x11, 30, 70} and moves both
										// other bars to 30; seekBar1 at 30 reads back as byte 2 =
										// 70. These setProgress calls come from code, so the other
										// listeners leave curr alone.
										curr[1] = (byte) (arg1);
										curr[2] = (byte) (100 - arg1);
										curr[3] = (byte) (0);
										curr[4] = (byte) (0);
										seekBar.setProgress(arg1);
										seekBar1.setProgress(arg1);
									}
								}
							});
							ib3.setImageResource(iWiFisConstants.IMG_EFFECT_3[0]);
							ib3.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									ArrayList<HashMap<String, Object>> arraylist = new ArrayList<HashMap<String, Object>>();
									String[] effect = getResources().getStringArray(R.array.hue_effect_color);
									for (int i = 0; i < effect.length; i++) {
										HashMap<String, Object> hashMap = new HashMap<String, Object>();
										hashMap.put("imgItem", iWiFisConstants.IMG_EFFECT_3[i]);
										hashMap.put("textItem", effect[i]);
										arraylist.add(hashMap);
									}

									View view = inflater.inflate(R.layout.spinner_view, null);
									mdialog1 = new Dialog(ChooseDeviceActivity.this,R.style.Theme_dialog);
									LayoutParams lp = mdialog1.getWindow().getAttributes();
									lp.dimAmount = 0.3f;
									mdialog1.getWindow().setAttributes(lp);
									mdialog1.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
									mdialog1.setContentView(view);
									mdialog1.setCancelable(true);
									mdialog1.setCanceledOnTouchOutside(true);
									mdialog1.show();

									ListView mListView = (ListView) view.findViewById(R.id.moreItemsListView);
									SimpleAdapter mAdapter = new SimpleAdapter(
											ChooseDeviceActivity.this, arraylist,
											R.layout.spinner_item,
											new String[] { "imgItem", "textItem" },
											new int[] { R.id.device_img, R.id.skjnjg });
									RelativeLayout moreItemsRelativeLayout = (RelativeLayout) view
											.findViewById(R.id.moreItemsRelativeLayout);
									int totalHeight = 0;
									View listItem = mAdapter.getView(0, null, mListView);
									listItem.measure(0, 0);
									totalHeight += listItem.getMeasuredHeight();
									moreItemsRelativeLayout.setPadding(0, totalHeight, 0,
											totalHeight);
									mListView.setAdapter(mAdapter);
									mListView.setOnItemClickListener(new OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
											seekBar.setProgress(100);
											if (!bolIsstart) {
												ib5.setImageResource(R.drawable.hue_open);
												bolIsstart = true;
											}
											// Picking an effect puts the brightness bar at 100 and
											// the other two bars at 0, all from code.
											seekBar1.setProgress(0);
											seekBar2.setProgress(0);
											ib3.setImageResource(iWiFisConstants.IMG_EFFECT_3[arg2]);
											curr[1] = (byte) (arg2 + 1);
											curr[3] = (byte) (1);
											curr[4] = (byte) (0);
											if (curr[0] != (byte) 0xc1) {
												curr[0] = (byte) 0xc1;
												curr[2] = (byte) (1);
											}
											if (mdialog1 != null && mdialog1.isShowing()) {
												mdialog1.cancel();
												mdialog1 = null;
											}
										}
									});
								}
							});

							ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
							ib4.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									ArrayList<HashMap<String, Object>> arraylist = new ArrayList<HashMap<String, Object>>();
									String[] interval = getResources().getStringArray(R.array.time_interval);
									for (int i = 0; i < interval.length; i++) {
										HashMap<String, Object> hashMap = new HashMap<String, Object>();
										hashMap.put("imgItem",iWiFisConstants.IMG_INTERVAL[i]);
										hashMap.put("textItem", interval[i]);
										arraylist.add(hashMap);
									}
									View view = inflater.inflate(R.layout.spinner_view, null);
									mdialog1 = new Dialog(ChooseDeviceActivity.this,R.style.Theme_dialog);
									LayoutParams lp = mdialog1.getWindow().getAttributes();
									lp.dimAmount = 0.3f;
									mdialog1.getWindow().setAttributes(lp);
									mdialog1.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
									mdialog1.setContentView(view);
									mdialog1.setCancelable(true);
									mdialog1.setCanceledOnTouchOutside(true);
									mdialog1.show();

									ListView mListView = (ListView) view.findViewById(R.id.moreItemsListView);
									SimpleAdapter mAdapter = new SimpleAdapter(
											ChooseDeviceActivity.this, arraylist,
											R.layout.spinner_item,
											new String[] { "imgItem", "textItem" },
											new int[] { R.id.device_img, R.id.skjnjg });
									RelativeLayout moreItemsRelativeLayout = (RelativeLayout) view
											.findViewById(R.id.moreItemsRelativeLayout);
									int totalHeight = 0;
									View listItem = mAdapter.getView(0, null, mListView);
									listItem.measure(0, 0);
									totalHeight += listItem.getMeasuredHeight();
									moreItemsRelativeLayout.setPadding(0, totalHeight, 0,
											totalHeight);
									mListView.setAdapter(mAdapter);
									mListView.setOnItemClickListener(new OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
											seekBar.setProgress(100);
											seekBar1.setProgress(0);
											seekBar2.setProgress(0);
											if (!bolIsstart) {
												ib5.setImageResource(R.drawable.hue_open);
												bolIsstart = true;
											}
											ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[arg2]);
											curr[2] = (byte) (arg2 + 1);
											curr[3] = (byte) (1);
											curr[4] = (byte) (0);
											if (curr[0] != (byte) 0xc1) {
												curr[0] = (byte) 0xc1;
												curr[1] = (byte) (1);
											}
											if (mdialog1 != null && mdialog1.isShowing()) {
												mdialog1.cancel();
												mdialog1 = null;
											}
										}
									});
								}
							});
							ib5.setImageResource(R.drawable.hue_stop);
							ib5.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									curr[4] = (byte) (0);
									seekBar.setProgress(100);
									seekBar1.setProgress(0);
									seekBar2.setProgress(0);
									if (curr[0] != (byte) 0xc1) {
										curr[0] = (byte) 0xc1;
										curr[1] = (byte) (1);
										curr[2] = (byte) (1);
									}
									if (!bolIsstart) {
										ib5.setImageResource(R.drawable.hue_open);
										bolIsstart = true;
										curr[3] = (byte) (1);
									} else {
										ib5.setImageResource(R.drawable.hue_stop);
										bolIsstart = false;
										curr[3] = (byte) (0);
									}
								}
							});

							// Effect form shows the bar at 100. The 0x11 and 0 forms restore
							// seekBar from byte 1 and seekBar1 from 100 minus byte 2.
							if (LoadDevice.getSceneParams()[0] == (byte) 0xc1) {
								ib3.setImageResource(iWiFisConstants.IMG_EFFECT_3[(LoadDevice.getSceneParams()[1] - 1)]);
								ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[(LoadDevice.getSceneParams()[2] - 1)]);
								if (LoadDevice.getSceneParams()[3] == (byte) 0x01) {
									ib5.setImageResource(R.drawable.hue_open);
									bolIsstart = true;
								} else {
									ib5.setImageResource(R.drawable.hue_stop);
									bolIsstart = false;
								}
								seekBar.setProgress(100);
							} else if (LoadDevice.getSceneParams()[0] == (byte) (0x11) || LoadDevice.getSceneParams()[0] == 0x00) {
								seekBar.setProgress(LoadDevice
										.getSceneParams()[1]);
								seekBar1.setProgress(100 - LoadDevice
										.getSceneParams()[2]);
								// seekBar2 is set only when the two bytes add up to 100. Saved 60
								// and 40 set it to 60; saved 60 and 30 leave it as it was.
								if ((LoadDevice.getSceneParams()[1]+LoadDevice.getSceneParams()[2]) == 100) {
									seekBar2.setProgress(LoadDevice
											.getSceneParams()[1]);
								}
							}

							curr[0] = LoadDevice.getSceneParams()[0];
							curr[1] = LoadDevice.getSceneParams()[1];
							curr[2] = LoadDevice.getSceneParams()[2];
							curr[3] = LoadDevice.getSceneParams()[3];
						}
					}
				}
			});

			return arg1;
		}
	}
	/**
	 * One-item adapter for the colour dialog's gallery. getView lays out the bulb picture with the
	 * draggable marker at the device's saved colour position. Its touch handlers keep the shared
	 * marker bounds, R_1, G_1, B_1 and currbulb up to date.
	 */
	class galleryadapter extends BaseAdapter{
		Device LoadDevice = null;
		int devicePosition = 0;
		ImageButton ib3 = null, ib4 = null, ib5 = null;
		SeekBar  seekBar1;
		public galleryadapter(Device LoadDevice,int devicePosition,SeekBar seekBar1,
				ImageButton ib3,ImageButton ib4,ImageButton ib5) {
			this.LoadDevice =LoadDevice;
			this.devicePosition = devicePosition;
			this.seekBar1 = seekBar1;
			this.ib3 = ib3;
			this.ib4 = ib4;
			this.ib5 = ib5;
		}

		@Override
		public int getCount() {
			// Always a single item: the whole bulb picture.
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
			if (v == null) {
				v = LayoutInflater.from(ChooseDeviceActivity.this).inflate(
						R.layout.blub_llt, null);
			}

			RelativeLayout relativeLayout = (RelativeLayout) v.findViewById(R.id.relativeLayout3);
			// The item area is the full screen width by half the screen height.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					DM.widthPixels, DM.heightPixels / 2);
			relativeLayout.setLayoutParams(params);

			final ImageView imageView1 = (ImageView) v.findViewById(R.id.imageView1);

			// Saved marker left and top from the device's colour position; zeros place the marker
			// at the corner.
			int l = LoadDevice.getColorPositionForScene()[0];
			int t = LoadDevice.getColorPositionForScene()[1];

			// The marker size is measured once and cached in the activity fields, and later calls
			// reuse it.
			if (bitmapsmlwidth == 0 || bitmapsmlheight == 0) {
				bitmapsmlwidth = imageView1.getWidth();
				bitmapsmlheight = imageView1.getHeight();
				if (bitmapsmlwidth == 0 || bitmapsmlheight == 0) {
					int w = MeasureSpec.makeMeasureSpec(0,
							MeasureSpec.UNSPECIFIED);
					int h = MeasureSpec.makeMeasureSpec(0,
							MeasureSpec.UNSPECIFIED);
					imageView1.measure(w, h);
					bitmapsmlwidth = imageView1.getMeasuredWidth();
					bitmapsmlheight = imageView1.getMeasuredHeight();
				}
			}

			// newls and newts get the saved position clamped to the picture. The seek bar samples
			// them, and a touch on the picture overwrites them. The marker's margins below use the
			// saved values as they are.
			if (l <= 0) {
				newls = 0;
			} else if (l > (bitmapwidth - bitmapsmlwidth - 1)) {
				newls = bitmapwidth - bitmapsmlwidth - 1;
			} else {
				newls = l;
			}

			if (t <= 0) {
				newts = 0;
			} else if (t > (bitmapheight - bitmapsmlheight - 1)) {
				newts = bitmapheight - bitmapsmlheight - 1;
			} else {
				newts = t;
			}
			RelativeLayout.LayoutParams paramss = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramss.setMargins(l, t, 0, 0);

			imageView1.setLayoutParams(paramss);

			final CustomImageView imageView0 = (CustomImageView) v.findViewById(R.id.imageView0);
			RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(
					bitmapwidth, bitmapheight);
			// The picture is inset by half a marker width on each side and a full marker height on
			// top.
			params0.leftMargin = bitmapsmlwidth / 2;
			params0.rightMargin = bitmapsmlwidth / 2;
			params0.topMargin = bitmapsmlheight;
			imageView0.setLayoutParams(params0);

			// bitmapwidth and bitmapheight flip between the screen size and one pixel less on
			// every call. With a 1080-wide screen the first call leaves 1079 and the next 1080.
			// The scaled picture below and later clamps use the value after the flip.
			if (bitmapwidth == DM.widthPixels) {
				bitmapwidth = DM.widthPixels - 1;
			} else {
				bitmapwidth = DM.widthPixels;
			}
			if (bitmapheight == DM.heightPixels / 2) {
				bitmapheight = DM.heightPixels / 2 - 1;
			} else {
				bitmapheight = DM.heightPixels / 2;
			}

			int imgid =0;
			// Subtypes 14, 110 and 22 use the bulb_cw picture and the rest use bulb; the same
			// subtypes are the ones passed through ColorMake.
			if (LoadDevice.getSubDeviceType() == 14 || LoadDevice.getSubDeviceType() == 110 || LoadDevice.getSubDeviceType() == 22) {
				imgid = R.drawable.bulb_cw;
			}else {
				imgid = R.drawable.bulb;
			}
			Bitmap bulb = BitmapFactory
					.decodeResource(getResources(), imgid);
			// Scaled with filtering to the area minus one marker in each direction. This is the
			// bitmap every colour is sampled from.
			blubbitmap = Bitmap.createScaledBitmap(bulb, bitmapwidth
					- bitmapsmlwidth, bitmapheight - bitmapsmlheight, true);

			imageView0.setBackgroundDrawable(new BitmapDrawable(blubbitmap));

			// A touch-down on the picture stores a marker box at the touch point, clamped to the
			// picture, and sets imageViewdown. Returning false leaves the event unconsumed, so
			// other handling such as the gallery's item click can still run.
			imageView0.setOnTouchListener(new OnTouchListener() {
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
							// Right and bottom are recomputed after clamping, so the box always
							// spans exactly one marker size.
							r = l + bitmapsmlwidth;
							b = t + bitmapsmlheight;
							if (l <= 0) {
								l = 0;
							} else if (l > (bitmapwidth - bitmapsmlwidth - 1)) {
								l = bitmapwidth - bitmapsmlwidth - 1;
							}
							r = l + bitmapsmlwidth;
							if (t <= 0) {
								t = 0;
							} else if (t > (bitmapheight - bitmapsmlheight - 1)) {
								t = bitmapheight - bitmapsmlheight - 1;
							}
							b = t + bitmapsmlheight;
							newbs = b;
							newls = l;
							newrs = r;
							newts = t;
							imageViewdown = imageView1;
							break;
					}
					return false;
				}
			});
			// Dragging the marker: a down records the raw screen point. Each move shifts the
			// marker by the change since the last point, clamps and lays it out, samples the pixel
			// at its new top-left, and updates currbulb the same way as the gallery click.
			// Returning true consumes every event on the marker.
			imageView1.setOnTouchListener(new OnTouchListener() {
				int startX = 0, startY = 0, newr = 0, newb = 0, newl = 0,
						newt = 0;

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							startX = (int) event.getRawX();
							startY = (int) event.getRawY();
							break;
						case MotionEvent.ACTION_MOVE:
							int movedX = (int) event.getRawX();
							int movedY = (int) event.getRawY();
							// Works from the right and bottom edges. A marker whose right edge is
							// at 300, moved 20 pixels right, gets newr 320 and newl of 320 minus
							// its width.
							int dx = movedX - startX;
							int dy = movedY - startY;
							int r = imageView1.getRight();
							int b = imageView1.getBottom();
							newr = r + dx;
							newb = b + dy;
							newl = newr - imageView1.getWidth();
							newt = newb - imageView1.getHeight();
							if (newl <= 0) {
								newl = 0;
							} else if (newl > (bitmapwidth - bitmapsmlwidth - 1)) {
								newl = bitmapwidth - bitmapsmlwidth - 1;
							}
							newr = newl + bitmapsmlwidth;
							if (newt <= 0) {
								newt = 0;
							} else if (newt > (bitmapheight - bitmapsmlheight - 1)) {
								newt = bitmapheight - bitmapsmlheight - 1;
							}
							newb = newt + bitmapsmlheight;
							imageView1.layout(newl, newt, newr, newb);
							// The start point is reset after each move, so the next change is
							// measured from here.
							startX = (int) event.getRawX();
							startY = (int) event.getRawY();

							int pixel = blubbitmap.getPixel(newl, newt);
							int RR = Color.red(pixel);
							int G = Color.green(pixel);
							int B = Color.blue(pixel);

							R_1 = RR;
							G_1 = G;
							B_1 = B;

							if (R_1 < 0) {
								R_1 = 256 + R_1;
							}
							if (G_1 < 0) {
								G_1 = 256 + G_1;
							}
							if (B_1 < 0) {
								B_1 = 256 + B_1;
							}
							// Raised from code, so the seek listener ignores it and the brightness
							// read below is 100.
							if (seekBar1.getProgress() == 0) {
								seekBar1.setProgress(100);
							}
							// Same form choice as the gallery click: the compact form when
							// ColorMake accepts the colour for subtypes 14, 110 and 22, otherwise
							// colour form with the bar's brightness.
							if (LoadDevice.getSubDeviceType() == 14 || LoadDevice.getSubDeviceType() == 110 || LoadDevice.getSubDeviceType() == 22) {
								if (currbulb[0] != (byte) 0xc0
										&& currbulb[0] != 0x11) {
									ib5.setImageResource(R.drawable.hue_stop);
									ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
									if (LoadDevice.getDeviceType() == 4) {
										ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[0]);
									} else {
										ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5[0]);
									}
									bolIsstart = false;
								}
								if (!ColorMake(R_1,G_1,B_1,seekBar1.getProgress())) {
									currbulb[0] = (byte) 0xc0;
									currbulb[1] = (byte) (R_1);
									currbulb[2] = (byte) (G_1);
									currbulb[3] = (byte) (B_1);
									currbulb[4] = (byte) (seekBar1.getProgress());
								}
							}else {
								if (currbulb[0] != (byte) 0xc0) {
									currbulb[0] = (byte) 0xc0;
									ib5.setImageResource(R.drawable.hue_stop);
									bolIsstart = false;
									ib4.setImageResource(iWiFisConstants.IMG_INTERVAL[0]);
									if (LoadDevice.getDeviceType() == 4) {
										ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5_RGB[0]);
									} else {
										ib3.setImageResource(iWiFisConstants.IMG_EFFECT_5[0]);
									}
								}
								currbulb[1] = (byte) (R_1);
								currbulb[2] = (byte) (G_1);
								currbulb[3] = (byte) (B_1);
								currbulb[4] = (byte) (seekBar1.getProgress());
							}
							break;
					}
					return true;

				}
			});

			return v;
		}
	}
}
