/*
 * Checks helpers that need no device: the properties store, the auth time stamp and weekday name,
 * and Comm's hex and checksum.
 */
package com.renvoro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alravia.helper.AuthUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The utilities: the settings file, the time stamp and today, hex and checksum. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void settingsFileIsSeededAndKeepsOtherKeysOnPut() {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh store already holds timerSetting 0, and an absent key gives null.
        assertEquals("0", PropertiesUtil.get(context, "timerSetting"));
        assertNull(PropertiesUtil.get(context, "missing"));
        PropertiesUtil.put(context, "name", "Hall");
        // Writing one key leaves the other in place.
        PropertiesUtil.put(context, "timerSetting", "1");
        assertEquals("Hall", PropertiesUtil.get(context, "name"));
        assertEquals("1", PropertiesUtil.get(context, "timerSetting"));
    }

    @Test
    public void timeStampAndTodayUseTheDefaultLocale() {
        // A date and a time, then one more word without spaces.
        assertTrue(AuthUtil.getTimeStamp().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2} \\S+"));
        assertEquals(new SimpleDateFormat("E").format(new Date()), AuthUtil.getToday());
    }

    @Test
    public void hexIsTwoLowercaseDigitsPerByteAndEmptyGivesNull() {
        // Each byte becomes two lowercase hex digits, so -1 gives ff and 10 gives 0a; an empty or
        // null array gives null.
        assertEquals("ff", Comm.byteToHexString((byte) -1));
        assertEquals("0a", Comm.byteToHexString((byte) 10));
        assertEquals("0aff", Comm.bytesToHexString(new byte[] {10, -1}));
        assertNull(Comm.bytesToHexString(new byte[0]));
        assertNull(Comm.bytesToHexString(null));
    }

    @Test
    public void checksumIsTheWrappingByteSumOfAllButTheLast() {
        // The last byte must equal the sum of the rest modulo 256. 1+2=3 passes, and 0x80+0x80=256
        // wraps to 0. A lone 0 passes, since the empty sum is 0; a lone 5 and null fail.
        assertTrue(Comm.checkSum(new byte[] {1, 2, 3}));
        assertFalse(Comm.checkSum(new byte[] {1, 2, 4}));
        assertTrue(Comm.checkSum(new byte[] {(byte) 0x80, (byte) 0x80, 0}));
        assertTrue(Comm.checkSum(new byte[] {0}));
        assertFalse(Comm.checkSum(new byte[] {5}));
        assertFalse(Comm.checkSum(null));
    }
}
