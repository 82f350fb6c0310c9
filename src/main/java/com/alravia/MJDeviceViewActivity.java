/*
 * Lists nearby Bluetooth devices, lets the user connect to one, and reacts to broadcasts from the
 * BLE layer. onCreate swaps in a single static receiver, then initView either shows the paired
 * name or starts a scan. Each found device goes through addDevice: a background thread checks
 * saved devices to schedule one auto-connect, then the UI thread appends unseen addresses to
 * userlist, and handler rebuilds the adapter. A bond success triggers a voltage request. The
 * voltage reply schedules a UTC set, shows the paired name and drops that row, while a timer-sync
 * reply is parsed and saved to the database.
 */
package com.alravia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvoro.bean.BluetoothBean;
import com.renvoro.util.BLEUtil;
import com.alravia.adapter.MJDeviceListViewAdapter;
import com.alravia.bean.DeviceBean;
import com.alravia.bean.MoJiBean;
import com.alravia.db.AlraViaDB;
import com.alravia.view.ExitApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MJDeviceViewActivity extends Activity implements OnClickListener {
	private ImageView left_finsh_back;
	private ListView availableDevice;
	private LinearLayout paired_device;
	private TextView showpairedName;
	private List<DeviceBean> userlist;
	private MJDeviceListViewAdapter adapter;
	private BLEUtil mBLEUtil;
	/**
	 * Replaced by the byte array of each timer-sync broadcast before updateSynchronization reads
	 * it.
	 */
	private byte[] syncRecord = new byte[100];
	/**
	 * Taken from the int extra of the battery-detect broadcast, 0 when that extra is absent;
	 * static, so it outlives this instance.
	 */
	public static int voltageValue;
	private Timer setUtcTimer, setAutoConncetionTimer;
	private Handler handlerSetTimer, handlerSetAutoConnTimer;
	/**
	 * Static: the device last tapped or auto-connected, so a recreated screen can still show its
	 * name in initView.
	 */
	public static DeviceBean changeuser = null;
	private int deviceMode;
	private boolean isVisible = true;
	/**
	 * Static, so it holds the receiver of whichever instance registered last; onCreate unregisters
	 * it before registering its own, leaving one receiver at a time.
	 */
	private static BroadcastReceiver registeredReceiver = null;
	private PopupWindow mpopupWindow;
	private AlraViaDB db;
	private List<BluetoothBean> bluetoothBeansList = null;
	/**
	 * Set when a connection is started by tap or auto-connect and cleared on disconnect; addDevice
	 * schedules an auto-connect only while it is false.
	 */
	private boolean isConnection = false;
	public static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
	/**
	 * Overwritten with the "address" extra of every broadcast received, null when the extra is
	 * absent.
	 */
	public static String addressSec;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mjdeviceview);
		mBLEUtil = BLEUtil.getInstance(this);
		/** 注销广播接收者 **/
		unRegisterReciver();
		/** 注册广播接收者 **/
		registerReciver();
		initView();
	}

	/**
	 * Built during construction on the main thread, so handleMessage runs there; a message whose
	 * obj is null reuses the current userlist.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null) {
				userlist = (List<DeviceBean>) msg.obj;
			}
			// A fresh adapter is built over userlist on every message, so the rows show the list
			// as it stands after each add.
			adapter = new MJDeviceListViewAdapter(MJDeviceViewActivity.this, userlist, R.layout.mjhdevicelistview);
			availableDevice.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onBackPressed() {
		// The default back handling finishes this screen, and MainActivity is then started
		// explicitly.
		super.onBackPressed();

		Intent intent = new Intent(MJDeviceViewActivity.this, MainActivity.class);
		startActivity(intent);
	}

	/**
	 * 广播接收者的创建
	 */
	private BroadcastReceiver bluetoothStateChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			addressSec = intent.getStringExtra("address");
			if (isVisible || action.equals("com.savvy.lock.service.ACTION_GATT_DISCONNECTED")) {
				if (action.equals("com.savvy.lock.ACTION_BOND_SUCCESS")) {
					// Marks the app connected, then detectVol asks for the voltage after a 1 s
					// delay; the battery-detect branch below handles the reply.
					ExitApplication.getInstance().setConnected(true);
					detectVol();
				} else if (action.equals("com.savvy.lock.service.ACTION_GATT_DISCONNECTED")) {
					// Clears the paired panel and calls connect(), which now sees no connection
					// and rescans; isConnection is cleared after that, so the next saved device
					// found can auto-connect.
					ExitApplication.getInstance().setConnected(false);
					paired_device.setVisibility(View.GONE);
					showpairedName.setText(" ");
					connect();
					isConnection = false;
				} else if (action.equals("com.savvy.lock.service.ACTION_ELECTRIC_BUTTERYDETECT_SUCCESS")) {
					voltageValue = intent.getIntExtra("com.savvy.lock.service.EXTRA_DATA", 0);
					Log.i("voltageValue", "voltageValue" + voltageValue);
					// The timer is made once and the handler here; setUtcTimer() needs both before
					// it schedules.
					if (setUtcTimer == null) {
						setUtcTimer = new Timer();
					}
					// A main-looper handler makes setUtcRunnable call into the BLE layer on the UI
					// thread, not on the Timer's thread.
					handlerSetTimer = new Handler(context.getMainLooper());
					setUtcTimer();
					getConnection();
					if(userlist!=null&&userlist.size()>0){
						// Removes the connected device's row, kept in changeuser by onItemClick or
						// addDevice, so it leaves the available list; later replies change nothing.
						userlist.remove(changeuser);
						adapter.notifyDataSetChanged();
					}
				} else if (action.equals("com.savvy.lock.service.ACTION_ELECTRIC_TIMERSYNC_SUCCESS")) {
					syncRecord = intent.getByteArrayExtra("recvData");
					updateSynchronization();
				} else if (action.equals("com.savvy.lock.serviceACTION_NEW_DEVICE_FOUND")) {
					// Must exist before addDevice's thread calls setAutoConnectionTimer(); one timer
					// serves every device found.
					if (setAutoConncetionTimer == null) {
						setAutoConncetionTimer = new Timer();
					}
					handlerSetAutoConnTimer = new Handler(context.getMainLooper());
					// The found device arrives as a serialized BluetoothBean; only its name and
					// address are copied into the DeviceBean that is listed.
					final BluetoothBean deviceBean = (BluetoothBean) intent.getSerializableExtra("DeviceInfo");
					final DeviceBean foundDevice = new DeviceBean();
					foundDevice.setDeviceName(deviceBean.getName());
					foundDevice.setmDeviceAddress(deviceBean.getmDeviceAddress());
					addDevice(foundDevice);
					
				}
			}
		}
	};

	/**
	 * Reads the sync payload: 1 device id, 2 mode, 3 week index, 4-5 start hour and minute, 7-8
	 * off hour and minute, 9 status. Bytes are signed. A payload of 9 bytes or fewer shows a
	 * failure dialog instead.
	 */
	private void updateSynchronization() {
		// Each byte is read as a signed value from index 1 to 9, so the length check below must
		// guarantee index 9 exists.
		db = AlraViaDB.getInstance(this);
		if (syncRecord.length > 9) {
			int device_id = syncRecord[1];
			deviceMode = syncRecord[2];
			int startWeek = syncRecord[3];
			int startHour = syncRecord[4];
			int startMinutes = syncRecord[5];
			int offHour = syncRecord[7];
			int offMinutes = syncRecord[8];
			int status = syncRecord[9];
			if (syncRecord.length > 0) {
				MoJiBean moJiBean = new MoJiBean();
				if (moJiBean != null) {
					moJiBean.setStart_week(getWeekUpdate(startWeek));
					// Mode 5 is split in two: start 0:0 with off 23:59 gives "00:00" and "23:59"
					// and stays 5, while start 8:30 gives "08:30" and becomes 6. Other modes are
					// stored as sent.
					if (deviceMode == 5) {
						if (getStartTime(startHour, startMinutes).equals("00:00")
								&& getEndTime(offHour, offMinutes).equals("23:59")) {
							moJiBean.setUserMode(5);
						} else {
							moJiBean.setUserMode(6);
						}
					} else {
						moJiBean.setUserMode(deviceMode);
					}
					moJiBean.setStart_time(getStartTime(startHour, startMinutes));
					moJiBean.setEnd_time(getEndTime(offHour, offMinutes));
					// Start and end week both come from byte 3, so the saved record always has the
					// same day at both ends.
					moJiBean.setEnd_week(getWeekUpdate(startWeek));
					moJiBean.setStatus(status);
					moJiBean.setDeviceId(device_id);
					db.saveTimer(moJiBean);
				}
			}

		} else {
			new AlertDialog.Builder(this).setTitle(R.string.title).setMessage(R.string.synchronization_failure)
					.setPositiveButton(R.string.ok, null).show();
		}

	}

	/**
	 * week update
	 */
	private String getWeekUpdate(int value) {
		String newWeek="";
		if (value == 0) {
			newWeek = "Monday";
		} else if (value == 1) {
			newWeek = "Tuesday";
		} else if (value == 2) {
			newWeek = "Wednesday";
		} else if (value == 3) {
			newWeek = "Thursday";
		} else if (value == 4) {
			newWeek = "Friday";
		} else if (value == 5) {
			newWeek = "Saturday";
		} else if (value == 6) {
			newWeek = "Sunday";
		}
		return newWeek;
	}

	/**
	 * get start time
	 */
	private String getStartTime(int startHour, int startMinutes) {
		String stMin, stHour;
		if (startHour < 10) {
			stHour = "0" + String.valueOf(startHour);
		} else {
			stHour = String.valueOf(startHour);
		}
		if (startMinutes < 10) {
			stMin = "0" + String.valueOf(startMinutes);
		} else {
			stMin = String.valueOf(startMinutes);
		}
		return stHour + ":" + stMin;
	}

	/**
	 * get end time
	 */
	private String getEndTime(int endtHour, int endMinutes) {
		String edMin, edHour;
		if (endtHour < 10) {
			edHour = "0" + String.valueOf(endtHour);
		} else {
			edHour = String.valueOf(endtHour);
		}
		if (endMinutes < 10) {
			edMin = "0" + String.valueOf(endMinutes);
		} else {
			edMin = String.valueOf(endMinutes);
		}
		return edHour + ":" + edMin;
	}

	/**
	 * One-shot: after 200 ms the Timer thread posts setUtcRunnable to handlerSetTimer, so both
	 * must be set first, as the battery branch does.
	 */
	private void setUtcTimer() {
		setUtcTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handlerSetTimer.post(new setUtcRunnable());
			}
		}, 200);
	}

	private class setUtcRunnable implements Runnable {
		@Override
		public void run() {
			mBLEUtil.setUTC();
		}
	}

	/**
	 * schedules an automatic connection to the given device
	 */
	private void setAutoConnectionTimer(final BluetoothBean deviceBean) {
		setAutoConncetionTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handlerSetAutoConnTimer.post(new setAutoConnectionRunnable(deviceBean));
			}
		}, 1000);

	}

	/**
	 * Carries the bean across to the main thread, where createConnect is called with it.
	 */
	private class setAutoConnectionRunnable implements Runnable {
		BluetoothBean mAutoDeviceBean = null;

		private setAutoConnectionRunnable(BluetoothBean deviceBean) {
			this.mAutoDeviceBean = deviceBean;
		}

		@Override
		public void run() {
			mBLEUtil.createConnect(mAutoDeviceBean);

		}
	}

	/**
	 * when the connection was successful
	 */
	private void getConnection() {
		db = AlraViaDB.getInstance(this);
		paired_device.setVisibility(View.VISIBLE);
		if (changeuser != null) {
			showpairedName.setText(changeuser.getDeviceName());

		} else if (bluetoothBeansList != null && bluetoothBeansList.size() > 0) {
			for (BluetoothBean bll : bluetoothBeansList) {
				showpairedName.setText(bll.getName());
			}
		}

	}

	/**
	 * 注册广播接收者
	 */
	private void registerReciver() {
		// Registers only when nothing is held, so repeated calls do not add a second receiver;
		// LocalBroadcastManager delivers only broadcasts sent inside this app.
		if (registeredReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.savvy.lock.ACTION_BOND_SUCCESS");
			intentFilter.addAction("com.savvy.lock.service.ACTION_GATT_DISCONNECTED");
			intentFilter.addAction("com.savvy.lock.service.ACTION_ELECTRIC_BUTTERYDETECT_SUCCESS");
			intentFilter.addAction("com.savvy.lock.service.ACTION_ELECTRIC_TIMERSYNC_SUCCESS");
			intentFilter.addAction("com.savvy.lock.service.ACTION_ELECTRIC_SETTIMER_SUCCESS");
			intentFilter.addAction("com.savvy.lock.serviceACTION_NEW_DEVICE_FOUND");
			LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothStateChanged, intentFilter);

			registeredReceiver = bluetoothStateChanged;
		}
	}

	/**
	 * 注销广播接收者
	 */
	private void unRegisterReciver() {
		// Removes whichever instance's receiver is held, even one from an earlier activity, so a
		// new screen takes over the broadcasts.
		if (registeredReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(registeredReceiver);
			registeredReceiver = null;
		}
	}

	private void initView() {
		left_finsh_back = (ImageView) findViewById(R.id.left_finsh_back);
		left_finsh_back.setOnClickListener(this);
		availableDevice = (ListView) findViewById(R.id.available_device);
		showpairedName = (TextView) findViewById(R.id.show_name);
		if (changeuser != null) {
			showpairedName.setText(changeuser.getDeviceName());
		} else {
			showpairedName.setText("");
		}

		paired_device = (LinearLayout) findViewById(R.id.paired_device);
		paired_device.setVisibility(View.GONE);
		availableDevice.setVisibility(View.VISIBLE);
		// Records the choice in changeuser so later broadcasts can name and
		// remove it, then connects.
		availableDevice.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				changeuser = userlist.get(position);
				if (userlist != null) {
					BluetoothBean bluetoothBean = new BluetoothBean();
					bluetoothBean.setName(changeuser.getDeviceName());
					bluetoothBean.setmDeviceAddress(changeuser.getmDeviceAddress());
					mBLEUtil.createConnect(bluetoothBean);
					isConnection = true;
					// Local list, not the field. The same name and address means the device is
					// already saved; the same address with a new name updates the record; no match
					// saves it. For example, saved ("Lamp","AA") tapped as ("Lamp2","AA") is
					// updated.
					List<BluetoothBean> bluetoothBeansList = db.LoadName();
					boolean isDevUsed = false;
					if (bluetoothBeansList != null) {
						for (BluetoothBean bl : bluetoothBeansList) {
							if (bl.getName() != null && bl.getmDeviceAddress()!=null&&bluetoothBean.getName() != null&& bluetoothBean.getmDeviceAddress()!=null) {
								if (bl.getName().equals(bluetoothBean.getName())
										&& bl.getmDeviceAddress().equals(bluetoothBean.getmDeviceAddress())) {
									isDevUsed = true;
								} else if(!bl.getName().equals(bluetoothBean.getName())
										&& bl.getmDeviceAddress().equals(bluetoothBean.getmDeviceAddress())){
									db.updateConnectedDevInfo(bluetoothBean);
									isDevUsed = true;
								}

							} 

						}
						if (!isDevUsed) {
							db.saveName(bluetoothBean);
						}
					} else {
						db.saveName(bluetoothBean);
					}
				}
			}
		});
		// Ends setup by either showing the current connection or starting a scan.
		connect();
	}

	/**
	 * Adds a found device to the list and connects automatically to a known one.
	 */
	private void addDevice(final DeviceBean device) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Waits 1 s off the main thread before reading saved devices, so the database
					// read does not block the UI.
					Thread.sleep(1000);
					db = AlraViaDB.getInstance(MJDeviceViewActivity.this);
					bluetoothBeansList = db.LoadName();
					// The first saved entry whose address matches starts the auto-connect and sets
					// isConnection, so later matches skip it; a renamed device also has its saved
					// name updated.
					if (bluetoothBeansList != null && bluetoothBeansList.size() > 0) {
						for (BluetoothBean blt : bluetoothBeansList) {
							if (blt.getName()!=null&&blt.getmDeviceAddress() != null && device.getDeviceName() != null
									&& device.getmDeviceAddress() != null) {
								if (blt.getmDeviceAddress().equals(device.getmDeviceAddress()) ) {
									if(!isConnection){
										Log.i("setAutoConnectionTimer","blt.getmDeviceAddress(): "+blt.getmDeviceAddress()+
												"device.getmDeviceAddress(): "+device.getmDeviceAddress());
										isConnection = true;
										// Connects with the saved bean, while changeuser gets the
										// newly found device, so the paired panel shows the
										// current name.
										setAutoConnectionTimer(blt);
										changeuser = device;
										if (!blt.getName().equals(device.getDeviceName())) {
											BluetoothBean b = new BluetoothBean();
											b.setName(device.getDeviceName());
											b.setmDeviceAddress(device.getmDeviceAddress());
											db.updateConnectedDevInfo(b);
										}
									}
								}
							} 
					    }
					}
					// The list is shared with the adapter, so it is read and changed on the UI
					// thread only.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (userlist == null) {
								userlist = new ArrayList<DeviceBean>();
							}
							for (DeviceBean listed : userlist) {

								// Duplicates are matched by address only. On a match, no UI message
								// is sent.
								if (listed.getmDeviceAddress().equals(device.getmDeviceAddress())) {
									return;
								}
							}

							userlist.add(device);
							Message msg = new Message();
							msg.obj = userlist;
							// Hands the grown list to handler, which rebuilds the adapter.
							handler.sendMessage(msg);
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_finsh_back:
			showPopupWindowSec(v);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * the connection of the judge
	 */
	private void connect() {
		// If the app-wide flag says connected, the paired panel is shown; otherwise it is hidden
		// and a scan starts.
		if (ExitApplication.getInstance().getConnected()) {
			getConnection();
		} else {
			paired_device.setVisibility(View.GONE);
			showpairedName.setText("");
			startScanOperation();
		}

	}

	private void startScanOperation() {
		// From API 21 a scan needs coarse location; without it a request is made, and
		// onRequestPermissionsResult starts the scan. The scan is stopped before each start, so a
		// repeat call restarts it rather than stacking scans.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int checkLocationPermission = ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION);
			if (checkLocationPermission != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
						REQUEST_CODE_ASK_PERMISSIONS);
			} else {
				mBLEUtil.stopScan();
				mBLEUtil.startScan();
			}
		} else {
			mBLEUtil.stopScan();
			mBLEUtil.startScan();
		}
		
	}

	/**
	 * 跳转页面
	 */
	private void startActivitySec(Class<?> tag) {
		// Only the menu's items call this, so the menu is closed before this screen finishes.
		mpopupWindow.dismiss();
		// Picking this same class starts a fresh copy of this screen before this one finishes; its
		// onCreate then takes over the receiver.
		Intent intent = new Intent(this, tag);
		startActivity(intent);
		this.finish();
	}

	/**
	 * @param parent
	 *            将要显示的父控件
	 */
	private void showPopupWindowSec(View parent) {
		// 设置contentView
		View contentView = LayoutInflater.from(this).inflate(R.layout.pop_window, null);
		LinearLayout video = (LinearLayout) contentView.findViewById(R.id.open_video);
		video.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivitySec(MJVideoViewActivity.class);
			}
		});
		LinearLayout adddevice = (LinearLayout) contentView.findViewById(R.id.open_add_device);
		adddevice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivitySec(MJDeviceViewActivity.class);
			}
		});
		LinearLayout setting = (LinearLayout) contentView.findViewById(R.id.open_setting);
		setting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Timer settings open only while connected; otherwise this device screen is
				// reopened.
				if (ExitApplication.getInstance().getConnected()) {
					startActivitySec(MJTimerManagerViewActivity.class);
				} else {
					startActivitySec(MJDeviceViewActivity.class);
				}
			}
		});

		LinearLayout help = (LinearLayout) contentView.findViewById(R.id.open_help);
		help.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivitySec(MJHelpViewActivity.class);
			}
		});

		LinearLayout shop = (LinearLayout) contentView.findViewById(R.id.open_shopping);
		shop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivitySec(MJShoppingViewActivity.class);
			}
		});

		LinearLayout home = (LinearLayout) contentView.findViewById(R.id.open_home);
		home.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivitySec(MainActivity.class);
			}
		});
		// 设置弹出窗体的宽和高
		mpopupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

		mpopupWindow.setTouchable(true);

		mpopupWindow.setTouchInterceptor(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
				// 这里如果返回true的话，touch事件将被拦截
				// 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
			}
		});

		mpopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 要为popwindow设置一个背景才有效

		// Dims the window while the menu shows; PopupDismissListener restores it to 1.
		backgroundAlpha(0.6f); // 透明度

		mpopupWindow.setOnDismissListener(new PopupDismissListener()); // 设置pop关闭监听，用于改变背景透明度

		// Shows the menu anchored just below the tapped back image.
		mpopupWindow.showAsDropDown(parent);

	}

	/**
	 * Sets the alpha of the whole window: 0.6 while the menu is open, 1 when it closes.
	 */
	private void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * pop 设置透明度
	 */
	class PopupDismissListener implements PopupWindow.OnDismissListener {

		@Override
		public void onDismiss() {

			backgroundAlpha(1f);

		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_ASK_PERMISSIONS:
			// Only a grant of the first permission starts a scan; a denial leaves the list empty
			// until connect() runs again.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				mBLEUtil.startScan();
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	/**
	 * detect the voltage
	 */
	private void detectVol() {
		// The 1 s wait runs on its own thread, so the receiver returns at once and the UI stays
		// free.
		new Thread(new Runnable() {
			@Override
			public void run() {
				spandTimeMethod();
				mBLEUtil.detectVoltage();
			}
		}).start();
	}

	/**
	 * Thread sleep
	 */
	private void spandTimeMethod() {
		// An interrupt only prints the trace and ends the wait early; detectVol still sends the
		// request.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
