/*
 * Keeps the app's boolean and int settings in one private preferences file, behind one shared
 * instance that getInstance makes again when handed a different application context. A missing key
 * reads as false or 0.
 */
package com.ValteNor.activity.action;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置存储 (SharedPreferences).
 */
public class DataStorage {

	private static final String PREFS_NAME = "ValteNor";
	private static DataStorage mInstance = null;
	private final Context mContext;
	private final SharedPreferences mPreferences;

	private DataStorage(Context context) {
		mContext = context.getApplicationContext();
		mPreferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized DataStorage getInstance(Context context) {
		if (mInstance == null || mInstance.mContext != context.getApplicationContext()) {
			mInstance = new DataStorage(context);
		}
		return mInstance;
	}

	public boolean getBoolean(String key) {
		return mPreferences.getBoolean(key, false);
	}

	public void putBoolean(String key, boolean value) {
		// commit writes before returning, so a get right after sees the new value.
		mPreferences.edit().putBoolean(key, value).commit();
	}

	public int getInt(String key) {
		return mPreferences.getInt(key, 0);
	}

	public void putInt(String key, int value) {
		mPreferences.edit().putInt(key, value).commit();
	}
}
