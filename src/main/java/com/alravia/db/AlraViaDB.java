/*
 * Stores two kinds of record in a local SQLite database: Bluetooth devices in the user table,
 * keyed by their address, and weekly timer entries in the incense table. Callers get the single
 * instance, pass MoJiBean, BluetoothBean or DeviceBean objects in, and get lists of new beans
 * back. Callers never use the id of a timer entry; they find the entry by its start week, start
 * time and user mode, which deleteSetbean and setStatus match on. The list queries return null
 * rather than an empty list when nothing matches.
 */
package com.alravia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renvoro.bean.BluetoothBean;
import com.alravia.bean.DeviceBean;
import com.alravia.bean.MoJiBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the user and incense tables of moji.db. Each method opens the database through
 * a new AlraViaOpenHelper and stores it in the shared db field, so the methods are synchronized:
 * screens and worker threads call them at the same time.
 */
public class AlraViaDB {

	/**
	 * Every AlraViaOpenHelper built here is given this name and version, so all methods open the
	 * same file at the same schema version.
	 */
	public static final String DB_NAME = "moji.db";
	public static final int VERSION = 1;
	private static AlraViaDB instance;
	/**
	 * Each method puts the connection it opens here and closes it before returning, so no
	 * connection stays open between calls.
	 */
	private SQLiteDatabase db;
	/**
	 * Kept from the first getInstance call and used to build every helper.
	 */
	private Context mcontext;

	private AlraViaDB(Context context) {
		this.mcontext = context;
		AlraViaOpenHelper pHelper = new AlraViaOpenHelper(context, DB_NAME,
				null, VERSION);
		// Opening for writing makes the helper create both tables when the database file does not
		// yet exist.
		db = pHelper.getWritableDatabase();
		// Every method opens its own connection into db, so this first one is closed here.
		db.close();
	}

	/**
	 * Only the first call builds the instance; later calls return it and ignore their context
	 * argument.
	 */
	public synchronized static AlraViaDB getInstance(Context context) {
		if (instance == null) {
			instance = new AlraViaDB(context);
		}
		return instance;
	}

	/**
	 * Copies each bean field into its incense column and inserts a row. insert returns the new row
	 * id, or -1 on failure, so true means a row was added. A null bean inserts nothing and returns
	 * false.
	 */
	public synchronized boolean saveTimer(MoJiBean moJiBean) {
		boolean flag = false;
		if (moJiBean != null) {
			AlraViaOpenHelper pHelper = new AlraViaOpenHelper(mcontext,
					DB_NAME, null, VERSION);
			db = pHelper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			
			values.put("end_time", moJiBean.getEnd_time());
			values.put("end_week", moJiBean.getEnd_week());
			values.put("start_time", moJiBean.getStart_time());
			values.put("start_week", moJiBean.getStart_week());
			values.put("user_mode", moJiBean.getUserMode());
			values.put("status", moJiBean.getStatus());
			
			if ( db.insert("incense", null, values) >0) {
				flag = true;
			}		
			
		}
		db.close();
		return flag;

	}

	/**
	 * Inserts a new user row without looking for an existing address, so two calls with one
	 * address leave two rows, and a later rename by address then changes both.
	 */
	public synchronized void saveName(BluetoothBean bluetoothBean) {
		if (bluetoothBean != null) {
			AlraViaOpenHelper pHelper = new AlraViaOpenHelper(mcontext,
					DB_NAME, null, VERSION);
			db = pHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("name", bluetoothBean.getName());
			values.put("mDeviceAddress", bluetoothBean.getmDeviceAddress());
			Log.i("bluetoothBeanbluetoothBean","111111111");			
			db.insert("user", null, values);
			db.close();
				
		}
	}
	
