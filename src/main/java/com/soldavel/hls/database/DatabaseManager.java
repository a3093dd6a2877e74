/*
 * Stores devices, scenes, groups and knob links in a SQLite database, and mirrors the device rows
 * in a static in-memory list. getInstance hands out one shared instance, and DatabaseInit must
 * open the connection before any query or write; while mDataBase is null, most methods return
 * false or hand back a list without reading. Device writes update the table first and then the
 * matching cached Device, while getDeviceList reloads the whole cache from DeviceInfoTable. The
 * list-returning queries refill one of two shared static lists and return it, so each call
 * replaces what an earlier call returned. Rows become Device objects through getDeviceinfo by
 * column position, and int arrays are stored as blobs of four big-endian bytes per value.
 */
package com.soldavel.hls.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ValteNor.activity.action.SysApplication;

import java.util.ArrayList;
import java.util.Arrays;

public class DatabaseManager
{
    /**
     * The cached lists are static and created together with the first instance. UnInit sets them
     * to null, and the next getInstance creates them again.
     */
    private static DatabaseManager mInstance = null;
    
    private static SceneList mSceneList = null; //情景列表
    private static DeviceList mDeviceList = null;//设备一维列表
    /**
     * Shared result list filled by getDeviceListofexceptGroup_output,
     * getDeviceListChooseDeviceList, getDeviceOfGroup and getDeviceOfKnob, and returned as is by
     * getoutputDeviceList. Each filler empties it first.
     */
    private static DeviceList mDevListForScene = null; //该情景对应的设备列表
    /**
     * Shared result list for getDeviceListofScene, getAllDeviceofAsGroup and the getLight queries.
     * Each of them empties and refills this one object, so a list returned earlier changes when
     * another of these methods runs.
     */
    private static DeviceList mDevListForAlldev = null; 
    
    private static final String DEVICE_DATABASE_NAME = "ValteNor.db";//设备信息数据库文件
    /**
     * Passed with DEVICE_DATABASE_NAME to the DataBaseHelper constructor in DatabaseInit; the two
     * constants hold the same value.
     */
    private static final String SRC_DEVICE_DATABASE_NAME = "ValteNor.db"; 
    
    /**
     * Both fields stay null until DatabaseInit runs, and each later DatabaseInit replaces them.
     * Nearly every method here tests mDataBase for null before touching SQL.
     */
    public DataBaseHelper mDBHelper = null;
    public SQLiteDatabase mDataBase = null;

    /**
     * Creates the shared instance on first use and keeps it for the life of the process; nothing
     * here ever resets mInstance.
     */
    public static DatabaseManager getInstance() 
    {
        if (mInstance == null) 
        {
        	mInstance = new DatabaseManager();
        }
        // Only mDeviceList is tested, since all four lists are created together here and dropped
        // together in UnInit. After UnInit, the next call builds fresh empty lists while the
        // instance and its open connection stay the same.
        if (mDeviceList == null) 
        {
        	mDeviceList = new DeviceList();
        	mSceneList =  new SceneList();
        	mDevListForScene = new DeviceList();
        	mDevListForAlldev = new DeviceList();
        }
        return mInstance;
    }
    
    /**
     * 功能描述：清空并释放缓存的列表
     */
    public void UnInit()
    {
    	// Each list is cleared through its own method before the static reference is dropped. The
    	// database connection is not closed here, and the methods that read mDeviceList or
    	// mSceneList need getInstance to run again before use.
    	if(mDeviceList != null)
    	{
    		mDeviceList.clearAllDevice();
    		mDeviceList = null;
    	}
    	
    	if(mSceneList != null)
    	{
    		mSceneList.clearAllScene();
    		mSceneList = null;
    	}
    	
    	if(mDevListForScene != null)
    	{
    		mDevListForScene.clearAllDevice();
    		mDevListForScene = null;
    	}
    	
    	if(mDevListForAlldev != null)
    	{
    		mDevListForAlldev.clearAllDevice();
    		mDevListForAlldev = null;
    	}
    }

    /**
     * 功能描述：数据库初始化  
     * @param context
     */
    public void DatabaseInit(Context context) 
    {
    	// An earlier connection and helper are closed before new ones are made, so calling
    	// DatabaseInit again leaves only one open connection. The database is closed before the
    	// helper that produced it.
    	if(mDataBase != null) 
        {
    		mDataBase.close();//关闭存在的DataBase实例
    		mDataBase = null;
        }
    	
    	if(mDBHelper != null)
    	{
    		mDBHelper.close();		
    		mDBHelper = null;
    	}
    	
    	mDBHelper = new DataBaseHelper(context, 
    			          DEVICE_DATABASE_NAME, SRC_DEVICE_DATABASE_NAME);
    	// getWritableDatabase opens the file for reading and writing, and raises an
    	// SQLiteException if it can't. That exception isn't caught here and reaches the caller
    	// with mDBHelper already set.
    	mDataBase = mDBHelper.getWritableDatabase();
    }
   
    /**
     * 功能描述：添加设备  
     * @param mDevice
     * @return
     */
    public boolean addDevice(Device mDevice) 
    {
    	boolean boolSTate = true;

		try{		
			if(mDataBase != null) 
			{    
				Cursor cursor;
				   
				// Values go in the column order that getDeviceinfo reads back. Column 0 is passed
				// as null and the index the row ends up with is read back below. Column 12 holds
				// ColorPosition packed by IntarrayToBytearray, and the last three columns get 0, 0
				// and null, which getDeviceinfo never reads.
				mDataBase.execSQL("INSERT INTO DeviceInfoTable VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",     // 执行一次添加设备操作；		
				   	   new Object[]{null, mDevice.getSubDeviceType(), mDevice.getDeviceID(), mDevice.getFathDevIndex(), mDevice.getCurrentParams(),
					                  mDevice.getMacAddress(), mDevice.getDeviceName(), mDevice.getDeviceType(), mDevice.getChannelInfo(),
					                  mDevice.getOpenSearch(), mDevice.getOpenRemoteControl(), mDevice.getImgIndex(),
					                  IntarrayToBytearray(mDevice.getColorPosition()),
					                  mDevice.getSSID(), mDevice.getIP(),mDevice.getIDN(), mDevice.getPort(), mDevice.getPassword(),
					                  mDevice.getDeviceAddress(),mDevice.getChannelMark(), 0, 0, null});	
				
				// The new index is taken as the largest DeviceIndex in the table, which holds only
				// while a new row always gets the highest index. The value is read with getShort,
				// so device indexes are handled as 16-bit values here and in getDeviceinfo.
				cursor = mDataBase.rawQuery("SELECT * FROM DeviceInfoTable ORDER BY " +
					                                 "DeviceIndex" + " DESC LIMIT 1;", null);	
				cursor.moveToFirst();
				short sIndex = cursor.getShort(0);
				mDevice.setDeviceIndex(sIndex); //设置本次设备的索引号；	
				
				cursor.close();
				
				// The cache gains the device only after the insert and the index readback have
				// both succeeded, so a failed insert leaves mDeviceList unchanged.
				mDeviceList.pushDevice(mDevice);
			}
			else
			{
				boolSTate = false;
			}
		}
		catch (SQLException ex)
		{
		    // Only android.database.SQLException is caught here. Any other runtime exception, such
		    // as one from a null Device, reaches the caller instead of turning into false.
		    ex.printStackTrace();
		    boolSTate = false; 
		}

    	return boolSTate;
    }
    
    /**
     * 功能描述：删除设备  
     * @param mdevice
     * @return
     */
    public boolean deleteDevice(Device mdevice) 
    {
    	boolean boolSTate = true;
    	
		try{
			if(mDataBase != null) 
			{    
				// Devices of type 10, 12, 13 or 4 with subtype 0 have child rows that point at
				// them through FathDevIndex. One DELETE removes the parent row and every such
				// child row from the table, and the loop below does the same for the cache.
				// Example: deleting parent 5 also deletes every row whose FathDevIndex is 5.
				if((mdevice.getDeviceType() == 10 || mdevice.getDeviceType() == 12 || mdevice.getDeviceType() == 13 || mdevice.getDeviceType() == 4) && mdevice.getSubDeviceType() == 0)
				{
					mDataBase.execSQL("DELETE FROM DeviceInfoTable WHERE DeviceIndex = ? OR FathDevIndex = ?",
							new Object[] { mdevice.getDeviceIndex(), mdevice.getDeviceIndex()});
					// 每删除一个子设备后从头重新扫描，直到没有子设备为止
					int i;
					// Trace: with children at positions 2 and 5 of an 8-entry cache, the first
					// pass removes position 2 and restarts. The second pass removes the other
					// child, now at position 4, and restarts. The third pass scans all 6 entries
					// without a match, so i reaches 6, equal to the size, and the loop ends. If
					// the last removal empties the list, i is 0 and the size is 0, which also ends
					// it.
					do
					{
						for(i = 0; i < mDeviceList.getmDeviceList().size(); i++)
						{
							if(mDeviceList.getmDeviceList().get(i).getFathDevIndex() == mdevice.getDeviceIndex())
							{
								// A child's scene, knob and group links go with its row.
								deleteSceneDeviceForDevice(mDeviceList.getmDeviceList().get(i).getDeviceIndex());
								deleteDeviceOfCurrKnob(mDeviceList.getmDeviceList().get(i));
								DeleteGroupDeviceData(mDeviceList.getmDeviceList().get(i).getDeviceIndex());
								// ArrayList.remove(Object) drops the first element equal to the
								// child just found, and i is then reset so the scan restarts on
								// the shortened list.
								mDeviceList.getmDeviceList().remove(mDeviceList.getmDeviceList().get(i));
								i = 0;
								break;
							}
						}
					}
					while(i != mDeviceList.getmDeviceList().size());
				}
				else
				{
					// Any other device deletes only its own row; rows pointing at it through
					// FathDevIndex stay in the table and the cache.
					mDataBase.execSQL("DELETE FROM DeviceInfoTable WHERE DeviceIndex = ?",
							new Object[] { mdevice.getDeviceIndex()});
				}
																							
				// These three calls run for the device itself in both branches. They remove its
				// scene links, its knob links as chosen by its subtype inside
				// deleteDeviceOfCurrKnob, and the group rows where it is either the group or a
				// member.
				deleteSceneDeviceForDevice(mdevice.getDeviceIndex());
				deleteDeviceOfCurrKnob(mdevice);
				DeleteGroupDeviceData(mdevice.getDeviceIndex());
				// The device itself leaves the cache here, found by its index, since a screen may
				// hold a copy of it handed on in an intent; its children were removed in the loop
				// above.
				mDeviceList.getmDeviceList().remove(getFathDeviceFordevList(mdevice.getDeviceIndex()));
			}
			else
			{
				boolSTate = false;
			}
		}
		catch (Exception ex)
		{
			// Every exception, including an SQLException from the three helper calls, becomes
			// false. No transaction wraps the statements, so rows deleted before the failure stay
			// deleted.
			boolSTate = false;
		}		
    	
    	return boolSTate;
    }
    
