/*
 * Drives the app against a TimerDevice in range through Host, which starts the app, taps views by
 * id name and waits on conditions. Most tests begin with connect() or manager(), which pair the
 * device and wait for its battery level. They then check what the screens show, the rows stored
 * through AlraViaDB and the frames the device received, found by their first bytes with frame().
 * Some tests feed replies to the app directly, as local broadcasts or through BLEUtil, so that a
 * case arrives at a known moment.
 */
package com.alravia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alravia.bean.DeviceBean;
import com.alravia.bean.MoJiBean;
import com.alravia.db.AlraViaDB;
import com.alravia.view.ExitApplication;
import com.renvoro.bean.BluetoothBean;
import com.renvoro.service.BLEService;
import com.renvoro.util.BLEUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.Host;
import stub.TimerDevice;

/** The device: scan, connect, battery, rename, power off, sync, reset, disconnect. */
public class DeviceTest extends AppTestBase {

    /**
     * Pairs through connect(), which ends on the device screen, so back() returns to the main
     * screen before its manage tile opens the timer manager; that tile reaches the manager only
     * while connected.
     */
    private Host manager() {
        Host host = connect();
        host.back();
        host.tap("imageView_manage");
        assertTrue(host.activity() instanceof MJTimerManagerViewActivity);
        host.settle(500);
        return host;
    }

