package com.renvoro.service;

import android.util.Log;

import java.util.TimerTask;

/**
 * Sends its payload once on the service Timer's thread after the scheduled delay.
 */
class RetryWriteTask extends TimerTask {

    final BLEService service;
    final byte[] payload;

    RetryWriteTask(BLEService service, byte[] payload) {
        this.service = service;
        this.payload = payload;
    }

    @Override
    public void run() {
        service.writeDataToPeripheral(payload);
        Log.i(BLEService.TAG, "task...");
    }
}
