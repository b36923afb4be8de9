/*
 * Gives the app one shared read-write handle on the mms.db file of the com.sec.mms package, whose
 * directory depends on the device model type. setModelType chooses that type from a model name,
 * and open, setPermission and close all derive their paths from it, so it has to be set before
 * open; until then the S1 path is used. open loosens file permissions with RootManager shell
 * commands, pauses, then opens the file; close restores tighter permissions and drops the handle.
 * The query, update, insert, delete and raw SQL methods forward directly to the open database.
 */
package com.pribedex.shreG.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.pribedex.shreG.util.Log;
import com.pribedex.shreG.util.RootManager;

public class DBManager {
	/**
	 * Model names recognised by setModelType; the M name maps to the S2 type.
	 */
	public static final String MODEL_S1_NAME	= "SHW-M110S";
	public static final String MODEL_S2_NAME	= "SHW-M250S";
	public static final String	MODEL_M_NAME	= "SHW-M340S";
	
	/**
	 * Directory paths end in '/', since callers append file names directly.
	 */
	public static final String DATABASE_PATH_S1		= "/dbdata/databases/com.sec.mms/";
	public static final String DATABASE_PATH_S2		= "/data/data/com.sec.mms/databases/";
	public static final String MMSDATA				= "/data/data/com.sec.mms/mmsdata";
	public static final int    MODEL_TYPE_S1		= 1;
	public static final int    MODEL_TYPE_S2		= 2;
	
	private SQLiteDatabase mSQLiteDatabase			= null;
	private int   mModelType						= MODEL_TYPE_S1;
	
	private static DBManager mInstance	= null;
	static {
		if (mInstance == null) {
			mInstance = new DBManager();
		}
	}

	private DBManager() {
	}
	
	public static DBManager getInstance() {
		return mInstance;
	}
	
	public int getModelType() {
		return mModelType;
	}

	/**
	 * Exact, case-sensitive match; an unrecognised name returns false and keeps the current type.
	 */
	public boolean setModelType(String modelName) {
		boolean isKnown = true;
		Log.e("Model Name = " + modelName);
		if(MODEL_S2_NAME.equals(modelName) || MODEL_M_NAME.equals(modelName)) {
			mModelType = MODEL_TYPE_S2;
		} else if(MODEL_S1_NAME.equals(modelName)) {
			mModelType = MODEL_TYPE_S1;
		} else {
			isKnown = false;
		}
		
		return isKnown;
	}

	private String getDBPath() {
		if(isS1()) {
			return DATABASE_PATH_S1;
		}
		
		return DATABASE_PATH_S2;
	}
	
	private boolean isS1() {
		if(mModelType == MODEL_TYPE_S1) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * true sets the directory and both files to 777; false sets the directory to 771 and the files
	 * to 660. The result is whatever RootManager.cmd reports for the three commands.
	 */
	public boolean setPermission(boolean bEnable) {
		String cmd[] = new String[3];
		
		if (!bEnable) {
			cmd[0] = "chmod 771 " + getDBPath() + "\n";
			cmd[1] = "chmod 660 " + getDBPath() + "mms.db\n";
			cmd[2] = "chmod 660 " + getDBPath() + "mms.db-journal\n";
		} else {
			cmd[0] = "chmod 777 " + getDBPath() + "\n";
			cmd[1] = "chmod 777 " + getDBPath() + "mms.db-journal\n";
			cmd[2] = "chmod 777 " + getDBPath() + "mms.db\n";
		}

		Log.v(cmd[0]);
		Log.v(cmd[1]);
		Log.v(cmd[2]);
		
		return RootManager.cmd(cmd);
	}
	
	public boolean open(Context context) {
		try {
			if (isOpened()) {
				return true;
			}

			// The chmod result is not checked; if the file stays unreadable, openDatabase throws
			// and open returns false.
			setPermission(true);
			SystemClock.sleep(200);
			// Throws NameNotFoundException when that package is absent, so open returns false
			// before any file is opened.
			context.createPackageContext("com.sec.mms", 0);
			mSQLiteDatabase = SQLiteDatabase.openDatabase(getDBPath() + "mms.db", null, SQLiteDatabase.OPEN_READWRITE);
			Log.e("DBManager isOpened() = " + isOpened());
			
			return isOpened();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public boolean isOpened() {
		// False before open and after close, since close nulls the field.
		return mSQLiteDatabase == null ? false : mSQLiteDatabase.isOpen();
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		// These forwarders need a successful open first; before it or after close the handle is
		// null.
		return mSQLiteDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return mSQLiteDatabase.update(table, values, whereClause, whereArgs);
	}

	public long insert(String table, ContentValues values) { // return new row's id
		// insertOrThrow raises SQLException on failure instead of returning -1.
		return mSQLiteDatabase.insertOrThrow(table, null, values);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return mSQLiteDatabase.delete(table, whereClause, whereArgs);
	}
	
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return mSQLiteDatabase.rawQuery(sql, selectionArgs);
	}
	
	/**
	 * Same name as the cursor overload, but runs a statement that returns no rows.
	 */
	public void rawQuery(String sql) {
		mSQLiteDatabase.execSQL(sql);
	}

	public void close() {
		// Permissions are reset even when the database was never opened.
		setPermission(false);
		if (mSQLiteDatabase != null && mSQLiteDatabase.isOpen()) {
			mSQLiteDatabase.close();
			mSQLiteDatabase = null;
		}
	}
	
}
