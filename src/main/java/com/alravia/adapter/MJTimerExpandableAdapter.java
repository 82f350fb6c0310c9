/*
 * Shows timers in an expandable list, one group per title string and one child row per MoJiBean.
 * Each row shows its start and end time, a mode label, an on/off toggle and a delete button.
 * Toggling a row stores the new status on the bean and in timeActivity.db, then sends a ten-byte
 * packet through BLEUtil. Turning a timer on also switches off the opposite kind of timer in the
 * same group: ALL ON (mode 5) against every other mode. Deleting a row removes it and rewrites the
 * whole group to the device on a background thread, between show and close indicator broadcasts.
 * Several static fields hold the values of the last row bound and are shared by all instances.
 */
package com.alravia.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renvoro.util.BLEUtil;
import com.alravia.MJTimeSettingViewActivity;
import com.alravia.R;
import com.alravia.bean.MoJiBean;

import java.util.List;

public class MJTimerExpandableAdapter extends BaseExpandableListAdapter {

	/**
	 * One entry per group; getGroupCount uses its length, so childplistview must hold at least
	 * that many inner lists.
	 */
	private String[] title = null;
	private MJTimeSettingViewActivity timeActivity = null;
	private ProgressDialog pd;
	private BLEUtil mBLEUtil;
	private String atartweekCode;
	public static final String ACTION_SHOW_INDICATOR = "com.savvy.lock.service.ACTION_SHOW_INDICATOR";
	public static final String ACTION_CLOSE_INDICATOR = "com.savvy.lock.service.ACTION_CLOSE_INDICATOR";
	public static TextView start_time;
	private TextView end_time ;
	private TextView pattern;
	/**
	 * Static, so building a second adapter replaces the list that every instance reads.
	 */
	public static List<List<MoJiBean>> childplistview = null;
	private int sendMode=-1;
	private int startWeek;
	private int status_on=1;
	private int status_off=0;
	public static MoJiBean moJiBean;
	public static String deviceStartTime;
	public static String deviceStartWeek;
	private int deviceType;
	private int switchOn;
	/**
	 * Created with the default constructor, so it runs on the looper of the thread that builds the
	 * adapter. Any message dismisses the dialog that waitMessage last stored in pd.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			pd.dismiss();
		};
	};
	
	public MJTimerExpandableAdapter(MJTimeSettingViewActivity timeActivity,String[] title,List<List<MoJiBean>> chplistview){
		this.timeActivity = timeActivity;
		this.title = title;
		// Assigning through this still writes the shared static field.
		this.childplistview = chplistview;
		mBLEUtil=BLEUtil.getInstance(timeActivity.getApplicationContext());
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		
		return childplistview.get(groupPosition).get(childPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null inner list counts as zero children.
		return childplistview.get(groupPosition) == null ? 0: childplistview.get(groupPosition).size();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) this.timeActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// convertView is never reused, so every bind inflates a new row with a new toggle, and
			// that toggle then replaces the one stored on the bean.
			View  Time_view = inflater.inflate(R.layout.mjtimerexpandable_child, null);
			
			// These fields are overwritten on every bind and so point at the last row built.
			// setMode writes into pattern, which means it must run after pattern is looked up
			// here.
			start_time = (TextView) Time_view.findViewById(R.id.start_time);
			end_time = (TextView) Time_view.findViewById(R.id.itme_off_textView);
			pattern = (TextView) Time_view.findViewById(R.id.position);
			Button btnDel = (Button) Time_view.findViewById(R.id.delete);
			final ToggleButton mTogBtn=(ToggleButton)Time_view.findViewById(R.id.mTogBtn);
			// Stores the row's toggle on its bean so that setTimerPowerSwichBG can switch other
			// rows of the group; rows not bound yet have none, and switchOff handles them.
			childplistview.get(groupPosition).get(childPosition).setmToogleButton(mTogBtn);
			 String  startWeekCode=childplistview.get(groupPosition).get(childPosition).getStart_week();
			startWeek=getWeekDay(startWeekCode);
			if(childplistview.get(groupPosition).get(childPosition)!=null){
				// ALL ON rows show a fixed 00:00 to 23:59 range instead of the stored times, and
				// they do not update the static fields set in the other branch.
				if(childplistview.get(groupPosition).get(childPosition).getUserMode()==5){
					setMode(childplistview.get(groupPosition).get(childPosition).getUserMode());
					sendMode =childplistview.get(groupPosition).get(childPosition).getUserMode();
					setMode(sendMode);
					start_time.setText("00:00");
					end_time.setText("23:59");
					switchOn=childplistview.get(groupPosition).get(childPosition).getStatus();
					if(switchOn==status_on){
						// The change listener is attached only further down, so setting the
						// checked state here sends nothing to the device or the database.
						mTogBtn.setChecked(true);
						mTogBtn.setBackgroundResource(R.drawable.switch_on_2);
					}else{
						mTogBtn.setChecked(false);
						mTogBtn.setBackgroundResource(R.drawable.switch_off_2);
					}
				}else{
					start_time.setText(childplistview.get(groupPosition).get(childPosition).getStart_time());
					end_time.setText(childplistview.get(groupPosition).get(childPosition).getEnd_time());
					setMode(childplistview.get(groupPosition).get(childPosition).getUserMode());
					
					sendMode =childplistview.get(groupPosition).get(childPosition).getUserMode();
					atartweekCode= childplistview.get(groupPosition).get(childPosition).getStart_week();
					// These statics record the last bound row that is not ALL ON.
					moJiBean = childplistview.get(groupPosition).get(childPosition);
					deviceStartTime = childplistview.get(groupPosition).get(childPosition).getStart_time();
					deviceStartWeek = atartweekCode;
					deviceType = childplistview.get(groupPosition).get(childPosition).getDeviceId();
					switchOn=childplistview.get(groupPosition).get(childPosition).getStatus();
					if(switchOn==status_on){
						mTogBtn.setChecked(true);
						mTogBtn.setBackgroundResource(R.drawable.switch_on_2);
					}else{
						mTogBtn.setChecked(false);
						mTogBtn.setBackgroundResource(R.drawable.switch_off_2);
					}
				}
			}
			btnDel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//fire event 
					Intent intent=new Intent(ACTION_SHOW_INDICATOR);
					LocalBroadcastManager.getInstance(timeActivity.getActivityContext()).sendBroadcast(intent);
					// The key values are read before the bean is removed, because the database
					// delete further down needs them after it is gone.
					String startTime = childplistview.get(groupPosition).get(childPosition).getStart_time();
					final int timerMode = childplistview.get(groupPosition).get(childPosition).getUserMode();
					String startWeek = childplistview.get(groupPosition).get(childPosition).getStart_week();

					if(childplistview.get(groupPosition) != null && childplistview.get(groupPosition).size() > 0 ){				
						childplistview.get(groupPosition).remove(childPosition);
						// Rebinding builds new rows whose listeners capture the new positions, so
						// the remaining rows act on the right beans after the shift.
						timeActivity.expandableadapter.notifyDataSetChanged();
							
						// Rewrites every slot of the group, so timers after the removed one move
						// down one slot on the device. It sleeps between slots, so it runs off the
						// UI thread, which shows the indicator meanwhile.
						new Thread(new Runnable() {
							public void run() {
								sendCommandList(childplistview,groupPosition);
							}
						}).start();

						// Runs on the click thread while the send thread is still writing slots.
						timeActivity.db.deleteSetbean(startWeek, startTime,timerMode);
					}
				}
			});
			
			mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						// Only the on path shows the dialog; it is dismissed by the handler
						// message sent at the end of setTimerPowerSwichBG.
						waitMessage();
						mTogBtn.setBackgroundResource(R.drawable.switch_on_2);
						childplistview.get(groupPosition).get(childPosition).setStatus(status_on);
						timeActivity.db.setStatus(childplistview.get(groupPosition).get(childPosition).getStart_week(), childplistview.get(groupPosition).get(childPosition).getStart_time(), childplistview.get(groupPosition).get(childPosition).getUserMode(), status_on);
						// sendSwitchState sleeps 300 ms on the calling thread before it returns.
						sendSwitchState(status_on,childplistview,groupPosition,childPosition);
						setTimerPowerSwichBG(childplistview.get(groupPosition).get(childPosition).getUserMode(), childplistview, groupPosition);
					}
					else{
						mTogBtn.setBackgroundResource(R.drawable.switch_off_2);
						childplistview.get(groupPosition).get(childPosition).setStatus(status_off);
						timeActivity.db.setStatus(childplistview.get(groupPosition).get(childPosition).getStart_week(), childplistview.get(groupPosition).get(childPosition).getStart_time(), childplistview.get(groupPosition).get(childPosition).getUserMode(), status_off);
						sendSwitchState(status_off,childplistview,groupPosition,childPosition);
					}
					
				}
			});
			
		return Time_view;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return title[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return title.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
			ViewGroup parent) {
		 LayoutInflater inflater = (LayoutInflater) this.timeActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 View group = inflater.inflate(R.layout.mjtimerexpandable_group, null);
		
		TextView titlebut = (TextView) group.findViewById(R.id.item_today_textView);
		ImageView parentImageViw=(ImageView) group.findViewById(R.id.down_imageView);
		titlebut.setText(title[groupPosition]);
		
		// An expanded group shows set_time_down and a collapsed one shows set_time_up.
		if (isExpanded) {
			parentImageViw.setImageResource(R.drawable.set_time_down);
		} else {
			parentImageViw.setImageResource(R.drawable.set_time_up);
		}
		
		return group;
	}

	@Override
	public boolean hasStableIds() {
		
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Mode numbers that are not listed, such as 4 or 9, leave the label with its inflated text.
	 */
	private void setMode(int value){
		switch(value){
			case -1:
				pattern.setText("Run mode");
				break;
				
			case 0:
				pattern.setText("10min on 60min off");
				break;
				
			case 1:
				pattern.setText("20min on 60min off");
				break;
				
			case 2:
				pattern.setText("30min on 60min off");
				break;
				
			case 3:
				pattern.setText("60min on 60min off");
				break;
				
			case 5:
				pattern.setText("ALL ON" );
				break;
			case 6:
				pattern.setText("60min on 0min off" );
				break;
			default:
				break;
	
			}
	}

