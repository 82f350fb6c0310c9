/*
 * Singleton that scans for BLE devices, hands a chosen device to BLEService to connect, and builds
 * the fixed 20-byte command packets written to it. On API 21+, a scan hit whose first advertised
 * service UUID matches Comm.bltServerUUID is announced as a local ACTION_NEW_DEVICE_FOUND
 * broadcast carrying a BluetoothBean; older APIs match a hex pattern in the scan record instead.
 * createConnect saves the device, stops scanning and binds BLEService, and the bind callback
 * initializes the service and connects it. When the service broadcasts that GATT services were
 * discovered, a random packet is written after its derived four-byte array is given to the
 * service. Every command method writes through bleService without a null check, so the service
 * must be bound first.
 */
package com.renvoro.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renvoro.bean.BluetoothBean;
import com.renvoro.service.BLEService;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 低功耗部分工具类
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@SuppressLint("NewApi")
public class BLEUtil {

    static final String TAG = BLEUtil.class.getSimpleName();
    /**
     * One generator for every random packet; nextInt(255) yields 0..254, so after the cast values
     * 128..254 become negative bytes.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static BLEUtil instance = null;
    Context context;
    /**
     * True while a scan started here is running; startScan and stopScan test it so a scan is not
     * started twice or stopped when idle.
     */
    private boolean mScanning = false;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings scanSettings;
    /**
     * Rebuilt as an empty list on every scanLeDevice call on API 21+, so the scanner filters
     * nothing and matching happens in scanCallback.
     */
    private List filters;
    /**
     * Null until onServiceConnected, and null again after onServiceDisconnected or onDestory.
     */
    BLEService bleService;//低功耗服务
    private String mDeviceAddress;
    /**
     * Read by RandomPacketLoop on each pass; the loop runs until this becomes true.
     */
    boolean stopped = false;
    /** Set once bindService succeeds, whether or not the service is connected now. */
    private boolean bound = false;
    /**
     * Four bytes derived from the latest random packet by fillDataArray and handed to the service
     * through setDataArry.
     */
    private byte[] dataArray = new byte[4];
    /**
     * The device last passed to createConnect; onServiceConnected connects to this one once
     * binding completes.
     */
    BluetoothBean bluetoothBean;//设备bean
    /**
     * The two literals join with no separator, so receivers should register with this constant
     * rather than a retyped string.
     */
    public static final String ACTION_NEW_DEVICE_FOUND = "com.savvy.lock.service" + "ACTION_NEW_DEVICE_FOUND";//扫描到设备
    @NotProguard
    private DeviceListUpdate deviceListUpdate;//更新监听

    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;

