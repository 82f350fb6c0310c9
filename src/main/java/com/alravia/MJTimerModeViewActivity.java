/*
 * Lets the user pick one of six timer modes with toggle switches and then continue the timer
 * setup. Each switch's listener clears every switch, records the chosen mode in the static field
 * mode, and writes a matching label into MJNewTimerViewActivity's static getShowMode view through
 * setMode. The confirm button then reads mode to choose the next screen or to show a prompt. A
 * local broadcast receiver, registered in onCreate and removed in onDestroy, reacts to a GATT
 * disconnect action by clearing the shared connected flag and offering a route back to the device
 * screen.
 */
package com.alravia;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.alravia.helper.MyDialog;
import com.alravia.view.ExitApplication;

/**
 * timer mode activity
 */
public class MJTimerModeViewActivity extends Activity implements View.OnClickListener{
	private ImageView homeImg;
	private Button sureButton;
	private ImageView backActivity;
	/**
	 * Holds the six switches in the same order as switch_on_id; a switch's index here is what its
	 * listener stores in mode before any remapping.
	 */
	private ToggleButton[] toggleButtons_array=new ToggleButton[6];
	/**
	 * Static, so the last choice outlives this activity instance and is what the confirm handler
	 * reads; -1 means no mode is chosen.
	 */
	public static int mode = -1;
	private int[] switch_on_id={R.id.device_moshi_0,R.id.device_moshi_1,R.id.device_moshi_2,R.id.device_moshi_3,R.id.device_moshi_allon,R.id.device_moshi_6};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mjtimermodeview);
		initMode();
		// Removes any earlier registration of bluetoothStateChange before adding it, so it is
		// registered at most once.
		unRegisterReciver();
		registerReciver();
	}
	/**
	 * init and instance 
	 */
	public void initMode()
	{
		homeImg=(ImageView) findViewById(R.id.delete_set);
		sureButton=(Button) findViewById(R.id.suers_open_time);
		backActivity=(ImageView) findViewById(R.id.back_activity_time);
		backActivity.setOnClickListener(this);
		homeImg.setOnClickListener(this);
		sureButton.setOnClickListener(this);
		setonclickSwitch();
		}
	/**
	 * switch's button setting
	 */
	private void setonclickSwitch()
	{
		for (int s = 0; s < toggleButtons_array.length; s++) {
			final int switch_ss=s;
			// Switch s is found through switch_on_id[s], so the two arrays must keep the same
			// length and order.
			toggleButtons_array[s]=(ToggleButton) findViewById(switch_on_id[s]);
			toggleButtons_array[s].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Clears every switch first, this one included, so only the switch just
					// touched can end up on; the following lines restore its requested state.
					changCheck();
					mode = switch_ss;
					buttonView.setChecked(isChecked);
					if (buttonView.isChecked()) {
						// Switch indexes 4 and 5 are remapped: touching the fifth switch (index 4)
						// stores mode 5, "ALL ON", and the sixth (index 5) stores mode 6, "60min
						// on 0min off", so for these two mode no longer equals the index.
						if (mode ==4) {
							setMode(5);
							mode=5;
						}else if (mode ==5) {
							setMode(6);
							mode=6;
						}else {
							
							// For indexes 0 to 3 the index is the mode; for example, index 2 shows
							// "30min on 60min off".
							setMode(switch_ss);
						}
							buttonView.setBackgroundResource(R.drawable.switch_on_2);
					}else {
						// Unchecking leaves no mode chosen and clears the mode label shown on the
						// new-timer screen.
						mode = -1;
						setMode(-1);
						buttonView.setBackgroundResource(R.drawable.switch_off_2);
						}
					}
				});
			}
		}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back arrow and the system back key both return to the new-timer screen and finish
		// this one.
		case R.id.back_activity_time:
			Intent intent=new Intent(MJTimerModeViewActivity.this,MJNewTimerViewActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.delete_set:
			Intent intentall=new Intent(MJTimerModeViewActivity.this,MainActivity.class);
			startActivity(intentall);
			finish();
			break;
		case R.id.suers_open_time:
			// Mode 5 (the ALL ON switch) needs no times, so it goes straight to the new-timer
			// screen; modes 0 to 3 and 6 go to the time picker first.
			if (mode != -1) {
				if (mode == 5) {
					Intent intent1=new Intent(MJTimerModeViewActivity.this,MJNewTimerViewActivity.class);
					startActivity(intent1);
				}else{
					Intent intent2=new Intent(MJTimerModeViewActivity.this,MJTimePickViewActivity.class);
					startActivity(intent2);	
				}
			} else {
				// With no mode chosen, a popup whose only button closes it is shown, and the user
				// stays on this screen.
				View view = View.inflate(this, R.layout.mjtimermode_popup, null);
				Button sure = (Button) view.findViewById(R.id.sure_btn_1);
				final Dialog tDialog = new MyDialog(this, 0,0, view, R.style.dialog);
				sure.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tDialog.dismiss();
					}
				});
				tDialog.setContentView(view);
				tDialog.show();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * after changed switch
	 */
	public void changCheck()
	{	for (int s = 0; s < toggleButtons_array.length; s++) {
			 
			 toggleButtons_array[s].setChecked(false);
			 // The background is set by hand rather than following the checked state, so it must
			 // be reset along with it.
			 toggleButtons_array[s].setBackgroundResource(R.drawable.switch_off_2);
		 }
	}
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes this activity; the new-timer screen is then started
		// explicitly.
		super.onBackPressed();
		Intent intent=new Intent(MJTimerModeViewActivity.this,MJNewTimerViewActivity.class);
		startActivity(intent);
		finish();
	}
	/**
	 * setting parameters according to selection
	 * @param value the timer mode
	 */
	public void setMode(int value) {
		// Writes to a static view owned by MJNewTimerViewActivity, so that screen shows the chosen
		// label when the user returns to it. Value 4 has no case and leaves the label unchanged;
		// the listeners never pass 4 because they remap it to 5.
		switch (value) {
		case -1:
			MJNewTimerViewActivity.getShowMode.setText("");
			break;
		case 0:
			MJNewTimerViewActivity.getShowMode.setText("10min on 60min off");
			break;
		case 1:
			MJNewTimerViewActivity.getShowMode.setText("20min on 60min off");
			break;
		case 2:
			MJNewTimerViewActivity.getShowMode.setText("30min on 60min off");
			break;
		case 3:
			MJNewTimerViewActivity.getShowMode.setText("60min on 60min off");
			break;
		case 5:
			MJNewTimerViewActivity.getShowMode.setText("ALL ON");
			break;
		case 6:
			MJNewTimerViewActivity.getShowMode.setText("60min on 0min off");
			break;
		default:
			break;
		}
	}
	private void registerReciver() {
		IntentFilter intentFilter = new IntentFilter();
		// Only this disconnect action is delivered; onReceive checks the action again before
		// acting.
		intentFilter.addAction("com.savvy.lock.service.ACTION_GATT_DISCONNECTED");
		LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothStateChange, intentFilter);
	}
	/**
	 * unregist reciver
	 */
	private void unRegisterReciver() {
		if (bluetoothStateChange != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothStateChange);
		}
	}
	private BroadcastReceiver bluetoothStateChange = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			 if (intent.getAction().equals("com.savvy.lock.service.ACTION_GATT_DISCONNECTED")) {
				 // Marks the link as lost in the ExitApplication singleton, which MainActivity
				 // reads to choose between the timer manager and the device screen.
				 ExitApplication.getInstance().setConnected(false);
				 View viewdisconnected=View.inflate(MJTimerModeViewActivity.this, R.layout.mjtimepick_disconnected, null);
				 Button sure=(Button) viewdisconnected.findViewById(R.id.sure_btn_1);
				 final Dialog dDialog = new MyDialog(MJTimerModeViewActivity.this, 0, 0, viewdisconnected, R.style.dialog);
				 sure.setOnClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						dDialog.dismiss();
						// Confirming the disconnect dialog sends the user to the device screen and
						// closes this one.
						Intent intent=new Intent(MJTimerModeViewActivity.this,MJDeviceViewActivity.class);
						startActivity(intent);
						finish();
						}
					});
				dDialog.setContentView(viewdisconnected);
				dDialog.show();
			}
		}
	};
	protected void onDestroy() {
		// Unregisters before super.onDestroy, so the receiver stops being called for this activity
		// once it is torn down.
		unRegisterReciver();
		super.onDestroy();
	}
}