	/**
	 * Sends the state of one row as a ten-byte packet: a fixed 9, the child position as the slot,
	 * the mode, the start weekday, the start hour and minute, the same weekday again, the end hour
	 * and minute, and the switch state. Both times must be HH:MM with a two-digit hour. For
	 * example, "07:30" gives hour 7 and minute 30, while "7:30" gives "7:" for the hour and throws
	 * NumberFormatException.
	 */
	public void sendSwitchState(int switchstate,List<List<MoJiBean>> groupObj,int groupPosition ,int childPosition){
		int sendMode =groupObj.get(groupPosition).get(childPosition).getUserMode();
		// Mode 6 goes to the device as 5, so the two differ only in the label that setMode shows.
		if (sendMode == 6) {
			sendMode = 5;
		}
		String stTime = groupObj.get(groupPosition).get(childPosition).getStart_time();
		String edTime = groupObj.get(groupPosition).get(childPosition).getEnd_time();
		int stWeek = getWeekDay(groupObj.get(groupPosition).get(childPosition).getStart_week());
		int START_H = Integer.parseInt(stTime.substring(0, 2));
		int START_M = Integer.parseInt(stTime.substring(3));
		int END_H = Integer.parseInt(edTime.substring(0, 2));
		int END_M = Integer.parseInt(edTime.substring(3));			
		byte[] settingvalue = { 9, (byte) childPosition, (byte) sendMode,(byte) stWeek, (byte) START_H, (byte) START_M,(byte) stWeek, (byte) END_H, (byte) END_M,(byte) switchstate };			
		if (settingvalue != null) {
			mBLEUtil.deviceTimerSetting(settingvalue);
			try {
				// The 300 ms pause separates the timer setting call from sendinfo.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mBLEUtil.sendinfo();
		}
	}
	//Monday… Sunday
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
	 * type is the slot index. A bean with mode 9 produces a placeholder packet: mode byte 4,
	 * groupPosition in both weekday bytes, and zeros elsewhere. Unlike sendSwitchState, this never
	 * calls sendinfo; the caller does that once, after all slots.
	 */
	public void sendTimerInfo(int type,MoJiBean timerObj, int groupPosition){
		byte[] settingvalue = new byte[10];
		
		if(timerObj.getUserMode()==9){
			settingvalue[0]=9;
			settingvalue[1]=(byte)type;
			settingvalue[2]=4;
			settingvalue[3]=(byte)groupPosition;
			settingvalue[4]=0;
			settingvalue[5]=0;
			settingvalue[6]=(byte)groupPosition;
			settingvalue[7]=0;
			settingvalue[8]=0;
			settingvalue[9]=0;			
		}
		else{
			int startHour=0;
			int startMin=0;
			int endHour=0;
			int endMin=0;
			String[] tempStart = timerObj.getStart_time().split(":");
			// Only one- or two-character parts are parsed; longer parts leave hour and minute at
			// 0. For example, "7:05" gives 7 and 5. A time without ":" makes the index [1] throw,
			// and non-digits return without sending anything.
			if ((tempStart[0].length()==2||tempStart[0].length()==1)&&(tempStart[1].length()==2||tempStart[1].length()==1)) {
				try {
					startHour=Integer.parseInt(tempStart[0]);
					startMin=Integer.parseInt(tempStart[1]);
				} catch (NumberFormatException e) {
					return;
				}
			}
			String[] tempEnd = timerObj.getEnd_time().split(":");
			if ((tempEnd[0].length()==2||tempEnd[0].length()==1)&&(tempEnd[1].length()==2||tempEnd[1].length()==1)) {
				try {
					endHour=Integer.parseInt(tempEnd[0]);
					endMin=Integer.parseInt(tempEnd[1]);
				} catch (NumberFormatException e) {
					return;
				}
			}
			int deviceMode =timerObj.getUserMode();			
			
			if (deviceMode == 6) {
				deviceMode = 5;
			}
			settingvalue[0]=9;
			settingvalue[1]=(byte)type;
			settingvalue[2]=(byte)deviceMode;
			settingvalue[3]=(byte)getWeekDay(timerObj.getStart_week());
			settingvalue[4]=(byte)startHour;
			settingvalue[5]=(byte)startMin;
			// Unlike sendSwitchState, the end weekday here comes from getEnd_week.
			settingvalue[6]=(byte)getWeekDay(timerObj.getEnd_week());
			settingvalue[7]=(byte)endHour;
			settingvalue[8]=(byte)endMin;
			settingvalue[9]=(byte)timerObj.getStatus();
		}			
		if (settingvalue != null) {
			mBLEUtil.deviceTimerSetting(settingvalue);
		}
	}
	/**
	 * Slot i receives the i-th remaining bean, with 500 ms between slots. The loop then fills each
	 * slot from the list size up to 3 with a placeholder bean, 1000 ms apart. For example, with
	 * two timers left, slots 0 and 1 carry real timers and slots 2 and 3 carry placeholders,
	 * followed by one sendinfo.
	 */
	private void sendCommandList(List<List<MoJiBean>> groupObj, final int groupPosition){
		for (int i = 0; i < groupObj.get(groupPosition).size(); i++) {
			sendTimerInfo(i,groupObj.get(groupPosition).get(i),groupPosition);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		for (int i = groupObj.get(groupPosition).size(); i < 4; i++) {
			MoJiBean storeBean = new MoJiBean();
			storeBean.setUserMode(9);
			sendTimerInfo(i,storeBean,groupPosition);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mBLEUtil.sendinfo();	
		Intent in=new Intent(ACTION_CLOSE_INDICATOR);
		// This broadcast pairs with the show indicator broadcast sent when delete is clicked.
		LocalBroadcastManager.getInstance(timeActivity.getActivityContext()).sendBroadcast(in);
	}
	

	
	/**
	 * ALL ON (mode 5) and the other modes exclude each other within a group. Turning one kind on
	 * shows every active timer of the other kind as off at once, then switches it off 300 ms later.
	 */
	private void setTimerPowerSwichBG(final int timerMode,final List<List<MoJiBean>> groupObj, final int groupPosition){
		// This pass only changes the toggle images; the beans' status stays on until switchOff
		// runs.
		if(timerMode == 5){
			for (int i = 0; i < groupObj.get(groupPosition).size(); i++) {
				if(groupObj.get(groupPosition).get(i).getUserMode()!=5){
					if(groupObj.get(groupPosition).get(i).getStatus()==status_on&&groupObj.get(groupPosition).get(i).getmToogleButton()!=null){
						groupObj.get(groupPosition).get(i).getmToogleButton().setBackgroundResource(R.drawable.switch_off_2);
					}
				}
			}
		}else{
			for (int i = 0; i < groupObj.get(groupPosition).size(); i++) {
				if(groupObj.get(groupPosition).get(i).getUserMode()==5){
					if(groupObj.get(groupPosition).get(i).getStatus()==status_on&&groupObj.get(groupPosition).get(i).getmToogleButton()!=null){
						groupObj.get(groupPosition).get(i).getmToogleButton().setBackgroundResource(R.drawable.switch_off_2);
					}
				}
					
			}
		}
		
		
		
		// The Handler is bound to the calling thread's looper, so the runnable runs on that thread
		// 300 ms later. It sleeps 300 ms before each switchOff, and each switchOff that goes
		// through the toggle listener adds another 300 ms inside sendSwitchState.
		new Handler().postDelayed(new  Runnable(){
			public void run() {
				if(timerMode==5){
					for (int i = 0; i < groupObj.get(groupPosition).size(); i++) {
						if(groupObj.get(groupPosition).get(i).getUserMode()!=5){
							if(groupObj.get(groupPosition).get(i).getStatus()==status_on){
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								switchOff(groupObj, groupPosition, i);
							}
						}
					}
					
				}else{
					for (int i = 0; i < groupObj.get(groupPosition).size(); i++) {
						if(groupObj.get(groupPosition).get(i).getUserMode()==5){
							if(groupObj.get(groupPosition).get(i).getStatus()==status_on){
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								switchOff(groupObj, groupPosition, i);
							}
						}
							
					}
				}
				// The dialog is dismissed even when no timer needed switching off.
				handler.sendEmptyMessage(0);
		}},300);
		
	}
	/**
	 * Unchecking the row's toggle fires its listener, which stores status 0 and sends the off
	 * packet. A row that was never shown has no toggle, so that is done here directly.
	 */
	private void switchOff(List<List<MoJiBean>> groupObj, int groupPosition, int i) {
		MoJiBean timer = groupObj.get(groupPosition).get(i);
		if (timer.getmToogleButton() != null) {
			timer.getmToogleButton().setChecked(false);
		} else {
			timer.setStatus(status_off);
			// The database row is found by start weekday, start time and mode, the same key that
			// the toggle listener and the delete use.
			timeActivity.db.setStatus(timer.getStart_week(), timer.getStart_time(), timer.getUserMode(), status_off);
			sendSwitchState(status_off, groupObj, groupPosition, i);
		}
	}
	private void waitMessage() {
		// Each call replaces pd, so the handler dismisses only the newest dialog.
		pd= ProgressDialog.show(timeActivity.getActivityContext(),"Please wait", "The timer is synchronized……");
      
    }
}
