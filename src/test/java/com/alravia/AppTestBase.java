package com.alravia;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import com.alravia.db.AlraViaDB;
import com.alravia.view.ExitApplication;
import com.renvoro.util.BLEUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import stub.Host;
import stub.TimerDevice;

/**
 * Clears the app's singletons and shared screen state, which Robolectric keeps from one test to
 * the next, and puts a fresh device stand-in in range.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String ADDRESS = "C0:FF:EE:00:00:01";

    public Application app;
    public TimerDevice device;

    @Before
    public void resetApp() throws Exception {
        set(BLEUtil.class, "instance", null);
        set(LocalBroadcastManager.class, "mInstance", null);
        set(AlraViaDB.class, "instance", null);
        set(ExitApplication.class, "instance", null);
        set(MJDeviceViewActivity.class, "registeredReceiver", null);
        ((List<?>) get(MJNewTimerViewActivity.class, "patterlist")).clear();
        MJDeviceViewActivity.changeuser = null;
        MJDeviceViewActivity.voltageValue = 0;
        MJNewTimerViewActivity.weekcode = "";
        MJTimerModeViewActivity.mode = -1;
        MJTimePickViewActivity.getStartTime = " ";
        MJTimePickViewActivity.getEndTime = " ";
        app = RuntimeEnvironment.getApplication();
        device = new TimerDevice("Timer-01", ADDRESS, 80).inRange(app);
    }

    /** Lets the app's own threads of this test, which sleep up to a second, end within it. */
    @After
    public void letThreadsEnd() throws InterruptedException {
        Thread.sleep(1100);
    }

    /** Starts the app, adds the stand-in from the device screen and waits for its battery. */
    public Host connect() {
        final Host host = Host.start();
        host.tap("imageView_add");
        assertTrue(host.waitFor(() -> host.find("show_shebeiuser") != null, 5000));
        host.tap("show_shebeiuser");
        assertTrue(host.waitFor(() -> MJDeviceViewActivity.voltageValue > 0, 8000));
        host.settle(500);
        return host;
    }

    /** The last frame the app wrote to the device that starts with these bytes, or null. */
    public byte[] frame(int... head) {
        synchronized (device) {
            for (int i = device.written.size() - 1; i >= 0; i--) {
                if (starts(device.written.get(i), head)) {
                    return device.written.get(i);
                }
            }
        }
        return null;
    }

    /** Whether the frame starts with these bytes. */
    public static boolean starts(byte[] frame, int... head) {
        int n = 0;
        while (n < head.length && frame[n] == (byte) head[n]) {
            n++;
        }
        return n == head.length;
    }

    public static Object get(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
