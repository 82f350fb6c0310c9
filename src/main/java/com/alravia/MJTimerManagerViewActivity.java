/*
 * Shows one connected Bluetooth device's name and battery level, and lets the user rename it,
 * power it off, open the timer settings or jump to other screens from a popup menu. Battery data
 * arrives by two paths. Each onStart draws the value last stored by the device screen and starts a
 * BatteryPoll thread, which asks the device for its voltage every 30 seconds and then signals
 * handler to redraw from electricity. The broadcast receiver fills electricity from the device's
 * replies. Renaming has two steps: the dialog sends the name to the device, and only the
 * receiver's confirmation writes it to the database.
 */
package com.alravia;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.renvoro.bean.BluetoothBean;
import com.renvoro.util.BLEUtil;
import com.alravia.bean.DeviceBean;
import com.alravia.db.AlraViaDB;
import com.alravia.helper.Hint;
import com.alravia.helper.MyDialog;
import com.alravia.view.ExitApplication;

import java.util.Timer;
import java.util.TimerTask;

public class MJTimerManagerViewActivity extends Activity implements
		OnClickListener {

	private TextView showDeviceName;
	private ImageView modifyName;
	private ImageView timerOff;

	private ImageView ivPercent;
	
	private Context mContext;
	
	/**
	 * 定时开机
	 */
	private LinearLayout openTimerSet = null;
	/**
	 * 关机
	 */
	private LinearLayout offTimer = null;

	/**
	 * Shared singleton that sends every device command this screen issues: voltage detection,
	 * config sync, power switch and rename.
	 */
	private BLEUtil mBLEUtil;
	/**
	 * Shared by the power-off dialog and the rename dialog; setUpdataName builds a plain Dialog
	 * only while this is null, otherwise it reuses whichever dialog is here and swaps in its own
	 * content view.
	 */
	private Dialog mDialog;

	/**
	 * Argument passed to powerSwitch when the user confirms power-off.
	 */
	private final int CLOSE_DEVICE = 0;

	/**
	 * Name typed in the rename dialog, kept until the device confirms it in ACTION_MODIFY_NAME_OK.
	 */
	private String newName;
	private TextView ShowtextViewOn;
	private ImageView openPopu;
	private PopupWindow namePopupWindow;
	private LinearLayout thirdLinearLayout;
	/**
	 * Stays null until the first confirmed rename; onPause and onDestroy pass it to updateMoji as
	 * it is.
	 */
	private DeviceBean deviceBean;

	private AlraViaDB db;

	/**
	 * Counts ACTION_MODIFY_NAME_OK broadcasts since the last confirmed entry in the rename dialog;
	 * only the first one (index 1) is saved.
	 */
	private int index;
	
	
	/**
	 * Written by the receiver when a battery reading arrives, read by handler when BatteryPoll
	 * signals; an int default of 0 until then.
	 */
	private int electricity;
	private TextView showDeviceEle = null;//显示设备电量
	/** The polling thread of this start; onStop clears it, which ends that thread. */
	private volatile Thread poll;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mjtimermanageview);
		initTimerManager();
		mBLEUtil = BLEUtil.getInstance(this);	
		mContext = this;
		
		db = AlraViaDB.getInstance(this);
		// Drops any earlier registration of the same receiver before adding it, so it is
		// registered at most once.
		unRegisterReciver();
		registerReciver();
		ExitApplication.getInstance().addActivity(this);
	}

	/**
	 * 初始化
	 */
	public void initTimerManager() {
		openPopu = (ImageView) findViewById(R.id.popuwind);
		openTimerSet = (LinearLayout) findViewById(R.id.configSync_info);
		offTimer = (LinearLayout) findViewById(R.id.off);

		showDeviceName = (TextView) findViewById(R.id.incensedevice_name);
		showDeviceEle = (TextView) findViewById(R.id.show_incensed);
		
		modifyName = (ImageView) findViewById(R.id.modify_name);
		ivPercent = (ImageView) findViewById(R.id.ivPercent);
		timerOff = (ImageView) findViewById(R.id.set_timer_off);
		ShowtextViewOn = (TextView) findViewById(R.id.textView_on_1);
		
		modifyName.setOnClickListener(this);
		openTimerSet.setOnClickListener(this);
		offTimer.setOnClickListener(this);
		openPopu.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The device screen's current device wins; otherwise each stored name is written in turn,
		// so the last entry of LoadName is the one left showing.
		if (MJDeviceViewActivity.changeuser != null) {
			showDeviceName.setText(MJDeviceViewActivity.changeuser
					.getDeviceName());
		} else if (db.LoadName()!= null && db.LoadName().size()>0) {
			for (BluetoothBean btb : db.LoadName()) {
				showDeviceName.setText(btb.getName());
			}
		}

		showBatteryLevel();
	}
	
	
	/**
	 * 显示电量
	 */
	private void showBatteryLevel() {
		
		// Shows the last voltageValue from the device screen right away. The periodic thread
		// started next refreshes it every 30 seconds from the broadcast value, until onStop.
		showDeviceEle.setText((MJDeviceViewActivity.voltageValue)+"  %");
		poll = new Thread(new BatteryPoll());
		poll.start();
		offTimer.setBackgroundResource(R.drawable.settings_backg_1);
		
		// Picks the icon by the first bound the value is below, e.g. 35 fails < 20 but passes <
		// 40, giving ic_percent_40; 90 or more gives ic_percent_100.
		if (MJDeviceViewActivity.voltageValue < 5) {
			ivPercent.setBackgroundResource(R.drawable.ic_percent_0);
		} else if (MJDeviceViewActivity.voltageValue < 20) {
			ivPercent.setBackgroundResource(R.drawable.ic_percent_20);
		} else if (MJDeviceViewActivity.voltageValue < 40) {
			ivPercent.setBackgroundResource(R.drawable.ic_percent_40);
		} else if (MJDeviceViewActivity.voltageValue < 60) {
			ivPercent.setBackgroundResource(R.drawable.ic_percent_60);
		} else if (MJDeviceViewActivity.voltageValue < 90) {
			ivPercent.setBackgroundResource(R.drawable.ic_percent_80);
		} else {
			ivPercent.setBackgroundResource(R.drawable.ic_percent_100);
		}

	}
	
	/**
	 * Created with the activity, so handleMessage runs on the UI thread and may touch views that
	 * BatteryPoll must not touch.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			// Uses the same bands as showBatteryLevel, but reads electricity, the value most
			// recently delivered by the receiver.
			if (msg.what == 1) {
				showDeviceEle.setText((electricity)+"  %");
				if (electricity < 5) {
					ivPercent.setBackgroundResource(R.drawable.ic_percent_0);
				} else if (electricity < 20) {
					ivPercent.setBackgroundResource(R.drawable.ic_percent_20);
				} else if (electricity < 40) {
					ivPercent.setBackgroundResource(R.drawable.ic_percent_40);
				} else if (electricity < 60) {
					ivPercent.setBackgroundResource(R.drawable.ic_percent_60);
				} else if (electricity < 90) {
					ivPercent.setBackgroundResource(R.drawable.ic_percent_80);
				} else {
					ivPercent.setBackgroundResource(R.drawable.ic_percent_100);
				}
				super.handleMessage(msg);
			}
		}

	};
	
	/**
	 * 发送一个消息
	 */
	public class BatteryPoll implements Runnable {

		@Override
		public void run() {

			// The loop ends once onStop has cleared poll, and an exception only skips the current
			// round.
			while (poll == Thread.currentThread()) {
				try {
					// The request goes out first and the message only after the 30-second sleep,
					// so the handler redraws from whatever electricity the receiver has stored
					// since this request.
					mBLEUtil.detectVoltage();
					spandTime();
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (Exception e) {

					e.printStackTrace();
				}

			}

		}

	}
	private void spandTime(){
		try {
			// An interrupt from onStop cuts the sleep short; the exception is caught here, and the
			// loop condition then ends the thread.
			Thread.sleep(30000);
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.popuwind:
			showPopupWindow(v);
			break;
		case R.id.modify_name:
			showNamePopupWindow(v);
			break;
		// The database is cleared before configSync is sent and before the time-setting screen
		// opens.
		case R.id.configSync_info:
			db.deleteDatabase();

			// 发送配置为
			mBLEUtil.configSync();

			Intent intent = new Intent(MJTimerManagerViewActivity.this,
					MJTimeSettingViewActivity.class);
			startActivity(intent);
			break;
		case R.id.off:

			// 使用Dialog 自定义控件Button的样式
			View viewtimemanage = View.inflate(this,
					R.layout.mjtimemanage_power, null);

			Button cancel = (Button) viewtimemanage
					.findViewById(R.id.cancel_btn_1);
			Button sure = (Button) viewtimemanage.findViewById(R.id.sure_btn_1);
			mDialog = new MyDialog(this, 0, 0, viewtimemanage, R.style.dialog);

			cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					mDialog.dismiss();
				}
			});
			sure.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Sends the power-off command and marks the app as disconnected, so the menu's
					// settings entry leads to the device screen from then on.
					mBLEUtil.powerSwitch(CLOSE_DEVICE);
					ExitApplication.getInstance().setConnected(false);
				}
			});

			mDialog.setContentView(viewtimemanage);
			mDialog.show();
			break;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// super finishes this activity; MainActivity is then started explicitly, instead of
		// returning to whatever screen was below.
		super.onBackPressed();
		Intent intent = new Intent(MJTimerManagerViewActivity.this,
				MainActivity.class);
		startActivity(intent);

	}

	// 修改名字
	private void showNamePopupWindow(View view) {

		View contentView = LayoutInflater.from(mContext).inflate(
				R.layout.mjtimermanage_pop_window, null);

		thirdLinearLayout = (LinearLayout) contentView
				.findViewById(R.id.thirdLinearLayout);
		// The popup's single entry opens the rename dialog; the popup itself stays open until that
		// dialog's buttons dismiss it.
		thirdLinearLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setUpdataName();
			}
		});

		// The last argument makes the popup focusable, so it takes key events and touches ahead of
		// the activity.
		namePopupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				true);

		namePopupWindow.setTouchable(true);
		namePopupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning false leaves every touch to the popup's normal handling.
				return false;
			}
		});

		// A background drawable is set so that touching outside the popup dismisses it, which in
		// turn runs PopupDismissListener.
		namePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// The activity window is dimmed to 60% while the popup is open. PopupDismissListener
		// restores it to 1.
		backgroundAlpha(0.6f);
		namePopupWindow.setOnDismissListener(new PopupDismissListener());
		namePopupWindow.showAsDropDown(view);
	}

	// 注册广播
	private void registerReciver() {
		IntentFilter intentFilter = new IntentFilter();
		// Only the disconnect, battery-success and rename-confirm actions have branches in the
		// receiver; the other actions registered here are received and ignored.
		intentFilter.addAction("com.savvy.lock.service.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.savvy.lock.service.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.savvy.lock.service.ACTION_ELECTRIC_BUTTERYDETECT_FAILED");
		intentFilter.addAction("com.savvy.lock.service.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.savvy.lock.service.ACTION_MODIFY_NAME_OK");
		intentFilter.addAction("com.savvy.lock.service.ACTION_ELECTRIC_BUTTERYDETECT_SUCCESS");
		LocalBroadcastManager.getInstance(this).registerReceiver(
				bluetoothStateChanged, intentFilter);
	}

	private BroadcastReceiver bluetoothStateChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Only the rename branch uses the address; it becomes the key for the database update.
			String address = intent.getStringExtra("address");

			if (action.equals("com.savvy.lock.service.ACTION_GATT_DISCONNECTED")) {
				ExitApplication.getInstance().setConnected(false);

				// 使用Dialog 自定义控件Button的样式
				View viewdisconnected = View.inflate(
						MJTimerManagerViewActivity.this,
						R.layout.mjtimepick_disconnected, null);
				Button sure = (Button) viewdisconnected
						.findViewById(R.id.sure_btn_1);
				final Dialog dDialog = new MyDialog(
						MJTimerManagerViewActivity.this, 0, 0,
						viewdisconnected, R.style.dialog);

				sure.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						dDialog.dismiss();
						Intent intent = new Intent(
								MJTimerManagerViewActivity.this,
								MJDeviceViewActivity.class);
						startActivity(intent);
						MJTimerManagerViewActivity.this.finish();

					}
				});

				dDialog.setContentView(viewdisconnected);
				dDialog.show();
				// After a disconnect the battery display is forced to 0 % and the power tile is
				// switched to its off look, regardless of the last reading.
				showDeviceEle.setText(("0"+"  %"));
				ivPercent.setBackgroundResource(R.drawable.ic_percent_0);
				offTimer.setBackgroundResource(R.drawable.settings_backg_2);
				ShowtextViewOn.setText("OFF");

			} else if (action
					.equals("com.savvy.lock.service.ACTION_ELECTRIC_BUTTERYDETECT_SUCCESS")) {
				
				// Only the text changes here; the battery icon follows on the next BatteryPoll
				// message, when handler redraws from this value.
				electricity = intent.getIntExtra("com.savvy.lock.service.EXTRA_DATA",0);
				showDeviceEle.setText("");
				showDeviceEle.setText((electricity)+"  %");
				Log.i("electricity", "当前电量"+electricity);
				
			} else if ("com.savvy.lock.service.ACTION_MODIFY_NAME_OK".equals(action)) {

				// The sure button resets index to 0, so the first confirmation makes it 1 and is
				// saved; repeats (2, 3, …) are ignored until the next rename.
				index++;
				if (index <= 1) {
					deviceBean = new DeviceBean();
					deviceBean.setDeviceName(newName);
					deviceBean.setmDeviceAddress(address);
					showDeviceName.setText(newName);
					db.updateMoji(deviceBean);
					Hint.showMsg(MJTimerManagerViewActivity.this,
							R.string.Modify_successfully, 1.0);
				}

			}
		}
	};

	// 销毁广播接收器
	private void unRegisterReciver() {
		// The receiver is assigned when the activity is constructed, so this branch runs on both
		// calls, in onCreate and in onDestroy.
		if (bluetoothStateChanged != null) {

			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					bluetoothStateChanged);
		}

	}

	/**
	 * 修改名字弹出对话框
	 */
	public void setUpdataName() {

		// Built only if neither this method nor the power-off dialog has created a dialog yet;
		// otherwise the existing one is reused.
		if (mDialog == null) {
			mDialog = new Dialog(this);
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		View editNameView = View.inflate(this, R.layout.mjchangename_edit, null);
		final EditText edit = (EditText) editNameView
				.findViewById(R.id.edit_name_et);
		Button cancel = (Button) editNameView.findViewById(R.id.cancel_btn);
		Button sure = (Button) editNameView.findViewById(R.id.sure_btn);

		edit.setFocusable(true);
		edit.setFocusableInTouchMode(true);
		edit.requestFocus();

		// The keyboard request is delayed 300 ms, so the dialog is showing and the field has focus
		// first. The TimerTask runs on the Timer's own thread, which ends after it.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) edit
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(edit, 0);
				timer.cancel();
			}

		}, 300);

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				namePopupWindow.dismiss();
				hideSoftInput();
				mDialog.dismiss();
			}
		});
		sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				newName = edit.getText().toString();
				index = 0;
				// An empty name shows a hint and leaves the dialog open so the user can try again.
				if (!TextUtils.isEmpty(newName)) {
					// 传递新名字给蓝牙
					mBLEUtil.ModifyName(newName);
					// The in-memory device of the device screen is renamed at once, but the
					// database is only updated when the device confirms the rename.
					if (MJDeviceViewActivity.changeuser != null) {
						MJDeviceViewActivity.changeuser.setDeviceName(newName);
					}

					namePopupWindow.dismiss();
					hideSoftInput();
					mDialog.dismiss();
				} else {
					Hint.showMsg(MJTimerManagerViewActivity.this,
							R.string.device_not_empty, 1.0);
				}

			}
		});

		mDialog.setContentView(editNameView);
		mDialog.show();

	}

	// 取消软键盘的弹出
	private void hideSoftInput() {
		// peekDecorView returns null while the window has no decor view yet; in that case there is
		// no window token to hide the keyboard from.
		View view = getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterReciver();
		db.updateMoji(deviceBean);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends this start's polling thread, waking it from its sleep; onStart starts a new one.
		Thread stopped = poll;
		poll = null;
		// The local copy is interrupted after poll is cleared, so the woken thread sees the
		// cleared field and leaves its loop.
		stopped.interrupt();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		db.updateMoji(deviceBean);
	}

	/**
	 * Serves both popups; each one dims the window to 0.6 when it opens, and this puts it back to
	 * fully opaque on dismissal.
	 */
	class PopupDismissListener implements OnDismissListener {

		@Override
		public void onDismiss() {

			backgroundAlpha(1f);

		}

	}

	/**
	 * Opens the given screen without finishing this one, so it stays on the back stack.
	 */
	private void startActivityThird(Class<?> tag) {

		Intent intent = new Intent(MJTimerManagerViewActivity.this, tag);
		startActivity(intent);
	}

	// 菜单popupWindow
	private void showPopupWindow(View view) {

		View contentView = LayoutInflater.from(this).inflate(
				R.layout.pop_window, null);

		LinearLayout openVideo = (LinearLayout) contentView
				.findViewById(R.id.open_video);
		openVideo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				startActivityThird(MJVideoViewActivity.class);
			}
		});

		LinearLayout openAddDevice = (LinearLayout) contentView
				.findViewById(R.id.open_add_device);
		openAddDevice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityThird(MJDeviceViewActivity.class);
			}
		});

		LinearLayout openSetting = (LinearLayout) contentView
				.findViewById(R.id.open_setting);
		openSetting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// When connected, the settings entry opens a new instance of this same screen;
				// otherwise it sends the user to the device screen to connect.
				boolean connected = ExitApplication.getInstance()
						.getConnected();
				if (connected) {
					startActivityThird(MJTimerManagerViewActivity.class);
				} else {
					startActivityThird(MJDeviceViewActivity.class);
				}
			}
		});

		LinearLayout openHelp = (LinearLayout) contentView
				.findViewById(R.id.open_help);
		openHelp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				startActivityThird(MJHelpViewActivity.class);
			}
		});

		LinearLayout openShoppingStore = (LinearLayout) contentView
				.findViewById(R.id.open_shopping);
		openShoppingStore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityThird(MJShoppingViewActivity.class);

			}
		});
		LinearLayout openHome = (LinearLayout) contentView
				.findViewById(R.id.open_home);
		openHome.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityThird(MainActivity.class);
			}
		});

		PopupWindow mpopupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);

		mpopupWindow.setTouchable(true);
		mpopupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});

		mpopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		backgroundAlpha(0.6f);
		mpopupWindow.setOnDismissListener(new PopupDismissListener());
		mpopupWindow.showAsDropDown(view);
	}

	/**
	 * Window alpha covers the whole activity window, so 0.6 dims everything behind the popup and 1
	 * restores it.
	 */
	private void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}

}