    /**
     * 功能描述：修改设备信息  
     * @param mDevice
     * @return
     */
    public boolean updateDeviceInfo(Device mDevice) 
    {
    	boolean boolSTate = true;
    			
		try
		{
			if(mDataBase != null) 
			{
				// The branch follows the device type. Switches, as decided by
				// SysApplication.IsSwitch, and type 8 also store ImgIndex and ChannelInfo; every
				// other type writes the same fields without those two.
				if(!SysApplication.getInstance().IsSwitch(mDevice.getDeviceType())
						&& mDevice.getDeviceType() != 8)
				{
					mDataBase.execSQL("Update DeviceInfoTable SET DeviceName = ?,OpenSearch = ?,OpenRemoteControl = ?,SSID = ?,IP = ?,IDN = ?,Port = ?,PassWord = ? WHERE DeviceIndex = ?", 
				                new Object[]{mDevice.getDeviceName(),mDevice.getOpenSearch(),mDevice.getOpenRemoteControl(),
						                     mDevice.getSSID(), mDevice.getIP(),mDevice.getIDN(),
						                     mDevice.getPort(), mDevice.getPassword(),mDevice.getDeviceIndex()});
				}
				else
				{
					mDataBase.execSQL("Update DeviceInfoTable SET DeviceName = ?,OpenSearch = ?,OpenRemoteControl = ?,ImgIndex = ?,ChannelInfo = ?,SSID = ?,IP = ?,IDN = ?,Port = ?,PassWord = ? WHERE DeviceIndex = ?", 
				                new Object[]{mDevice.getDeviceName(),mDevice.getOpenSearch(),mDevice.getOpenRemoteControl(),
						                     mDevice.getImgIndex(), mDevice.getChannelInfo(),mDevice.getSSID(),
						                     mDevice.getIP(), mDevice.getIDN(),mDevice.getPort(), mDevice.getPassword(),
						                     mDevice.getDeviceIndex()});
				}	
				
				// The cache entry is found by DeviceIndex, and only the first match is updated. If
				// the device isn't cached, the table is still updated and true is returned.
				for(int i = 0; i < mDeviceList.getmDeviceList().size(); i ++)
				{
					if(mDeviceList.getmDeviceList().get(i).getDeviceIndex() == mDevice.getDeviceIndex())
					{
						mDeviceList.getmDeviceList().get(i).setDeviceName(mDevice.getDeviceName());
						mDeviceList.getmDeviceList().get(i).setOpenSearch(mDevice.getOpenSearch()); 
						// The cache copies ImgIndex and ChannelInfo for switches and type 8, as the
						// table keeps them.
						if(SysApplication.getInstance().IsSwitch(mDevice.getDeviceType())
								|| mDevice.getDeviceType() == 8)
						{
							mDeviceList.getmDeviceList().get(i).setImgIndex(mDevice.getImgIndex());
							mDeviceList.getmDeviceList().get(i).setChannelInfo(mDevice.getChannelInfo());
						}
						mDeviceList.getmDeviceList().get(i).setOpenRemoteControl(mDevice.getOpenRemoteControl());
						mDeviceList.getmDeviceList().get(i).setSSID(mDevice.getSSID());
						mDeviceList.getmDeviceList().get(i).setIP(mDevice.getIP());
						mDeviceList.getmDeviceList().get(i).setIDN(mDevice.getIDN());
						mDeviceList.getmDeviceList().get(i).setPort(mDevice.getPort());
						mDeviceList.getmDeviceList().get(i).setPassword(mDevice.getPassword());
						// CurrentParams goes into the cached copy only. Neither UPDATE above
						// writes it; in the table it sits in the DevStatic column that
						// updateDevice writes.
						mDeviceList.getmDeviceList().get(i).setCurrentParams(mDevice.getCurrentParams());
						break;
					}
				}
			}
			else
			{
				boolSTate = false;
			}
		} 
		catch (Exception e)
		{
			boolSTate = false;
		}

    	return boolSTate; 	
    }
    
    /**
     * 功能描述：修改设备信息  
     * @param mDevice
     * @return
     */
    public boolean updateDevice(Device mDevice) 
    {
    	boolean boolSTate = true;
    			
		try
		{
			if(mDataBase != null) 
			{
				// Writes the run-time state: CurrentParams into the DevStatic column, which
				// getDeviceinfo reads back as column 4, plus ChannelInfo and the packed
				// ColorPosition. Example: a colour position of {0x01020304} is stored as the bytes
				// 1, 2, 3, 4.
				mDataBase.execSQL("Update DeviceInfoTable SET DevStatic = ?,ChannelInfo = ?,ColorPosition = ? WHERE DeviceIndex = ?", 
				                new Object[]{mDevice.getCurrentParams(),mDevice.getChannelInfo(),IntarrayToBytearray(mDevice.getColorPosition()),
						                     mDevice.getDeviceIndex()});
				
				// Only the first cached device with the same DeviceIndex gets the three values;
				// its other cached fields are left as they are.
				for(int i = 0; i < mDeviceList.getmDeviceList().size(); i ++)
				{
					if(mDeviceList.getmDeviceList().get(i).getDeviceIndex() == mDevice.getDeviceIndex())
					{
						mDeviceList.getmDeviceList().get(i).setCurrentParams(mDevice.getCurrentParams());
						mDeviceList.getmDeviceList().get(i).setChannelInfo(mDevice.getChannelInfo());
						mDeviceList.getmDeviceList().get(i).setColorPosition(mDevice.getColorPosition());
						break;
					}
				}
			}
			else
			{
				boolSTate = false;
			}
		}
		catch (Exception e)
		{
			boolSTate = false;
		}

    	return boolSTate; 
    }
    
    /**
     * 功能描述：修改设备名称
     * @param mDevice
     * @return
     */
    public boolean updateDeviceName(Device mDevice) 
    {
    	boolean boolSTate = true;
    	
		try
		{
			if(mDataBase != null) 
			{
				// Renames the device in the table and in the first matching cache entry. No
				// duplicate-name check is made here; findDeviceNameForList and
				// _findDeviceEditNameForList provide one.
				mDataBase.execSQL("Update DeviceInfoTable SET DeviceName = ? WHERE DeviceIndex = ?", 
				                new Object[]{mDevice.getDeviceName(),mDevice.getDeviceIndex()});
				
				for(int i = 0; i < mDeviceList.getmDeviceList().size(); i ++)
				{
					if(mDeviceList.getmDeviceList().get(i).getDeviceIndex() == mDevice.getDeviceIndex())
					{
						mDeviceList.getmDeviceList().get(i).setDeviceName(mDevice.getDeviceName());
						break;
					}
				}
			}
			else
			{
				boolSTate = false;
			}
		}
		catch (Exception e)
		{
			boolSTate = false;
		}

    	return boolSTate; 	
    }
    
