/*
 * Screen for adding one timer to a single weekday and pushing that day's timers to the device over
 * BLE. The user picks a day with seven toggle buttons, which sets the static weekcode. The mode
 * comes from the static MJTimerModeViewActivity.mode, set on another screen. Saving waits 500 ms
 * on a background thread, then on the main thread checks the input, stores the timer in AlraViaDB,
 * and rebuilds patterlist with the all-day entry first and the rest by start time. It then writes
 * each entry to the device as a 10-byte frame. A local broadcast receiver handles disconnects, and
 * onDestroy resets the shared statics.
 */
package com.alravia;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renvoro.util.BLEUtil;
import com.alravia.bean.MoJiBean;
import com.alravia.db.AlraViaDB;
import com.alravia.helper.MyDialog;
import com.alravia.view.ExitApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MJNewTimerViewActivity extends Activity implements View.OnClickListener {
	private ImageView backImg;
	private ImageView homeImg;
	private LinearLayout WeekLiner;
	private ImageView arrowImg;
	private LinearLayout open_all;
	/**
	 * Static reference to the latest instance, assigned in onCreate.
	 */
	public static Context acontext;
	private Button saveButton;
	/**
	 * 0 while the week bar is shown, 1 while it is hidden; flipped by bigen_bisible_or_display.
	 */
	private int changevisiblity = 0;
	/**
	 * Name of the selected day, or "" when none is chosen; being static, it survives across
	 * instances until onDestroy clears it.
	 */
	public static String weekcode = "";
	private static TextView showToday = null;
	private ToggleButton[] button_array = new ToggleButton[7];
	public static TextView getShowMode;
	/**
	 * Static list of the selected day's timers in send order, built by getSortInfo; each entry's
	 * index becomes the slot byte sent to the device.
	 */
	private static List<MoJiBean> patterlist = new ArrayList<MoJiBean>();
	private List<MoJiBean> sendPatterList = new ArrayList<MoJiBean>();
	private ProgressDialog pd;
	/**
	 * Set true in onCreate and false in onDestroy; onResume only redraws the day selection while
	 * it is true.
	 */
	private boolean isInView = false;
	private BLEUtil mBLEUtil;
	private AlraViaDB alraViaDB;

	/**
	 * Ordered Monday to Sunday, so index i matches button_array[i] and the 0–6 code from
	 * getWeekDay.
	 */
	private int[] week_button_id = { R.id.textview_mon, R.id.textview_tues,
			R.id.textview_wed, R.id.textview_thur, R.id.textview_fri,
			R.id.textview_sat, R.id.textview_sun };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mjnewtimerview);
		ExitApplication.getInstance().addActivity(this);
		AddTimeInit();
		acontext = this;
		// Unregisters before registering so the receiver is not added twice when the pair also
		// runs in onResume.
		this.unRegisterReciver();
		this.registerReciveradd();
		isInView = true;
	}

	/**
	 * init
	 * 
	 */
	public void AddTimeInit() {
		setonclick();
		backImg = (ImageView) this.findViewById(R.id.back_activity);
		homeImg = (ImageView) this.findViewById(R.id.delete_time);
		open_all = (LinearLayout) this.findViewById(R.id.openall_on);
		showToday = (TextView) this.findViewById(R.id.textview_show_today);
		arrowImg = (ImageView) this.findViewById(R.id.changcheck);
		WeekLiner = (LinearLayout) this.findViewById(R.id.check_week_liner);
		saveButton = (Button) this.findViewById(R.id.suress_ok_save);
		getShowMode = (TextView) this.findViewById(R.id.get_show_moshi);
		backImg.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		homeImg.setOnClickListener(this);
		open_all.setOnClickListener(this);
		// Shared BLE helper later used by sendTimerInfo and sendCommandList to write frames to the
		// device.
		mBLEUtil = BLEUtil.getInstance(this);
	}

	/**
	 * Binds each day toggle. Any checked-state change, whether checking or unchecking, clears
	 * every highlight, highlights that day and makes it the selected weekcode, so exactly one day
	 * stays selected.
	 */
	private void setonclick() {

		for (int i = 0; i < button_array.length; i++) {
			final int point = i;
			button_array[i] = (ToggleButton) findViewById(week_button_id[i]);
			button_array[i]
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							switch (buttonView.getId()) {
							case R.id.textview_mon:
								hideWeekBackImage();
								button_array[0]
										.setBackgroundResource(R.drawable.mon_y_l_xxhdpi);
								weekcode = "Monday";
								showToday.setText(weekcode);
								break;
							case R.id.textview_tues:
								hideWeekBackImage();
								button_array[1]
										.setBackgroundResource(R.drawable.tues_y_l_xxhdpi22);
								weekcode = "Tuesday";
								showToday.setText(weekcode);
								break;
							case R.id.textview_wed:
								hideWeekBackImage();
								button_array[2]
										.setBackgroundResource(R.drawable.wed_y_l_xxhdpi);
								weekcode = "Wednesday";
								showToday.setText(weekcode);
								break;
							case R.id.textview_thur:
								hideWeekBackImage();
								button_array[3]
										.setBackgroundResource(R.drawable.thurs_y_l_xhdpi);
								weekcode = "Thursday";
								showToday.setText(weekcode);
								break;
							case R.id.textview_fri:
								hideWeekBackImage();
								button_array[4]
										.setBackgroundResource(R.drawable.fri_y_l_xxhdpi);
								weekcode = "Friday";
								showToday.setText(weekcode);
								break;
							case R.id.textview_sat:
								hideWeekBackImage();
								button_array[5]
										.setBackgroundResource(R.drawable.satur_y_l_xxhdp1);
								weekcode = "Saturday";
								showToday.setText(weekcode);
								break;
							case R.id.textview_sun:
								hideWeekBackImage();
								button_array[6]
										.setBackgroundResource(R.drawable.sun_y_l_xxhdpi);
								weekcode = "Sunday";
								showToday.setText(weekcode);
								break;

							default:
								break;
							}
							button_array[point].setChecked(isChecked);
						}
					});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leads to the timer list screen rather than simply closing this one.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent intent = new Intent(MJNewTimerViewActivity.this,
					MJTimeSettingViewActivity.class);
			startActivity(intent);
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_activity:
			Intent intentmainback = new Intent(this,MJTimeSettingViewActivity.class);
			startActivity(intentmainback);
			this.finish();
			break;
		case R.id.delete_time:
			Intent intentmain = new Intent(this, MainActivity.class);
			startActivity(intentmain);
			this.finish();
			break;
		case R.id.openall_on:
			// Mode selection is refused until a day is picked; the popup only offers a dismiss
			// button.
			if (weekcode.equals("")) {
				View view = View.inflate(this, R.layout.mjnewtime_popupweek,
						null);
				Button sure = (Button) view.findViewById(R.id.sure_btn_1);
				final Dialog tDialog = new MyDialog(this, 0, 0, view,
						R.style.dialog);
				sure.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						tDialog.dismiss();
					}
				});
				tDialog.setContentView(view);
				tDialog.show();
			} else {
				Intent intenton = new Intent(MJNewTimerViewActivity.this,
						MJTimerModeViewActivity.class);
				startActivity(intenton);
			}
			break;
		case R.id.suress_ok_save:
			waitMessage();
			break;
		default:
			break;
		}
	}

	/**
	 * The progress dialog stays up while a background thread sleeps 500 ms; the thread then posts
	 * message 0 to the handler, which runs saveMoji on the main thread.
	 */
	private void waitMessage() {

		pd = ProgressDialog.show(this, "Please wait", "is adding a timer……");
		new Thread(new Runnable() {
			@Override
			public void run() {
				spandTimeMethod();
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	private void spandTimeMethod() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there, as do the dialogs
	 * and the BLE sends in saveMoji.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pd.dismiss();
			saveMoji();
		}
	};

	/**
	 * Saves a new timer for the selected day
	 * 
	 */
	private void saveMoji() {
		// Nothing is saved without both a day and a mode; mode -1 is the value onDestroy resets it
		// to.
		if (("").equals(weekcode) || MJTimerModeViewActivity.mode == -1) {
			View view = View.inflate(this, R.layout.mjnewtime_setmode, null);
			Button sure = (Button) view.findViewById(R.id.sure_btn_1);
			final Dialog tDialog = new MyDialog(this, 0, 0, view,
					R.style.dialog);
			sure.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					tDialog.dismiss();
				}
			});
			tDialog.setContentView(view);
			tDialog.show();
			return;
		}
		alraViaDB = AlraViaDB.getInstance(this);
		// A timer here covers one day only, so the start and end week are the same day.
		MoJiBean moJiBean = new MoJiBean();
		moJiBean.setStart_week(weekcode);
		moJiBean.setEnd_week(weekcode);
		moJiBean.setUserMode(MJTimerModeViewActivity.mode);

		// Mode 5 spans the whole day, 00:00 to 23:59; other modes take their start and end from
		// the static times picked in MJTimePickViewActivity.
		if (MJTimerModeViewActivity.mode == 5) {// open all is on
			moJiBean.setStart_time("00:00");
			moJiBean.setEnd_time("23:59");
		} else {// open other mode
			moJiBean.setStart_time(MJTimePickViewActivity.getStartTime);
			moJiBean.setEnd_time(MJTimePickViewActivity.getEndTime);
		}
		if (moJiBean != null) {
			// all on 是否开创
			if (moJiBean.getUserMode() == 5
					&& alraViaDB.getPattern(moJiBean) != -1) {
				View view = View.inflate(this,
						R.layout.mjnewtime_allontime, null);
				Button sure = (Button) view.findViewById(R.id.sure_btn_1);
				final Dialog aDialog = new MyDialog(this, 0, 0, view,
						R.style.dialog);
				sure.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						aDialog.dismiss();
					}
				});
				aDialog.setContentView(view);
				aDialog.show();
				return;
			}
			// 每天只能有四条数据
			if (alraViaDB.getSum(weekcode)==4) {
				View view = View.inflate(this,
						R.layout.mjnewtime_only, null);
				Button sure = (Button) view.findViewById(R.id.sure_btn_1);
				final Dialog oDialog = new MyDialog(this, 0, 0, view,
						R.style.dialog);
				sure.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						oDialog.dismiss();
					}
				});
				oDialog.setContentView(view);
				oDialog.show();
				return;
			}
			
			// Only a successful save rebuilds and sends the day's list. Exceptions from reading or
			// sending are only printed, and the screen still returns to the timer list.
			boolean flag = alraViaDB.saveTimer(moJiBean);
			if (flag) {
				try {
					getSortInfo();
					patterFilter();
				} catch (Exception e) {
					e.printStackTrace();
				}

				Intent intent = new Intent(MJNewTimerViewActivity.this,
						MJTimeSettingViewActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * 点击小箭头，显示or隐藏星期条
	 * 
	 * @param view
	 */
	public void bigen_bisible_or_display(View view) {
		// Toggles the week bar and the arrow icon together, and refreshes the label with the
		// current day either way.
		if (changevisiblity == 0) {
			arrowImg.setImageResource(R.drawable.xialajitou_icon_two);
			WeekLiner.setVisibility(View.GONE);
			changevisiblity = 1;
			showToday.setText(weekcode);
		} else if (changevisiblity == 1) {
			arrowImg.setImageResource(R.drawable.xialajitou_icon_one);
			WeekLiner.setVisibility(View.VISIBLE);
			changevisiblity = 0;
			showToday.setText(weekcode);
		}

	}

	/*
	 * 点击星期按钮，背景色隐藏
	 */
	private void hideWeekBackImage() {
		// Resets all seven day buttons to their unselected images.
		for (int i = 0; i < button_array.length; i++) {
			button_array[0].setBackgroundResource(R.drawable.mon_y_xxhdpi);
			button_array[1]
					.setBackgroundResource(R.drawable.tues_y_xxhdpi22);
			button_array[2].setBackgroundResource(R.drawable.wed_y_xxhdpi);
			button_array[3].setBackgroundResource(R.drawable.thu);
			button_array[4].setBackgroundResource(R.drawable.fri_y_xxhdpi);
			button_array[5].setBackgroundResource(R.drawable.sat_y_xxhdpi);
			button_array[6].setBackgroundResource(R.drawable.sun_y_xxhdpi);
		}
	}

	/**
	 * Reads every stored timer for weekcode. The first mode-5 entry is moved to index 0 of
	 * patterlist, and the remaining entries are ordered by the SortByStartTime comparator and
	 * appended after it. The endPos arithmetic relies on patterlist being empty before the call.
	 * Example: the DB returns [A mode 2 08:00, B mode 5, C mode 3 06:00]. B goes to index 0, the
	 * rest sort to [C, A], endPos is 2+1=3, and the loop over i=1..2 gives [B, C, A].
	 */
	private void getSortInfo() throws Exception {
		alraViaDB = AlraViaDB.getInstance(this);
		sendPatterList = alraViaDB.getWeekAndTime(weekcode);
		if (sendPatterList.size() > 0 && sendPatterList != null) {
			for (int j = 0; j < sendPatterList.size(); j++) {
				if (sendPatterList.get(j).getUserMode() == 5) {
					patterlist.add(0, sendPatterList.get(j));
					sendPatterList.remove(j);
					break;
				}
			}
			Collections.sort(sendPatterList, new SortByStartTime());
			int endPos, bindPos = 0;
			if (patterlist.size() == 0) {
				endPos = sendPatterList.size();
			} else {
				endPos = sendPatterList.size() + 1;
			}
			for (int i = patterlist.size(); i < endPos; i++) {
				patterlist.add(i, sendPatterList.get(bindPos));
				bindPos++;
			}
		}
	}

	/**
	 * Sends only when getSortInfo produced at least one entry.
	 */
	private void patterFilter() {
		if (patterlist != null && patterlist.size() > 0) {
			if (patterlist != null && patterlist.size() > 0) {
				sendCommandList();
			}
		}
	}

	/**
	 * Builds one 10-byte frame: [9, slot, mode, start day, start hour, start minute, end day, end
	 * hour, end minute, status]. Mode 9 sends only the first two bytes with the rest zero.
	 */
	public void sendTimerInfo(int type, MoJiBean timerObj) {
		byte[] settingvalue = new byte[10];
		if (timerObj.getUserMode() == 9) {
			settingvalue[0] = 9;
			settingvalue[1] = (byte) type;
			settingvalue[2] = 0;
			settingvalue[3] = 0;
			settingvalue[4] = 0;
			settingvalue[5] = 0;
			settingvalue[6] = 0;
			settingvalue[7] = 0;
			settingvalue[8] = 0;
			settingvalue[9] = 0;
		} else {
			int startHour = 0, startMin = 0, endHour = 0, endMin = 0;
			// Only hour and minute parts one or two characters long are parsed; otherwise the
			// field stays 0. A non-numeric part aborts without sending anything.
			String[] tempStart = timerObj.getStart_time().split(":");
			if ((tempStart[0].length() == 2 || tempStart[0].length() == 1)
					&& (tempStart[1].length() == 2 || tempStart[1].length() == 1)) {
				try {
					startHour = Integer.parseInt(tempStart[0]);
					startMin = Integer.parseInt(tempStart[1]);
				} catch (NumberFormatException e) {
					return;
				}
			}
			String[] tempEnd = timerObj.getEnd_time().split(":");
			if ((tempEnd[0].length() == 2 || tempEnd[0].length() == 1)
					&& (tempEnd[1].length() == 2 || tempEnd[1].length() == 1)) {
				try {
					endHour = Integer.parseInt(tempEnd[0]);
					endMin = Integer.parseInt(tempEnd[1]);
				} catch (NumberFormatException e) {
					return;
				}
			}
			int deviceMode = timerObj.getUserMode();
			// Mode 6 is written to the device as mode 5.
			if (deviceMode == 6) {
				deviceMode = 5;
			}
			// Example: slot 1, mode 3, Tuesday 06:30 to 08:00, status s gives {9, 1, 3, 1, 6, 30,
			// 1, 8, 0, s}.
			settingvalue[0] = 9;
			settingvalue[1] = (byte) type;
			settingvalue[2] = (byte) deviceMode;
			settingvalue[3] = (byte) getWeekDay(timerObj.getStart_week());
			settingvalue[4] = (byte) startHour;
			settingvalue[5] = (byte) startMin;
			settingvalue[6] = (byte) getWeekDay(timerObj.getEnd_week());
			settingvalue[7] = (byte) endHour;
			settingvalue[8] = (byte) endMin;
			settingvalue[9] = (byte) timerObj.getStatus();
		}
		if (settingvalue != null) {
			mBLEUtil.deviceTimerSetting(settingvalue);
		}
	}

	/**
	 * Maps day names to 0 (Monday) through 6 (Sunday); any other string also yields 0, the same
	 * code as Monday.
	 */
	public static int getWeekDay(String weekStr) {
		int rVal = 0;
		if (weekStr.equals("Monday")) {
			rVal = 0;
		} else if (weekStr.equals("Tuesday")) {
			rVal = 1;
		} else if (weekStr.equals("Wednesday")) {
			rVal = 2;
		} else if (weekStr.equals("Thursday")) {
			rVal = 3;
		} else if (weekStr.equals("Friday")) {
			rVal = 4;
		} else if (weekStr.equals("Saturday")) {
			rVal = 5;
		} else if (weekStr.equals("Sunday")) {
			rVal = 6;
		}
		return rVal;
	}

	/**
	 * Redraws the selection after the screen resumes, for example on return from the mode screen.
	 * It only sets the selected day's highlight, and with no matching day it resets all seven.
	 */
	private void refreshView() {
		if (weekcode.equals("Monday")) {
			button_array[0].setBackgroundResource(R.drawable.mon_y_l_xxhdpi);
		} else if (weekcode.equals("Tuesday")) {
			button_array[1].setBackgroundResource(R.drawable.tues_y_l_xxhdpi22);
		} else if (weekcode.equals("Wednesday")) {
			button_array[2].setBackgroundResource(R.drawable.wed_y_l_xxhdpi);
		} else if (weekcode.equals("Thursday")) {
			button_array[3].setBackgroundResource(R.drawable.thurs_y_l_xhdpi);
		} else if (weekcode.equals("Friday")) {
			button_array[4].setBackgroundResource(R.drawable.fri_y_l_xxhdpi);
		} else if (weekcode.equals("Saturday")) {
			button_array[5].setBackgroundResource(R.drawable.satur_y_l_xxhdp1);
		} else if (weekcode.equals("Sunday")) {
			button_array[6].setBackgroundResource(R.drawable.sun_y_l_xxhdpi);
		} else {
			hideWeekBackImage();
		}
		showToday.setText(weekcode);
	}

	private void sendCommandList() {
		// Sends entries in list order with their position as the slot number, pausing 500 ms after
		// each. This runs on the main thread, so four entries block it for about two seconds.
		for (int iStep = 0; iStep < patterlist.size(); iStep++) {
			sendTimerInfo(iStep, patterlist.get(iStep));

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Called once after all frames are written.
		mBLEUtil.sendinfo();
	}

	private void registerReciveradd() {
		// Listens for two actions from the BLE service; the timer-success action is received but
		// leads to no handling.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.savvy.lock.service.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.savvy.lock.service.ACTION_ELECTRIC_SETTIMER_SUCCESS");
		LocalBroadcastManager.getInstance(this).registerReceiver(
				bluetoothStateChanged, intentFilter);
	}

	private void unRegisterReciver() {
		if (null != bluetoothStateChanged) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					bluetoothStateChanged);
		}
	}

	private BroadcastReceiver bluetoothStateChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// On disconnect, marks the app as not connected; confirming the dialog opens the
			// device screen and closes this one.
			if (action.equals("com.savvy.lock.service.ACTION_GATT_DISCONNECTED")) {
				ExitApplication.getInstance().setConnected(false);
				View viewdisconnected = View.inflate(
						MJNewTimerViewActivity.this,
						R.layout.mjtimepick_disconnected, null);
				Button sure = (Button) viewdisconnected
						.findViewById(R.id.sure_btn_1);
				final Dialog dDialog = new MyDialog(MJNewTimerViewActivity.this, 0,
						0, viewdisconnected, R.style.dialog);
				sure.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dDialog.dismiss();
						Intent intent = new Intent(
								MJNewTimerViewActivity.this,
								MJDeviceViewActivity.class);
						startActivity(intent);
						finish();
					}
				});
				dDialog.setContentView(viewdisconnected);
				dDialog.show();
			} else if (action.equals("com.savvy.lock.service.ACTION_ELECTRIC_SETTIMER_SUCCESS")) {

			}
		}
	};

	@Override
	protected void onDestroy() {
		// Clears the shared statics so the next instance starts with no day, mode -1 and an empty
		// patterlist.
		unRegisterReciver();
		isInView = false;
		weekcode = "";
		MJTimerModeViewActivity.mode = -1;
		patterlist.clear();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Re-registers the receiver on every resume, then restores the selected day's highlight
		// and label.
		unRegisterReciver();
		registerReciveradd();
		if (isInView) {
			refreshView();
		}
		super.onResume();
	}
}
