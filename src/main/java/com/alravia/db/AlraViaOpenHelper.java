/*
 * Defines the schema: a user table for device names and addresses, and an incense table for timer
 * entries, each with an autoincrement id. Android calls onCreate once, when a missing database
 * file is first opened. It calls onUpgrade when the requested version is higher than the stored
 * one, and onUpgrade here runs no statements.
 */
package com.alravia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AlraViaOpenHelper extends SQLiteOpenHelper{
	 /**
     * user表建表语句
     */
    public static final String CREATE_USER = "create table user("
            					+"id integer primary key autoincrement,"
            					+ "name text,"
            					+ "mDeviceAddress text)";
    
    /**
     * incense表建表语句
     */
    public static final String CREATE_INCENSE = "create table incense("
    	+"id integer primary key autoincrement,"
            					+ "deviceId integer,"
            					+ "user_mode integer,"
            					+"start_week text,"
        						+ "start_time text,"
        						+ "end_time text,"
            					+ "status integer,"
            					+ "end_week text)";
	public AlraViaOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_USER);		
		db.execSQL(CREATE_INCENSE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