    /**
     * 功能描述：修改设备信息  
     * @param mDevice
     * @return
     */
    public boolean updateDeviceInfoSml(Device mDevice) 
    {
    	boolean boolSTate = true;
    			
		try
		{
			if(mDataBase != null) 
			{
				// Uses the same type split as updateDeviceInfo, but SSID, IP, IDN and Port are
				// written neither to the table nor to the cache, and CurrentParams is not copied.
				if(!SysApplication.getInstance().IsSwitch(mDevice.getDeviceType())
						&& mDevice.getDeviceType() != 8)
				{
					mDataBase.execSQL("Update DeviceInfoTable SET DeviceName = ?,OpenSearch = ?,OpenRemoteControl = ?,PassWord = ? WHERE DeviceIndex = ?", 
				                new Object[]{mDevice.getDeviceName(),mDevice.getOpenSearch(),mDevice.getOpenRemoteControl(),
						                     mDevice.getPassword(),mDevice.getDeviceIndex()});
				}
				else
				{
					mDataBase.execSQL("Update DeviceInfoTable SET DeviceName = ?,OpenSearch = ?,OpenRemoteControl = ?,ImgIndex = ?,ChannelInfo = ?,PassWord = ? WHERE DeviceIndex = ?", 
				                new Object[]{mDevice.getDeviceName(),mDevice.getOpenSearch(),mDevice.getOpenRemoteControl(),
						                     mDevice.getImgIndex(), mDevice.getChannelInfo(),mDevice.getPassword(),
						                     mDevice.getDeviceIndex()});
				}	
				
				for(int i = 0; i < mDeviceList.getmDeviceList().size(); i ++)
				{
					if(mDeviceList.getmDeviceList().get(i).getDeviceIndex() == mDevice.getDeviceIndex())
					{
						mDeviceList.getmDeviceList().get(i).setDeviceName(mDevice.getDeviceName());
						mDeviceList.getmDeviceList().get(i).setOpenSearch(mDevice.getOpenSearch()); 
						// Cached ImgIndex and ChannelInfo follow only for switches and type 8,
						// matching the wider UPDATE above.
						if(SysApplication.getInstance().IsSwitch(mDevice.getDeviceType())
								|| mDevice.getDeviceType() == 8)
						{
							mDeviceList.getmDeviceList().get(i).setImgIndex(mDevice.getImgIndex());
							mDeviceList.getmDeviceList().get(i).setChannelInfo(mDevice.getChannelInfo());
						}
						mDeviceList.getmDeviceList().get(i).setOpenRemoteControl(mDevice.getOpenRemoteControl());
						mDeviceList.getmDeviceList().get(i).setPassword(mDevice.getPassword());
						break;
					}
				}
			}
			else
			{
				boolSTate = false;
			}
		} 
		catch (Exception e)
		{
			boolSTate = false;
		}

    	return boolSTate; 	
    }
    
    /**
     * 功能描述：获取情景对应的设备列表
     * @param mScene
     * @return
     */
    public DeviceList getDeviceListofScene(Scene mScene) 
    {
         // Returns the scene's devices by selecting the rows whose DeviceIndex is linked to the
         // scene in SceneDeviceTable. The list is cleared through getmDeviceList().clear() rather
         // than clearAllDevice. With no open connection, the list comes back with whatever an
         // earlier call left in it.
         if(mDevListForAlldev != null && mDataBase != null)
      	 {
        	mDevListForAlldev.getmDeviceList().clear();
        	String []selectionArgs={String.valueOf(mScene.getSceneInfoIndex())};
        	Cursor cursor = mDataBase.rawQuery(
    		        "SELECT * FROM DeviceInfoTable WHERE DeviceIndex IN (SELECT DeviceIndex FROM " +
    			    "SceneDeviceTable WHERE SceneInfoIndex = ?);", selectionArgs);

    	    if(cursor != null)
    	    {
    		    cursor.moveToFirst();
    		
    		    while(!cursor.isAfterLast())
    		    {			    	
    			    Device  mDevice = getDeviceinfo(cursor);
    			    // A device of subtype 5 with ChannelInfo 3 is kept only if
    			    // getLightToningListYesorno finds a cached type-10 sibling with subtype 4 or
    			    // 100. That check reads mDeviceList, not the table, so the cache must already
    			    // be loaded for such devices to appear.
    			    if(mDevice.getSubDeviceType() == 5 && mDevice.getChannelInfo() == 3)
    			    {
    			    	if(getLightToningListYesorno(mDevice))
    			    	{
    			    		mDevListForAlldev.pushDevice(mDevice);			    		
    			    	}
    			    }
    			    else
    			    {
    			    	mDevListForAlldev.pushDevice(mDevice);
    			    }

    			    cursor.moveToNext();
    		    }
    		    cursor.close();
    	    }
      	 }
    	
    	return mDevListForAlldev;
    }

    public DeviceList getAllDeviceofAsGroup(Device GroupDevice) 
    {
         if(mDevListForAlldev != null && mDataBase != null)
      	 {
        	mDevListForAlldev.clearAllDevice();
        	Cursor cursor;
        	
        	// The group's subtype picks the member subtype. Subtype 110 selects subtypes 14 and
        	// 22, and any other value selects its subtype minus 96. Example: a group of subtype 97
        	// selects subtype 1, and one of subtype 100 selects subtype 4. DeviceType is always
        	// 10.
        	if(GroupDevice.getSubDeviceType() == 110)
        	{
        		cursor = mDataBase.rawQuery(
        		        "SELECT * FROM DeviceInfoTable WHERE SubDeviceType IN ('14','22') AND DeviceType = ?", 
        		        new String[] { String.valueOf(10)});
        	}
        	else
        	{
        		cursor = mDataBase.rawQuery(
        		        "SELECT * FROM DeviceInfoTable WHERE SubDeviceType = ? AND DeviceType = ?", 
        		        new String[] { String.valueOf(GroupDevice.getSubDeviceType() - 96), String.valueOf(10)});
        	}

    	    if(cursor != null)
    	    {
    		    cursor.moveToFirst();
    		
    		    while(!cursor.isAfterLast())
    		    {			    	
    			    Device  mDevice = getDeviceinfo(cursor);
    			    // Rows from the query are kept only when they share the group's FathDevIndex,
    			    // so only devices under the same parent count as candidates.
    			    if(GroupDevice.getFathDevIndex() == mDevice.getFathDevIndex())
    			    {
    			    	mDevListForAlldev.pushDevice(mDevice);			    		
    			    }

    			    cursor.moveToNext();
    		    }
    		    cursor.close();
    	    }
      	 }
    	
    	return mDevListForAlldev;
    }
    
    /**
     * Lists type-10 devices of subtype 3 or 99 that share mKnob's FathDevIndex. The other getLight
     * methods follow the same query-then-filter pattern and differ only in their subtype set.
     */
    public DeviceList getLightToningListOfSingle(Device mKnob) 
    {
         if(mDevListForAlldev != null && mDataBase != null)
      	 {
        	mDevListForAlldev.clearAllDevice();
        	Cursor cursor;
        	
        	cursor = mDataBase.rawQuery(
        			"SELECT * FROM DeviceInfoTable WHERE SubDeviceType IN ('3','99') AND DeviceType = ?", 
        			new String[] { String.valueOf(10)});

    	    if(cursor != null)
    	    {
    		    cursor.moveToFirst();
    		
    		    while(!cursor.isAfterLast())
    		    {			    	
    			    Device  mDevice = getDeviceinfo(cursor);				    
    			    if( mKnob.getFathDevIndex() == mDevice.getFathDevIndex())
    			    {
    			    	mDevListForAlldev.pushDevice(mDevice);			    		
    			    }

    			    cursor.moveToNext();
    		    }
    		    cursor.close();
    	    }
      	 }
    	
    	return mDevListForAlldev;
    }
    
    /**
     * Same pattern as getLightToningListOfSingle, with subtypes 15 and 111.
     */
    public DeviceList getLightToningListOfCurtain(Device mKnob) 
    {
         if(mDevListForAlldev != null && mDataBase != null)
      	 {
        	mDevListForAlldev.clearAllDevice();
        	Cursor cursor;
        	
        	cursor = mDataBase.rawQuery(
        			"SELECT * FROM DeviceInfoTable WHERE SubDeviceType IN ('15','111') AND DeviceType = ?", 
        			new String[] { String.valueOf(10)});

    	    if(cursor != null)
    	    {
    		    cursor.moveToFirst();
    		
    		    while(!cursor.isAfterLast())
    		    {			    	
    			    Device  mDevice = getDeviceinfo(cursor);				    
    			    if( mKnob.getFathDevIndex() == mDevice.getFathDevIndex())
    			    {
    			    	mDevListForAlldev.pushDevice(mDevice);			    		
    			    }

    			    cursor.moveToNext();
    		    }
    		    cursor.close();
    	    }
      	 }
    	
    	return mDevListForAlldev;
    }
    
    public DeviceList getLightToningListOfSwitchcontrol(Device mKnob, boolean bol) 
    {
         if(mDevListForAlldev != null && mDataBase != null)
      	 {
        	mDevListForAlldev.clearAllDevice();
        	Cursor cursor;
        	
        	cursor = mDataBase.rawQuery(
        			"SELECT * FROM DeviceInfoTable WHERE SubDeviceType IN ('53','54','149','150') AND DeviceType = ?", 
        			new String[] { String.valueOf(10)});

    	    if(cursor != null)
    	    {
    		    cursor.moveToFirst();
    		
    		    while(!cursor.isAfterLast())
    		    {			    	
    			    Device  mDevice = getDeviceinfo(cursor);				    
    			    // With bol true, a device must also have a ChannelInfo of at most 1 and a
    			    // subtype below 96, so of the four queried subtypes only 53 and 54 can pass.
    			    // With bol false, all four pass if the FathDevIndex matches.
    			    if(bol)
    			    {
    			    	if(mDevice.getChannelInfo() <= 1 && mDevice.getSubDeviceType() < 96)
    			    	{
		    				if( mKnob.getFathDevIndex() == mDevice.getFathDevIndex())
		    			    {
		    			    	mDevListForAlldev.pushDevice(mDevice);			    		
		    			    }
    			    	}
    			    }
    			    else
    			    {
	    			    if( mKnob.getFathDevIndex() == mDevice.getFathDevIndex())
	    			    {
	    			    	mDevListForAlldev.pushDevice(mDevice);			    		
	    			    }
    			    }

    			    cursor.moveToNext();
    		    }
    		    cursor.close();
    	    }
      	 }
    	
    	return mDevListForAlldev;
    }
    
