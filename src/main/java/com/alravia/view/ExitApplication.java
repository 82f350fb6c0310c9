package com.alravia.view;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the screens that registered themselves, so exit() can finish them all, and the flag that
 * tells whether a device is connected.
 */
public class ExitApplication {

	private static ExitApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();
	private boolean connected = false;

	private ExitApplication() {
	}

	public synchronized static ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * Finishes every registered activity. The process is left to the system.
	 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}

	public boolean getConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}
}
