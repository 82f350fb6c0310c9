/*
 * Carries one device's name and address between the user table and callers. It has no logic beyond
 * its getters and setters, and it is Serializable.
 */
package com.alravia.bean;

import java.io.Serializable;

public class DeviceBean implements Serializable {

	private String deviceName;
	private String mDeviceAddress;
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getmDeviceAddress() {
		return mDeviceAddress;
	}
	public void setmDeviceAddress(String mDeviceAddress) {
		this.mDeviceAddress = mDeviceAddress;
	}
	
	

}