    /**
     * Subtypes 4 and 100 only; getLightToningListYesorno checks the cache for the same pair of
     * subtypes.
     */
    public DeviceList getLightToningList(Device mKnob) 
    {
         if(mDevListForAlldev != null && mDataBase != null)
      	 {
        	mDevListForAlldev.clearAllDevice();
        	Cursor cursor;
        	
        	cursor = mDataBase.rawQuery(
        			"SELECT * FROM DeviceInfoTable WHERE SubDeviceType IN ('4','100') AND DeviceType = ?", 
        			new String[] { String.valueOf(10)});

    	    if(cursor != null)
    	    {
    		    cursor.moveToFirst();
    		
    		    while(!cursor.isAfterLast())
    		    {			    	
    			    Device  mDevice = getDeviceinfo(cursor);				    
    			    if( mKnob.getFathDevIndex() == mDevice.getFathDevIndex())
    			    {
    			    	mDevListForAlldev.pushDevice(mDevice);			    		
    			    }

    			    cursor.moveToNext();
    		    }
    		    cursor.close();
    	    }
      	 }
    	
    	return mDevListForAlldev;
    }
    
    /**
     * Subtypes 1, 97, 14, 110 and 22; getLightRGBCWListOfSingle drops 110 and 22 from this set.
     */
    public DeviceList getLightRGBListOfSingle(Device mKnob) 
    {
         if(mDevListForAlldev != null && mDataBase != null)
      	 {
        	mDevListForAlldev.clearAllDevice();
        	Cursor cursor;
        	
        	cursor = mDataBase.rawQuery(
        			"SELECT * FROM DeviceInfoTable WHERE SubDeviceType IN ('1','97','14','110','22') AND DeviceType = ?", 
        			new String[] { String.valueOf(10)});

    	    if(cursor != null)
    	    {
    		    cursor.moveToFirst();
    		
    		    while(!cursor.isAfterLast())
    		    {			    	
    			    Device  mDevice = getDeviceinfo(cursor);				    
    			    if( mKnob.getFathDevIndex() == mDevice.getFathDevIndex())
    			    {
    			    	mDevListForAlldev.pushDevice(mDevice);			    		
    			    }

    			    cursor.moveToNext();
    		    }
    		    cursor.close();
    	    }
      	 }
    	
    	return mDevListForAlldev;
    }
    
    public DeviceList getLightRGBCWListOfSingle(Device mKnob) 
    {
         if(mDevListForAlldev != null && mDataBase != null)
      	 {
        	mDevListForAlldev.clearAllDevice();
        	Cursor cursor;
        	
        	cursor = mDataBase.rawQuery(
        			"SELECT * FROM DeviceInfoTable WHERE SubDeviceType IN ('1','97','14') AND DeviceType = ?", 
        			new String[] { String.valueOf(10)});

    	    if(cursor != null)
    	    {
    		    cursor.moveToFirst();
    		
    		    while(!cursor.isAfterLast())
    		    {			    	
    			    Device  mDevice = getDeviceinfo(cursor);				    
    			    if( mKnob.getFathDevIndex() == mDevice.getFathDevIndex())
    			    {
    			    	mDevListForAlldev.pushDevice(mDevice);			    		
    			    }

    			    cursor.moveToNext();
    		    }
    		    cursor.close();
    	    }
      	 }
    	
    	return mDevListForAlldev;
    }
    
    /**
     * Takes the union of the subtype sets of getLightToningListOfSingle, getLightToningList and
     * getLightRGBListOfSingle, filtered by the same FathDevIndex test.
     */
    public DeviceList getLightallToningList(Device mKnob) 
    {
         if(mDevListForAlldev != null && mDataBase != null)
      	 {
        	mDevListForAlldev.clearAllDevice();
        	Cursor cursor;
        	
        	cursor = mDataBase.rawQuery(
        			"SELECT * FROM DeviceInfoTable WHERE SubDeviceType IN ('1','3','4','97','99','100','14','110','22') AND DeviceType = ?", 
        			new String[] { String.valueOf(10)});

    	    if(cursor != null)
    	    {
    		    cursor.moveToFirst();
    		
    		    while(!cursor.isAfterLast())
    		    {			    	
    			    Device  mDevice = getDeviceinfo(cursor);				    
    			    if( mKnob.getFathDevIndex() == mDevice.getFathDevIndex())
    			    {
    			    	mDevListForAlldev.pushDevice(mDevice);			    		
    			    }

    			    cursor.moveToNext();
    		    }
    		    cursor.close();
    	    }
      	 }
    	
    	return mDevListForAlldev;
    }
    
    /**
     * Maps the current cursor row to a new Device by fixed column positions, so it only fits
     * SELECT * rows of DeviceInfoTable in the order addDevice inserts them. The cursor is neither
     * moved nor closed here.
     */
    public Device getDeviceinfo(Cursor  cursor)
    {
    	Device  mDevice = new Device();
		 
    	// DeviceType, in column 7, is read first because the choice of blobs below depends on type
    	// and subtype.
    	mDevice.setDeviceType(cursor.getShort(7)); //设置设备大类
    	mDevice.setDeviceIndex(cursor.getShort(0)); //设置排序
    	mDevice.setSubDeviceType(cursor.getShort(1)); //设置设备子类
    	mDevice.setDeviceID(cursor.getShort(2));
    	mDevice.setFathDevIndex(cursor.getShort(3));
    	// Only type 10 with a positive subtype carries both CurrentParams (column 4) and
    	// ColorPosition (column 12). Type 4 subtype 2 carries ColorPosition alone, and every other
    	// device keeps the Device defaults for both.
    	if(mDevice.getDeviceType() == 10 && mDevice.getSubDeviceType() > 0)
		{
	    	mDevice.setCurrentParams(cursor.getBlob(4));
	    	mDevice.setColorPosition(BytearrayToIntarray(cursor.getBlob(12)));
    	}
		else if(mDevice.getDeviceType() == 4 && mDevice.getSubDeviceType() == 2)
		{
			mDevice.setColorPosition(BytearrayToIntarray(cursor.getBlob(12)));
		}
    	mDevice.setMacAddress(cursor.getBlob(5)); //设置MAC
    	mDevice.setDeviceName(cursor.getString(6)); //设置设备名称
    	mDevice.setChannelInfo(cursor.getShort(8));
    	mDevice.setOpenSearch(cursor.getShort(9));
    	mDevice.setOpenRemoteControl(cursor.getShort(10));
    	mDevice.setImgIndex(cursor.getShort(11));
    	
    	mDevice.setSSID(cursor.getBlob(13));
    	mDevice.setIP(cursor.getBlob(14));
    	mDevice.setIDN(cursor.getBlob(15));
    	// Port is read with getInt, while the other numeric columns use getShort. Columns 18 and
    	// 19 fill DeviceAddress and ChannelMark.
    	mDevice.setPort(cursor.getInt(16));
    	mDevice.setPassword(cursor.getBlob(17));
    	mDevice.setDeviceAddress(cursor.getShort(18));
    	mDevice.setChannelMark(cursor.getShort(19));
    	
    	return mDevice;
    }

    /**
     * 功能描述：获取所有设备列表 
     * @return
     */
    public DeviceList getDeviceList() 
    {
    	 // Reloads the whole cache from DeviceInfoTable into the same mDeviceList object, emptying
    	 // it first so repeated calls don't pile up duplicates. References taken earlier from
    	 // getAllDeviceList see the new contents. This line reads mDeviceList before the null test
    	 // below, so getInstance must have run since the last UnInit.
    	 if(mDeviceList.getmDeviceList().size() > 0)
    	{
    		mDeviceList.clearAllDevice();
    	}
    	
    	if(mDeviceList != null && mDataBase != null)
    	{
	    	Cursor cursor = mDataBase.rawQuery("SELECT * FROM DeviceInfoTable", null);	
	
		    if(cursor != null)
		    {
			    cursor.moveToFirst();
			
			    // On an empty table moveToFirst fails and isAfterLast reports true because the
			    // count is 0, so the loop body never runs and the cache stays empty.
			    while(!cursor.isAfterLast())
			    {			    	
				    Device  mDevice = getDeviceinfo(cursor);
				    
				    mDeviceList.pushDevice(mDevice);
				    
				    cursor.moveToNext();
			    }
			    cursor.close();
		    }
    	}
    	
    	return mDeviceList;
    }
    
    /**
     * 功能描述：获取所有设备列表
     * @return
     */
    public DeviceList getAllDeviceList() 
    {
    	 // Returns the cache without touching the database. It holds rows only after getDeviceList
    	 // or addDevice has filled it.
    	 return mDeviceList;
    }
    
    /*
     * 功能描述：获取该设备索引对应的父设备 
     */
    public Device getFathDeviceFordevList(short idevindex)
    {
    	// Searches the cache linearly by DeviceIndex, not by FathDevIndex. Returns the first
    	// match, or null when nothing matches or the cache is gone.
    	Device  mdDevice = null;
    	
    	if(mDeviceList != null)
    	{
    		for(int i = 0; i < mDeviceList.getmDeviceList().size(); i ++)
    		{
    			if(mDeviceList.getmDeviceList().get(i).getDeviceIndex() == idevindex)
    			{
    				mdDevice = mDeviceList.getmDeviceList().get(i);
    				break;
    			}
    		}
    	}
    	
    	return mdDevice;
    }
    
