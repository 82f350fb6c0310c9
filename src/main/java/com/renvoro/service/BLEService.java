/*
 * Holds one GATT connection to a lock or power-strip peripheral as a bound Android service. It
 * writes 20-byte command packets to a fixed characteristic and turns incoming notifications into
 * in-app broadcasts. initialize() must succeed before connect(), which stores the device bean,
 * closes any earlier GATT, opens a new one and schedules a success broadcast one second later.
 * GattCallback then updates connectionState, starts service discovery and hands each notification
 * to dispatchResponse, which routes it on the first byte to a handler. Most handlers write an
 * acknowledgement packet starting with 0xAB and broadcast a result action. The service shares
 * bluetoothGatt, connectionState, bindPending and checkResponsePending with GattCallback, and
 * notifyData() relies on services already being discovered.
 */
package com.renvoro.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renvoro.bean.BluetoothBean;
import com.renvoro.util.Comm;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Timer;

@SuppressLint("NewApi") public class BLEService extends Service {
	/**
	 * Package-visible so the timer tasks and GattCallback log under the same tag as the service.
	 */
	final static String TAG = BLEService.class.getSimpleName();

	private static int counterC = 0;
	private static int counterD = 0;

	/**
	 * Every action is sent through LocalBroadcastManager, so only receivers inside this app see
	 * it; once connect() has set the bean, each carries the device address under the "address"
	 * extra.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.savvy.lock.service.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.savvy.lock.service.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.savvy.lock.service.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.savvy.lock.service.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.savvy.lock.service.EXTRA_DATA";

	/**
	 * Result actions for lock events, broadcast from handleLockData for packets whose first byte
	 * is 0x05.
	 */
	public static final String ACTION_CHECK_VOLTAGE_FAIL = "com.savvy.lock.service.ACTION_CHECK_VOLTAGE_FAIL";
	public static final String ACTION_OPEN_DOOR_OK = "com.savvy.lock.service.ACTION_OPEN_DOOR_OK";
	public static final String ACTION_OPEN_DOOR_FAIL = "com.savvy.lock.service.ACTION_OPEN_DOOR_FAIL";

	public static final String ACTION_MODIFY_NAME_OK = "com.savvy.lock.service.ACTION_MODIFY_NAME_OK";
	public static final String ACTION_MODIFY_NAME_FAIL = "com.savvy.lock.service.ACTION_MODIFY_NAME_FAIL";

	public static final String ACTION_MODIFY_PASSWORD_OK = "com.savvy.lock.service.ACTION_MODIFY_PASSWORD_OK";
	public static final String ACTION_MODIFY_PASSWORD_FAIL = "com.savvy.lock.service.ACTION_MODIFY_PASSWORD_FAIL";

	public static final String ACTION_SHUT_SUCCESSFUL = "com.savvy.lock.service.ACTION_SHUT_SUCCESSFUL";
	public static final String ACTION_SHUT_FAIL = "com.savvy.lock.service.ACTION_SHUT_FAIL";
	public static final String ACTION_BLUETOOTH_COMMUNICATION_ERROR = "com.savvy.lock.service.ACTION_BLUETOOTH_COMMUNICATION_ERROR";

	// the request is send to bluetooth successfully.
	public static final String ACTION_SEND_COMMAND_SUCCESSFUL = "com.savvy.lock.ACTION_SEND_COMMAND_SUCCESSFUL";

	// the request is sent to bluetooth fail.
	public static final String ACTION_SEND_COMMAND_FAILURE = "com.savvy.lock.ACTION_SEND_COMMAND_FAILURE";
	// set close lock alarm time
	public static final String ACTION_SET_ALARM_OK = "com.savvy.lock.service.ACTION_OPEN_ALARM_OK";
	public static final String ACTION_SET_ALARM_FAIL = "com.savvy.lock.service.ACTION_OPEN_ALARM_FAIL";

	public static final String ACTION_SET_FLICKER_RESPONSE_OK = "com.savvy.lock.service.ACTION_SET_FLICKER_RESPONSE_OK";
	public static final String ACTION_SET_FLICKER_RESPONSE_Fail = "com.savvy.lock.service.ACTION_SET_FLICKER_RESPONSE_Fail";
	public static final String ACTION_SET_FLICKERTIME_OK = "com.savvy.lock.service.ACTION_SET_FLICKERTIME_OK";
	public static final String ACTION_SET_FLICKERTIME_Fail = "com.savvy.lock.service.ACTION_SET_FLICKERTIME_Fail";
	
	/**
	 * Power-strip results, broadcast from handleElectricCommandResponse for packets whose first
	 * byte is 0x07.
	 */
	public static final String ACTION_ELECTRIC_TIMERSYNC_COMPLETED="com.savvy.lock.service.ACTION_ELECTRIC_TIMERSYNC_COMPLETED";
	public static final String ACTION_ELECTRIC_TIMERSYNC_SUCCESS ="com.savvy.lock.service.ACTION_ELECTRIC_TIMERSYNC_SUCCESS";
	public static final String ACTION_ELECTRIC_TIMERSYNC_FAILED ="com.savvy.lock.service.ACTION_ELECTRIC_TIMERSYNC_FAILED";
	public static final String ACTION_ELECTRIC_POWERSWITCH_SUCCESS="com.savvy.lock.service.ACTION_ELECTRIC_POWERSWITCH_SUCCESS";
	public static final String ACTION_ELECTRIC_POWERSWITCH_FAILED="com.savvy.lock.service.ACTION_ELECTRIC_POWERSWITCH_FAILED";
	public static final String ACTION_ELECTRIC_SETTIMER_SUCCESS="com.savvy.lock.service.ACTION_ELECTRIC_SETTIMER_SUCCESS";
	public static final String ACTION_ELECTRIC_SETTIMER_FAILED="com.savvy.lock.service.ACTION_ELECTRIC_SETTIMER_FAILED";
	public static final String ACTION_ELECTRIC_BATTERYDETECT_SUCCESS="com.savvy.lock.service.ACTION_ELECTRIC_BUTTERYDETECT_SUCCESS";
	public static final String ACTION_ELECTRIC_BATTERYDETECT_FAILED="com.savvy.lock.service.ACTION_ELECTRIC_BUTTERYDETECT_FAILED";
	
