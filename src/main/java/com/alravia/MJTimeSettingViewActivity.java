/*
 * Shows a device's stored timers in an expandable list grouped by weekday and routes the user to
 * the other timer, main and device screens. On start a progress dialog is shown, and onResume
 * loads the timers from the database, groups and sorts them, builds the adapter, then posts to the
 * handler to close that dialog. A local broadcast receiver, registered in onCreate and removed in
 * onDestroy, reloads the list when a timer sync completes, opens or closes the same dialog on
 * request, and shows a disconnect dialog that leads to the device screen. The static fields expose
 * the adapter, database, visibility flag and last broadcast address.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.alravia.adapter.MJTimerExpandableAdapter;
import com.alravia.bean.MoJiBean;
import com.alravia.db.AlraViaDB;
import com.alravia.helper.MyDialog;
import com.alravia.view.ExitApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MJTimeSettingViewActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Replaced with a new adapter on every reload.
	 */
	public static MJTimerExpandableAdapter expandableadapter;
	private List<MoJiBean> grouplist;
	private List<List<MoJiBean>> childplist;
	private List<MoJiBean> addList;
	/**
	 * Group labels; a day's position here is where its timers are placed, and week strings from
	 * the database must equal these exactly to be matched.
	 */
	private String title[] = { "Monday", "Tuesday", "Wednesday", "Thursday",
			"Friday", "Saturday", "Sunday" };
	private ExpandableListView showtimeListView;
	private ImageView addtime, back;// 增加按钮ImageButton
	private ImageView back_third_activity;
	public static AlraViaDB db;
	private ProgressDialog pd;
	/**
	 * Set true by initView and after a sync, false in onDestroy; onResume reloads the list only
	 * while it is true.
	 */
	public static boolean inView = false;
	/**
	 * Overwritten by the "address" extra of every broadcast received, null when the extra is
	 * absent.
	 */
	public static String address;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mjtimesettingview);
		ExitApplication.getInstance().addActivity(MJTimeSettingViewActivity.this);
		// get db
		db = AlraViaDB.getInstance(getActivityContext());
		initView();
		// Removes any earlier registration of this receiver before adding it, so it is not
		// registered twice.
		unRegisterReciver();
		registerReciver();
	}

	protected void onStart() {
		super.onStart();

		// onResume runs after onStart, and its reload posts to the handler that dismisses this
		// dialog.
		waitMessage();
	}

	public void initView() {
		showtimeListView = (ExpandableListView) findViewById(R.id.inc_expandableListView);
		addtime = (ImageView) findViewById(R.id.add_imageButton);
		back = (ImageView) findViewById(R.id.back_time);
		back_third_activity=(ImageView)findViewById(R.id.back_third_activity);
		showtimeListView.setGroupIndicator(null);
		addtime.setOnClickListener(this);
		back_third_activity.setOnClickListener(this);
		back.setOnClickListener(this);
		inView = true;

	}

	public Context getActivityContext() {
		return MJTimeSettingViewActivity.this;
	}

	public void getInfoShowExpandList() {
		grouplist = new ArrayList<MoJiBean>();
		childplist = new ArrayList<List<MoJiBean>>();
		// Seven null placeholders, one per weekday, so a day without timers still has an entry.
		for (int i = 0; i < title.length; i++) {
			childplist.add(null);
		}
		db = AlraViaDB.getInstance(MJTimeSettingViewActivity.this);
		grouplist = db.lodListsetbean();
		addList = new ArrayList<MoJiBean>();
		// With no stored timers the adapter receives only the seven nulls.
		if (grouplist != null && grouplist.size() > 0) {
			if (title.length > 0) {
				// Grouping below relies on equal week strings being adjacent after this sort.
				Collections.sort(grouplist, new SortByStartWeek());
				String compare = grouplist.get(0).getStart_week();
				String temp = grouplist.get(0).getStart_week();
				int k = 0;
				// group the week-sorted timers by day, each day's list sorted by start time
				for (MoJiBean set : grouplist) {
					temp = set.getStart_week();
					// A change of week flushes the collected group, e.g. sorted [Mon A, Mon B, Tue
					// C]: A and B collect, C flushes them to index 0, then C starts Tuesday's
					// group.
					if (!compare.equals(temp)) {
						for (int j = 0; j < title.length; j++) {
							if (compare.equals(title[j])) {
								Collections.sort(addList, new SortByStartTime());
								// add inserts rather than replaces, so later placeholders shift
								// one place right.
								childplist.add(j, addList);
								addList = new ArrayList<MoJiBean>();
								k = 0;
							}
						}
						compare = temp;
					}
					addList.add(k, set);
					k++;
				}

				// The last group is never followed by a change of week, so it is flushed here.
				for (int i = 0; i < title.length; i++) {
					if (compare.equals(title[i])) {
						Collections.sort(addList, new SortByStartTime());
						childplist.add(i, addList);
					}
				}

			}
		}
		expandableadapter = new MJTimerExpandableAdapter(
				MJTimeSettingViewActivity.this, title, childplist);
		showtimeListView.setAdapter(expandableadapter);
		expandableadapter.notifyDataSetChanged();
		// Closes the progress dialog opened in onStart or by a show-indicator broadcast.
		handler.sendEmptyMessage(0);

	}

	private void startActivityTimeSet(Class<?> tag) {
		Intent intent = new Intent(MJTimeSettingViewActivity.this, tag);
		startActivity(intent);
		// Finishing means this screen is not left on the back stack behind the target.
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_time:
			startActivityTimeSet(MJTimerManagerViewActivity.class);
			break;
		case R.id.back_third_activity:
			startActivityTimeSet(MainActivity.class);
			break;
		case R.id.add_imageButton:
			startActivityTimeSet(MJNewTimerViewActivity.class);
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The default back handling has already finished this activity; the timer manager screen
		// is opened in its place.
		Intent intent= new Intent(MJTimeSettingViewActivity.this,MJTimerManagerViewActivity.class);
		startActivity(intent);
		finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();

		unRegisterReciver();
		inView = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (inView) {
			getInfoShowExpandList();
		}
	}

	private void registerReciver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.savvy.lock.service.ACTION_ELECTRIC_TIMERSYNC_COMPLETED");
		intentFilter.addAction("com.savvy.lock.service.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.savvy.lock.service.ACTION_SHOW_INDICATOR");
		intentFilter.addAction("com.savvy.lock.service.ACTION_CLOSE_INDICATOR");
		
		LocalBroadcastManager.getInstance(MJTimeSettingViewActivity.this).registerReceiver(
				bluetoothStateChange, intentFilter);
	}

	private void unRegisterReciver() {
		if (bluetoothStateChange != null) {
			LocalBroadcastManager.getInstance(MJTimeSettingViewActivity.this)
					.unregisterReceiver(bluetoothStateChange);
		}
	}
	private BroadcastReceiver bluetoothStateChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			address = intent.getStringExtra("address");
			if (action
					.equals("com.savvy.lock.service.ACTION_ELECTRIC_TIMERSYNC_COMPLETED")) {
				
				getInfoShowExpandList();
				inView = true;
			}else if (action.equals("com.savvy.lock.service.ACTION_GATT_DISCONNECTED")) {
				// Marks the connection lost app-wide before asking the user to return to the
				// device screen.
				ExitApplication.getInstance().setConnected(false);
				View viewdisconnected = View.inflate( MJTimeSettingViewActivity.this, R.layout.mjtimepick_disconnected, null);
				Button sure = (Button) viewdisconnected.findViewById(R.id.sure_btn_1);
		        final Dialog dDialog= new MyDialog(MJTimeSettingViewActivity.this,  0, 0,viewdisconnected, R.style.dialog);
				sure.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dDialog.dismiss();
						Intent intent = new Intent(MJTimeSettingViewActivity.this, MJDeviceViewActivity.class);
						startActivity(intent);
						finish();
					}
				});
		        dDialog.setContentView(viewdisconnected);
				dDialog.show();
			}else if(action.equals("com.savvy.lock.service.ACTION_SHOW_INDICATOR")){
				// Opens a new wait dialog; the close-indicator broadcast dismisses it.
				waitMessage();
			}else if (action.equals("com.savvy.lock.service.ACTION_CLOSE_INDICATOR")) {
				handler.sendEmptyMessage(0);

			}
		}

	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void waitMessage() {
		// pd holds only the newest dialog, so the handler dismisses that one.
		pd = ProgressDialog.show(
				MJTimeSettingViewActivity.this,
				"Please wait", "the timer is synchronized……");

	}

	/**
	 * Created on the activity's thread, so dismissals run there; pd must already be set by
	 * waitMessage when a message arrives.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			pd.dismiss();
		};
	};
}