    /**
     * Registers the receiver for the service's GATT broadcasts and builds the callback for the
     * running API level, so both exist before any scan or connection.
     */
    private BLEUtil(Context context) {
        super();
        this.context = context;
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver,
                makeIntentFilter());
        initScanCallback();
    }

    /**
     * Later calls ignore their context and return the instance built from the first one.
     */
    public static BLEUtil getInstance(Context context) {
        if (instance == null) {
            // The application context, so that no screen is held for the life of the app.
            instance = new BLEUtil(context.getApplicationContext());
        }
        return instance;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        // BluetoothManager exists only from API 18, so API 17 and below use the static default
        // adapter.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return BluetoothAdapter.getDefaultAdapter();
        } else {
            return ((BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }
    }

    /**
     * Only one of the two callbacks is created, chosen by API level, and scanLeDevice uses the
     * matching start and stop calls.
     */
    private void initScanCallback() {
        //scan reuslt 回调
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    ParcelUuid[] uuids = device.getUuids();
                    if (uuids != null) {
                        for (ParcelUuid uu : uuids) {
                        }
                    } else {
                        Log.i(TAG, "scan device uuid is null.");
                    }

                    Log.i(TAG, "name:" + device.getName() + ",add:" + device.getAddress() + ",type:" + device.getType() + ",bondState:" + device.getBondState() + ",rssi:" + rssi);
                    Log.i(TAG, "scanRecord : " + Comm.bytesToHexString(scanRecord) + "搜索的设备名字是：" + device.getName());
                    // The record is searched as hex text for "09ff", and the four hex digits right
                    // after it must equal "0102"; for a record string containing "09ff0102", t
                    // points at "0102" and the device is reported.
                    String s = Comm.bytesToHexString(scanRecord);
                    if (s.contains("09ff")) {
                        int t = s.indexOf("09ff") + 4;
                        String companyId = s.substring(t, t + 4);
                        if (companyId.equals("0102")) {
                            final BluetoothBean bluetoothBean = new BluetoothBean();
                            bluetoothBean.setName(device.getName());
                            bluetoothBean.setmDeviceAddress(device.getAddress());
                            Intent intent = new Intent(ACTION_NEW_DEVICE_FOUND);//广播发送查找到设备
                            if (bluetoothBean != null) {
                                Bundle bundle = new Bundle();
                                // Listeners get the device twice: as a serialized BluetoothBean
                                // under "DeviceInfo" and as a plain string under "address".
                                bundle.putSerializable("DeviceInfo", bluetoothBean);
                                intent.putExtras(bundle);
                                intent.putExtra("address", device.getAddress());
                            }

                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                        }
                    }
                }
            };

        } else {
            scanCallback = new ScanCallback() {

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    Log.i("callbackType", String.valueOf(callbackType));
                    Log.i("result", result.toString());
                    BluetoothDevice bluetoothDevice = result.getDevice();

                    ParcelUuid[] uuids = bluetoothDevice.getUuids();
                    if (uuids != null) {
                        for (ParcelUuid uu : uuids) {
                            Log.i(TAG, "scan device uuid has " + uu.getUuid().toString());
                        }
                    } else {
                        Log.i(TAG, "scan device uuid is null.");
                    }
                    final String bleServerUUID = Comm.bltServerUUID.toString();//服务器uuid
                    String deviceUUID = null;//广播出的uuid

                    // A record without service UUIDs leaves deviceUUID null, and the result is
                    // dropped without a broadcast.
                    if (result.getScanRecord().getServiceUuids() != null) {
                        //去掉列表字符串开头的方括号，取出第一个UUID
                        deviceUUID = result.getScanRecord().getServiceUuids().toString().substring(1, 37);
                        Log.i(TAG, "deviceUUID: " + deviceUUID);
                    }
                    if (null != deviceUUID) {
                        // Compared as text with Comm.bltServerUUID.toString(), so both strings
                        // must use the same letter case.
                        if (deviceUUID.equals(bleServerUUID)) {
                            final BluetoothBean bluetoothBean = new BluetoothBean();
                            bluetoothBean.setName(bluetoothDevice.getName());
                            bluetoothBean.setmDeviceAddress(bluetoothDevice.getAddress());
                            Intent intent = new Intent(ACTION_NEW_DEVICE_FOUND);
                            if (bluetoothBean != null) {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("DeviceInfo", bluetoothBean);
                                intent.putExtras(bundle);
                                intent.putExtra("address", bluetoothDevice.getAddress());
                            }

                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }

                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Batch results are only logged; no device broadcast comes from this path.
                    for (ScanResult sr : results) {
                        Log.i("ScanResult - Results", sr.toString());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // Failures are only logged; mScanning stays true, so a later stopScan still
                    // calls stop on the scanner.
                    Log.e("Scan Failed", "Error Code: " + errorCode);
                }
            };
        }
    }

    /**
     * start 打开蓝牙扫描
     */
    public void startScan() {
        // The adapter is fetched again on each call and stored, because scanLeDevice reads
        // mBluetoothAdapter to get the API 21+ scanner.
        mBluetoothAdapter = ((BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (mBluetoothAdapter == null) {
            Log.i(TAG, "This devices not support Bluetooth.");
        } else if (!mBluetoothAdapter.isEnabled()) {
            Log.i(TAG, "Bluetooth is close, need to open it.");
            boolean isAdapterEnabled = mBluetoothAdapter.isEnabled();

            if (!isAdapterEnabled) {
                // No scan starts in this branch; once the user has enabled Bluetooth, startScan
                // has to be called again.
                Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // context is the application's, so the request opens in a task of its own.
                context.startActivity(enableAdapter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else {
            if (!mScanning) {
                scanLeDevice(true);
            }
        }
    }

    public void stopScan() {
        if (mScanning) {
            scanLeDevice(false);
        }
    }

    /**
     * On API 21+ the scanner, the low-latency settings and the empty filter list are recreated on
     * every call, start or stop; stopping still works because the same scanCallback instance is
     * passed to stopScan.
     */
    private void scanLeDevice(final boolean enable) {
        //21以上才有的扫描方式
        Log.i(TAG, "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            filters = new ArrayList<ScanFilter>();
        }

        if (enable) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // On older APIs mScanning takes the return value of startLeScan, so a refused
                // start leaves it false and stopScan then does nothing.
                mScanning = getBluetoothAdapter().startLeScan(leScanCallback);
                Log.i(TAG, "mScanning : " + mScanning);
            } else {
                // Set before starting because this API reports a failed start only later, through
                // onScanFailed.
                mScanning = true;
                mLEScanner.startScan(filters, scanSettings, scanCallback);
                Log.i(TAG, "mLEScanner : " + mLEScanner);
            }
        } else {
            mScanning = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                getBluetoothAdapter().stopLeScan(leScanCallback);
            } else {
                mLEScanner.stopScan(scanCallback);
            }

            Log.i(TAG, "stop scan");
        }
    }

    /**
     * Scanning stops first. With no service yet, the device is saved and the service is bound, and
     * the connect happens later in onServiceConnected; with a service present, the current
     * connection is closed and the new device is connected at once.
     */
    public void createConnect(BluetoothBean bluetoothBean) {
        this.bluetoothBean = bluetoothBean;
        mDeviceAddress = bluetoothBean.getmDeviceAddress();
        this.stopScan();
        if (bleService == null) {
            Intent bleServiceIntent = new Intent(context,
                    BLEService.class);

            boolean b = context.getApplicationContext().bindService(
                    bleServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // OR-ing keeps bound true once any bind has succeeded, so onDestory still unbinds
            // after a later bind fails.
            bound |= b;
            if (b) {
                Log.i(TAG, "bind service..");
            }
        } else {
            bleService.close();
            bleService.connect(bluetoothBean);
        }
    }

    /**
     * False whenever no service is bound.
     */
    public boolean getisConnection() {
        if (bleService != null) {
            return bleService.getisConnection();
        } else {
            return false;
        }

    }

    //******************************************************************
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            Log.e("test","正在连接....");
            // The binder is cast to BLEService.LocalBinder, so this works only with the in-process
            // BLEService.
            bleService = ((BLEService.LocalBinder) service).getService();
            // If initialize fails, the service stays assigned but no connection is attempted.
            if (!bleService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                return;
            }

            bleService.connect(bluetoothBean);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the next createConnect bind again instead of calling
            // into a lost service.
            bleService = null;

        }
    };

    private IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Three actions are registered, but onReceive acts only on the services-discovered one.
        intentFilter.addAction("com.savvy.lock.service.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.savvy.lock.ACTION_BOND_SUCCESS");
        intentFilter.addAction("com.savvy.lock.service.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.savvy.lock.service.ACTION_GATT_SERVICES_DISCOVERED".equals(intent.getAction())) {
                //搜索到服务后发送随机消息包
                sendRandomPacket();
                // Notifications are enabled only after the random packet is written; both calls
                // use bleService without a null check.
                bleService.notifyData();//打开开启通知
            }
        }
    };

    /**
     * 发送随机消息包
     */
    final void sendRandomPacket() {
        // Layout used by every packet here: bytes 0 and 1 form the header, byte 2 usually gives
        // the payload length, the payload starts at byte 3, and unused bytes stay 0 in the 20-byte
        // array. This one carries eight random bytes at indexes 3..10, hence length 8.
        byte[] randomPacket = new byte[20];
        randomPacket[0] = 0x01;
        randomPacket[1] = 0x01;
        randomPacket[2] = 8;
        randomPacket[3] = (byte) RANDOM.nextInt(255);
        randomPacket[4] = (byte) RANDOM.nextInt(255);
        randomPacket[5] = (byte) RANDOM.nextInt(255);
        randomPacket[6] = (byte) RANDOM.nextInt(255);
        randomPacket[7] = (byte) RANDOM.nextInt(255);
        randomPacket[8] = (byte) RANDOM.nextInt(255);
        randomPacket[9] = (byte) RANDOM.nextInt(255);
        randomPacket[10] = (byte) RANDOM.nextInt(255);

        // fillDataArray picks its case from the low three bits of byte 5; adding 1 when they are
        // 000 turns them into 001 with no carry, so the default case is never reached from here.
        // Example: 0x08 becomes 0x09 and selects case 1, while 0x0F is kept and selects case 7.
        if ((randomPacket[5] & 0x7) == 0) {
            randomPacket[5] += 0x1;
        }

        fillDataArray(randomPacket[3], randomPacket[4], randomPacket[5], randomPacket[6], randomPacket[7], randomPacket[8], randomPacket[9], randomPacket[10]);
        //初始化乱序
        bleService.setDataArry(dataArray);
        // The derived array reaches the service before the packet is written, so the service
        // already holds the values that belong to this packet.
        bleService.writeDataToPeripheral(randomPacket); // 发送随机消息包

    }

    /**
     * 乱序密码序列
     */
    private void fillDataArray(byte r1, byte r2, byte r3, byte r4, byte r5, byte r6, byte r7,
                               byte r8) {
        // Each case builds four bytes by joining a nibble of r1 or r2 with the opposite nibble of
        // two other random bytes, and r3 & 7 chooses which pair. The masks work on the
        // sign-extended int but keep one nibble each, so a sum never exceeds 0xFF. Example, case 1
        // with r1=0xAB and r4=0xCD: dataArray[0] = 0xA0 + 0x0D = 0xAD and dataArray[2] = 0x0B +
        // 0xC0 = 0xCB.
        switch (r3 & 0x7) {
            case 1: {
                dataArray[0] = (byte) ((r1 & 0xF0) + (r4 & 0x0F));
                dataArray[1] = (byte) ((r2 & 0x0F) + (r5 & 0xF0));
                dataArray[2] = (byte) ((r1 & 0x0F) + (r4 & 0xF0));
                dataArray[3] = (byte) ((r2 & 0xF0) + (r5 & 0x0F));
                break;
            }
            case 2: {
                dataArray[0] = (byte) ((r1 & 0x0F) + (r5 & 0xF0));
                dataArray[1] = (byte) ((r2 & 0xF0) + (r6 & 0x0F));
                dataArray[2] = (byte) ((r1 & 0xF0) + (r5 & 0x0F));
                dataArray[3] = (byte) ((r2 & 0x0F) + (r6 & 0xF0));
                break;
            }
            case 3: {
                dataArray[0] = (byte) ((r1 & 0xF0) + (r6 & 0x0F));
                dataArray[1] = (byte) ((r2 & 0x0F) + (r7 & 0xF0));
                dataArray[2] = (byte) ((r1 & 0x0F) + (r6 & 0xF0));
                dataArray[3] = (byte) ((r2 & 0xF0) + (r7 & 0x0F));
                break;
            }
            case 4: {
                dataArray[0] = (byte) ((r1 & 0x0F) + (r6 & 0xF0));
                dataArray[1] = (byte) ((r2 & 0xF0) + (r5 & 0x0F));
                dataArray[2] = (byte) ((r1 & 0xF0) + (r6 & 0x0F));
                dataArray[3] = (byte) ((r2 & 0x0F) + (r5 & 0xF0));
                break;
            }
            case 5: {
                dataArray[0] = (byte) ((r1 & 0xF0) + (r5 & 0x0F));
                dataArray[1] = (byte) ((r2 & 0x0F) + (r4 & 0xF0));
                dataArray[2] = (byte) ((r1 & 0x0F) + (r5 & 0xF0));
                dataArray[3] = (byte) ((r2 & 0xF0) + (r4 & 0x0F));
                break;
            }
            case 6: {
                dataArray[0] = (byte) ((r1 & 0x0F) + (r4 & 0xF0));
                dataArray[1] = (byte) ((r2 & 0xF0) + (r6 & 0x0F));
                dataArray[2] = (byte) ((r1 & 0xF0) + (r4 & 0x0F));
                dataArray[3] = (byte) ((r2 & 0x0F) + (r6 & 0xF0));
                break;
            }
            case 7: {
                dataArray[0] = (byte) ((r1 & 0xF0) + (r4 & 0x0F));
                dataArray[1] = (byte) ((r2 & 0x0F) + (r7 & 0xF0));
                dataArray[2] = (byte) ((r1 & 0x0F) + (r4 & 0xF0));
                dataArray[3] = (byte) ((r2 & 0xF0) + (r7 & 0x0F));
                break;
            }
            default: {
                // dataArray keeps its previous contents in this case.
                return;
            }
        }
    }

    /**
     * 发送Command
     * @param privatekey   密钥数据
     * @param commandLenth 数据长度
     */
    public void sendDataCommand(byte[] privatekey, int commandLenth) {
        // 写数据
        byte[] command = new byte[20];
        command[0] = 0x06;
        command[1] = 0x01;
        // commandLenth bytes of privatekey are copied from index 3, so it must be at most 17 and
        // at most the key's length, otherwise ArrayIndexOutOfBoundsException is thrown; a zero or
        // negative value sends only the header and length.
        command[2] = (byte) commandLenth;
        for (int i = 0; i < commandLenth; i++) {
            command[3 + i] = privatekey[i];
        }
        bleService.writeDataToPeripheral(command);
    }

    /**
     * 开关门
     * @param str_pwd
     */
    public void openDoor(String str_pwd) {

        // 写数据
        byte[] command = new byte[20];
        command[0] = 0x05;
        command[1] = 0x01;
        // The length is fixed at 6, and only the first six bytes of the password's default-charset
        // encoding are sent; a shorter encoding throws ArrayIndexOutOfBoundsException.
        command[2] = 0x06;
        for (int i = 0; i < 6; i++) {
            command[3 + i] = str_pwd.getBytes()[i];
        }
        bleService.writeDataToPeripheral(command);
    }


    /**
     * 修改密码
     * @param old
     * @param newpass
     */
    public void ModifyPassword(String old, String newpass) {
        // 写数据
        byte[] command = new byte[20];
        command[0] = 0x05;
        command[1] = 0x05;
        // The length byte is the sum of both string lengths, and the new password is written right
        // after the old one, so together they must fit in 17 bytes. Example: old "123456" and new
        // "654321" fill bytes 3..14, with length 12.
        command[2] = (byte) (old.length() + newpass.length());
        int length = old.length();
        for (int i = 0; i < length; i++) {
            command[3 + i] = old.getBytes()[i];
        }
        int length2 = newpass.length();
        for (int i = 0; i < length2; i++) {
            command[3 + i + length] = newpass.getBytes()[i];
        }
        bleService.writeDataToPeripheral(command);
    }



    /**
     * 修改设备名字
     * 将锁名从20个头信息的第3个byte位开始写入
     * @param newName
     */
    public void ModifyName(String newName) {
        // 写数据
        byte[] command = new byte[20];
        command[0] = 0x05;
        command[1] = 0x03;
        byte[] name = newName.getBytes();
        // Capped at 17, so the last index written is 19; a 25-byte name is cut to its first 17
        // bytes, and an empty name sends length 0 with no payload.
        command[2] = (byte) Math.min(name.length, 17); //锁名长度, as many bytes as fit
        for (int i = 0; i < command[2]; i++) {
            try {
                command[3 + i] = name[i]; //锁名转byte
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bleService.writeDataToPeripheral(command);
    }


    /**
     * 设置响应
     * @param value
     */
    public void setFlickerResponse(int value) {
        // 写数据
        byte[] command = new byte[20];
        command[0] = 0x05;
        command[1] = 0x0B;
        command[2] = 0x01;
        // The int is narrowed to a byte, so only its low 8 bits are sent; 300 goes out as 44.
        command[3] = (byte) value;
        bleService.writeDataToPeripheral(command);
    }


    /**
     * 设置时间
     * @param value
     */
    public void setFlickerTime(int value) {
        // 写数据
        byte[] command = new byte[20];
        command[0] = 0x05;
        command[1] = 0x09;
        command[2] = 0x01;
        command[3] = (byte) value;
        bleService.writeDataToPeripheral(command);
    }

    public void setAlarm(int value) {
        // 写数据
        byte[] command = new byte[20];
        command[0] = 0x05;
        command[1] = 0x0D;
        command[2] = 0x01;
        // Same single-byte payload form as setFlickerTime, so value is also cut to its low 8 bits.
        command[3] = (byte) value;
        bleService.writeDataToPeripheral(command);
    }

    public void checkVoltage() {
        // 写数据
        byte[] command = new byte[20];
        command[0] = 0x05;
        command[1] = 0x07;
        command[2] = 0x01;
        command[3] = 0x00;
        bleService.writeDataToPeripheral(command);
    }




    /**
     * 同步设备,将当前本机时间同步到设备，取到utc时间为进去同步
     * 将时间写在20个头信息的3-6个byte位
     */
    public void setUTC() {


        // The current time is formatted in the device's default time zone, and those wall-clock
        // fields are then read as GMT+8. The result is true epoch seconds only on a device set to
        // GMT+8; on a GMT+0 device at 12:00, the value comes out 28800 seconds smaller.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String data = df.format(System.currentTimeMillis());
        String year = data.substring(0, 4);
        String month = data.substring(4, 6);
        String day = data.substring(6, 8);
        String hour = data.substring(8, 10);
        String minute = data.substring(10, 12);
        String second = data.substring(12, 14);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        //注意 月份是这样的 月份-1即是正确的月（如果你现在是7月，那么应该调整为6月）
        calendar.set(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), Integer.parseInt(hour), Integer.parseInt(minute), Integer.parseInt(second));//注意 月份是这样的 月份-1即是正确的月
        // Calendar.getInstance keeps the current milliseconds, which set() leaves in place; the
        // division by 1000 drops them.
        long utcTime = calendar.getTimeInMillis() / 1000;

        Log.i(TAG, "utcTimeNum : " + utcTime);
        // 写数据
        byte[] command = new byte[20];
        command[0] = 0x02;
        command[1] = 0x01;
        command[2] = 0x04;
        // Written little-endian in bytes 3..6, so 0x12345678 goes out as 78 56 34 12; bits above
        // the low 32 are lost.
        command[3] = (byte) (utcTime & 0xff);
        command[4] = (byte) ((utcTime >> 8) & 0xff);
        command[5] = (byte) ((utcTime >> 16) & 0xff);
        command[6] = (byte) ((utcTime >> 24) & 0xff);

        if (command != null && command.length > 0) {
            StringBuilder stringBuilder = new StringBuilder(command.length);
            for (byte byteChar : command)
                stringBuilder.append(String.format("%02X ", byteChar));
            Log.i(TAG, "headValues" + stringBuilder.toString());
        }

        bleService.writeDataToPeripheral(command);

    }

    /**
     * 设置设备定时时间
     *
     * @param request
     */
    public void deviceTimerSetting(byte[] request) {
        // 写数据
        byte[] command = new byte[20];
        command[0] = 0x07;
        command[1] = 0x05;
        // request[0] is both the length byte and the number of following entries copied from index
        // 3 on, so it must be at most 17 and request must hold request[0]+1 entries; zero or a
        // negative count sends the header only.
        command[2] = request[0];

        // 将request数组内容复制到发送包
        for (int i = 1; i <= request[0]; i++) {
            command[i + 2] = request[i];
        }
        bleService.writeDataToPeripheral(command);

    }

    /**
     * 读取设备设置
     */
    public void getDVSettings() {
        byte[] command = new byte[20];
        command[0] = 0x03;
        command[1] = 0x07;
        command[2] = 0x00;
        command[3] = 0x00;
        bleService.writeDataToPeripheral(command);
    }

    /**
     * 电源管理
     * @param request
     */
    public void powerSwitch(int request){
        byte[] command = new byte[20];
        // Here byte 2 carries the request value itself and no payload follows, unlike the packets
        // that use byte 2 as a length.
        command[0] = 0x07;
        command[1] = 0x01;
        command[2] = (byte) request;
        bleService.writeDataToPeripheral(command);
    }

    /**
     * 检测电量
     */
    public void detectVoltage(){
        byte[] command = new byte[20];
        command[0] = 0x07;
        command[1] = 0x07;
        command[2] = 0x01;
        command[3] = 0x00;
        bleService.writeDataToPeripheral(command);
    }

    /**
     * 重设设备
     */
    public void resetDevice(){
        byte[] command = new byte[20];
        command[0] = 0x07;
        command[1] = 0x09;
        command[2] = 0x01;
        command[3] = 0x00;
        bleService.writeDataToPeripheral(command);
    }

    /**
     * 配置同步
     */
    public void configSync(){
        byte[] command = new byte[20];
        command[0] = 0x07;
        command[1] = 0x03;
        command[2] = 0x01;
        command[3] = 0x01;
        bleService.writeDataToPeripheral(command);
    }

    /**
     * 设备信息
     */
    public void sendinfo(){
        byte[] command = new byte[20];
        command[0] = 0x07;
        // Uses the same two header bytes as deviceTimerSetting, with length 1 and a payload byte
        // left at 0.
        command[1] = 0x05;
        command[2] = 0x01;
        bleService.writeDataToPeripheral(command);
    }

    /**
     * 断开连接
     */
    public void closeConnection() {
        // Closes the device connection but keeps the service bound, so a later createConnect
        // reuses the service.
        if (bleService != null) {
            bleService.close();
        }
    }

    /**
     * 清空资源,程序关闭反绑定资源
     */
    public void onDestory() {
        // Android does not call onServiceDisconnected on an explicit unbind, so the reference is
        // cleared here.
        if (bound) {
            context.getApplicationContext().unbindService(serviceConnection);
            bound = false;
            bleService = null;
        }
    }

    /**
     * 更新设备列表的监听
     * @param deviceListUpdate
     */
    @NotProguard
    public void setDeviceListUpdateListener(DeviceListUpdate deviceListUpdate){
        // Replaces any listener set earlier.
        this.deviceListUpdate=deviceListUpdate;
    }

    public class RandomPacketLoop implements Runnable {
        @Override
        public void run() {
            // Sends a fresh random packet about every 500 ms, which also replaces dataArray in the
            // service each time. The catch swallows every exception, including
            // InterruptedException, so the loop ends only when stopped becomes true.
            while (!stopped) {
                try {
                    Thread.sleep(500);
                    sendRandomPacket();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * 更新设备列表监听
     */

    @NotProguard
    public interface DeviceListUpdate {
        public void listUpdate(BluetoothBean bluetoothBean);
    }
}