    private String text(Host host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private List<BluetoothBean> users() {
        return AlraViaDB.getInstance(app).LoadName();
    }

    /**
     * Stores a device row under ADDRESS with the given name, as if it had been paired before, so
     * the scan takes the known-device path.
     */
    private void storeUser(String name) {
        BluetoothBean stored = new BluetoothBean();
        stored.setName(name);
        stored.setmDeviceAddress(ADDRESS);
        AlraViaDB.getInstance(app).saveName(stored);
    }

    /**
     * No scan may start before coarse location is granted; handing the result callback 0, the
     * granted value, must then start exactly one scan.
     */
    @Test
    public void scanWaitsForCoarseLocation() {
        MJDeviceViewActivity screen = Robolectric.buildActivity(MJDeviceViewActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        assertTrue(shadowOf(manager.getAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {0});
        assertEquals(1, shadowOf(manager.getAdapter().getBluetoothLeScanner()).getActiveScans().size());
    }

    /**
     * Two devices with the same name but different addresses must both be listed, so rows are told
     * apart by address; the fixed 3.5 s settle gives the scan time to report both.
     */
    @Test
    public void scanListsEachAdvertisingDeviceOnceByAddress() {
        new TimerDevice("Timer-01", "C0:FF:EE:00:00:02", 50).inRange(app);
        Host host = Host.start();
        host.tap("imageView_add");
        host.settle(3500);
        ListView list = (ListView) host.find("available_device");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Timer-01", text(host, "show_shebeiuser"));
    }

    /**
     * Two threads each read the stored devices 200 times over the one shared database; any
     * RuntimeException is collected, and comparing the list's text with "[]" puts the failures
     * into the assert message.
     */
    @Test
    public void storedDevicesAreReadSafelyFromTwoThreadsAtOnce() throws Exception {
        storeUser("Timer-01");
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        Runnable reads = () -> {
            for (int i = 0; i < 200; i++) {
                try {
                    users();
                } catch (RuntimeException e) {
                    failures.add(e);
                }
            }
        };
        Thread other = new Thread(reads);
        other.start();
        // The test thread runs the same loop so the reads overlap, and join() makes sure every
        // failure from the other thread is in before the check.
        reads.run();
        other.join();
        assertEquals("[]", failures.toString());
    }

    @Test
    public void tappingAListedDeviceSavesBondsAndShowsItPaired() {
        Host host = connect();
        assertTrue(ExitApplication.getInstance().getConnected());
        assertEquals("Timer-01", text(host, "show_name"));
        assertEquals(View.VISIBLE, host.find("paired_device").getVisibility());
        assertEquals(0, ((ListView) host.find("available_device")).getAdapter().getCount());
        assertEquals(1, users().size());
        assertEquals(ADDRESS, users().get(0).getmDeviceAddress());
        // 80 is the level the TimerDevice was built with in AppTestBase, so this value came from
        // the device.
        assertEquals(80, MJDeviceViewActivity.voltageValue);
        assertNotNull(frame(1, 3, 1, 1));
        // The device's time must turn non-zero within two seconds; it can be set after the battery
        // arrives, hence the wait.
        assertTrue(host.waitFor(() -> device.getTime() != 0, 2000));
    }

    /**
     * A row stored for ADDRESS under an old name makes the scan connect without a tap, and that
     * row takes the advertised name instead of a second row being added.
     */
    @Test
    public void aStoredDeviceSeenAgainConnectsByItselfAndTakesItsNewName() {
        storeUser("Old name");
        Host host = Host.start();
        host.tap("imageView_add");
        assertTrue(host.waitFor(() -> MJDeviceViewActivity.voltageValue == 80, 8000));
        assertTrue(ExitApplication.getInstance().getConnected());
        assertEquals(1, users().size());
        assertEquals("Timer-01", users().get(0).getName());
    }

    @Test
    public void withTwoInRangeTheTappedOneIsPairedTheOtherStaysListedAndBatteryRepliesLaterAreSafe() {
        new TimerDevice("Timer-02", "C0:FF:EE:00:00:02", 50).inRange(app);
        device.inRange(app);
        Host host = Host.start();
        host.tap("imageView_add");
        ListView list = (ListView) host.find("available_device");
        assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000));
        // Rows follow scan order, so the test finds which row holds ADDRESS rather than assuming
        // row 0.
        int row = ADDRESS.equals(((DeviceBean) list.getAdapter().getItem(0)).getmDeviceAddress()) ? 0 : 1;
        list.performItemClick(list.getChildAt(row), row, row);
        assertTrue(host.waitFor(() -> MJDeviceViewActivity.voltageValue > 0, 8000));
        // The 1.5 s settle lets late battery replies arrive; the other device reports 50, so the
        // manager showing "80  %" below shows the paired device's level was kept.
        host.settle(1500);
        assertEquals("Timer-01", text(host, "show_name"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Timer-02", text(host, "show_shebeiuser"));
        host.back();
        host.tap("imageView_manage");
        host.settle(500);
        assertEquals("80  %", text(host, "show_incensed"));
        assertEquals(1, list.getAdapter().getCount());
    }

    /**
     * Tapping a listed device that is already stored must reuse its row.
     */
    @Test
    public void tappingAStoredDeviceAddsNoSecondRow() {
        storeUser("Timer-01");
        final Host host = Host.start();
        host.tap("imageView_add");
        assertTrue(host.waitFor(() -> host.find("show_shebeiuser") != null, 5000));
        host.tap("show_shebeiuser");
        assertEquals(1, users().size());
    }

    /** The live threads that poll the battery for a timer manager screen. */
    private static long pollers() {
        // Counts live threads whose current stack has any frame in BatteryPoll, so a thread counts
        // only while it is running or blocked inside that class.
        String poller = MJTimerManagerViewActivity.BatteryPoll.class.getName();
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().equals(poller))).count();
    }

    @Test
    public void timerManagerShowsNameBatteryAndLevelIcon() {
        Host host = manager();
        assertEquals("Timer-01", text(host, "incensedevice_name"));
        assertEquals("80  %", text(host, "show_incensed"));
        assertEquals(R.drawable.ic_percent_80, shadowOf(((ImageView) host.find("ivPercent")).getBackground()).getCreatedFromResId());
        long polling = pollers();
        ActivityController<MJTimerManagerViewActivity> again = Robolectric.buildActivity(MJTimerManagerViewActivity.class).setup();
        // Two full pause, stop, restart, resume cycles must leave one extra poller for the second
        // screen, not one per resume: polling plus one, not plus three.
        for (int i = 0; i < 2; i++) {
            again.pause().stop().restart().resume();
        }
        assertTrue(host.waitFor(() -> pollers() == polling + 1, 2000));
        // Destroying the second screen must end its poller, bringing the count back.
        again.pause().stop().destroy();
        assertTrue(host.waitFor(() -> pollers() == polling, 2000));
    }

    @Test
    public void timerManagerSideMenuOpensSettingsWhileConnectedAndTheOtherScreens() {
        Host host = manager();
        host.tap("popuwind");
        host.tap("open_setting");
        assertTrue(host.activity() instanceof MJTimerManagerViewActivity);
        String[] items = {"open_video", "open_help", "open_shopping", "open_add_device"};
        Class<?>[] screens = {MJVideoViewActivity.class, MJHelpViewActivity.class, MJShoppingViewActivity.class,
                MJDeviceViewActivity.class};
        for (int i = 0; i < items.length; i++) {
            // After back() the menu may still be open, in which case open_home can be found;
            // popuwind is tapped only when it cannot be.
            if (host.find("open_home") == null) {
                host.tap("popuwind");
            }
            host.tap(items[i]);
            assertEquals(items[i], screens[i], host.activity().getClass());
            host.back();
        }
        host.tap("imageView_manage");
        host.tap("popuwind");
        host.tap("open_home");
        assertTrue(host.activity() instanceof MainActivity);
    }

    @Test
    public void batteryIconFollowsTheThresholds() {
        Host host = manager();
        MJTimerManagerViewActivity screen = (MJTimerManagerViewActivity) host.activity();
        // Each pair sits on the two sides of an icon boundary: 4 shows the 0 icon and 5 the 20
        // icon, 19 still 20 and 20 the 40, 59 the 60 and 60 the 80, 89 the 80 and 90 the 100.
        int[] levels = {4, 5, 19, 20, 59, 60, 89, 90};
        int[] icons = {R.drawable.ic_percent_0, R.drawable.ic_percent_20, R.drawable.ic_percent_20, R.drawable.ic_percent_40,
                R.drawable.ic_percent_60, R.drawable.ic_percent_80, R.drawable.ic_percent_80, R.drawable.ic_percent_100};
        for (int i = 0; i < levels.length; i++) {
            // The level goes out as an int extra on the local broadcast the screen listens for.
            Intent reply = new Intent(BLEService.ACTION_ELECTRIC_BATTERYDETECT_SUCCESS).putExtra(BLEService.EXTRA_DATA, levels[i]);
            LocalBroadcastManager.getInstance(app).sendBroadcast(reply);
            host.settle(40);
            // Message 1 to the screen's handler makes it show the level now, without waiting for
            // its poller; the label has two spaces before the percent sign.
            screen.handler.sendEmptyMessage(1);
            host.settle(40);
            assertEquals(levels[i] + "  %", text(host, "show_incensed"));
            assertEquals("level " + levels[i], icons[i],
                    shadowOf(((ImageView) host.find("ivPercent")).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void renameRefusesAnEmptyNameThenSendsStoresAndShowsTheNewOne() {
        Host host = manager();
        host.tap("modify_name");
        host.tap("thirdLinearLayout");
        host.tap("sure_btn");
        assertEquals("The name cannot be empty.", ShadowToast.getTextOfLatestToast());
        ((EditText) host.find("edit_name_et")).setText("Kitchen");
        host.tap("sure_btn");
        // The stored name is polled for up to 3 s, since it changes after the tap returns.
        assertTrue(host.waitFor(() -> "Kitchen".equals(users().get(0).getName()), 3000));
        assertEquals("Kitchen", text(host, "incensedevice_name"));
        assertEquals("Kitchen", device.getName());
        assertEquals("Name changed.", ShadowToast.getTextOfLatestToast());
        byte[] sent = frame(5, 3);
        // The rename frame starts 5,3, its third byte is the name's length and the name's bytes
        // follow from index 3, so "Kitchen" gives 7 and fills indexes 3 to 9.
        assertArrayEquals("Kitchen".getBytes(), new String(sent, 3, sent[2]).getBytes());
    }

    @Test
    public void powerOffSendsSwitchZeroAndTheDeviceNoLongerShowsOrReconnects() {
        Host host = manager();
        host.tap("off");
        host.tap("sure_btn_1");
        // A frame starting 7,1,0 must have been sent, and the app marks itself disconnected at
        // once.
        assertNotNull(frame(7, 1, 0));
        assertFalse(ExitApplication.getInstance().getConnected());
        host.tap("sure_btn_1");
        assertTrue(host.activity() instanceof MJDeviceViewActivity);
        // For 3 s the app must not connect again, and the device, though still stored and in
        // range, must not be listed.
        assertFalse(host.waitFor(() -> ExitApplication.getInstance().getConnected(), 3000));
        assertNull(host.find("show_shebeiuser"));
    }

    @Test
    public void aDroppedLinkShowsTheDisconnectedDialogWhichLeadsToTheDeviceScreenScanningAgain() {
        final Host host = manager();
        device.dropLink();
        host.settle(300);
        assertFalse(ExitApplication.getInstance().getConnected());
        assertTrue(host.screen().contains("The device is disconnected."));
        assertEquals("OFF", ((TextView) host.activity().findViewById(R.id.textView_on_1)).getText().toString());
        host.tap("sure_btn_1");
        assertTrue(host.activity() instanceof MJDeviceViewActivity);
        // After the dialog the device screen scans again, and since the device is stored and in
        // range it connects by itself within 8 s.
        assertTrue(host.waitFor(() -> ExitApplication.getInstance().getConnected(), 8000));
    }

    @Test
    public void syncClearsLocalTimersAndStoresWhatTheDeviceHolds() {
        final Host host = manager();
        // A local timer saved before syncing must be gone afterwards, because sync replaces the
        // table's contents; three rows remain, not four.
        MoJiBean local = new MoJiBean();
        local.setStart_week("Sunday");
        local.setEnd_week("Sunday");
        local.setStart_time("01:00");
        local.setEnd_time("03:00");
        AlraViaDB.getInstance(app).saveTimer(local);
        BLEUtil util = BLEUtil.getInstance(app);
        // As the asserts below pair them, the first frame becomes the full-day Wednesday timer,
        // the second the 08:00 to 10:00 one and the third the Friday one with status 0.
        util.deviceTimerSetting(new byte[] {9, 0, 5, 2, 0, 0, 2, 23, 59, 1});
        util.deviceTimerSetting(new byte[] {9, 1, 5, 2, 8, 0, 2, 10, 0, 1});
        util.deviceTimerSetting(new byte[] {9, 0, 1, 4, 7, 30, 4, 9, 0, 0});
        util.sendinfo();
        host.settle(200);
        host.tap("configSync_info");
        assertTrue(host.activity() instanceof MJTimeSettingViewActivity);
        host.settle(500);
        List<MoJiBean> timers = AlraViaDB.getInstance(app).lodListsetbean();
        assertEquals(3, timers.size());
        String rows = "";
        for (MoJiBean t : timers) {
            rows += t.getStart_week() + " " + t.getStart_time() + "-" + t.getEnd_time() + " " + t.getUserMode() + " " + t.getStatus() + ";";
        }
        assertTrue(rows, rows.contains("Wednesday 00:00-23:59 5 1;"));
        assertTrue(rows, rows.contains("Wednesday 08:00-10:00 6 1;"));
        assertTrue(rows, rows.contains("Friday 07:30-09:00 1 0;"));
        // Groups count from Monday as 0, so group 2 is Wednesday with two timers and group 4
        // Friday with one.
        assertEquals(2, MJTimeSettingViewActivity.expandableadapter.getChildrenCount(2));
        assertEquals(1, MJTimeSettingViewActivity.expandableadapter.getChildrenCount(4));

        // A record of seven bytes, shorter than the ten-byte slot frames above, must be ignored
        // and leave three rows.
        Intent shortRecord = new Intent(BLEService.ACTION_ELECTRIC_TIMERSYNC_SUCCESS)
                .putExtra("recvData", new byte[] {6, 0, 1, 4, 7, 30, 4});
        LocalBroadcastManager.getInstance(app).sendBroadcast(shortRecord);
        host.settle(100);
        assertEquals(3, AlraViaDB.getInstance(app).lodListsetbean().size());
    }

    @Test
    public void resetWhenConnectedSendsResetAndShowsTheDevicesAnswer() {
        Host host = connect();
        host.back();
        host.tap("imageView_help");
        host.tap("rest_textview");
        host.tap("sure_btn_1");
        // A frame starting 7,9,1,0 must have been sent, and the app counts itself disconnected at
        // once.
        assertNotNull(frame(7, 9, 1, 0));
        assertFalse(ExitApplication.getInstance().getConnected());
        assertTrue(host.screen().contains("The device was reset."));
        host.tap("sure_btn_1");
        // A reset failure broadcast afterwards shows its own dialog; closing it leads to the
        // disconnected dialog and then to the device screen.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BLEService.ACTION_ELECTRIC_RESET_FAILED));
        host.settle(100);
        assertTrue(host.screen().contains("The device could not be reset."));
        host.tap("sure_btn_1");
        assertTrue(host.screen().contains("The device is disconnected."));
        host.tap("sure_btn_1");
        assertTrue(host.activity() instanceof MJDeviceViewActivity);
    }
}
