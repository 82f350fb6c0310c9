/*
 * Lets the user pick a start and an end time (HH:mm) for a timer and checks them before moving on
 * to the new-timer screen. Both TimePickerDialog callbacks write into one shared Calendar. The
 * formatted text goes into the static getStartTime and getEndTime fields, into the hour and minute
 * fields, and into a millisecond value parsed from that text alone, so times compare on a
 * single-day scale. The confirm button rejects equal times. selectTime then checks for overlap
 * with timers stored in AlraViaDB for MJNewTimerViewActivity.weekcode, and getModel requires a
 * minimum span that depends on MJTimerModeViewActivity.mode. A local disconnect broadcast clears
 * the ExitApplication connection flag and sends the user to the device screen.
 */
package com.alravia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renvoro.util.BLEUtil;
import com.alravia.bean.MoJiBean;
import com.alravia.db.AlraViaDB;
import com.alravia.helper.MyDialog;
import com.alravia.view.ExitApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@SuppressLint({"SimpleDateFormat", "SdCardPath"}) public class MJTimePickViewActivity extends Activity implements
		OnClickListener {
	private static final String TAG = "TimeDate";

	DateFormat fmtTime_start = new SimpleDateFormat("HH:mm");
	private ImageView backActivity, homeImg;
	// A single space marks "not yet set" for onClick. Because the fields are static, their values
	// outlive this instance and can be read from other classes.
	public static String getStartTime = " ", getEndTime = " ";
	private BLEUtil mBLEUtil;
	// Parsed from "HH:mm" alone, so only the time of day counts. For example, 08:30 and 09:40
	// differ by 70*60*1000 = 4,200,000 ms.
	private long millisecondsStart;
	private long millisecondsEnd;
	private long compareStart;
	private long compareEnd;
	private AlraViaDB alraViaDB;
	private List<MoJiBean> storedTimers;

	// Filled from the formatted text: characters 0–2 give the hour and 3–5 the minute, so "07:05"
	// yields 7 and 5.
	private int START_H, START_M, END_H, END_M;

	/** 显示日期 */
	private TextView showEndTime = null;
	private TextView showStartTime = null;
	private Button sureButton = null;
	private TextView clickStartTv = null;
	private TextView clickEndTv = null;
	// The start and end pickers share this Calendar, so each picker opens at whatever time was
	// chosen last.
	Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
	SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mjtimepickview);

		ExitApplication.getInstance().addActivity(this);

		mBLEUtil = BLEUtil.getInstance(this); 

		/** upSetView */
		upSetView();

		// Unregistering first means a receiver that is already registered is never registered a
		// second time.
		unRegisterReciver();
		registerReciver();

	}

	@SuppressLint("SimpleDateFormat")
	public void upSetView() {
		sureButton = (Button) findViewById(R.id.suers_open_settima);
		sureButton.setOnClickListener(this);

		clickStartTv = (TextView) findViewById(R.id.onclick_start_time);
		clickEndTv = (TextView) findViewById(R.id.onclick_end_time);

		backActivity = (ImageView) findViewById(R.id.back_activity_set);
		homeImg = (ImageView) findViewById(R.id.delete_set_main);
		backActivity.setOnClickListener(this);
		homeImg.setOnClickListener(this);

		showStartTime = (TextView) findViewById(R.id.show_start_time);
		showStartTime.setEnabled(false);
		showEndTime = (TextView) findViewById(R.id.show_end_time);
		showEndTime.setEnabled(false);

		clickStartTv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TimePickerDialog timeDlg = new TimePickerDialog(
						MJTimePickViewActivity.this, startTime,
						dateAndTime.get(Calendar.HOUR_OF_DAY),
						dateAndTime.get(Calendar.MINUTE), true);
				timeDlg.show();
			}
		});

		try {
			// Both upDateTime here and endTime below format the current time. Start and end are
			// therefore equal at first, and confirming without changes shows the equal-times
			// dialog.
			upDateTime();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		clickEndTv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TimePickerDialog timeDlg_end = new TimePickerDialog(
						MJTimePickViewActivity.this, endTime,
						dateAndTime.get(Calendar.HOUR_OF_DAY),
						dateAndTime.get(Calendar.MINUTE), true);
				timeDlg_end.show();
			}
		});
		endTime();
	}

	TimePickerDialog.OnTimeSetListener startTime = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			dateAndTime.set(Calendar.MINUTE, minute);
			try {
				upDateTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/** 显示当前时间 */
	private void upDateTime() throws Exception {
		showStartTime.setText(fmtTime_start.format(dateAndTime.getTime()));
		getStartTime = showStartTime.getText().toString();
		// The substring offsets depend on fmtTime_start always producing two-digit, zero-padded
		// fields.
		START_H = Integer.parseInt(getStartTime.substring(0, 2));
		START_M = Integer.parseInt(getStartTime.substring(3, 5));
		// A ParseException propagates to the caller, and both callers catch it.
		millisecondsStart = dateFormat.parse(getStartTime).getTime(); // 表示毫秒
	}

	/** END_TIME */
	TimePickerDialog.OnTimeSetListener endTime = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			dateAndTime.set(Calendar.MINUTE, minute);
			endTime();

		}
	};

	/** END_TIME */
	private void endTime() {
		showEndTime.setText(fmtTime_start.format(dateAndTime.getTime()));
		getEndTime = showEndTime.getText().toString();
		END_H = Integer.parseInt(getEndTime.substring(0, 2));
		END_M = Integer.parseInt(getEndTime.substring(3, 5));
		try {
			millisecondsEnd = dateFormat.parse(getEndTime).getTime(); // 表示毫秒
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 设置返回界面
		case R.id.back_activity_set:
			Intent intentSET = new Intent(MJTimePickViewActivity.this,
					MJTimerModeViewActivity.class);
			startActivity(intentSET);
			finish();
			break;

		// 删除界面显示
		case R.id.delete_set_main:
			Intent intentmain = new Intent(MJTimePickViewActivity.this,
					MainActivity.class);
			startActivity(intentmain);
			finish();

			break;

		case R.id.suers_open_settima:
			// Only when both times have been set and are identical is the mjtimerpick_popup dialog
			// shown; every other case goes on to selectTime.
			if (!getStartTime.equals(" ") && !getEndTime.equals(" ")
					&& getStartTime.equals(getEndTime)) {
				View viewTime = View.inflate(this, R.layout.mjtimerpick_popup,
						null);
				/** 对确定控件操作 */
				Button sure = (Button) viewTime.findViewById(R.id.sure_btn_1);
				final Dialog tDialog = new MyDialog(this, 0, 0, viewTime,
						R.style.dialog);
				/** 对Button1监听 */
				sure.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						tDialog.dismiss();
					}
				});
				tDialog.setContentView(viewTime);
				tDialog.show();
				break;
			} else {
				try {
					selectTime();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}

	/** 设置时间错误的提示 */
	private void selectTime() throws Exception {
		alraViaDB = AlraViaDB.getInstance(this);
		/** 查询当前数据库中存不存在相同星期*/
		storedTimers = alraViaDB.getWeekAndTime(MJNewTimerViewActivity.weekcode);
		/** 判断数据库异常 */
		if (storedTimers != null) {
			// The first stored timer that conflicts shows its dialog and returns, so the later
			// entries are not checked.
			for (int i = 0; i < storedTimers.size(); i++) {
				String time1 = storedTimers.get(i).getStart_time();
				String time2 = storedTimers.get(i).getEnd_time();
				compareStart = dateFormat.parse(time1).getTime();
				compareEnd = dateFormat.parse(time2).getTime();
				// Stored timers with user mode 5 are skipped entirely. Example: stored 10:00–12:00
				// and new 09:00–13:00 matches the third clause; new 12:00–13:00 matches none,
				// because 12:00 is not below compareEnd, so timers that only touch at the edges
				// are allowed.
				if (storedTimers.get(i).getUserMode() != 5) {
					// Overlap: either end inside the stored timer, or the new times covering it.
					if (millisecondsStart > compareStart
							&& millisecondsStart < compareEnd
							|| millisecondsEnd > compareStart
									&& millisecondsEnd < compareEnd
							|| millisecondsStart <= compareStart
									&& millisecondsEnd >= compareEnd) {
						View viewsetMode_5 = View.inflate(this,
								R.layout.mjtimepickset_mode_fifth, null);
						/** 对确定控件操作 */
						Button sure = (Button) viewsetMode_5
								.findViewById(R.id.sure_btn_1);
						final Dialog tDialog = new MyDialog(this, 0, 0,
								viewsetMode_5, R.style.dialog);
						/** 对Button1监听 */
						sure.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								tDialog.dismiss();
							}
						});
						tDialog.setContentView(viewsetMode_5);
						tDialog.show();
						return;
					} else if (MJTimerModeViewActivity.mode == 6
							&& getEndTime.equals("23:59")) {
						// This check is reached only for a stored, non-mode-5 timer that does not
						// overlap. It blocks mode 6 from ending at 23:59, and only when such a
						// stored timer exists.
						View viewsetMode_6 = View.inflate(this,
								R.layout.mjtimerpick_popup, null);
						/** 对确定控件操作 */
						Button sure = (Button) viewsetMode_6
								.findViewById(R.id.sure_btn_1);
						final Dialog mDialog = new MyDialog(this, 0, 0,
								viewsetMode_6, R.style.dialog);
						/** 对Button1监听 */
						sure.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								mDialog.dismiss();
							}
						});
						mDialog.setContentView(viewsetMode_6);
						mDialog.show();
						return;
					}
				}
			}
			// This path has no explicit end-after-start check; an end time before the start gives
			// a negative span, which fails every threshold in getModel and shows its dialog.
			getModel();
		} else {
			// When the query returns null, an end time that is not after the start does nothing:
			// no dialog and no navigation.
			if (millisecondsEnd > millisecondsStart) {
				getModel();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(MJTimePickViewActivity.this,
				MJTimerModeViewActivity.class);
		startActivity(intent);
		finish();
	}

	private void startActivitySetTime(Class<?> tag) {
		Intent intent = new Intent(this, tag);
		startActivity(intent);
		finish();
	}

	// Minimum spans are 70 minutes for mode 0, 80 for 1, 90 for 2, 120 for 3 and 60 for 6. For
	// example, mode 1 with 08:00–09:10 spans 70 minutes, which is under 80, so the
	// mjtimepick_setpatter dialog is shown; any other mode value always shows it.
	private void getModel() {
		/** 模式的选择打开*/
		if (MJTimerModeViewActivity.mode == 0
				&& millisecondsEnd - millisecondsStart >= 1000 * 60 * 70) {
			startActivitySetTime(MJNewTimerViewActivity.class);
		} else if (MJTimerModeViewActivity.mode == 1
				&& millisecondsEnd - millisecondsStart >= 1000 * 60 * 80) {
			startActivitySetTime(MJNewTimerViewActivity.class);
		} else if (MJTimerModeViewActivity.mode == 2
				&& millisecondsEnd - millisecondsStart >= 1000 * 60 * 90) {
			startActivitySetTime(MJNewTimerViewActivity.class);
		} else if (MJTimerModeViewActivity.mode == 3
				&& millisecondsEnd - millisecondsStart >= 1000 * 60 * 120) {
			startActivitySetTime(MJNewTimerViewActivity.class);
		} else if (MJTimerModeViewActivity.mode == 6
				&& millisecondsEnd - millisecondsStart >= 1000 * 60 * 60) {
			startActivitySetTime(MJNewTimerViewActivity.class);
		} else {
			View viewMode = View.inflate(this, R.layout.mjtimepick_setpatter,
					null);
			/** 对确定控件操作 */
			Button sure = (Button) viewMode.findViewById(R.id.sure_btn_1);
			final Dialog fDialog = new MyDialog(this, 0, 0, viewMode,
					R.style.dialog);
			/** 对Button1监听 */
			sure.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					fDialog.dismiss();
				}
			});
			fDialog.setContentView(viewMode);
			fDialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver does not outlive the activity.
		unRegisterReciver();
	}

	/** BLUTOOTTH_SHOW */
	public static final String bytesToHexString(byte[] values) {
		// Each byte is masked with 0xFF to drop the sign, padded to two uppercase hex digits and
		// followed by a space; for example, {0x0A, -1} gives "0A FF ".
		StringBuffer buffer = new StringBuffer(values.length);
		for (int i = 0; i < values.length; i++) {
			String sTemp = Integer.toHexString(0xFF & values[i]);
			if (sTemp.length() < 2)
				buffer.append(0);
			buffer.append(sTemp.toUpperCase() + " ");
		}
		return buffer.toString();
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	private void registerReciver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.savvy.lock.service.ACTION_GATT_DISCONNECTED"); // 断开
		// Registered with LocalBroadcastManager, so only broadcasts sent through the same manager
		// in this process arrive here.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				bluetoothStateChanged, intentFilter);
	}

	private void unRegisterReciver() {
		if (bluetoothStateChanged != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					bluetoothStateChanged);
		}
	}

	private BroadcastReceiver bluetoothStateChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.savvy.lock.service.ACTION_GATT_DISCONNECTED")) {
				// Clearing this flag makes the settings menu item on other screens, such as
				// MJShoppingViewActivity, go to the device screen instead of the timer manager.
				ExitApplication.getInstance(). setConnected(false);
				View viewdisconnected = View.inflate(
						MJTimePickViewActivity.this,
						R.layout.mjtimepick_disconnected, null);
				/** 对确定控件操作 */
				Button sure = (Button) viewdisconnected
						.findViewById(R.id.sure_btn_1);
				final Dialog dDialog = new MyDialog(MJTimePickViewActivity.this, 0, 0,
						viewdisconnected, R.style.dialog);
				/** 对Button1监听 */
				sure.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						dDialog.dismiss();
						// Confirming the disconnect dialog leaves this screen for the device
						// screen instead of just closing the dialog.
						Intent intent = new Intent(MJTimePickViewActivity.this,
								MJDeviceViewActivity.class);
						startActivity(intent);
						finish();
					}
				});
				dDialog.setContentView(viewdisconnected);
				dDialog.show();
			}
		}
	};
}
