package com.valtalio.dynamic_defense.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.valtalio.dynamic_defense.install.ApkInstaller;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ProvisioningManager {
	private static final String TAG = ProvisioningManager.class.getSimpleName();
	private static ProvisioningManager instance = null;
	
	private ProvisioningDbHelper dbHelper;
	
	private ProvisioningManager(Context context) {
		this.dbHelper = new ProvisioningDbHelper(context);
	}
	
	/**
	 * The first caller's context creates the helper. Later calls reuse it until deleteDatabase
	 * clears the instance.
	 */
	public static ProvisioningManager getInstance(Context context) {
		if (ProvisioningManager.instance == null) {
			ProvisioningManager.instance = new ProvisioningManager(context);
		}
		
		return instance;
	}
	
	/**
	 * Dropping and recreating first makes the table hold exactly the packages installed now, with
	 * no rows left from an earlier snapshot.
	 */
	private void repopulatePackages(Context context) {
		// Clean start.
		dropPackagesTable();
		createPackagesTable();
		
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		
		for (ApplicationInfo info : packages) {
			addPackage(info.packageName);
		}
	}
	
	private void uninstallUnlistedPackages(Context context) {
		// An empty table means no snapshot was taken. Skipping avoids treating every installed
		// package as unlisted.
		if (getPackageCount() == 0) {
			Log.v(TAG, "No package count, skipping.");
			return;
		}
		
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		
		for (ApplicationInfo info : packages) {
			if (!hasPackage(info.packageName)) {
				ApkInstaller.uninstallApp(context, info.packageName, false);
			}
		}
	}
	
	/**
	 * Leaves this object with a null helper, so it must not be used again. Clearing the instance
	 * makes the next getInstance build a new helper.
	 */
	private void deleteDatabase(Context context) {
		dbHelper.close();
		
		dbHelper = null;
		instance = null;
		
		// Uses the same DB_NAME the helper opened, so the path points at the helper's file.
		String dbPath = context.getDatabasePath(ProvisioningDbHelper.DB_NAME).getPath();
				
		File dbFile = new File(dbPath);
		
		if (dbFile.exists()) {
			try {
				dbFile.delete();
			} catch (Exception e) {
				Log.e(TAG, "Failed deleting DB file: " + e.getMessage());
			}
		} else {
			Log.e(TAG, "Could not find DB file.");
		}
	}
	
	// Assumes all files are on sdcard.
	private void repopulateFiles() {
		dropFilesTable();
		createFilesTable();
		
		// A null extension filter with recursion true lists every file under the tree.
		Collection<File> files = FileUtils.listFiles(Environment.getExternalStorageDirectory(), null, true);
		
		for (File file : files) {
			if (!file.isDirectory()) {
				addFile(file.getPath());
			}
		}
	}
	
	private void removeUnlistedFiles() {
		// An empty files table means no snapshot was taken. Skipping prevents deleting every file
		// on the card.
		if (getFileCount() == 0) {
			Log.v(TAG, "No file count, skipping.");
			return;
		}
		
		Collection<File> files = FileUtils.listFiles(Environment.getExternalStorageDirectory(), null, true);
		
		for (File file : files) {
			// Paths must match exactly as getPath returned them during repopulateFiles, or the
			// file counts as unlisted.
			if (!hasFile(file.getPath())) {
				if (!file.isDirectory()) {
					try {
						file.delete();
					} catch (Exception e) {
						Log.e(TAG, "Failed removing file, "  + file.getPath() + ": " + e.getMessage());
					}
				}
		    }
		}
	}
	
	public void dropFilesTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.execSQL("DROP TABLE IF EXISTS " + ProvisioningDbHelper.FILES_TABLE_NAME);
	}
	
	public boolean addFile(String file) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(ProvisioningDbHelper.FILES_COLUMN_FILE, file);
		
		long newRow = db.insert(ProvisioningDbHelper.FILES_TABLE_NAME, null, values);
		
		return newRow >= 0;
	}
	
	public void createFilesTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		
		String createTableSql = ProvisioningDbHelper.SQL_CREATE_FILES;
				
		db.execSQL(createTableSql);
	}
	
	/**
	 * Records the baseline that cleanup later compares against.
	 */
	public void populateDatabase(Context context) {
		repopulatePackages(context);
		repopulateFiles();
	}
	
	public boolean addPackage(String packageName) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(ProvisioningDbHelper.PACKAGE_COLUMN_PACKAGE, packageName);
		
		long newRow = db.insert(ProvisioningDbHelper.PACKAGE_TABLE_NAME, null, values);
		
		return newRow >= 0;
	}
	
	public void dropPackagesTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.execSQL("DROP TABLE IF EXISTS " + ProvisioningDbHelper.PACKAGE_TABLE_NAME);
	}
	
	public void cleanup(Context context) {
		// Both comparisons read the snapshot tables, so they must run before deleteDatabase
		// removes the file.
		uninstallUnlistedPackages(context);
		removeUnlistedFiles();
		deleteDatabase(context);
	}
	
	public boolean hasPackage(String name) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String[] projection = new String[] { ProvisioningDbHelper.PACKAGE_COLUMN_PACKAGE };
		String where = ProvisioningDbHelper.PACKAGE_COLUMN_PACKAGE + " = ?";
		String[] whereArgs = new String[] { name };
		
		// The name is bound as a query argument, so it is never parsed as SQL.
		Cursor c = db.query(ProvisioningDbHelper.PACKAGE_TABLE_NAME, projection, where, whereArgs, null, null, null);
		boolean containsPackage = c.getCount() > 0;
		c.close();
		
		return containsPackage;
	}
	
	public void createPackagesTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String createTableSql = ProvisioningDbHelper.SQL_CREATE_PACKAGES;		
		
		db.execSQL(createTableSql);
	}
	
	public boolean hasFile(String name) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String[] projection = new String[] { ProvisioningDbHelper.FILES_COLUMN_FILE };
		String where = ProvisioningDbHelper.FILES_COLUMN_FILE + " = ?";
		String[] whereArgs = new String[] { name };
		
		Cursor c = db.query(ProvisioningDbHelper.FILES_TABLE_NAME, projection, where, whereArgs, null, null, null);
		boolean containsFile = c.getCount() > 0;
		c.close();
		
		return containsFile;
	}
	
	public int getPackageCount() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// count(*) always yields exactly one row, so moveToFirst and getInt(0) are valid even for
		// an empty table.
		Cursor mCursor = db.rawQuery("select count(*) from " + ProvisioningDbHelper.PACKAGE_TABLE_NAME, null);		
		mCursor.moveToFirst();
		int count = mCursor.getInt(0);
		mCursor.close();
		
		return count;
	}
	
	public int getFileCount() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor mCursor = db.rawQuery("select count(*) from " + ProvisioningDbHelper.FILES_TABLE_NAME, null);		
		mCursor.moveToFirst();
		int count = mCursor.getInt(0);
		mCursor.close();
		
		return count;
	}
}