	public static final String ACTION_ELECTRIC_RESET_SUCCESS="com.savvy.lock.service.ACTION_ELECTRIC_RESET_SUCCESS";
	public static final String ACTION_ELECTRIC_RESET_FAILED="com.savvy.lock.service.ACTION_ELECTRIC_RESET_FAILED";

	
	
	
	
	/**
	 * ALARMDATA carries a formatted time under "recvDataStr"; SETTINGDATA and RECEIVE_DATA carry
	 * byte arrays under "recvData".
	 */
	public static final String ACTION_RECEIVE_ALARMDATA="com.savvy.lock.service.ACTION_RECEIVE_ALARMDATA";
	public static final String ACTION_RECEIVE_SETTINGDATA="com.savvy.lock.service.ACTION_RECEIVE_SETTINGDATA";
	public static final String ACTION_RECEIVE_DATA="com.savvy.lock.service.ACTION_RECEIVE_DATA";
	
	public static final String ACTION_DISCONNECTED_ERROR_133 = "com.savvy.lock.service.ACTION_DISCONNECTED_ERROR_133";
     public static final String ACTION_CONNECT_FAIL = "com.savvy.lock.service.ACTION_CONNECT_FAIL";

	/**
	 * Broadcast by GattCallback on the first write callback after checkResponsePending was set.
	 */
	public static final String ACTION_WRITE_CHECK_RESPONSE_OK = "com.savvy.lock.service.ACTION_WRITE_CHECK_RESPONSE_OK";



	/**
	 * Returned from onBind so that clients in the same process can reach this instance directly
	 * through getService().
	 */
	private LocalBinder binder = new LocalBinder(this);
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Package-visible so GattCallback can start service discovery; it is null before connect() and
	 * after close().
	 */
	BluetoothGatt bluetoothGatt;
	/**
	 * BluetoothProfile.STATE_DISCONNECTED, STATE_CONNECTING or STATE_CONNECTED
	 */
	int connectionState = BluetoothProfile.STATE_DISCONNECTED;
	/**
	 * When true, the next write callback clears it and writes the 01 03 01 01 packet; a verified
	 * bind in handleBind also clears it.
	 */
	boolean bindPending;
	/**
	 * Filled by setDataArry and compared with bytes 3 to 6 of a bind request in handleBind.
	 */
	private byte[] verifyData = new byte[4];
	/**
	 * One background thread runs every delayed write and the connect success broadcast; after
	 * onDestroy cancels it, further schedule calls throw IllegalStateException.
	 */
	private Timer timer = new Timer();

	private String connectedAddress;
	/**
	 * Source of the "address" extra on broadcasts; replaced on each connect() call.
	 */
	private BluetoothBean bean;

	/**
	 * Set after a voltage report; the next write callback then broadcasts
	 * ACTION_WRITE_CHECK_RESPONSE_OK.
	 */
	boolean checkResponsePending;
	/**
	 * One callback instance serves every connection this service opens.
	 */
	private BluetoothGattCallback gattCallback = new GattCallback(this);

	/**
	 * Goes through a two-digit hex string, so the result equals x & 0xFF; for example (byte)0xFF
	 * gives "ff" and then 255.
	 */
	private static int toUnsignedInt(byte x) {
		return Integer.parseInt(byteToHexString(x),16);
	}

	public static final String ACTION_BOND_SUCCESS = "com.savvy.lock.ACTION_BOND_SUCCESS";
	public static final String ACTION_BOND_FAILURE = "com.savvy.lock.ACTION_BOND_FAILURE";