	/**
	 * Builds one BluetoothBean per user row. The list is created only after moveToFirst succeeds,
	 * so an empty table returns null, not an empty list.
	 */
	public synchronized List<BluetoothBean> LoadName(){
		List<BluetoothBean> bluetoothBeanList = null;
		
		AlraViaOpenHelper pHelper = new AlraViaOpenHelper(mcontext,
				DB_NAME, null, VERSION);
		db = pHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from user", null);
		if (cursor.moveToFirst()) {
			bluetoothBeanList = new ArrayList<BluetoothBean>();
			do {	
				BluetoothBean bluetoothBean = new BluetoothBean();
				bluetoothBean.setName(cursor.getString(cursor
						.getColumnIndex("name")));
				bluetoothBean.setmDeviceAddress(cursor.getString(cursor
						.getColumnIndex("mDeviceAddress")));
				bluetoothBeanList.add(bluetoothBean);
				
				
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		
		return bluetoothBeanList;
		
		
		
	}

	/**
	 * 修改蓝牙信息
	 * 
	 * @param bluetoothBean
	 */
	public synchronized void updateConnectedDevInfo(BluetoothBean bluetoothBean) {
		if (bluetoothBean != null) {
			AlraViaOpenHelper pHelper = new AlraViaOpenHelper(mcontext,
					DB_NAME, null, VERSION);
			db = pHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("name", bluetoothBean.getName());
			// Only the name column changes. Every row whose address equals the bean's address is
			// renamed, and an address with no row changes nothing.
			db.update("user", values, "mDeviceAddress=?",
					new String[] { bluetoothBean.getmDeviceAddress() });
			db.close();
		}
	}
	
	/**
	 * 装载熏香定时信息
	 * @return
	 */
	public synchronized List<MoJiBean> lodListsetbean(){
		// Stays null unless the cursor has a first row, so an empty incense table returns null.
		List<MoJiBean> querylist = null;
		AlraViaOpenHelper pHelper = new AlraViaOpenHelper(mcontext,
				DB_NAME, null, VERSION);
		db = pHelper.getWritableDatabase();
		Cursor cursor = db
				.rawQuery(
						"select * from incense order by start_week and user_mode desc",
						null);
		if (cursor.moveToFirst()) {
			querylist = new ArrayList<MoJiBean>();
			do {
				MoJiBean moJiBean = new MoJiBean();
				
				moJiBean.setUserMode(cursor.getInt(cursor
						.getColumnIndex("user_mode")));
				moJiBean.setStart_time(cursor.getString(cursor
						.getColumnIndex("start_time")));
				moJiBean.setEnd_time(cursor.getString(cursor
						.getColumnIndex("end_time")));
				moJiBean.setStart_week(cursor.getString(cursor
						.getColumnIndex("start_week")));
				moJiBean.setEnd_week(cursor.getString(cursor
						.getColumnIndex("end_week")));
				moJiBean.setStatus(cursor.getInt(cursor
						.getColumnIndex("status")));

				querylist.add(moJiBean);
			} while (cursor.moveToNext());

		}
		cursor.close();
		db.close();
		return querylist;
	}
	
	
	/**
	 * Counts the incense rows for one week by stepping through the cursor. For example, three rows
	 * whose start_week equals the argument give 3, and none give 0.
	 */
	public synchronized int getSum(String start_week) {
		AlraViaOpenHelper pHelper = new AlraViaOpenHelper(mcontext,
				DB_NAME, null, VERSION);
		db = pHelper.getWritableDatabase();
		int i = 0;
		Cursor cursor = db.rawQuery("select * from incense where start_week=?", new String[]{start_week});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				i += 1;
			}
			cursor.close();
		}
		db.close();
		return i;
	}
	
	// 存在匹配记录时返回1，否则返回-1
	public synchronized int getPattern(MoJiBean moJiBean) {
		// Stays -1 unless at least one row matches both the user mode and the start week.
		int pattern = -1;
		AlraViaOpenHelper pHelper = new AlraViaOpenHelper(mcontext,
				DB_NAME, null, VERSION);
		db = pHelper.getWritableDatabase();
		String sql = "select * from incense where user_mode=? and start_week=?;";
		// The mode integer is sent as text. SQLite applies the column's integer affinity to the
		// argument, so the text "2" matches a stored 2.
		Cursor cursor = db.rawQuery(sql, new String[] {
				String.valueOf(moJiBean.getUserMode()),
				String.valueOf(moJiBean.getStart_week()) });
		while (cursor.moveToNext()) {
			pattern = 1;
		}
		cursor.close();
		db.close();
		return pattern;
	}
	