    /**
     * 功能描述：检测设备名字是否重名
     * @param deviceName
     * @return
     */
   public boolean findDeviceNameForList(String deviceName)
   {
		// True if any cached device name equals deviceName, ignoring case. A null deviceName never
		// matches, since equalsIgnoreCase(null) is false.
		boolean boolIsExit = false;
       /*
        *重名检测
        */
		if(mDeviceList != null)
		{
		   	for(Device mDevice : mDeviceList.getmDeviceList())
		   	{
		   		if(mDevice.getDeviceName().equalsIgnoreCase(deviceName))//有重名的 (不区分大小写)
		   		{
		   			boolIsExit = true;
		   			break;
		   		}
		    }
		}

		
		return boolIsExit;
   }

    /*编辑设备 重名检测*/
   public boolean _findDeviceEditNameForList(String deviceName, short devindex)
   {
		boolean boolIsExit = false;
		// This local list shadows the static mDeviceList and is reached through getInstance, which
		// also recreates the lists if UnInit dropped them.
		ArrayList<Device> mDeviceList = DatabaseManager.getInstance().getAllDeviceList().getmDeviceList();
       /*
        *重名检测：只看第一个同名设备
        */
		if(mDeviceList != null)
		{
		   	for(Device mDevice : mDeviceList)
		   	{
		   		if(mDevice.getDeviceName().equalsIgnoreCase(deviceName))//有重名的 (不区分大小写)
		   		{
		   			// Example: with "Lamp" at index 3 listed before "lamp" at index 7, renaming
		   			// index 3 to "LAMP" stops at index 3 and returns false; the same call for
		   			// index 9 returns true.
		   			if(mDevice.getDeviceIndex() != devindex)
		   			{
			   			boolIsExit = true;
		   			}
		   			break;
		   		}
		    }
		}

		
		return boolIsExit;
   }
   
   /**
    * 功能描述：检测设备地址是否重复
    * @param deviceAddress
    * @return
    */
  public boolean findDeviceAddress(short deviceAddress)
  {
	   // Compares the short address exactly against every cached device, returning true on the
	   // first match.
	   boolean boolIsExit = false;
      /*
       *地址重复检测
       */
	  if(mDeviceList != null)
	  {
	   	for(Device mDevice : mDeviceList.getmDeviceList())
	   	{
	   		if(mDevice.getDeviceAddress() == deviceAddress)
	   		{
	   			boolIsExit = true;
	   			break;
	   		}
	    }
	  }
	  
	  return boolIsExit;
  }
   
    /**
     * 功能描述：查询当前设备列表是否存在该MAC地址
     * @param DeviceMac
     * @param subtype
     * @return
     */
   public Device findDeviceMacForList(byte [] DeviceMac , short subtype)
   {
	   Device  mdDevice = null;
		
	   if(mDeviceList != null) 
		{
			for(Device mDevice : mDeviceList.getmDeviceList())
			{
				// Arrays.equals compares contents, so a MAC copied into a new array still matches.
				// A device is returned only if its subtype equals subtype too, so one MAC may be
				// found for one subtype and missed for another.
				if (Arrays.equals(mDevice.getMacAddress(), DeviceMac))
				{
					if(mDevice.getSubDeviceType() == subtype)
					{
						mdDevice = mDevice;
						break;
					}
				}
		    }
		}
		
		return mdDevice;
   }
   
   /*
    * 功能描述：查询当前设备列表是否存在该索引号 
    */
   public int findDeviceIDForList(short deviceindex, int imaxnum)
   {
	    // Returns the smallest ID from 1 to imaxnum that no cached child of deviceindex
	    // (FathDevIndex equal to it) already uses. Returns 0 when all are taken, imaxnum is below
	    // 1, or the cache is gone. Example: children with IDs 1, 2 and 4 and imaxnum 8 give 3; IDs
	    // 1 to 8 all in use give 0.
	    int id = 0;
	    
		if(mDeviceList != null)
		{				
	    	// Each candidate ID rescans the whole cache, so the work is imaxnum times the cache
	    	// size.
	    	for(int i = 1; i <= imaxnum; i ++)
	    	{
	    		boolean bolsi = true;
	    		
    			for(Device mDevice : mDeviceList.getmDeviceList())
    			{
	    			if(mDevice.getFathDevIndex() == deviceindex)
	    			{
	    				if(mDevice.getDeviceID() == i)
	    				{
		    				bolsi = false;
		    				break;	
	    				}
	    			}
    			}
    			
    			if(bolsi)
    			{
    				id = i;
    				break;
    			}
	    	}
		}	
		
		return id;
   }
   
   public boolean getLightToningListYesorno(Device mKnob) 
   {
	   // Scans the cache, not the table, for a type-10 device under the same FathDevIndex as mKnob
	   // with subtype 4 or 100. mKnob itself counts if it meets those rules.
	   boolean bolret = false;
        
        if(mDeviceList != null)
     	{
	       	for(Device mDevice : mDeviceList.getmDeviceList())
			{
	       		if(mDevice.getDeviceType() == 10)
	       		{
	       			if(mDevice.getFathDevIndex() == mKnob.getFathDevIndex())
	       			{
	       				if(mDevice.getSubDeviceType() == 4 || mDevice.getSubDeviceType() == 100)
	       				{
	       					bolret = true;
	       					break;
	       				}
	       			}
	       		}
			}
     	}

   	return bolret;
   }
   
   /**
    * 功能描述：获取该设备下的输出设备列表（不含分组）
    * @param mdDevice
    * @return
    */
    public DeviceList getDeviceListofexceptGroup_output(Device mdDevice) 
    {
         // The getLight methods compare FathDevIndex with FathDevIndex; this method instead takes
         // the type-10 devices whose FathDevIndex equals mdDevice's own DeviceIndex, limited to
         // subtypes below 97. It reads only the cache but still needs an open connection to run.
         if(mDevListForScene != null && mDataBase != null)
      	 {
       	   mDevListForScene.clearAllDevice();
       	   
  		   for(int i = 0; i < mDeviceList.getmDeviceList().size(); i ++)
  		   {
   			    Device  mDevice = mDeviceList.getmDeviceList().get(i);
  	    		if(mDevice.getDeviceType() == 10)
  	    		{
  	    			if(mDevice.getFathDevIndex() == mdDevice.getDeviceIndex())
  	    			{
  	    				if(mDevice.getSubDeviceType() < 97)
  	    				{
  	    					mDevListForScene.pushDevice(mDevice);
  	    				}
  	    			}
  	    		}
  		   }
      	 }
    	
    	return mDevListForScene;
    }
    
    /**
     * 功能描述：获取输出设备列表
     * @return
     */
     public DeviceList getoutputDeviceList() 
     {

     	
     	// Performs no query and returns mDevListForScene as the last method that filled it left
     	// it.
     	return mDevListForScene;
     }
     
     /**
      *  功能描述：获取灯杯设置设备列表
      * @return
      */
     public DeviceList getDeviceListChooseDeviceList() 
     {
    	    // Builds the candidate list from the cache. Types 1, 11 and 8 are always taken. Other
    	    // types are checked in order: IsSwitchTwoAndThree types with a positive subtype, type
    	    // 4 subtype 2, then type 10 with subtypes 1 to 5, 97 to 100, or the listed ones;
    	    // everything else is left out.
    	    if(mDevListForScene != null && mDataBase != null)
    	     {
    	   	   mDevListForScene.clearAllDevice();
    	   	   
    	  	   for(int i = 0; i < mDeviceList.getmDeviceList().size(); i ++)
    	  	   {
    	   			Device  mDevice = mDeviceList.getmDeviceList().get(i);
    	  	    	if( mDevice.getDeviceType() != 1 && mDevice.getDeviceType() != 11 && mDevice.getDeviceType() != 8)
    	  	    	{
    	  	    		if(SysApplication.getInstance().IsSwitchTwoAndThree(mDevice.getDeviceType())
    	  	    				&& mDevice.getSubDeviceType() > 0)
    	  	    		{
    	  	    			mDevListForScene.pushDevice(mDevice);
    	  	    		}
    	  	    		else if(mDevice.getDeviceType() == 4 && mDevice.getSubDeviceType() == 2)
    	  	    		{
    	  	    			mDevListForScene.pushDevice(mDevice);
    	  	    		}
    	  	    		else if(mDevice.getDeviceType() == 10)
    	  	    		{
    	  	    			if(mDevice.getSubDeviceType() >= 1 && mDevice.getSubDeviceType() <= 5)
      	  	 			{
      	  	 				// Example: a type-10 subtype-5 device with ChannelInfo 3 is taken only
      	  	 				// if a sibling of subtype 4 or 100 is cached. With ChannelInfo 2, it
      	  	 				// is taken without that check.
      	  	 				if(mDevice.getSubDeviceType() == 5 && mDevice.getChannelInfo() == 3)
      	  	 				{
      	  	 					if(getLightToningListYesorno(mDevice))
      	  	 					{
      	  	 						mDevListForScene.pushDevice(mDevice);		
      	  	 					}			  	  	 				
      	  	 				}
      	  	 				else
      	  	 				{
      	  	 					mDevListForScene.pushDevice(mDevice);
      	  	 				}  	  	     	  				
      	  	 			}
      	  	 			else if(mDevice.getSubDeviceType() >= 97 && mDevice.getSubDeviceType() <= 100)
      	  	 			{
      	  	 				mDevListForScene.pushDevice(mDevice);
      	  	 			}
    	  	    			else if(mDevice.getSubDeviceType() == 15 || mDevice.getSubDeviceType() == 111
    	  	    					|| mDevice.getSubDeviceType() == 14 || mDevice.getSubDeviceType() == 110 || mDevice.getSubDeviceType() == 22
    	  	    					|| mDevice.getSubDeviceType() == 53 || mDevice.getSubDeviceType() == 54 || mDevice.getSubDeviceType() == 149
    	  	    					|| mDevice.getSubDeviceType() == 150)
    	  	    			{
    	  	    				mDevListForScene.pushDevice(mDevice);
    	  	    			}
    	  	    		}
    	  	    	}
    	  	    	else
    	  	    	{
    	  	    		mDevListForScene.pushDevice(mDevice);
    	  	    	}
    	  	   }
    	     }
    	     
    	     return mDevListForScene;
     }
        
