/*
 * Receives the GATT events of the service's connection and drives its state. A connection change
 * sets connectionState and broadcasts it; on connect it also starts service discovery. Successful
 * discovery broadcasts ACTION_GATT_SERVICES_DISCOVERED, which clients need before writes can find
 * the service. Each notification is passed to dispatchResponse, and each finished write checks
 * bindPending and checkResponsePending to send a follow-up packet or broadcast. Android calls
 * these methods on a binder thread, not the main thread.
 */
package com.renvoro.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.renvoro.util.Comm;

class GattCallback extends BluetoothGattCallback {

    final BLEService service;

    GattCallback(BLEService service) {
        this.service = service;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {

        Log.i(BLEService.TAG, "onCharacteristicChanged().");
        Log.i("time", "回调数据 ： " + System.currentTimeMillis());
        byte[] recvData = characteristic.getValue();

        if (recvData != null) {
            String str = Comm.bytesToHexString(recvData);
            Log.i(BLEService.TAG, "onCharacteristicChanged(), str is " + str);

            // Handlers may write acknowledgements from inside this callback, on the binder thread.
            service.dispatchResponse(recvData, gatt);
        }

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        Log.i(BLEService.TAG, "onCharacteristicRead().");
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

            Log.i(BLEService.TAG, "onCharacteristicWrite()......");

            // The flags are checked whatever the status, so a failed write still uses them up.
            if (service.bindPending) {
                service.bindPending = false;

                byte[] command2 = new byte[BLEService.PACKAGE_LENGTH];
                command2[0] = 1;
                command2[1] = 3;
                command2[2] = 1;
                command2[3] = 1;

                // Written from inside the write callback, after the previous write has finished,
                // so it does not overlap a pending write.
                service.writeDataToPeripheral(command2);
            }

            if (service.checkResponsePending) {
                service.checkResponsePending = false;
                service.broadcastAction(BLEService.
                    ACTION_WRITE_CHECK_RESPONSE_OK);
            }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState) {

        Log.i(BLEService.TAG, "onConnectionStateChange()...");
        Log.i(BLEService.TAG, "newState : " + newState);

        Log.e("test","连接方回调");
        if (newState == BluetoothProfile.STATE_CONNECTED) {

            // The state is set before the broadcast, so receivers that call getisConnection() see
            // true.
            service.connectionState = BluetoothProfile.STATE_CONNECTED;
            service.broadcastAction(BLEService.ACTION_GATT_CONNECTED);

            Log.i(BLEService.TAG, "Connected to GATT server.");

            // Uses the service's field instead of the gatt argument; it is null once close() has
            // run.
            if (service.bluetoothGatt != null) {
                service.bluetoothGatt.discoverServices();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i("guansuo","收到断开命令" + " status:"+ status);


            // Any disconnect resets the state, whatever the status code.
            service.connectionState = BluetoothProfile.STATE_DISCONNECTED;
            Log.i(BLEService.TAG, "Disconnected from GATT server.");


            // The GATT client is not closed here; the next connect() closes it before opening a
            // new one.
            service.broadcastAction(BLEService.ACTION_GATT_DISCONNECTED);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.i(BLEService.TAG, "onServicesDiscovered()...");

        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.i("time", "发现服务 : " + System.currentTimeMillis());
            service.broadcastAction(BLEService.ACTION_GATT_SERVICES_DISCOVERED);
        } else {
            // Failure is only logged, so clients waiting for the discovery broadcast receive
            // nothing.
            Log.w(BLEService.TAG, "onServicesDiscovered received: " + status);
        }
    }
}
