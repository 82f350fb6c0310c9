/*
 * A plain mutable record with no checks of its own: values go in and out only through the setters
 * and getters, and unset strings stay null and unset ints 0. The toggle field links the record to
 * a live row view, so code that holds the record can read or flip that row's switch.
 */
package com.alravia.bean;

import android.widget.ToggleButton;

/**
 * Holds one timer, as read from and written to the incense table, with the toggle of the row
 * that shows it.
 */
public class MoJiBean {

	private int deviceId;
	private int userMode;
	private String start_week;
	private String end_week;
	/**
	 * Times are "HH:mm" strings such as "08:00"; an ALL ON timer spans "00:00" to "23:59".
	 */
	private String start_time;
	private String end_time;
	/**
	 * 1 shows the row's toggle checked, 0 unchecked.
	 */
	private int status;
	private ToggleButton mToogleButton;
	public int getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}
	public int getUserMode() {
		return userMode;
	}
	public void setUserMode(int userMode) {
		this.userMode = userMode;
	}
	public String getStart_week() {
		return start_week;
	}
	public void setStart_week(String start_week) {
		this.start_week = start_week;
	}
	public String getEnd_week() {
		return end_week;
	}
	public void setEnd_week(String end_week) {
		this.end_week = end_week;
	}
	public String getStart_time() {
		return start_time;
	}
	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}
	public String getEnd_time() {
		return end_time;
	}
	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public ToggleButton getmToogleButton() {
		return mToogleButton;
	}
	public void setmToogleButton(ToggleButton mToogleButton) {
		this.mToogleButton = mToogleButton;
	}

}