    /**
     * 功能描述：添加情景
     * @param scene
     * @return
     */
    public boolean addScene(Scene scene) 
    {
    	boolean boolSTate = true;

		try{		
			if(mDataBase != null) 
			{    
				Cursor cursor;
				   
				// Inserts five columns: null for the index, the name, 0, 0 and null. getSceneList
				// reads only the first two.
				mDataBase.execSQL("INSERT INTO SceneInfoTable VALUES(?,?,?,?,?)",		
				   	   new Object[]{null, scene.getSceneName(), 0, 0, null});	
				
				// As in addDevice, the largest SceneInfoIndex is taken as the new scene's index.
				// The scene is not added to mSceneList, so callers see it in the cached list only
				// after getSceneList reloads it.
				cursor = mDataBase.rawQuery("SELECT * FROM SceneInfoTable ORDER BY " +
					                                 "SceneInfoIndex" + " DESC LIMIT 1;", null);	
				cursor.moveToFirst();
				short sIndex = cursor.getShort(0);
				scene.setSceneInfoIndex(sIndex); //设置本次情景的索引号；	
				
				cursor.close();
			}
			else
			{
				boolSTate = false;
			}
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
			boolSTate = false;
		}		

    	
    	return boolSTate;
    }
    
    /**
     * 功能描述：删除情景 
     * @param mScene
     * @return
     */
    public boolean deleteScene(Scene mScene)
    {
    	boolean boolSTate = true;

		try{
			if(mDataBase != null) 
			{    
				// Deletes the scene row first and then its device links. With no transaction, a
				// failure in the second statement leaves the scene removed but its links in place,
				// and false is returned.
				mDataBase.execSQL("DELETE FROM SceneInfoTable WHERE SceneInfoIndex = ?",
						new Object[] { mScene.getSceneInfoIndex() });	
				
				mDataBase.execSQL("DELETE FROM SceneDeviceTable WHERE SceneInfoIndex = ?",
						new Object[] { mScene.getSceneInfoIndex() });	
			}
			else
			{
				boolSTate = false;
			}
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
			boolSTate = false; 
		}
    	
    	return boolSTate;
    }
    
    /**
     * 功能描述：删除所有情景
     * @return
     */
    public boolean deleteAllScene()
    {
    	boolean boolSTate = true;

		try{
			if(mDataBase != null) 
			{    
				// Empties both scene tables. mSceneList is not touched, so it keeps its old
				// entries until getSceneList runs.
				mDataBase.execSQL("DELETE FROM SceneInfoTable");							

				mDataBase.execSQL("DELETE FROM SceneDeviceTable");	
			}
			else
			{
				boolSTate = false;
			}
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
			boolSTate = false; 
		}
    	
    	return boolSTate;
    }
    
    /**
     * 功能描述：更新情景信息 
     * @param scene
     * @return
     */
    public boolean updateScene(Scene scene) 
    {
    	boolean boolSTate = true;
    			
		try{
			if(mDataBase != null) 
			{    
				// Only the name changes, and only in the table; cached Scene objects keep their
				// old name until reloaded.
				mDataBase.execSQL("Update SceneInfoTable SET SceneName = ? WHERE SceneInfoIndex = ?", 
		                new Object[]{scene.getSceneName(),scene.getSceneInfoIndex()});
			}
			else
			{
				boolSTate = false;
			}
		}
		catch (SQLException ex)
		{
		    ex.printStackTrace();
		    boolSTate = false; 
		}

    	return boolSTate; 
    }
    
    /**
     * 功能描述：获取情景列表 
     * @return
     */
    public SceneList getSceneList() 
    {
    	 // Refills the same mSceneList object from SceneInfoTable, reading only the index and
    	 // name. With no open connection, the emptied list is returned; null comes back only when
    	 // rawQuery gives no cursor. mSceneList is read before any null test, so getInstance must
    	 // have run since the last UnInit.
    	 if(mSceneList.getSceneArrayList().size() > 0)
    	{
    		mSceneList.getSceneArrayList().clear();
    	}
    	
    	if(mDataBase != null)
    	{
	    	Cursor cursor = mDataBase.rawQuery("SELECT * FROM SceneInfoTable", null);
	    	
		    if(cursor != null)
		    {
			    cursor.moveToFirst();
			
			    while(!cursor.isAfterLast())
			    {
				    Scene  pScene = new Scene();
				    pScene.setSceneInfoIndex(cursor.getShort(0));
				    pScene.setSceneName(cursor.getString(1));
				    mSceneList.pushScene(pScene);
				    cursor.moveToNext();
			    }
			    cursor.close();
		    }
		    else
		    {
		    	return null;
		    }
    	}
    	
    	return mSceneList;
    }
    
    /**
     * 功能描述：获取所有情景列表
     * @return
     */
    public SceneList getAllSceneList() 
    {
    	 // Returns the cache without a query. Only getSceneList fills it.
    	 return mSceneList;
    }
    
    /**
     * 功能描述：删除情景设备MAC对应表
     * @param mScene
     */
    public boolean deleteSceneDeviceForScene(Scene mScene) 
    {
    	boolean boolSTate = true;
    	
		// No try block here, so an SQLException from execSQL reaches the caller. Removes every
		// device link of the scene but keeps the scene row.
		if(mDataBase != null) 
		{    
			mDataBase.execSQL("DELETE FROM SceneDeviceTable WHERE SceneInfoIndex = ?",
					new Object[] { mScene.getSceneInfoIndex()});	
		}
		else
		{
			boolSTate = false;
		}
		 	
    	return boolSTate;
    }
    
    /**
     * 功能描述：删除情景设备MAC对应表
     * @param deviceIndex
     */
    public boolean deleteSceneDeviceForDevice(short deviceIndex) 
    {
    	boolean boolSTate = true;
    	
		// deleteDevice calls this for each removed device, and its catch turns an SQLException
		// into a false result.
		if(mDataBase != null) 
		{    
			mDataBase.execSQL("DELETE FROM SceneDeviceTable WHERE DeviceIndex = ?",
					new Object[] { deviceIndex});	
		}
		else
		{
			boolSTate = false;
		}
		 	
    	return boolSTate;
    }
    
    /**
     * 功能描述：添加情景设备MAC对应表
     * @param mScene
     * @param mDevice
     */
    public boolean AddSceneDevice(Scene mScene, Device mDevice) 
    {
    	boolean boolSTate = true;

		if(mDataBase != null) 
		{    
			// No exception handling here, so an SQLException reaches the caller. The values are:
			// row id (assigned), scene index, device index, scene params, colour position packed 4
			// bytes per int, 0, 0, null.
			mDataBase.execSQL("INSERT INTO SceneDeviceTable VALUES(?,?,?,?,?,?,?,?)",		
			   	   new Object[]{null, mScene.getSceneInfoIndex(), mDevice.getDeviceIndex(), mDevice.getSceneParams(),
					   IntarrayToBytearray(mDevice.getColorPositionForScene()),
					   0, 0, null});	
			
		}
		else
		{
			boolSTate = false;
		}
    	
    	return boolSTate;
    }
    
    /**
     * 功能描述：获取设备在情景中的位置信息
     * @param mDevice
     * @param mScene
     */
    public int [] getScenePosofDevice(Device mDevice, Scene mScene) 
    {
    	// Defaults to four zeros, returned when the scene is null, the connection is closed or no
    	// link row exists. Otherwise the stored blob sets the length: 16 bytes give four ints, and
    	// 6 bytes give one int with the last two bytes dropped.
    	int []ColorPosition = new int [4];

    	if(mScene != null && mDataBase != null)
    	{
    		String []selectionArgs={String.valueOf(mDevice.getDeviceIndex()),String.valueOf(mScene.getSceneInfoIndex())};
	    	Cursor cursor = mDataBase.rawQuery(
	    			    "SELECT DevColorPosition FROM SceneDeviceTable WHERE DeviceIndex = ? AND SceneInfoIndex = ?", selectionArgs);	
	
		    if(cursor != null)
		    {
			    cursor.moveToFirst();
			
			    if(!cursor.isAfterLast())
			    {			    	
			    	ColorPosition = BytearrayToIntarray(cursor.getBlob(0));
			    }
			    
			    cursor.close();
		    }
    	}
    	
    	return ColorPosition;
    }
    
