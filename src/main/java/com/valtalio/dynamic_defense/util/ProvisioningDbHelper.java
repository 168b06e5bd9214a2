package com.valtalio.dynamic_defense.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ProvisioningDbHelper extends SQLiteOpenHelper {
	/**
	 * onUpgrade and onDowngrade do nothing, so a schema change under a new version needs code
	 * there to take effect.
	 */
	public static final int DB_VERSION = 1;
	/**
	 * ProvisioningManager.deleteDatabase locates the file through this name.
	 */
	public static final String DB_NAME = "Provisioning.db";
		
	public static final String PACKAGE_TABLE_NAME = "packages";
	public static final String PACKAGE_COLUMN_ID = "_id";
	public static final String PACKAGE_COLUMN_PACKAGE = "package";
	
	public static final String SQL_CREATE_PACKAGES = "CREATE TABLE " + PACKAGE_TABLE_NAME + " ("
			+ PACKAGE_COLUMN_ID + " INTEGER PRIMARY KEY, "
			+ PACKAGE_COLUMN_PACKAGE + " TEXT)";
	
	public static final String FILES_TABLE_NAME = "files";
	public static final String FILES_COLUMN_ID = "_id";
	public static final String FILES_COLUMN_FILE = "file";
	
	public static final String SQL_CREATE_FILES = "CREATE TABLE " + FILES_TABLE_NAME + " ("
			+ FILES_COLUMN_ID + " INTEGER PRIMARY KEY, "
			+ FILES_COLUMN_FILE + " TEXT)";

	public ProvisioningDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_PACKAGES);
		db.execSQL(SQL_CREATE_FILES);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		return;
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		return;
	}

}
