/*
 * Feeds raw reply packets straight into the service's dispatchResponse and checks two effects:
 * which local broadcasts it sends, and which frames it writes back to the device. link() must run
 * first in each test. It connects, takes the service out of the BLEUtil singleton and records
 * every broadcast whose action is one of the service's ACTION_ constants. reply() clears that
 * record before each packet, so heard.get(0) afterwards is that packet's first broadcast. count()
 * tallies written frames by their leading bytes.
 */
package com.renvoro.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.alravia.AppTestBase;
import com.renvoro.util.BLEUtil;

import org.junit.Test;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.Host;

/** The BLE replies: what dispatchResponse acknowledges and broadcasts for each kind. */
public class BLEServiceTest extends AppTestBase {

    private BLEService service;
    private Host host;
    /**
     * Filled by the receiver that link() registers and emptied by reply(), so right after a reply
     * it holds only that packet's broadcasts.
     */
    private final List<Intent> heard = new ArrayList<>();

    private void link() throws Exception {
        host = connect();
        service = (BLEService) get(BLEUtil.getInstance(app), "bleService");
        IntentFilter filter = new IntentFilter();
        // getFields yields public fields only, and field.get(null) expects each ACTION_ constant
        // to be a static String.
        for (Field field : BLEService.class.getFields()) {
            if (field.getName().startsWith("ACTION_")) {
                filter.addAction((String) field.get(null));
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    /** Hands the packet to dispatchResponse and gives the actions broadcast, in order. */
    private List<String> reply(int... bytes) {
        // Ints let values above 127, such as 0xAB, be written plainly; the cast keeps the low
        // eight bits, so 0xC8 arrives as the byte -56.
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        heard.clear();
        service.dispatchResponse(value, service.bluetoothGatt);
        // Local broadcasts reach the receiver only when the main looper runs, so heard stays empty
        // until this settles.
        host.settle(60);
        List<String> actions = new ArrayList<>();
        for (Intent intent : heard) {
            // The greedy .* cuts up to the last ACTION_, so an action ending in
            // ACTION_OPEN_DOOR_OK compares as OPEN_DOOR_OK.
            actions.add(intent.getAction().replaceAll(".*ACTION_", ""));
        }
        return actions;
    }

    /**
     * Counts written frames that starts() matches against head, holding the device lock so the
     * list cannot change mid-loop.
     */
    private int count(int... head) {
        int n = 0;
        synchronized (device) {
            for (byte[] f : device.written) {
                n += starts(f, head) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void electricRepliesAreAcknowledgedAndBroadcast() throws Exception {
        link();
        assertEquals(Arrays.asList("ELECTRIC_POWERSWITCH_SUCCESS"), reply(7, 2, 1, 0));
        // A power switch success is answered with a frame of 0xAB, then the reply's kind bytes 7
        // 2, then 0 0.
        assertEquals(1, count(0xAB, 7, 2, 0, 0));
        assertEquals(Arrays.asList("ELECTRIC_POWERSWITCH_FAILED"), reply(7, 2, 1, 1));
        assertEquals(Arrays.asList("ELECTRIC_TIMERSYNC_FAILED"), reply(7, 4, 1, 3));
        assertEquals(Arrays.asList("ELECTRIC_TIMERSYNC_COMPLETED"), reply(7, 4, 1, 0));
        // Length 9 followed by nine bytes is a SUCCESS; recvData begins at the length byte, so it
        // holds ten bytes.
        assertEquals(Arrays.asList("ELECTRIC_TIMERSYNC_SUCCESS"), reply(7, 4, 9, 0, 5, 2, 0, 0, 2, 23, 59, 1));
        assertArrayEquals(new byte[] {9, 0, 5, 2, 0, 0, 2, 23, 59, 1}, heard.get(0).getByteArrayExtra("recvData"));
        // The same header cut short after two data bytes, or a battery reply without its status
        // byte, broadcasts nothing.
        assertEquals(Arrays.asList(), reply(7, 4, 9, 0, 5));
        assertEquals(Arrays.asList("ELECTRIC_SETTIMER_SUCCESS"), reply(7, 6, 1, 0));
        assertEquals(Arrays.asList("ELECTRIC_SETTIMER_FAILED"), reply(7, 6, 1, 1));
        assertEquals(Arrays.asList("ELECTRIC_RESET_SUCCESS"), reply(7, 10, 1, 1));
        assertEquals(Arrays.asList("ELECTRIC_RESET_FAILED"), reply(7, 10, 1, 3));
        assertEquals(Arrays.asList("ELECTRIC_BUTTERYDETECT_FAILED"), reply(7, 8, 1, 3));
        assertEquals(Arrays.asList(), reply(7, 8, 1));
    }

    @Test
    public void batteryIsReadUnsignedAndClampedToSixToAHundred() throws Exception {
        link();
        int acks = count(0xAB, 7, 8, 0, 1);
        int plain = count(0xAB, 7, 8, 0, 0);
        // Each pair is a raw battery byte and the expected EXTRA_DATA. 2 is raised to 6, and 0x32
        // and 100 pass unchanged. 0xC8 is read unsigned as 200 and cut to 100; read signed it
        // would be -56.
        int[][] cases = {{2, 6}, {0x32, 50}, {100, 100}, {0xC8, 100}};
        for (int[] c : cases) {
            assertEquals(Arrays.asList("ELECTRIC_BUTTERYDETECT_SUCCESS", "WRITE_CHECK_RESPONSE_OK"), reply(7, 8, 1, c[0]));
            assertEquals(c[1], heard.get(0).getIntExtra(BLEService.EXTRA_DATA, -1));
        }
        // Each of the four readings adds one ack ending 0 1 and none ending 0 0; only status 3,
        // the failure, adds one ending 0 0.
        assertEquals(acks + 4, count(0xAB, 7, 8, 0, 1));
        assertEquals(plain, count(0xAB, 7, 8, 0, 0));
        reply(7, 8, 1, 3);
        assertEquals(plain + 1, count(0xAB, 7, 8, 0, 0));
    }

    @Test
    public void lockRepliesAreAcknowledgedAndBroadcast() throws Exception {
        link();
        assertEquals(Arrays.asList("OPEN_DOOR_OK"), reply(5, 2, 1, 0));
        assertEquals(Arrays.asList("OPEN_DOOR_FAIL"), reply(5, 2, 1, 1));
        assertEquals(Arrays.asList("SHUT_SUCCESSFUL"), reply(5, 2, 1, 2));
        // Statuses 0, 1 and 2 each leave one ack 0xAB 5 2 1 1, three in all; SHUT_FAIL (status 3)
        // adds none.
        assertEquals(3, count(0xAB, 5, 2, 1, 1));
        assertEquals(Arrays.asList("SHUT_FAIL"), reply(5, 2, 1, 3));
        assertEquals(3, count(0xAB, 5, 2, 1, 1));
        assertEquals(Arrays.asList("MODIFY_NAME_OK"), reply(5, 4, 1, 3));
        assertEquals(Arrays.asList("MODIFY_NAME_FAIL"), reply(5, 4, 1, 4));
        assertEquals(Arrays.asList("MODIFY_PASSWORD_OK"), reply(5, 6, 1, 5));
        assertEquals(Arrays.asList("MODIFY_PASSWORD_FAIL"), reply(5, 6, 1, 6));
        // A lock voltage of 0xC8 comes out as 100, the same unsigned clamp as the battery reply.
        assertEquals(Arrays.asList("DATA_AVAILABLE", "WRITE_CHECK_RESPONSE_OK"), reply(5, 8, 1, 0xC8));
        assertEquals(100, heard.get(0).getIntExtra(BLEService.EXTRA_DATA, -1));
        assertEquals(Arrays.asList("CHECK_VOLTAGE_FAIL"), reply(5, 8, 1, 3));
        assertEquals(1, count(0xAB, 5, 8, 1, 3));
        assertEquals(Arrays.asList("SET_FLICKERTIME_OK"), reply(5, 10, 1, 0));
        assertEquals(Arrays.asList("SET_FLICKER_RESPONSE_Fail"), reply(5, 12, 1, 1));
        assertEquals(Arrays.asList("OPEN_ALARM_OK"), reply(5, 14, 1, 0));
        // The alarm reply of kind 14 is acknowledged under kind 13.
        assertEquals(1, count(0xAB, 5, 13, 1, 1));
        assertEquals(Arrays.asList(), reply(5, 2, 9, 0));
    }

    @Test
    public void commandDataAndRecordRepliesKeepTheirBounds() throws Exception {
        link();
        assertEquals(Arrays.asList(), reply());
        assertEquals(Arrays.asList(), reply(0x99, 1, 1, 1));
        // Replies led by 0xAB carry their status at index 4: 1 means success and 3 failure, for
        // bonding (kind 1) and for a sent command (kind 2).
        assertEquals(Arrays.asList("BOND_SUCCESS"), reply(0xAB, 1, 3, 0, 1));
        assertEquals(Arrays.asList("BOND_FAILURE"), reply(0xAB, 1, 3, 0, 3));
        assertEquals(Arrays.asList("SEND_COMMAND_SUCCESSFUL"), reply(0xAB, 2, 2, 0, 1));
        assertEquals(Arrays.asList("SEND_COMMAND_FAILURE"), reply(0xAB, 2, 2, 0, 3));
        assertEquals(Arrays.asList(), reply(0xAB, 2, 0x7F, 0, 1));
        assertEquals(Arrays.asList(), reply(0xAB, 2));
        assertEquals(Arrays.asList("RECEIVE_DATA"), reply(6, 2, 3, 4, 5, 6));
        assertArrayEquals(new byte[] {4, 5, 6}, heard.get(0).getByteArrayExtra("recvData"));
        // Length 5 with one byte behind it broadcasts nothing. The count below still expects two
        // acks 0xAB 6 2 0 0, one per data reply.
        assertEquals(Arrays.asList(), reply(6, 2, 5, 4));
        assertEquals(2, count(0xAB, 6, 2, 0, 0));
        // The four bytes after the length are read little-endian as seconds: 1 + 2*256 = 513,
        // formatted from 513000 ms.
        assertEquals(Arrays.asList("RECEIVE_ALARMDATA"), reply(3, 6, 4, 1, 2, 0, 0));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(513 * 1000L),
                heard.get(0).getStringExtra("recvDataStr"));
        assertEquals(Arrays.asList("RECEIVE_ALARMDATA"), reply(3, 6, 0, 1, 2, 0, 0));
        assertEquals("", heard.get(0).getStringExtra("recvDataStr"));
        // A settings reply shorter than its claimed 18 bytes broadcasts nothing; padded to 20
        // bytes, it yields exactly 18 bytes.
        assertEquals(Arrays.asList(), reply(3, 8, 18, 1, 2));
        int[] setting = new int[20];
        setting[0] = 3;
        setting[1] = 8;
        setting[2] = 18;
        assertEquals(Arrays.asList("RECEIVE_SETTINGDATA"), reply(setting));
        assertEquals(18, heard.get(0).getByteArrayExtra("recvData").length);
        assertEquals(2, count(0xAB, 3, 8, 0, 0));
    }

    @Test
    public void closeEndsTheLinkAndReturnsWhileAnotherClientHoldsIt() throws Exception {
        link();
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // The device is now listed as connected over GATT, so close() runs while the link is still
        // held.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED,
                service.bluetoothGatt.getDevice());
        heard.clear();
        // A daemon thread with a 5 second join turns a close() that never returns into a failed
        // assertion instead of a hung run.
        Thread closing = new Thread(service::close);
        closing.setDaemon(true);
        closing.start();
        closing.join(5000);
        assertFalse(closing.isAlive());
        host.settle(60);
        assertTrue(heard.stream().anyMatch(i -> i.getAction().equals(BLEService.ACTION_GATT_DISCONNECTED)));
    }

    @Test
    public void handshakeAnswersOnlyAMatchingVerifyAndRetriesOnOtherReplies() throws Exception {
        link();
        service.setDataArry(new byte[] {1, 2, 3, 4});
        int acks = count(0xAB, 1, 2, 1, 1);
        int bonds = count(1, 3, 1, 1);
        // Payload 1 2 3 9 differs from the array set above in its last byte. Even after 700 ms it
        // brings no ack and no bond frame 1 3 1 1.
        assertEquals(Arrays.asList(), reply(1, 2, 4, 1, 2, 3, 9));
        host.settle(700);
        assertEquals(acks, count(0xAB, 1, 2, 1, 1));
        assertEquals(bonds, count(1, 3, 1, 1));
        reply(1, 2, 4, 1, 2, 3, 4);
        assertEquals(acks + 1, count(0xAB, 1, 2, 1, 1));
        assertTrue(host.waitFor(() -> count(1, 3, 1, 1) == bonds + 1, 2000));
        // Another reply kind is still acknowledged as 0xAB 1 2 1 1, after which BOND_FAILURE and
        // one frame 1 3 1 3 are awaited.
        reply(1, 5, 0);
        assertEquals(acks + 2, count(0xAB, 1, 2, 1, 1));
        assertTrue(host.waitFor(() -> heard.stream().anyMatch(i -> i.getAction().equals(BLEService.ACTION_BOND_FAILURE)), 3000));
        assertEquals(1, count(1, 3, 1, 3));
    }
}