	/**
	 * Takes seconds since the epoch and multiplies by 1000 for milliseconds, for example 513 gives
	 * 513000 ms, shown as 00:08:33 on 1970-01-01 in UTC; the format uses the default time zone and
	 * the tz argument is not read.
	 */
	private String formatTimestamp (long timestamp, TimeZone tz) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(timestamp * 1000);
	}

	/**
	 * Renders each byte as two uppercase hex digits followed by a space, so {0x0A, 0xFF} gives "0A
	 * FF ".
	 */
	private static final String formatHexBytes(byte[] data) {
		StringBuffer buf = new StringBuffer(data.length);
		String str;
		for (int i = 0; i < data.length; i++) {
			str = Integer.toHexString(data[i] & 0xff);
			if (str.length() < 2) {
				buf.append(0);
			}
			buf.append(str.toUpperCase() + " ");
		}
		return buf.toString();
	}

	/**
	 * Used for results that need no payload; it is package-visible because the timer task and
	 * GattCallback call it too.
	 */
	void broadcastAction(final String action) {
		final Intent intent = new Intent(action);

		if (null != bean)
			intent.putExtra("address", bean.getmDeviceAddress());

		LocalBroadcastManager.getInstance(this).sendBroadcast (intent);
	}

	/**
	 * Carries a text payload under "recvDataStr".
	 */
	private void broadcastActionWithString(final String action,
			final String data) {
		final Intent intent = new Intent(action);

		if (null != bean)
			intent.putExtra("address", bean.getmDeviceAddress());

		intent.putExtra("recvDataStr", data);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Carries a raw byte payload under "recvData" and logs it in hex first.
	 */
	private void broadcastActionWithBytes(final String action, byte[] data) {
		final Intent intent = new Intent(action);

		if (null != bean)
			intent.putExtra("address", bean.getmDeviceAddress());

		intent.putExtra("recvData", data);
		Log.i("recvData","这是向广播接收者发送的数据=="+formatHexBytes(data));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/************************************************************************************************************************
	 * 下面这一大段是同Android设备通讯之间的协议内容
	 ************************************************************************************************************************/
	/**
	 * Dispatches a received packet by its first byte.
	 * 
	 * @param value
	 * @param gatt
	 */
	void dispatchResponse(byte[] value, BluetoothGatt gatt) {
		// A null value, a null gatt or an empty packet ends here without any acknowledgement being
		// written.
		if (null == value)
			return;
		if (null == gatt) {
			return;
		}
		if (value.length == 0) {
			return;
		}
		// Masking with 0xFF makes the byte unsigned, so 0xAB matches as 171 instead of -85; bytes
		// that match no case are ignored.
		switch (value[0]&0xFF) {

			case 0xAB:
				handleCommandResponse(value, gatt);
				break;

			case 0x01:
				handleBind(value, gatt);
				break;

			case 0x03:
				handleGetAlarmResponse(value,gatt);
				break;

			case 0x05:
				handleLockData(value, gatt);
				break;
				
			case 0x06:
				handleSendDataResponse(value,gatt);
				break;
				
			case 0x07:
				handleElectricCommandResponse(value,gatt);
				break;
			default:
				break;
		}
	}

	private void handleCommandResponse(byte[] value, BluetoothGatt gatt) {
		Log.i(TAG, "handleCommandResponse()");

		if (null == value)
			return;

		if (value.length < 3)
			return;

		// For a bind reply such as AB 01 03 00 01 00, value[4] = 1 broadcasts ACTION_BOND_SUCCESS.
		// The general status check below then reads value[5] = 0, which broadcasts nothing more.
		if (value[1] == 0x01)
		{
			if (value[2] == 0x03 && value.length > 4)// bind
			{
				if (value[4] == 0x01)// success
				{
					broadcastAction(ACTION_BOND_SUCCESS);
				} else if (value[4] == 0x03)// fail
				{
					broadcastAction(ACTION_BOND_FAILURE);
				}
			}
		} else if (value[1] == 0x02)
		{
			if (value[2] == 0x01)
			{
			}
		} else if (value[1] == 7 && value[2] == 5) {
			Log.i(TAG, "ab 07 05");
		}

		// value[2] is a length l, and the status byte sits at index 2 + l; bytes above 0x7F read
		// as negative and end the method. For AB 02 01 01, l = 1 and value[3] = 1 broadcasts
		// ACTION_SEND_COMMAND_SUCCESSFUL.
		int l = value[2];
		if (l < 0 || 2 + l >= value.length)
			return;
		if (value[2 + l] == 0x01)// success
		{
			broadcastAction(ACTION_SEND_COMMAND_SUCCESSFUL);
			Log.i(TAG, "ACTION_SEND_COMMAND_SUCCESSFUL");
		} else if (value[2 + l] == 0x03)// fail
		{
			broadcastAction(ACTION_SEND_COMMAND_FAILURE);
			Log.i(TAG, "ACTION_SEND_COMMAND_FAILURE");
		}
	}

	// Byte -> String
	private static String byteToHexString(byte data) {
		StringBuilder sb = new StringBuilder();
		String str = Integer.toHexString(data & 0xff);
		if (str.length() < 2) {
			sb.append(0);
		}
		sb.append(str);
		return sb.toString();
	}

	private void handleBind(byte[] value, BluetoothGatt gatt) {
		Log.i(TAG, "handleBind()");
		if (value == null)
			return;

		if (value.length < 2)
			return;

		// A second byte of 2 is a verification request, answered only when bytes 3 to 6 equal
		// verifyData; a mismatch writes nothing.
		if (value[1] == 2) {
			String verifyarr = Comm.bytesToHexString(verifyData);
			Log.i(TAG, "verifyarr" + verifyarr);

			if (value.length > 6
					&& (value[3] == verifyData[0]) && (value[4] == verifyData[1])
					&& (value[5] == verifyData[2])
					&& (value[6] == verifyData[3])) {

				// The acknowledgement is AB 01 02 01 01, with the remaining 15 bytes left at zero.
				byte[] command = new byte[PACKAGE_LENGTH];
				command[0] = METHOD_APP;
				command[1] = 1;
				command[2] = 2;
				command[3] = 0x01;
				command[4] = 0x01;

				writeDataToPeripheral(command);
				bindPending = false;
				byte[] command2 = new byte[PACKAGE_LENGTH];
				command2[0] = 1;
				command2[1] = 3;
				command2[2] = 1;
				command2[3] = 1;

				// The follow-up packet goes through the timer 500 ms later rather than at once,
				// because a GATT client accepts only one outstanding write and writeCharacteristic
				// returns false while one is pending.
				DelayedWriteTask task = new DelayedWriteTask(this, command2);
				timer.schedule(task, 500);

			}
		} else {
			// Any other second byte gets the same acknowledgement, followed 2000 ms later by 01 03
			// 01 03 instead of 01 03 01 01.
			byte[] command = new byte[PACKAGE_LENGTH];
			command[0] = METHOD_APP;
			command[1] = 1;
			command[2] = 2;
			command[3] = 0x01;
			command[4] = 0x01;

			writeDataToPeripheral(command);

			byte[] command2 = new byte[PACKAGE_LENGTH];
			command2[0] = 1;
			command2[1] = 3;
			command2[2] = 1;
			command2[3] = 3;

			DelayedWriteTask task = new DelayedWriteTask(this, command2);
			timer.schedule(task, 2000);
		}
	}

	private void handleLockData(byte[] value, BluetoothGatt gatt) {
		Log.i(TAG, "handleLockData()");
		if (null == value) {
			return;
		}
		if (value.length < 3) {
			return;
		}
		// Same layout as handleCommandResponse: the status byte is value[2 + l], and a negative or
		// too long l drops the packet unacknowledged.
		int l = value[2];
		if (l < 0 || 2 + l >= value.length) {
			return;
		}
		// Group 2 reports the lock. Status 0 means open ok, 1 open failed, 2 shut ok and 3 shut
		// failed. The first three are acknowledged with AB 05 02 01 01; a shut failure is only
		// broadcast.
		if (value[1] == 2)
		{
			if (value[2 + l] == 0x00)// open success
			{
				byte[] command = new byte[PACKAGE_LENGTH];
				command[0] = METHOD_APP;
				command[1] = 5;
				command[2] = 2;
				command[3] = 0x01;
				command[4] = 0x01;
				writeDataToPeripheral(command);

				broadcastAction(ACTION_OPEN_DOOR_OK);

			} else if (value[2 + l] == 0x01)// open fail
			{
				byte[] command = new byte[PACKAGE_LENGTH];
				command[0] = METHOD_APP;
				command[1] = 5;
				command[2] = 2;
				command[3] = 0x01;
				command[4] = 0x01;
				writeDataToPeripheral(command);
				broadcastAction(ACTION_OPEN_DOOR_FAIL);
			} else if (value[2 + l] == 0x02)// shut success
			{
				byte[] command = new byte[PACKAGE_LENGTH];
				command[0] = METHOD_APP;
				command[1] = 5;
				command[2] = 2;
				command[3] = 0x01;
				command[4] = 0x01;
				writeDataToPeripheral(command);
				broadcastAction(ACTION_SHUT_SUCCESSFUL);
				Log.i("guansuo","收到关锁命令："+System.currentTimeMillis());
			} else if (value[2 + l] == 0x03)// shut fail
			{
				broadcastAction(ACTION_SHUT_FAIL);
			}

		} else if (value[1] == 0x04)// modify name
		{
			if (value[2 + l] == 0x03) {
				byte[] command = new byte[PACKAGE_LENGTH];
				command[0] = METHOD_APP;
				command[1] = 5;
				command[2] = 4;
				command[3] = 0x01;
				command[4] = 0x01;
				writeDataToPeripheral(command);
				broadcastAction(ACTION_MODIFY_NAME_OK);

			} else if (value[2 + l] == 0x04)// modify name fail
			{
				byte[] command = new byte[PACKAGE_LENGTH];
				command[0] = METHOD_APP;
				command[1] = 5;
				command[2] = 4;
				command[3] = 0x01;
				command[4] = 0x01;
				writeDataToPeripheral(command);
				broadcastAction(ACTION_MODIFY_NAME_FAIL);
			}
		} else if (value[1] == 0x06)// modify pwd
		{
			if (value[2 + l] == 0x05) {
				byte[] command = new byte[PACKAGE_LENGTH];
				command[0] = METHOD_APP;
				command[1] = 5;
				command[2] = 6;
				command[3] = 0x01;
				command[4] = 0x01;
				writeDataToPeripheral(command);
				broadcastAction(ACTION_MODIFY_PASSWORD_OK);

			} else if (value[2 + l] == 0x06)// modify pwd fail
			{
				byte[] command = new byte[PACKAGE_LENGTH];
				command[0] = METHOD_APP;
				command[1] = 5;
				command[2] = 6;
				command[3] = 0x01;
				command[4] = 0x01;
				writeDataToPeripheral(command);

				broadcastAction(ACTION_MODIFY_PASSWORD_FAIL);
			}
		} else if (value[1] == 0x08)// check voltage
		{
			// Needed even after the l check, because when l is 0 a three-byte packet passes it,
			// yet value[3] is read below.
			if (value.length < 4) {
				return;
			}
			byte[] command = new byte[PACKAGE_LENGTH];
			command[0] = METHOD_APP;
			command[1] = 5;
			command[2] = 8;
			command[3] = 0x01;

			// Status 3 is acknowledged with AB 05 08 01 03 and broadcasts the failure; any other
			// status is treated as a reading.
			if (value[2 + l] == 0x03) {
				command[4] = 0x03;
				broadcastAction(ACTION_CHECK_VOLTAGE_FAIL);
			} else {
				// value[3] is read as an unsigned number and clamped to 6 to 100, so 0x03 becomes
				// 6 and 0xC8 (200) becomes 100. The broadcast carries it as an int under
				// EXTRA_DATA and has no address extra.
				int voltageValue = Integer.parseInt(Comm
						.byteToHexString(value[3]), 16);
				if (voltageValue < 6) {
					voltageValue = 6;
				} else if (voltageValue > 100) {
					voltageValue = 100;
				}
				final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
				intent.putExtra(EXTRA_DATA, voltageValue);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

				command[4] = 0x01;

				// Set before the acknowledgement is written, so that this write's callback in
				// GattCallback sees it and broadcasts ACTION_WRITE_CHECK_RESPONSE_OK.
				checkResponsePending = true;

			}
			writeDataToPeripheral(command);
		} else if (value[1] == 10) {
			if (value[2 + l] == 0x00) {

				byte[] command = new byte[PACKAGE_LENGTH];
				command[0] = METHOD_APP;
				command[1] = 5;
				command[2] = 9;
				command[3] = 0x01;
				command[4] = 0x01;
				writeDataToPeripheral(command);
				broadcastAction(ACTION_SET_FLICKERTIME_OK);

			} else if (value[2 + l] == 0x01) {
				byte[] command = new byte[PACKAGE_LENGTH];
				command[0] = METHOD_APP;
				command[1] = 5;
				command[2] = 9;
				command[3] = 0x01;
				command[4] = 0x01;
				writeDataToPeripheral(command);
				broadcastAction(ACTION_SET_FLICKERTIME_Fail);
			}
		} else if (value[1] == 12) {
			if (value[2 + l] == 0x00) // 闪光成功
			{
				byte[] command = new byte[PACKAGE_LENGTH];
				command[0] = METHOD_APP;
				command[1] = 5;
				command[2] = 11;
				command[3] = 0x01;
				command[4] = 0x01;
				writeDataToPeripheral(command);
				broadcastAction(ACTION_SET_FLICKER_RESPONSE_OK);

			} else if (value[2 + l] == 0x01) // 闪光失败
			{
				byte[] command = new byte[PACKAGE_LENGTH];
				command[0] = METHOD_APP;
				command[1] = 5;
				command[2] = 11;
				command[3] = 0x01;
				command[4] = 0x01;
				writeDataToPeripheral(command);
				broadcastAction(ACTION_SET_FLICKER_RESPONSE_Fail);

			}

		} else if (value[1] == METHOD_LOCK_SET_ALARM) {
			if (value[2 + l] == 0x00)
			{
				byte[] command = new byte[PACKAGE_LENGTH];
				command[0] = METHOD_APP;
				command[1] = 5;
				command[2] = 13;
				command[3] = 0x01;
				command[4] = 0x01;
				writeDataToPeripheral(command);
				broadcastAction(ACTION_SET_ALARM_OK);

			} else if (value[2 + l] == 0x01)
			{
				byte[] command = new byte[PACKAGE_LENGTH];
				command[0] = METHOD_APP;
				command[1] = 5;
				command[2] = 13;
				command[3] = 0x01;
				command[4] = 0x01;
				writeDataToPeripheral(command);
				broadcastAction(ACTION_SET_ALARM_FAIL);

			}
		}

	}
	/**
	 * 
	 * 请求历史数据命令的回复
	 *
	 */

	private void handleGetAlarmResponse(byte[] value, BluetoothGatt gatt) {
		Log.i(TAG, "hanleGetAlermResponse()");
		if (null == value) {
			return;
		}
		if (value.length < 3) {
			return;
		}


		int l = value[2];
		// A history record is acknowledged with AB 03 06 00 00 before the length check, so a short
		// packet is still acknowledged but broadcasts nothing.
		if (value[1] == METHOD_LOCK_GET_DATA2)
		{

			byte[] command = new byte[PACKAGE_LENGTH];
			command[0] = METHOD_APP;
			command[1] = 3;
			command[2] = METHOD_LOCK_GET_DATA2;
			command[3] = 0;
			command[4] = 0;
			writeDataToPeripheral(command);
			if (value.length < 7) {
				return;
			}
			// value[3..6] are combined low byte first. For example, bytes 01 02 00 00 give
			// 1 + 2 * 256 = 513 seconds.
			String timestamp = formatTimestamp(
					toUnsignedInt(value[3]) + (toUnsignedInt(value[4]) * 256)
							+ (toUnsignedInt(value[5]) * 65536)
							+ (toUnsignedInt(value[6])
							* 16777216L), TimeZone.getDefault());

			// A length byte of zero sends an empty string instead of the formatted time.
			broadcastActionWithString(ACTION_RECEIVE_ALARMDATA, value[2] == 0 ? "" : timestamp);

		} else if (value[1] == METHOD_LOCK_GET_DATA_SETTING)
		{

			byte[] command = new byte[PACKAGE_LENGTH];
			command[0] = METHOD_APP;
			command[1] = 3;
			command[2] = METHOD_LOCK_GET_DATA_SETTING;
			command[3] = 0;
			command[4] = 0;
			writeDataToPeripheral(command);
			// The broadcast array holds the 18 bytes value[2] to value[19], starting with the
			// length byte, so the packet needs at least 20 bytes.
			if (value.length < 20) {
				return;
			}

			byte[] settings = new byte[18];
			for (int i=0;i<18;i++){
				settings[i]=value[2+i];
			}
			Log.i("ACTION_RECEIVE_SETTINGDATA","====="+formatHexBytes(settings));

			broadcastActionWithBytes(ACTION_RECEIVE_SETTINGDATA, settings);

		}
	}

	private void handleSendDataResponse(byte[] value, BluetoothGatt gatt){
		Log.i(TAG, "handleSendDataResponse()");
		if (null == value) {
			return;
		}
		if (value.length < 3) {
			return;
		}
		int l = value[2];
		// Acknowledged with AB 06 02 00 00 before any bounds check; the payload is the l bytes
		// after the length byte, so 06 02 03 AA BB CC broadcasts AA BB CC.
		if (value[1] == METHOD_LOCK_RECEIVE_DATA2)
		{
			
			byte[] command = new byte[PACKAGE_LENGTH];
			command[0] = METHOD_APP;
			command[1] = METHOD_LOCK_SEND_DATA;
			command[2] = METHOD_LOCK_RECEIVE_DATA2;
			command[3] = 0;
			command[4] = 0;
			writeDataToPeripheral(command);
			if (l < 0 || 3 + l > value.length) {
				return;
			}

			byte[] payload = new byte[l];

			for (int i=0;i<l;i++){
				payload[i]=value[3+i];
			}

			broadcastActionWithBytes(ACTION_RECEIVE_DATA, payload);
			
		} 		
	}
	/**
	 * 
	 * <下面处理的代码为插排部分的代码 >
	 * @param value
	 */
	private void handleElectricCommandResponse(byte[] value, BluetoothGatt gatt){
		Log.i(TAG, "handleElectricCommandResponse()");
		if (null == value) {
			return;
		}
		if (value.length < 3) {
			return;
		}
		int l = value[2];
		// Power switch reply: value[3] = 0 means success and 1 means failure, and the
		// acknowledgement is AB 07 02 00 00.
		if (value[1] == METHOD_ELECTRIC_POWERSWITCH2)
		{
			
			byte[] command = new byte[PACKAGE_LENGTH];
			command[0] = METHOD_APP;
			command[1] = METHOD_ELECTRIC_POWERSWITCH;
			command[2] = METHOD_ELECTRIC_POWERSWITCH2;
			command[3] = 0;
			command[4] = 0;
			writeDataToPeripheral(command);
			if (value.length < 4) {
				return;
			}
			if (value[3]==0x00){
			
			broadcastAction(ACTION_ELECTRIC_POWERSWITCH_SUCCESS);
			
			}else if(value[3]==0x01){
				broadcastAction(ACTION_ELECTRIC_POWERSWITCH_FAILED);	
			}
		} else if (value[1] == METHOD_ELECTRIC_SYNCHTIMER2){
			byte[] command = new byte[PACKAGE_LENGTH];
			command[0] = METHOD_APP;
			command[1] = METHOD_ELECTRIC_SYNCHTIMER;
			command[2] = METHOD_ELECTRIC_SYNCHTIMER2;
			command[3] = 0;
			command[4] = 0;
			writeDataToPeripheral(command);
			if (l < 0 || 3 + l > value.length) {
				return;
			}
			// Timer sync reply: a length of 1 with status 3 means failed and with status 0 means
			// the sync has completed. Any other packet is a record of l + 1 bytes copied from the
			// length byte on, so 07 04 02 11 22 broadcasts 02 11 22.
			if(value[2]==0x01&&value[3]==0x03){
				broadcastAction(ACTION_ELECTRIC_TIMERSYNC_FAILED);
			}else if(value[2]==0x01&&value[3]==0x00){
				broadcastAction(ACTION_ELECTRIC_TIMERSYNC_COMPLETED);
			}else{
				
				byte[] record = new byte[l+1];
				for (int i=0;i<(l+1);i++){
					record[i]=value[2+i];
				}
			broadcastActionWithBytes(ACTION_ELECTRIC_TIMERSYNC_SUCCESS, record);
			Log.i("recvData","========="+record);
			Log.i("recvData","========="+formatHexBytes(record));
			}

		}else if (value[1] == METHOD_ELECTRIC_SETTIMER2){
			byte[] command = new byte[PACKAGE_LENGTH];
			command[0] = METHOD_APP;
			command[1] = METHOD_ELECTRIC_SETTIMER;
			command[2] = METHOD_ELECTRIC_SETTIMER2;
			command[3] = 0;
			command[4] = 0;
			writeDataToPeripheral(command);
			if (value.length < 4) {
				return;
			}
			
			if(value[3]==0x00){
				broadcastAction(ACTION_ELECTRIC_SETTIMER_SUCCESS);
				Log.i("headerValue===","headerValue==="+formatHexBytes(command));		
			}
			else if(value[3]==0x01){
				broadcastAction(ACTION_ELECTRIC_SETTIMER_FAILED);

			}				
		}	
		else if (value[1] == METHOD_ELECTRIC_BATTERYDETECT2){
			byte[] command = new byte[PACKAGE_LENGTH];
			command[0] = METHOD_APP;
			command[1] = METHOD_ELECTRIC_BATTERYDETECT;
			command[2] = METHOD_ELECTRIC_BATTERYDETECT2;
			command[3] = 0;
			command[4] = 0;
			// Acknowledged once: a short packet here, any other at the end.
			if (value.length < 4) {
				writeDataToPeripheral(command);
				return;
			}
			
			// Status 3 is acknowledged with a zero last byte; any other value[3] is clamped to 6
			// to 100 as in the lock voltage check, acknowledged with 01, and arms
			// checkResponsePending.
			if (value[3] == 0x03) {
				broadcastAction(ACTION_ELECTRIC_BATTERYDETECT_FAILED);
			} else {
				int voltageValue = Integer.parseInt(Comm
						.byteToHexString(value[3]), 16);
				if (voltageValue < 6) {
					voltageValue = 6;
				} else if (voltageValue > 100) {
					voltageValue = 100;
				}
				final Intent intent = new Intent(ACTION_ELECTRIC_BATTERYDETECT_SUCCESS);
				intent.putExtra(EXTRA_DATA, voltageValue);
				Log.i("voltageValue","voltageValue=="+voltageValue);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

				command[4] = 0x01;

				checkResponsePending = true;
			}
			writeDataToPeripheral(command);
		}
		else if (value[1] == METHOD_ELECTRIC_RESETTIMER2){
			byte[] command = new byte[PACKAGE_LENGTH];
			command[0] = METHOD_APP;
			command[1] = METHOD_ELECTRIC_RESETTIMER;
			command[2] = METHOD_ELECTRIC_RESETTIMER2;
			command[3] = 0;
			command[4] = 0;
			writeDataToPeripheral(command);
			if (value.length < 4) {
				return;
			}
			
			if(value[3]==0x01){
				broadcastAction(ACTION_ELECTRIC_RESET_SUCCESS);
				Log.i("headerValue===","headerValue==="+formatHexBytes(command));		
			}
			else if(value[3]==0x03){
				broadcastAction(ACTION_ELECTRIC_RESET_FAILED);

			}				
		}
	}


	/**
	 * connect() and readCharacteristic() refuse to run while bluetoothAdapter is null, and close()
	 * reads bluetoothManager, so this must return true first. The adapter is fetched again on
	 * every call.
	 */
	public boolean initialize() {
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	
	
	/**
	 * Disconnects, then closes. Blocks the calling thread, polling every 50 ms, until the GATT
	 * profile state reads BluetoothProfile.STATE_DISCONNECTED, for one second at most, since
	 * another client may hold the link. After that the field is cleared.
	 */
	public void close() {
		if (null != bluetoothGatt) {
			// disconnect() comes before close(), so the link is asked to drop before the client is
			// released.
			bluetoothGatt.disconnect();
			bluetoothGatt.close();
			// instance is not reusable now.

			int connected = bluetoothManager.getConnectionState(
					bluetoothGatt.getDevice(), BluetoothGatt.GATT);
			// Twenty polls of 50 ms bound the wait to about one second; an interrupt is only
			// logged and polling goes on.
			for (int polls = 0; connected != BluetoothProfile.STATE_DISCONNECTED && polls < 20; polls++) {
				try {
					Thread.sleep(50);
				}

				catch (InterruptedException e) {
					e.printStackTrace();
				}
				connected = bluetoothManager.getConnectionState(
						bluetoothGatt.getDevice(), BluetoothGatt.GATT);
			}

			bluetoothGatt = null;
		}
	}

	public boolean connect(BluetoothBean bean) {

		// The bean is stored before the adapter check, so later broadcasts carry this address even
		// when this call returns false.
		this.bean = bean;

		Log.e("test", "连接方法connect(final String address)");
		if (bluetoothAdapter == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		String address = bean.getmDeviceAddress();
		// getRemoteDevice throws IllegalArgumentException for a malformed address instead of
		// returning null.
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}

		Log.i("time_", "新建连接：" + System.currentTimeMillis());

		// close() always leaves bluetoothGatt null, so the connection below is opened on a fresh
		// client.
		if (bluetoothGatt != null) {
			close();
		}


		if (bluetoothGatt == null) {
			// re-create an instance then, the connectGatt() is connecting.
			bluetoothGatt = device.connectGatt(this, false, gattCallback);

		} else {
			int connected = bluetoothManager.getConnectionState(
					bluetoothGatt.getDevice(), BluetoothGatt.GATT);
			while (connected != BluetoothProfile.STATE_DISCONNECTED) {
				connected = bluetoothManager.getConnectionState(
						bluetoothGatt.getDevice(), BluetoothGatt.GATT);
			}

			bluetoothGatt = device.connectGatt(this, false, gattCallback);

		}
		// Broadcasts ACTION_SEND_COMMAND_SUCCESSFUL one second from now, whether or not the
		// connection succeeds.
		CommandSuccessTask successTask = new CommandSuccessTask(this);
		timer.schedule(successTask, 1000);

		Log.d("gatt_address", "address : " + bluetoothGatt.toString());
		Log.d(TAG, "Trying to create a new connection.");
		connectedAddress = address;
		// Marked connecting; GattCallback later sets connected or disconnected.
		connectionState = BluetoothProfile.STATE_CONNECTING;
		// True only means an attempt has started; the outcome arrives through
		// GattCallback.onConnectionStateChange.
		return true;
	}

	/**
	 * 向手环或者锁写入数据
	 * 
	 * @param command
	 */
	public void writeDataToPeripheral(final byte[] command) {

		final String str = Comm.bytesToHexString(command);
		Log.i(TAG, "writeDataToPeripheral(), str is " + str);
		// bluetoothGatt must be non-null, so this is called only after connect(). Without
		// discovered services getService returns null and the packet is dropped with a log line.
		BluetoothGattService gattService = bluetoothGatt
				.getService(Comm.bltServerUUID);

		// 判断是否有该uuid可用
		if (gattService == null) {
			Log.i(TAG, "writeDataToBracelet(), There is not right service.");
		} else {

			BluetoothGattCharacteristic gattCharacteristic = gattService
					.getCharacteristic(Comm.writeDataUUID);

			if (gattCharacteristic != null) {

				// Notification is enabled on the write characteristic before every write; if that
				// fails, the packet is not written.
				boolean resultB = bluetoothGatt.setCharacteristicNotification(
						gattCharacteristic, true);

				if (!resultB) {
					Log.i(TAG,
							"writeDataToBracelet(), gatt.setCharacteristicNotification false.");
				} else {

					boolean result = gattCharacteristic.setValue(command);
					Log.i(TAG,
							"writeDataToBracelet(), descriptor.setValue result is :"
									+ result);

					if (result) {
						boolean result2 = bluetoothGatt
								.writeCharacteristic(gattCharacteristic);
						Log.i(TAG,
								"writeDataToBracelet(), gatt.writeCharacteristic result is :"
										+ result2);
						// A rejected write is retried once at once; a second rejection broadcasts
						// ACTION_WRITECHARICTERISTIC_ERROR, which is the only failure signal
						// callers get.
						if (!result2) {

							result2 = bluetoothGatt
									.writeCharacteristic(gattCharacteristic);

							if (!result2) {
								// do not retry since you have tried the same
								// thing twice .
								broadcastAction(ACTION_WRITECHARICTERISTIC_ERROR);
								return;
							}
						}
					}

				}

			}

		}

	};
	public static final String ACTION_WRITECHARICTERISTIC_ERROR = "com.savvy.lock.service.ACTION_WRITECHARICTERISTIC_ERROR";
	/**
	 * Sends 03 05 00 00; replies with first byte 0x03 go to handleGetAlarmResponse, which treats a
	 * second byte of 0x06 as a history record.
	 */
	public void getAlarmRecord() {
		byte[] command = new byte[PACKAGE_LENGTH];
		command[0] = 0x03;
		command[1] = 0x05;
		command[2] = 0x00;
		command[3] = 0x00;
		writeDataToPeripheral(command);
	}

	/**
	 * Sends 03 07 00 00; handleGetAlarmResponse treats a reply with second byte 0x08 as the
	 * 18-byte settings block.
	 */
	public void getDeviceSetting(){
		byte[] command = new byte[PACKAGE_LENGTH];
		command[0] = 0x03;
		command[1] = 0x07;
		command[2] = 0x00;
		command[3] = 0x00;
		writeDataToPeripheral(command);
	}

	/**
	 * The value arrives in GattCallback.onCharacteristicRead, which only logs it.
	 */
	public void readCharacteristic() {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}

		BluetoothGattService gattService = bluetoothGatt
				.getService(Comm.bltServerUUID);

		if (gattService == null) {
			Log.i(TAG, " readDataUUID(), There is not right service.");
		} else {

			Log.i(TAG, " readDataUUID(), service UUID:"
					+ gattService.getUuid().toString());
			BluetoothGattCharacteristic gattCharacteristic = gattService
					.getCharacteristic(Comm.readDataUUID);

			/**
			 * no meaning, we will receive onCharacteristicRead callback after
			 * executing the following statement.
			 */
			bluetoothGatt.readCharacteristic(gattCharacteristic);
		}
	}

	/**
	 * Enables notifications on the read characteristic locally and then writes
	 * ENABLE_NOTIFICATION_VALUE to its client configuration descriptor. After that, the
	 * peripheral's packets reach onCharacteristicChanged and dispatchResponse.
	 */
	public void notifyData() {

		Log.i(TAG, " set notify");

		BluetoothGattService gattService = bluetoothGatt
				.getService(Comm.bltServerUUID);
		if (gattService == null) {
			Log.i(TAG, " readDataUUID(), There is not right service.");
		} else {

			Log.i(TAG, " readDataUUID(), service UUID:"
					+ gattService.getUuid().toString());
			BluetoothGattCharacteristic gattCharacteristic = gattService
					.getCharacteristic(Comm.readDataUUID);

			if (gattCharacteristic != null) {

				boolean resultB = bluetoothGatt.setCharacteristicNotification(
						gattCharacteristic, true);

				if (!resultB) {
					Log.i(TAG,
							" readDataUUID(), gatt.setCharacteristicNotification error.");
				} else {
					BluetoothGattDescriptor descriptor = gattCharacteristic
							.getDescriptor(Comm.CLIENT_CHARACTERISTIC_CONFIG);

					if (descriptor == null) {
						Log.i(TAG,
								"readDataUUID(), get CLIENT_CHARACTERISTIC_CONFIG descriptor null");
					} else {

						boolean resultR = descriptor
								.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

						byte[] descriptorValue = descriptor.getValue();

						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < descriptorValue.length; i++) {
							sb.append(descriptorValue[i]);
						}
						Log.i(TAG, sb.toString());

						if (!resultR) {
							Log.i(TAG,
									"readDataUUID(), setValue  for descripter  error");
						} else {

							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							resultR = bluetoothGatt.writeDescriptor(descriptor);
							if (!resultR) {
								Log.i(TAG,
										"readDataUUID(), writeDescriptor error");
							}
						}
					}
				}
			}

		}

	}

	/**
	 * True only after GattCallback has reported STATE_CONNECTED; the connecting state counts as
	 * false.
	 */
	public boolean getisConnection() {
		return connectionState == BluetoothProfile.STATE_CONNECTED;
	}



	/**
	 * Clients in the same process cast the IBinder from onBind to this class and call
	 * getService().
	 */
	public static class LocalBinder extends Binder {

		final BLEService service;

		public LocalBinder(BLEService service) {
			this.service = service;
		}

		public BLEService getService() {

			return service;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Releases the GATT whenever clients unbind; the inherited return value is false, so onRebind
	 * is not requested.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// After using a given device, you should make sure that
		// BluetoothGatt.close() is called

		close();
		Log.i(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling discards any pending delayed writes or success broadcasts.
		timer.cancel();
		Log.d(TAG, "onDestroy");
	}

	/**
	 * First byte of every acknowledgement this app writes. Incoming 0xAB packets go to
	 * handleCommandResponse.
	 */
	private static final byte METHOD_APP = (byte) 0xAB;
	/**
	 * Every outgoing packet is a zero-filled array of this size; bytes not set stay 0.
	 */
	static final int PACKAGE_LENGTH = 20;

	/**
	 * Second-byte codes of replies under first byte 0x03: 0x06 for a history record and 0x08 for
	 * settings.
	 */
	private static final byte METHOD_LOCK_GET_DATA2 = 0x06;
	private static final byte METHOD_LOCK_GET_DATA_SETTING = 0x08;

	/**
	 * The first byte of data packets and the second byte of their acknowledgement, followed by
	 * reply code 0x02.
	 */
	private static final byte METHOD_LOCK_SEND_DATA = 0x06;
	private static final byte METHOD_LOCK_RECEIVE_DATA2 = 0x02;
	/**
	 * Copies the first four bytes that handleBind expects in value[3..6]. handleDate must hold at
	 * least four bytes.
	 */
	public void setDataArry(byte[] handleDate) {
		// Only the first four bytes are copied; any further bytes are ignored.
		for (int i = 0; i < 4; i++) {
			verifyData[i] = handleDate[i];
		}
	}

	// <插排部分的代码开始 >
	
	private static final byte METHOD_ELECTRIC_POWERSWITCH=0x07;
	/**
	 * In each pair, the first constant (0x07) is the group byte echoed in acknowledgements, and
	 * the second is the reply code under that group.
	 */
	private static final byte METHOD_ELECTRIC_POWERSWITCH2=0x02;
	private static final byte METHOD_ELECTRIC_SYNCHTIMER=0x07;
	private static final byte METHOD_ELECTRIC_SYNCHTIMER2=0x04;
	
	private static final byte METHOD_ELECTRIC_SETTIMER=0x07;
	private static final byte METHOD_ELECTRIC_SETTIMER2=0x06;
	
	private static final byte METHOD_ELECTRIC_BATTERYDETECT=0x07;
	private static final byte METHOD_ELECTRIC_BATTERYDETECT2=0x08;
	
	private static final byte METHOD_ELECTRIC_RESETTIMER=0x07;
	private static final byte METHOD_ELECTRIC_RESETTIMER2=0x0A;
	
	
	
	/**
	 * Reply code under group 0x05, acknowledged with group byte 13.
	 */
	private static final byte METHOD_LOCK_SET_ALARM = 14;

}