    /**
     * 功能描述：获取设备在情景中的色牌色温信息
     * @param devind
     * @param sceneind
     */
    public byte[] getScenelightingofDevice(int devind, int sceneind) 
    {
    	// Defaults to ten zero bytes, returned when either index is 0 or less, the connection is
    	// closed or no link row exists. A found DevStatic blob is returned as stored, so its
    	// length is whatever was written there.
    	byte []SceneParams = new byte [10];
    	
    	if(sceneind > 0 && devind > 0)
    	{
    	   	if(mDataBase != null) 
    		{
	    		String []selectionArgs={String.valueOf(devind),String.valueOf(sceneind)};
	    		Cursor  cursor = mDataBase.rawQuery(
	    				"SELECT DevStatic FROM SceneDeviceTable WHERE DeviceIndex = ? AND SceneInfoIndex = ?", selectionArgs);	
	
		        if(cursor != null)
		        {
			        cursor.moveToFirst();	
			
			        if(!cursor.isAfterLast())
			        {			    	
			        	SceneParams = cursor.getBlob(0);
			        }
			    
			        cursor.close();
		        }
		    }
    	}
    		    
    	return SceneParams;
    }
    
    /**
     * 功能描述：编辑模式 针对组要添加或者取消的设备   添加分组设备对应表 
     * @param GroupDevice
     * @param mDevice
     */
    public void AddGroupDeviceData_AddGroup(Device GroupDevice,Device mDevice)
    {
    	try 
    	{
    		if(mDataBase != null) 
    		{    
    			// Inserts one link row (null, group index, member index) without checking for an
    			// existing pair; IsDeviceInGroup can test first. Any exception is printed and
    			// dropped, and with no return value the caller can't tell that it failed.
    			mDataBase.execSQL("INSERT INTO GroupDeviceTable VALUES(?,?,?)",		
    			   	   new Object[]{null, GroupDevice.getDeviceIndex(),mDevice.getDeviceIndex()});	
    			
    		}
    	} 
    	catch (Exception e)
    	{
			e.printStackTrace();
		}
    }
    
   
    public DeviceList getDeviceOfGroup(Device GroupDevice) 
    {
        try 
    	{
	         // Returns the full device rows linked to the group in GroupDeviceTable, without the
	         // FathDevIndex filter the getLight methods use. After an exception, the list holds
	         // whatever was pushed before it.
	         if(mDevListForScene != null && mDataBase != null)
	      	 {
	        	mDevListForScene.clearAllDevice();
	        	
	        	String []selectionArgs={String.valueOf(GroupDevice.getDeviceIndex())};
	        	Cursor cursor = mDataBase.rawQuery(
	        			"SELECT * FROM DeviceInfoTable WHERE DeviceIndex IN (SELECT DeviceIndex FROM " +
	        			    "GroupDeviceTable WHERE GroupInfoIndex = ?);", selectionArgs);
	
	    	    if(cursor != null)
	    	    {
	    		    cursor.moveToFirst();
	    		
	    		    while(!cursor.isAfterLast())
	    		    {			    	
	    			    Device  mDevice = getDeviceinfo(cursor);
	    			    mDevListForScene.pushDevice(mDevice);

	    			    cursor.moveToNext();
	    		    }
	    		    cursor.close();
	    	    }
	      	 }
        } 
        catch (Exception e) 
        {
			e.printStackTrace();
		}
    	
    	return mDevListForScene;
    }
    
    /**
     * 功能描述：判断设备是否已在该分组中
     * @param mDevice 分组设备
     * @param device
     */
    public boolean IsDeviceInGroup(Device mDevice,Device device)
    {
    	boolean boolIshave = false;

		// mDataBase is used without a null test, so DatabaseInit must have run. mDevice is the
		// group and device is the member; one or more link rows give true.
		String []selectionArgs={String.valueOf(mDevice.getDeviceIndex()),String.valueOf(device.getDeviceIndex())};
		Cursor cursor = mDataBase.rawQuery(
				    "SELECT GroupDeviceIndex FROM GroupDeviceTable WHERE GroupInfoIndex = ? AND DeviceIndex = ?", selectionArgs);	

	    if(cursor != null)
	    {
		    cursor.moveToFirst();
		
		    if(!cursor.isAfterLast())
		    {
		    	boolIshave = true;
		    }
		    
		    cursor.close();
	    }
	    
	    return boolIshave;
    }
    
    /**
     * 功能描述：编辑模式 针对从组要添加或者取消的设备   修改分组设备对应表：  boolDel 为 true 时删除，否则添加
     * @param GroupDevice
     * @param mDevice
     * @param boolDel
     */
    public void AddGroupDeviceData_EditGroup(Device GroupDevice,Device mDevice,boolean boolDel)
    {
    	try 
    	{
    		if(mDataBase != null) 
    		{   
    			if(boolDel)
    			{
    				// Deleting by the pair removes every row for it, duplicates included, while
    				// adding inserts exactly one more row.
    				mDataBase.execSQL("DELETE FROM GroupDeviceTable WHERE GroupInfoIndex = ? AND DeviceIndex = ?",
    						new Object[]{GroupDevice.getDeviceIndex(), mDevice.getDeviceIndex()});
    			}
    			else
    			{
	    			mDataBase.execSQL("INSERT INTO GroupDeviceTable VALUES(?,?,?)",		
	    			   	   new Object[]{null, GroupDevice.getDeviceIndex(),mDevice.getDeviceIndex()});	
    			}
    			
    		}
    	} 
    	catch (Exception e)
    	{
			e.printStackTrace();
		}
    }
    
    public void DelGroupOfmDevice(Device mDevice)
    {
    	try 
    	{
    		if(mDataBase != null) 
    		{
    			// Removes the device as a member of every group, but rows where it is the group
    			// stay. The knob cleanup below runs outside the try, so it runs even if this
    			// delete failed, and its own exceptions reach the caller.
    			mDataBase.execSQL("DELETE FROM GroupDeviceTable WHERE DeviceIndex = ?",
						new Object[]{mDevice.getDeviceIndex()});
    			 
    		}
    	} 
    	catch (Exception e)
    	{
		}
    	
    	deleteDeviceOfCurrKnob(mDevice);
    }
    
    /**
     * 功能描述：删除分组设备对应表   
     * @param devindex
     */
    public void DeleteGroupDeviceData(short devindex)
    {
    	try 
    	{
    		if(mDataBase != null) 
    		{
    			// Matches the index in either column, so both a group's own member list and the
    			// device's membership in other groups are removed. Exceptions are silently
    			// discarded.
    			mDataBase.execSQL("DELETE FROM GroupDeviceTable WHERE GroupInfoIndex = ? OR DeviceIndex = ?",
						new Object[]{devindex, devindex});
    			 
    		}
    	} 
    	catch (Exception e)
    	{
		}
    }
    
    /**
     * 功能描述：获取索引（低24位）
     * @param postindex
     * @return
     */
    public int GetPostIndex(int postindex)
    {
    	// Example: 0x03000015 gives 0x15, which is 21.
    	return (postindex & 0xffffff);
    }
    
    /**
     * 功能描述：获取通道信息（高8位）
     * @param postindex
     * @return   返回通道信息
     */
    public int GetPostInchannel(int postindex)
    {    	
    	// The shift is arithmetic, so a channel byte of 128 or more comes back negative:
    	// 0x83000015 gives -125, not 131.
    	return (postindex >> 24);
    }
    
    public int SetPostIndex(int postindex, byte channinfo)
    {          	
    	// Masking with 0xff keeps a negative byte from spreading sign bits over the index.
    	// Example: index 21 and channel 3 give 0x03000015, which is 50331669. Any bits of
    	// postindex above the low 24 are replaced.
    	int devindex = (channinfo & 0xff) << 24;
    	postindex = (postindex & 0xffffff) | devindex;
    	
    	return postindex;
    }
    
    /**
     * 功能描述：添加旋钮设备对应表 
     * @param mknob
     * @param channinfo
     * @param deviceindex
     */
    public boolean AddKnobDeviceTable(Device mknob, byte channinfo, short deviceindex)
    {
    	boolean boolSTate = true;

		if(mDataBase != null) 
		{    
			int mknobindex;
			
			// This subtype list (6, 72, 43, 64, 44, 7 with channel info 3, 83, 63) must stay the
			// same as the lists in DelKnobDeviceTable, SelectKnobDeviceTable,
			// deleteDeviceOfCurrKnob and getDeviceOfKnob. Otherwise rows are written with one key
			// and looked up with another.
			if(mknob.getSubDeviceType() == 6 || mknob.getSubDeviceType() == 72){
				mknobindex = SetPostIndex(mknob.getDeviceIndex(), channinfo);
			}
			else if(mknob.getSubDeviceType() == 43 || mknob.getSubDeviceType() == 64){
				mknobindex = SetPostIndex(mknob.getDeviceIndex(), channinfo);
			}
			else if (mknob.getSubDeviceType() == 44){
				mknobindex = SetPostIndex(mknob.getDeviceIndex(), channinfo);
			}else	if(mknob.getSubDeviceType() == 7 && mknob.getChannelInfo() == 3)
			{
				mknobindex = SetPostIndex(mknob.getDeviceIndex(), channinfo);
			}

			else if (mknob.getSubDeviceType() == 83 || mknob.getSubDeviceType() == 63)
			{
				mknobindex = SetPostIndex(mknob.getDeviceIndex(), channinfo);
			}
			else
			{
				// Other knobs key their rows by their plain DeviceIndex, and channinfo is ignored.
				mknobindex = mknob.getDeviceIndex();
			}
			
			// No duplicate check is made; SelectKnobDeviceTable reports whether the pair already
			// exists.
			mDataBase.execSQL("INSERT INTO KnobDeviceTable VALUES(?,?,?)",		
		   	   new Object[]{null, mknobindex,deviceindex});	
		}
		else
		{
			boolSTate = false;
		}

    	return boolSTate;
    }
    
