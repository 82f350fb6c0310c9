package stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renvoro.util.Comm;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Bluetooth LE timer device, for Robolectric. It advertises service fee7, takes
 * the app's GATT connection and answers each frame the app writes the way the device does: the
 * handshake, bond, battery, time, timers held per day and slot, sync, name, power off and reset.
 * Replies are notifications sent on the main looper after the app's write call has returned.
 * It advertises every second while no app is linked and it is on; power switch 0 turns it off.
 * Only the device last put in range answers frames.
 */
public class TimerDevice {

    private static TimerDevice inRange;

    private final String address;
    private String name;
    private final int battery;
    private long time;
    private boolean off;
    /** Held timers by week * 4 + slot: slot mode week sh sm ew eh em status. */
    private final Map<Integer, byte[]> timers = new TreeMap<Integer, byte[]>();
    private final List<byte[]> staged = new ArrayList<byte[]>();
    /** Every frame the app wrote, in order. */
    public final List<byte[]> written = new ArrayList<byte[]>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    public TimerDevice(String name, String address, int battery) {
        this.name = name;
        this.address = address;
        this.battery = battery;
    }

    /** Turns Bluetooth on and brings this device in range: scans see it, connectGatt reaches it. */
    public TimerDevice inRange(Context context) {
        inRange = this;
        BluetoothAdapter adapter =
                ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        final ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()),
                -50, System.nanoTime());
        final ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        main.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == null && !off) {
                    for (ScanCallback callback : scanner.getScanCallbacks()) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
                main.postDelayed(this, 1000);
            }
        });
        return this;
    }

    /** Flags, the complete list of 16-bit services (fee7) and the complete local name. */
    private byte[] advertisement() {
        byte[] n = name.getBytes();
        byte[] ad = new byte[9 + n.length];
        byte[] head = {2, 0x01, 0x06, 3, 0x03, (byte) 0xe7, (byte) 0xfe, (byte) (n.length + 1), 0x09};
        System.arraycopy(head, 0, ad, 0, head.length);
        System.arraycopy(n, 0, ad, head.length, n.length);
        return ad;
    }

    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service =
                new BluetoothGattService(Comm.bltServerUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(Comm.writeDataUUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(Comm.readDataUUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(Comm.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(write);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        main.post(() -> shadow.notifyConnection(address));
    }

    /** Sits between the GATT and the app's callback, so the device sees every completed write. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            receive(frame);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }
    }

    private synchronized void receive(byte[] f) {
        written.add(f);
        if (inRange != this) {
            return;
        }
        int kind = (f[0] & 0xFF) << 8 | f[1] & 0xFF;
        switch (kind) {
            case 0x0101:
                reply(1, 2, 4, key(f, 0), key(f, 1), key(f, 2), key(f, 3));
                break;
            case 0x0103:
                reply(0xAB, 1, 3, 0, f[3]);
                break;
            case 0x0707:
                reply(7, 8, 1, battery);
                break;
            case 0x0201:
                time = (f[3] & 0xFFL) | (f[4] & 0xFFL) << 8 | (f[5] & 0xFFL) << 16 | (f[6] & 0xFFL) << 24;
                break;
            case 0x0705:
                if (f[2] == 9) {
                    staged.add(Arrays.copyOfRange(f, 3, 12));
                } else {
                    for (byte[] t : staged) {
                        if (t[1] == 4) {
                            timers.remove(t[2] * 4 + t[0]);
                        } else {
                            timers.put(t[2] * 4 + t[0], t);
                        }
                    }
                    staged.clear();
                    reply(7, 6, 1, 0);
                }
                break;
            case 0x0703:
                for (byte[] t : timers.values()) {
                    byte[] record = new byte[12];
                    record[0] = 7;
                    record[1] = 4;
                    record[2] = 9;
                    System.arraycopy(t, 0, record, 3, 9);
                    send(record);
                }
                reply(7, 4, 1, 0);
                break;
            case 0x0503:
                name = new String(f, 3, f[2]);
                reply(5, 4, 1, 3);
                break;
            case 0x0701:
                reply(7, 2, 1, 0);
                if (f[2] == 0) {
                    off = true;
                    main.post(this::dropLink);
                }
                break;
            case 0x0709:
                timers.clear();
                reply(7, 0x0A, 1, 1);
                break;
            default:
                break;
        }
    }

    /** Ends the link as the device does when it turns off or goes out of reach. */
    public void dropLink() {
        BluetoothGatt linked = gatt;
        gatt = null;
        shadowOf(linked).notifyDisconnection(address);
    }

    /**
     * The device's side of the handshake: byte i of the answer mixes nibbles of r1 or r2 with
     * nibbles of two other random bytes, chosen by the low three bits of r3.
     */
    private static int key(byte[] f, int i) {
        int pick = f[5] & 0x7;
        if (pick == 0) {
            return 0;
        }
        int[] first = {0, 4, 5, 6, 6, 5, 4, 4};
        int[] second = {0, 5, 6, 7, 5, 4, 6, 7};
        int r = f[3 + (i & 1)] & 0xFF;
        int other = f[3 + (i == 0 || i == 2 ? first[pick] : second[pick]) - 1] & 0xFF;
        boolean highFromR = (pick % 2 == 1) == (i == 0 || i == 3);
        return highFromR ? (r & 0xF0) | (other & 0x0F) : (r & 0x0F) | (other & 0xF0);
    }

    private void reply(int... values) {
        byte[] frame = new byte[20];
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
        }
        send(frame);
    }

    private void send(final byte[] frame) {
        final BluetoothGatt to = gatt;
        main.post(() -> {
            notify.setValue(frame);
            app.onCharacteristicChanged(to, notify);
        });
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    /** The timer held in that day's slot, or null: slot mode week sh sm ew eh em status. */
    public byte[] timer(int week, int slot) {
        return timers.get(week * 4 + slot);
    }
}
