/*
 * Creates the app's five SQLite tables and rebuilds them when the version changes.
 * SQLiteOpenHelper calls onCreate when the database file is new and onUpgrade when the stored
 * version is older than DATABASE_VERSION, so raising that constant wipes every stored row.
 */
package com.soldavel.hls.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldavel.hls.datadeal.iWiFisConstants;

/**
 * 数据库的创建与升级. The column order is the one DatabaseManager's INSERTs and cursor reads use.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	public DataBaseHelper(Context context, String name, String srcName) {
		// A null factory selects SQLite's default cursor factory.
		super(context, name, null, iWiFisConstants.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onCreate run again from onUpgrade without failing; the first column
		// of each table is an autoincrementing row id.
		db.execSQL("CREATE TABLE IF NOT EXISTS DeviceInfoTable (DeviceIndex INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " SubDeviceType INTEGER, DeviceID INTEGER, FathDevIndex INTEGER, DevStatic BLOB, MacAddress BLOB,"
				+ " DeviceName TEXT, DeviceType INTEGER, ChannelInfo INTEGER, OpenSearch INTEGER,"
				+ " OpenRemoteControl INTEGER, ImgIndex INTEGER, ColorPosition BLOB, SSID BLOB, IP BLOB, IDN BLOB,"
				+ " Port INTEGER, PassWord BLOB, DeviceAddress INTEGER, ChannelMark INTEGER, Reserve1 INTEGER,"
				+ " Reserve2 INTEGER, Reserve3 BLOB)");
		db.execSQL("CREATE TABLE IF NOT EXISTS SceneInfoTable (SceneInfoIndex INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " SceneName TEXT, Reserve1 INTEGER, Reserve2 INTEGER, Reserve3 BLOB)");
		db.execSQL("CREATE TABLE IF NOT EXISTS SceneDeviceTable (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " SceneInfoIndex INTEGER, DeviceIndex INTEGER, DevStatic BLOB, DevColorPosition BLOB,"
				+ " Reserve1 INTEGER, Reserve2 INTEGER, Reserve3 BLOB)");
		db.execSQL("CREATE TABLE IF NOT EXISTS GroupDeviceTable (GroupDeviceIndex INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " GroupInfoIndex INTEGER, DeviceIndex INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS KnobDeviceTable (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " KnobIndex INTEGER, DeviceIndex INTEGER)");
	}

	/**
	 * An older database is dropped and made again at the current version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : new String[] { "DeviceInfoTable", "SceneInfoTable", "SceneDeviceTable",
				"GroupDeviceTable", "KnobDeviceTable" }) {
			// No foreign keys tie the tables, so the order of dropping does not matter.
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		// Every row is lost; nothing is carried over.
		onCreate(db);
	}
}