    /**
     * 功能描述：删除旋钮设备对应表
     * @param mknob
     * @param channinfo
     * @param deviceindex
     */
    public boolean DelKnobDeviceTable(Device mknob, byte channinfo, short deviceindex)
    {
    	boolean boolSTate = true;

    	// && binds tighter than ||, so the ChannelInfo test applies to subtype 7 only; the other
    	// listed subtypes use the channel key regardless of ChannelInfo. The key is built as in
    	// AddKnobDeviceTable, so a row is removed only when both channel and device match what was
    	// added.
    	if(mknob.getSubDeviceType() == 7 && mknob.getChannelInfo() == 3 ||  mknob.getSubDeviceType() == 6 || 
    			mknob.getSubDeviceType() == 43 || mknob.getSubDeviceType() == 44 || mknob.getSubDeviceType() == 83 
    			|| mknob.getSubDeviceType() == 63 || mknob.getSubDeviceType() == 64 || mknob.getSubDeviceType() == 72)
		{
    		if(mDataBase != null) 
    		{    
    			int mknobindex = SetPostIndex(mknob.getDeviceIndex(), channinfo);
    			mDataBase.execSQL("DELETE FROM KnobDeviceTable WHERE KnobIndex = ? AND DeviceIndex = ?",
    					new Object[] { mknobindex, deviceindex});
    		}
    		else
    		{
    			boolSTate = false;
    		}
		}
    	else
    	{
    		if(mDataBase != null) 
    		{    
    			mDataBase.execSQL("DELETE FROM KnobDeviceTable WHERE KnobIndex = ? AND DeviceIndex = ?",
    					new Object[] { mknob.getDeviceIndex(), deviceindex});	
    		}
    		else
    		{
    			boolSTate = false;
    		}
    	}
		 	
    	return boolSTate;
    }
    
    /**
     * 功能描述：针对设备旋钮时，判断是否保存过对应信息，即是否已经存在，
     * @param mknob
     * @param channinfo
     * @param deviceindex
     */
    public boolean SelectKnobDeviceTable(Device mknob, byte channinfo, short deviceindex)
    {
    	boolean boolIshave = false;
    	
    	int mknobindex;
    	
		// Uses the same key rule as AddKnobDeviceTable. mDataBase is used without a null test
		// below, so DatabaseInit must have run.
		if(mknob.getSubDeviceType() == 7 && mknob.getChannelInfo() == 3 || mknob.getSubDeviceType() == 6 || 
				mknob.getSubDeviceType() == 43 || mknob.getSubDeviceType() == 44 || mknob.getSubDeviceType() == 83 
				|| mknob.getSubDeviceType() == 63 ||  mknob.getSubDeviceType() == 64  || mknob.getSubDeviceType() == 72){
			mknobindex = SetPostIndex(mknob.getDeviceIndex(), channinfo);
		}
		else
		{
			mknobindex = mknob.getDeviceIndex();
		}

		
    	String []selectionArgs={String.valueOf(mknobindex),String.valueOf(deviceindex)};
		Cursor cursor = mDataBase.rawQuery(
				    "SELECT * FROM KnobDeviceTable WHERE KnobIndex = ? AND DeviceIndex = ?", selectionArgs);	

	    if(cursor != null)
	    {
		    cursor.moveToFirst();
		
		    if(!cursor.isAfterLast())
		    {
		    	boolIshave = true;
		    }
		    
		    cursor.close();
	    }
	    
	    return boolIshave;
    }
    
    /**
     * 功能描述：请选择设备删除，    删除当前旋钮对应的所有设备，在删除设备时，相对应的设备旋钮也被删除！！！
     * @param mknob
     */
    public boolean deleteDeviceOfCurrKnob(Device mknob)
    {  	
    	boolean boolSTate = true;

    	if(mDataBase != null)
		{
			// For channel-keyed knobs a plain KnobIndex match would miss rows, so every row is
			// read and its KnobIndex in column 1 is compared on the low 24 bits only. Example:
			// knob 21 with rows keyed 0x01000015 and 0x02000015 loses both. Only rows keyed by
			// this knob go; rows naming it as the DeviceIndex stay.
			if(mknob.getSubDeviceType() == 7 && mknob.getChannelInfo() == 3 || mknob.getSubDeviceType() == 6 || 
					mknob.getSubDeviceType() == 43 || mknob.getSubDeviceType() == 44 || mknob.getSubDeviceType() == 83 
					|| mknob.getSubDeviceType() == 63 || mknob.getSubDeviceType() == 64 || mknob.getSubDeviceType() == 72){
				if(mDataBase != null)
				{
					   Cursor cursor = mDataBase.rawQuery("SELECT * FROM KnobDeviceTable", null);	
				    	
				    if(cursor != null)
				    {
					    cursor.moveToFirst();
					
					    while(!cursor.isAfterLast())
					    {		  
					    	int knobin = GetPostIndex(cursor.getInt(1));
					    	if(knobin == mknob.getDeviceIndex())
					    	{
								mDataBase.execSQL("DELETE FROM KnobDeviceTable WHERE KnobIndex = ?",
										new Object[]{cursor.getInt(1)});
					    	}
					    	cursor.moveToNext();
					    }
					    cursor.close();
				    }
				}
				else
				{
					boolSTate = false;
				}
			}
			else
			{
				// Other devices lose both the rows where they are the knob and the rows where they
				// are the controlled device. This is how deleteDevice detaches an ordinary device
				// from every knob.
				mDataBase.execSQL("DELETE FROM KnobDeviceTable WHERE KnobIndex = ? OR DeviceIndex = ?",
						new Object[]{mknob.getDeviceIndex(), mknob.getDeviceIndex()});
			}			
		}
		else
		{
			boolSTate = false;
		}

    	return boolSTate;
    }
    
    /**
     * 功能描述：获取当前旋钮对应的所有设备 
     * @param mKnob
     * @return
     */
    public DeviceList getDeviceOfKnob(Device mKnob, int chann)
    {    	 
    	 // Builds the same key as AddKnobDeviceTable from chann, which is cast to a byte, so 258
    	 // becomes channel 2. Linked device rows are kept only if they share the knob's
    	 // FathDevIndex.
    	 if(mDevListForScene != null && mDataBase != null)
      	 {
        	mDevListForScene.getmDeviceList().clear();    	
        	int mknobindex = mKnob.getDeviceIndex();
       	
        	if(mKnob.getSubDeviceType() == 7 && mKnob.getChannelInfo() == 3 || mKnob.getSubDeviceType() == 6 || 
        			mKnob.getSubDeviceType() == 43 || mKnob.getSubDeviceType() == 44 || mKnob.getSubDeviceType() == 83 
        			|| mKnob.getSubDeviceType() == 63 || mKnob.getSubDeviceType() == 64 || mKnob.getSubDeviceType() == 72)
        	{
        		mknobindex = SetPostIndex(mKnob.getDeviceIndex(), (byte) chann);
        	}
        	
        	String []selectionArgs={String.valueOf(mknobindex)};
        	Cursor cursor = mDataBase.rawQuery(
        			"SELECT * FROM DeviceInfoTable WHERE DeviceIndex IN (SELECT DeviceIndex FROM " +
        			    "KnobDeviceTable WHERE KnobIndex = ?);", selectionArgs);

    	    if(cursor != null)
    	    {
    		    cursor.moveToFirst();
    		
    		    while(!cursor.isAfterLast())
    		    {			    	
    			    Device  mDevice = getDeviceinfo(cursor);

    			    if( mKnob.getFathDevIndex() == mDevice.getFathDevIndex())
    			    {
    			    	mDevListForScene.pushDevice(mDevice);
    			    }

    			    cursor.moveToNext();
    		    }
    		    cursor.close();
    	    }
      	 }
    	
    	return mDevListForScene;
    }
    /**
     * 功能描述：将int数组转换为byte数组 
     * @param intarray int[]型的数组
     * @return         byte[] 型的数组
     */
    private byte[] IntarrayToBytearray(int[] intarray)
    {
    	// Packs big-endian, four bytes per int: 0x00FF0A01 becomes 0x00, 0xFF, 0x0A, 0x01. An
    	// empty array gives an empty blob.
    	byte[] bytearray = new byte[intarray.length * 4];

    	for(int i = 0; i < intarray.length; i++) 
    	{
    		bytearray[4*i + 0] = (byte) ((intarray[i] >> 24));
    		bytearray[4*i + 1] = (byte) ((intarray[i] >> 16) & 0x00ff);
    		bytearray[4*i + 2] = (byte) ((intarray[i] >> 8 ) & 0x00ff);
    		bytearray[4*i + 3] = (byte) ((intarray[i]      ) & 0x00ff);
    	}
    	 
        return bytearray;
    }
    
    /**
     * 功能描述：将byte数组转换为int数组
     * @param bytearray byte[]类型的数组
     * @return          int[]型的数组
     */
    private int[] BytearrayToIntarray(byte[] bytearray)
    {
    	// The inverse of IntarrayToBytearray: it yields length/4 ints and ignores any trailing
    	// bytes beyond a multiple of 4. Example: the bytes 0, 0, 1, 2 give 258.
    	int[] intarray = new int[bytearray.length / 4];
    	byte[] data = new byte[4];
    	

    	for(int i = 0; i < intarray.length; i++) 
    	{
    	    System.arraycopy(bytearray, 4*i, data, 0, 4);
    	    
    	    int iData = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
    	    intarray[i] = iData;
    	}
    	 
        return intarray;
    }
}
