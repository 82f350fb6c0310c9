/*
 * Calls each public command of the BLEUtil singleton, and two of its service's, on a connected
 * device, then compares the frame last written with the expected one. Expected frames are 20
 * bytes, zero-padded, so frame20 builds them from their leading bytes.
 */
package com.renvoro.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.alravia.AppTestBase;
import com.renvoro.service.BLEService;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

import stub.Host;

/** The BLE commands: each public call writes its 20-byte frame to the device. */
public class BLEUtilTest extends AppTestBase {

    private static byte[] frame20(int... bytes) {
        byte[] frame = new byte[20];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        return frame;
    }

    /**
     * Takes the newest written frame while holding the device lock.
     */
    private byte[] last() {
        synchronized (device) {
            return device.written.get(device.written.size() - 1);
        }
    }

    @Test
    public void eachCommandWritesItsFrame() throws Exception {
        Host host = connect();
        BLEUtil util = BLEUtil.getInstance(app);
        BLEService service = (BLEService) get(util, "bleService");
        util.deviceTimerSetting(new byte[] {9, 1, 5, 2, 8, 0, 2, 10, 0, 1});
        assertArrayEquals(frame20(7, 5, 9, 1, 5, 2, 8, 0, 2, 10, 0, 1), last());
        util.sendinfo();
        assertArrayEquals(frame20(7, 5, 1), last());
        util.detectVoltage();
        assertArrayEquals(frame20(7, 7, 1, 0), last());
        util.configSync();
        assertArrayEquals(frame20(7, 3, 1, 1), last());
        util.ModifyName("Hall");
        assertArrayEquals(frame20(5, 3, 4, 'H', 'a', 'l', 'l'), last());
        util.openDoor("123456");
        assertArrayEquals(frame20(5, 1, 6, '1', '2', '3', '4', '5', '6'), last());
        // The old and new passwords are sent back to back: 2 + 3 characters give length 5, then 1
        // 2 3 4 5.
        util.ModifyPassword("12", "345");
        assertArrayEquals(frame20(5, 5, 5, '1', '2', '3', '4', '5'), last());
        util.setFlickerResponse(3);
        assertArrayEquals(frame20(5, 11, 1, 3), last());
        util.setFlickerTime(4);
        assertArrayEquals(frame20(5, 9, 1, 4), last());
        util.setAlarm(5);
        assertArrayEquals(frame20(5, 13, 1, 5), last());
        util.checkVoltage();
        assertArrayEquals(frame20(5, 7, 1, 0), last());
        util.getDVSettings();
        assertArrayEquals(frame20(3, 7, 0, 0), last());
        util.sendDataCommand(new byte[] {1, 2, 3}, 3);
        assertArrayEquals(frame20(6, 1, 3, 1, 2, 3), last());
        service.getAlarmRecord();
        assertArrayEquals(frame20(3, 5, 0, 0), last());
        service.getDeviceSetting();
        assertArrayEquals(frame20(3, 7, 0, 0), last());
        util.resetDevice();
        assertArrayEquals(frame20(7, 9, 1, 0), last());

        // The expected time is the local wall clock read as if it were in GMT+8. The current
        // fields are copied into a GMT+8 calendar, and its epoch seconds are taken.
        Calendar local = Calendar.getInstance();
        Calendar plus8 = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        plus8.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH),
                local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
        util.setUTC();
        byte[] utc = last();
        assertArrayEquals(new byte[] {2, 1, 4}, new byte[] {utc[0], utc[1], utc[2]});
        // Bytes 3 to 6 are rebuilt as unsigned little-endian; masking with 0xFF stops sign
        // extension. Two seconds of slack covers the gap between the two readings.
        long sent = (utc[3] & 0xFFL) | (utc[4] & 0xFFL) << 8 | (utc[5] & 0xFFL) << 16 | (utc[6] & 0xFFL) << 24;
        assertTrue(Math.abs(sent - plus8.getTimeInMillis() / 1000) <= 2);

        util.powerSwitch(0);
        assertArrayEquals(frame20(7, 1, 0), last());
        // After powerSwitch(0) writes 7 1 0, the connection is expected to drop within 2 seconds.
        assertTrue(host.waitFor(() -> !util.getisConnection(), 2000));
    }
}
