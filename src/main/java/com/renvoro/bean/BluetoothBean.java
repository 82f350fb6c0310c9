/*
 * Serializable holder for one device, so it can be put in a Bundle under "DeviceInfo"; the scan
 * callbacks fill only name and address, so deviceId and status stay 0 there.
 */
package com.renvoro.bean;

import java.io.Serializable;

public class BluetoothBean implements Serializable {
    private int deviceId;
    private String name;
    private int status;
    /**
     * The address that BLEUtil.createConnect reads from the bean it is given.
     */
    private String mDeviceAddress;

    public int getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public String getmDeviceAddress() {
        return mDeviceAddress;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setmDeviceAddress(String mDeviceAddress) {
        this.mDeviceAddress = mDeviceAddress;
    }
}