	/**
	 * Returns the week's incense rows as full beans, where getSum only counts them. When the week
	 * has no rows it logs a line and returns null.
	 */
	public synchronized List<MoJiBean> getWeekAndTime(String start_week) {
		List<MoJiBean> queryWeekList = null;
		AlraViaOpenHelper pHelper = new AlraViaOpenHelper(mcontext,
				DB_NAME, null, VERSION);
		db = pHelper.getWritableDatabase();
		Cursor cursor = db
				.rawQuery(
						"select * from incense where start_week=?",
						new String[] { start_week });
		if (cursor.moveToFirst()) {
			queryWeekList = new ArrayList<MoJiBean>();
			do {

				MoJiBean moJiBean = new MoJiBean();
				
				moJiBean.setUserMode(cursor.getInt(cursor
						.getColumnIndex("user_mode")));
				moJiBean.setStart_time(cursor.getString(cursor
						.getColumnIndex("start_time")));
				moJiBean.setEnd_time(cursor.getString(cursor
						.getColumnIndex("end_time")));
				moJiBean.setStart_week(cursor.getString(cursor
						.getColumnIndex("start_week")));
				moJiBean.setEnd_week(cursor.getString(cursor
						.getColumnIndex("end_week")));
				moJiBean.setStatus(cursor.getInt(cursor
						.getColumnIndex("status")));

				queryWeekList.add(moJiBean);
			} while (cursor.moveToNext());

		} else {
			Log.i("tag", "incense is null!");
		}
		cursor.close();
		db.close();
		return queryWeekList;
	}
	
	/**
	 * Deletes every incense row that matches week, start time and mode. These three values are the
	 * only way callers name a timer entry here, so entries that share all three are removed
	 * together.
	 */
	public synchronized void deleteSetbean(String week, String startTime, int timerMode) {
		AlraViaOpenHelper pHelper = new AlraViaOpenHelper(mcontext,
				DB_NAME, null, VERSION);
		db = pHelper.getWritableDatabase();
		db.delete("incense",
				"start_week = ? and start_time= ? and user_mode= ?",
				new String[] { week, startTime,
						String.valueOf(timerMode) });
		db.close();
	}
	
	/**
	 * Does the same rename by address as updateConnectedDevInfo, but reads the name and address
	 * from a DeviceBean. A null bean changes nothing.
	 */
	public synchronized void updateMoji(DeviceBean userBean) {

		if (userBean != null) {
			AlraViaOpenHelper pHelper = new AlraViaOpenHelper(mcontext,
					DB_NAME, null, VERSION);
			db = pHelper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("name", userBean.getDeviceName());
			db.update("user", values, "mDeviceAddress=?",
					new String[] { userBean.getmDeviceAddress()});
			db.close();			
		}
		
	}
	
	/**
	 * Empties only the incense table; user rows stay.
	 */
	public synchronized void deleteDatabase(){
		AlraViaOpenHelper pHelper = new AlraViaOpenHelper(mcontext,
				DB_NAME, null, VERSION);
		db = pHelper.getWritableDatabase();
		db.execSQL("DELETE FROM incense");
		// Resetting the autoincrement counter in sqlite_sequence makes the next incense row get id
		// 1 again, instead of continuing from the highest old id.
		db.execSQL("update sqlite_sequence set seq=0 where name='incense'");
		db.close();

	}
	
	/**
	 * Returns a list because saveName allows several rows with one address. When no row has the
	 * address, it returns null.
	 */
	public synchronized List<DeviceBean> findByAddress(String mDeviceAddress) {
		List<DeviceBean> queryaddressList = null;
		AlraViaOpenHelper pHelper = new AlraViaOpenHelper(mcontext,
				DB_NAME, null, VERSION);
		db = pHelper.getWritableDatabase();
		Cursor cursor = db
				.rawQuery(
						"select * from user where mDeviceAddress=?",
						new String[] { mDeviceAddress });
		if (cursor.moveToFirst()) {
			queryaddressList = new ArrayList<DeviceBean>();
			do {

				DeviceBean userBean = new DeviceBean();
				userBean.setDeviceName(cursor.getString(cursor
						.getColumnIndex("name")));
				userBean.setmDeviceAddress(cursor.getString(cursor
						.getColumnIndex("mDeviceAddress")));
				

				queryaddressList.add(userBean);

			} while (cursor.moveToNext());

		}
		cursor.close();
		db.close();
		return queryaddressList;
	}
	
	/**
	 * Sets status on the rows found by the same week, start time and mode values that
	 * deleteSetbean uses. When no row matches, nothing changes.
	 */
	public synchronized void setStatus(String week, String startTime, int timerMode,
			int status) {
		AlraViaOpenHelper pHelper = new AlraViaOpenHelper(mcontext,
				DB_NAME, null, VERSION);
		db = pHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("status", status);
		db.update("incense", values,
				"start_week=? and start_time= ? and user_mode=?",
				new String[] { week, startTime, String.valueOf(timerMode) });
		db.close();
	}
	

}
