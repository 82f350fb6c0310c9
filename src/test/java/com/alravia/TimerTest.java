/*
 * Exercises the timer screens against the timer table and a connected device: listing, toggling,
 * deleting and adding timers, and the checks that refuse one. Tests either store MoJiBean rows
 * directly and build a screen, or load slot frames into BLEUtil and sync them with synced(). They
 * then compare the table, flattened by rows(), with the device's slots, read by day and slot
 * index. Screens share static fields such as weekcode, mode, the picked times and the adapter's
 * per-day lists; tests set these directly to reach a step without walking the screens before it,
 * and AppTestBase resets them.
 */
package com.alravia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alravia.adapter.MJTimerExpandableAdapter;
import com.alravia.bean.MoJiBean;
import com.alravia.db.AlraViaDB;
import com.renvoro.util.BLEUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stub.Host;

/** The timers: the list, toggling, deleting and adding timers, with their checks. */
public class TimerTest extends AppTestBase {

    /**
     * Builds a one-day timer, with the same start and end day.
     */
    private static MoJiBean timer(String week, String start, String end, int mode, int status) {
        MoJiBean bean = new MoJiBean();
        bean.setStart_week(week);
        bean.setEnd_week(week);
        bean.setStart_time(start);
        bean.setEnd_time(end);
        bean.setUserMode(mode);
        bean.setStatus(status);
        return bean;
    }

    private void store(MoJiBean... timers) {
        for (MoJiBean t : timers) {
            AlraViaDB.getInstance(app).saveTimer(t);
        }
    }

    /**
     * Flattens the table as "day start-end mode status;" for each row in stored order, e.g.
     * "Wednesday 08:00-10:00 1 0;"; a null list counts as empty and gives "".
     */
    private String rows() {
        String rows = "";
        List<MoJiBean> all = AlraViaDB.getInstance(app).lodListsetbean();
        for (MoJiBean t : all == null ? new ArrayList<MoJiBean>() : all) {
            rows += t.getStart_week() + " " + t.getStart_time() + "-" + t.getEnd_time() + " " + t.getUserMode() + " " + t.getStatus() + ";";
        }
        return rows;
    }

    /** Connects, has the device hold these slot frames, and syncs them into the timer list. */
    private Host synced(byte[]... slots) {
        Host host = connect();
        host.back();
        host.tap("imageView_manage");
        BLEUtil util = BLEUtil.getInstance(app);
        for (byte[] slot : slots) {
            util.deviceTimerSetting(slot);
        }
        util.sendinfo();
        host.tap("configSync_info");
        // Half a second lets the synced rows reach the table and the list before tests read them.
        host.settle(500);
        assertTrue(host.activity() instanceof MJTimeSettingViewActivity);
        return host;
    }

    /**
     * Expanding the day's group first makes its rows, and so their toggles, exist; the toggle is
     * then taken from the adapter's static per-day lists, indexed by group and child.
     */
    private ToggleButton toggle(Host host, int group, int child) {
        ((ExpandableListView) host.find("inc_expandableListView")).expandGroup(group);
        host.settle(100);
        return MJTimerExpandableAdapter.childplistview.get(group).get(child).getmToogleButton();
    }

    private static String message() {
        View sure = ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn_1);
        // The text is the first child of the sure button's grandparent, so every message check
        // depends on the dialog's layout.
        return ((TextView) ((ViewGroup) sure.getParent().getParent()).getChildAt(0)).getText().toString();
    }

    private static void idle(long ms) throws InterruptedException {
        // The sleep gives work started off the main thread time to post back; idle() then runs
        // whatever reached the main looper.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listGroupsTimersMondayToSundaySortedByStartWithLabelAndToggle() {
        // The timers are stored out of order and across days, so the screen must both group and
        // sort them.
        store(timer("Sunday", "09:00", "11:00", 1, 0), timer("Monday", "12:00", "14:00", 0, 1),
                timer("Monday", "00:00", "23:59", 5, 0), timer("Monday", "08:00", "09:30", 6, 1));
        Activity screen = Robolectric.buildActivity(MJTimeSettingViewActivity.class).setup().get();
        ExpandableListView list = screen.findViewById(R.id.inc_expandableListView);
        MJTimerExpandableAdapter adapter = MJTimeSettingViewActivity.expandableadapter;
        // Group 0 is Monday with three timers, group 5 Saturday with none and group 6 Sunday with
        // one.
        assertEquals("Monday", adapter.getGroup(0));
        assertEquals(3, adapter.getChildrenCount(0));
        assertEquals(0, adapter.getChildrenCount(5));
        assertEquals(1, adapter.getChildrenCount(6));
        String[] starts = {"00:00", "08:00", "12:00"};
        // Sorted by start, Monday holds modes 5, 6 and 0, shown as ALL ON, "60min on 0min off" and
        // "10min on 60min off"; status 1 shows checked, so only the ALL ON row is off.
        String[] labels = {"ALL ON", "60min on 0min off", "10min on 60min off"};
        boolean[] on = {false, true, true};
        for (int i = 0; i < 3; i++) {
            View row = adapter.getChildView(0, i, false, null, list);
            assertEquals(starts[i], ((TextView) row.findViewById(R.id.start_time)).getText().toString());
            assertEquals(labels[i], ((TextView) row.findViewById(R.id.position)).getText().toString());
            assertEquals(on[i], ((ToggleButton) row.findViewById(R.id.mTogBtn)).isChecked());
        }
    }

    @Test
    public void togglesStoreAndSendTheStatusAndAllOnAndIntervalsTurnEachOtherOff() {
        // Wednesday gets an ALL ON timer that is off in slot 0, and an 08:00 to 10:00 mode-1 timer
        // that is on in slot 1.
        Host host = synced(new byte[] {9, 0, 5, 2, 0, 0, 2, 23, 59, 0}, new byte[] {9, 1, 1, 2, 8, 0, 2, 10, 0, 1});
        // Turning ALL ON on turns the interval off, both in the table and in the device's status
        // byte, index 8 of each slot.
        toggle(host, 2, 0).performClick();
        host.settle(1500);
        assertEquals("Wednesday 00:00-23:59 5 1;Wednesday 08:00-10:00 1 0;", rows());
        assertEquals(1, device.timer(2, 0)[8]);
        assertEquals(0, device.timer(2, 1)[8]);

        // Turning the interval on turns ALL ON off in turn.
        toggle(host, 2, 1).performClick();
        host.settle(1500);
        assertEquals("Wednesday 00:00-23:59 5 0;Wednesday 08:00-10:00 1 1;", rows());
        assertEquals(0, device.timer(2, 0)[8]);
        assertEquals(1, device.timer(2, 1)[8]);

        // Turning it off again leaves both off; nothing is switched on in its place.
        toggle(host, 2, 1).performClick();
        host.settle(1000);
        assertEquals("Wednesday 00:00-23:59 5 0;Wednesday 08:00-10:00 1 0;", rows());
        assertEquals(0, device.timer(2, 1)[8]);

        toggle(host, 2, 1).performClick();
        host.settle(1000);
        ToggleButton allOn = toggle(host, 2, 0);
        // The interval's toggle reference is cleared before ALL ON is turned on; ALL ON must still
        // turn the interval off in the table and on the device without that view.
        MJTimerExpandableAdapter.childplistview.get(2).get(1).setmToogleButton(null);
        allOn.performClick();
        host.settle(1500);
        assertEquals("Wednesday 00:00-23:59 5 1;Wednesday 08:00-10:00 1 0;", rows());
        assertEquals(0, device.timer(2, 1)[8]);
    }

    @Test
    public void deleteRemovesTheRowAndRewritesTheDaysFourSlots() {
        // Three Friday timers in slots 0 to 2, starting at 06:00, 09:00 and 12:00.
        Host host = synced(new byte[] {9, 0, 0, 4, 6, 0, 4, 8, 0, 1}, new byte[] {9, 1, 1, 4, 9, 0, 4, 11, 0, 1},
                new byte[] {9, 2, 2, 4, 12, 0, 4, 14, 0, 1});
        // Expanding group 4 creates the first row, whose toggle's parent also holds its delete
        // button.
        toggle(host, 4, 0);
        ((View) MJTimerExpandableAdapter.childplistview.get(4).get(0).getmToogleButton().getParent())
                .findViewById(R.id.delete).performClick();
        host.settle(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A dialog shows after the tap and must close by itself within 5 s.
        assertTrue(host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertEquals(2, MJTimeSettingViewActivity.expandableadapter.getChildrenCount(4));
        assertEquals("Friday 09:00-11:00 1 1;Friday 12:00-14:00 2 1;", rows());
        // The day is rewritten rather than patched: the 09:00 timer moves from slot 1 to slot 0
        // with its first byte renumbered, the 12:00 one moves from 2 to 1, and slot 2 is left
        // empty.
        assertArrayEquals(new byte[] {0, 1, 4, 9, 0, 4, 11, 0, 1}, device.timer(4, 0));
        assertArrayEquals(new byte[] {1, 2, 4, 12, 0, 4, 14, 0, 1}, device.timer(4, 1));
        assertNull(device.timer(4, 2));
        assertArrayEquals(new byte[] {7, 5, 9, 3, 4, 4, 0, 0, 4, 0, 0, 0}, Arrays.copyOf(frame(7, 5, 9, 3), 12));
    }

    @Test
    public void addingATimerGoesDayModeTimesSaveAndReachesTableAndDevice() {
        Host host = synced();
        host.tap("add_imageButton");
        assertTrue(host.activity() instanceof MJNewTimerViewActivity);
        host.tap("textview_wed");
        assertEquals("Wednesday", ((TextView) host.find("textview_show_today")).getText().toString());
        // changcheck hides the week row, and a second tap shows it again.
        host.tap("changcheck");
        assertEquals(View.GONE, host.find("check_week_liner").getVisibility());
        host.tap("changcheck");
        assertEquals(View.VISIBLE, host.find("check_week_liner").getVisibility());
        host.tap("openall_on");
        host.tap("device_moshi_1");
        // Mode 1 is labelled "20min on 60min off" on the new-timer screen's static label.
        assertEquals("20min on 60min off", MJNewTimerViewActivity.getShowMode.getText().toString());
        host.tap("suers_open_time");
        assertTrue(host.activity() instanceof MJTimePickViewActivity);
        host.tap("onclick_start_time");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(8, 0);
        host.tap("button1");
        host.tap("onclick_end_time");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 30);
        host.tap("button1");
        host.tap("suers_open_settima");
        assertTrue(host.activity() instanceof MJNewTimerViewActivity);
        host.tap("suress_ok_save");
        host.settle(1500);
        assertTrue(host.activity() instanceof MJTimeSettingViewActivity);
        assertEquals("Wednesday 08:00-09:30 1 0;", rows());
        // The new timer lands in Wednesday's slot 0 and matches the row: mode 1, 08:00 to 09:30,
        // status 0.
        assertArrayEquals(new byte[] {0, 1, 2, 8, 0, 2, 9, 30, 0}, device.timer(2, 0));
        assertEquals(1, MJTimeSettingViewActivity.expandableadapter.getChildrenCount(2));
    }

    @Test
    public void savingSendsAllOnFirstThenByStartTimeWithModeSixAsFive() throws Exception {
        Host host = connect();
        // Two Saturday timers are stored, and the new-timer screen gets its day and mode 5 through
        // its statics, which skips the pickers.
        store(timer("Saturday", "10:00", "12:00", 1, 1), timer("Saturday", "06:00", "07:00", 6, 1));
        MJNewTimerViewActivity.weekcode = "Saturday";
        MJTimerModeViewActivity.mode = 5;
        Activity screen = Robolectric.buildActivity(MJNewTimerViewActivity.class).setup().get();
        screen.findViewById(R.id.suress_ok_save).performClick();
        host.settle(2500);
        // Saving rewrites all of Saturday: ALL ON takes slot 0, then the 06:00 and 10:00 timers
        // follow by start time. The stored mode-6 timer goes out with 5 in its mode byte, while
        // the 10:00 one keeps 1.
        assertArrayEquals(new byte[] {0, 5, 5, 0, 0, 5, 23, 59, 0}, device.timer(5, 0));
        assertArrayEquals(new byte[] {1, 5, 5, 6, 0, 5, 7, 0, 1}, device.timer(5, 1));
        assertArrayEquals(new byte[] {2, 1, 5, 10, 0, 5, 12, 0, 1}, device.timer(5, 2));
    }

    @Test
    public void newTimerRefusesNoDayNoModeASecondAllOnAndAFifthTimer() throws Exception {
        Activity screen = Robolectric.buildActivity(MJNewTimerViewActivity.class).setup().get();
        // openall_on without a chosen day only shows a refusal.
        screen.findViewById(R.id.openall_on).performClick();
        assertEquals("Choose a day first.", message());
        screen.findViewById(R.id.suress_ok_save).performClick();
        // Each refusal is read after idle(700), which gives it time to show.
        idle(700);
        assertEquals("Choose a day and a mode first.", message());
        // A day alone is not enough while mode is still -1, as AppTestBase leaves it.
        MJNewTimerViewActivity.weekcode = "Tuesday";
        screen.findViewById(R.id.suress_ok_save).performClick();
        idle(700);
        assertEquals("Choose a day and a mode first.", message());

        // With an ALL ON already stored for Tuesday, a second one is refused.
        store(timer("Tuesday", "00:00", "23:59", 5, 1));
        MJTimerModeViewActivity.mode = 5;
        screen.findViewById(R.id.suress_ok_save).performClick();
        idle(700);
        assertEquals("This day already has an ALL ON timer.", message());
        MoJiBean spanning = timer("Tuesday", "00:00", "23:59", 5, 1);
        spanning.setEnd_week("Wednesday");
        // getPattern returns 1 for that ALL ON even when the timer asked about ends on Wednesday.
        assertEquals(1, AlraViaDB.getInstance(app).getPattern(spanning));

        // Three more Tuesday timers make four; a fifth with valid times is refused, and the count
        // stays at 4.
        store(timer("Tuesday", "01:00", "02:30", 0, 1), timer("Tuesday", "03:00", "04:30", 0, 1),
                timer("Tuesday", "05:00", "06:30", 0, 1));
        MJTimerModeViewActivity.mode = 0;
        MJTimePickViewActivity.getStartTime = "07:00";
        MJTimePickViewActivity.getEndTime = "08:30";
        screen.findViewById(R.id.suress_ok_save).performClick();
        idle(700);
        assertEquals("A day holds four timers at most.", message());
        assertEquals(4, AlraViaDB.getInstance(app).getSum("Tuesday"));
    }

    @Test
    public void modeScreenNeedsAModeAndSendsAllOnBackAndOthersToTheTimes() {
        // The new-timer screen is built first, since picking a mode writes its static getShowMode
        // label, which is checked below.
        Robolectric.buildActivity(MJNewTimerViewActivity.class).setup();
        Activity modes = Robolectric.buildActivity(MJTimerModeViewActivity.class).setup().get();
        modes.findViewById(R.id.suers_open_time).performClick();
        assertEquals("Choose a mode first.", message());
        int[] ids = {R.id.device_moshi_0, R.id.device_moshi_1, R.id.device_moshi_2, R.id.device_moshi_3,
                R.id.device_moshi_allon, R.id.device_moshi_6};
        // Button order maps to mode codes with no 4; only ALL ON, code 5 at index 4, returns to
        // the new-timer screen, while the others go on to the time picker.
        int[] codes = {0, 1, 2, 3, 5, 6};
        for (int i = 0; i < ids.length; i++) {
            modes.findViewById(ids[i]).performClick();
            assertEquals(codes[i], MJTimerModeViewActivity.mode);
            modes.findViewById(R.id.suers_open_time).performClick();
            assertEquals(i == 4 ? MJNewTimerViewActivity.class.getName() : MJTimePickViewActivity.class.getName(),
                    shadowOf(modes).getNextStartedActivity().getComponent().getClassName());
        }
        // Tapping mode 6, which the loop chose last, clears the choice to -1 and empties the
        // label.
        modes.findViewById(R.id.device_moshi_6).performClick();
        assertEquals(-1, MJTimerModeViewActivity.mode);
        assertEquals("", MJNewTimerViewActivity.getShowMode.getText().toString());
        modes.findViewById(R.id.suers_open_time).performClick();
        assertEquals("Choose a mode first.", message());
    }

    @Test
    public void timesMustNotOverlapAndMustBeLongEnoughForTheMode() {
        MJNewTimerViewActivity.weekcode = "Monday";
        int[] modes = {0, 1, 2, 3, 6};
        // Minimum length in minutes per mode: 0 needs 70, 1 needs 80, 2 needs 90, 3 needs 120 and
        // 6 needs 60. Each is tried one minute short and at the minimum; e.g. mode 3 from 10:00
        // ending at 11:59 is refused, then ending at 12:00 is accepted.
        int[] minutes = {70, 80, 90, 120, 60};
        for (int i = 0; i < modes.length; i++) {
            MJTimerModeViewActivity.mode = modes[i];
            for (int length = minutes[i] - 1; length <= minutes[i]; length++) {
                MJTimePickViewActivity pick = Robolectric.buildActivity(MJTimePickViewActivity.class).setup().get();
                // onTimeSet is called on the screen's listeners directly, with no dialog.
                pick.startTime.onTimeSet(null, 10, 0);
                pick.endTime.onTimeSet(null, 10 + length / 60, length % 60);
                pick.findViewById(R.id.suers_open_settima).performClick();
                if (length < minutes[i]) {
                    assertEquals("mode " + modes[i], "The time is too short for this mode.", message());
                    assertNull(shadowOf(pick).getNextStartedActivity());
                } else {
                    assertEquals("mode " + modes[i], MJNewTimerViewActivity.class.getName(),
                            shadowOf(pick).getNextStartedActivity().getComponent().getClassName());
                }
            }
        }
        // A stored Monday timer runs from 08:00 to 10:00, so 09:00 to 11:00 overlaps its end.
        store(timer("Monday", "08:00", "10:00", 0, 1));
        MJTimerModeViewActivity.mode = 0;
        MJTimePickViewActivity pick = Robolectric.buildActivity(MJTimePickViewActivity.class).setup().get();
        pick.startTime.onTimeSet(null, 9, 0);
        pick.endTime.onTimeSet(null, 11, 0);
        pick.findViewById(R.id.suers_open_settima).performClick();
        assertEquals("These times overlap another timer.", message());
        pick.startTime.onTimeSet(null, 7, 0);
        pick.endTime.onTimeSet(null, 11, 0);
        // ShadowDialog.reset() drops the earlier dialog, so message() reads the new refusal of
        // 07:00 to 11:00, which contains the stored timer entirely.
        ShadowDialog.reset();
        pick.findViewById(R.id.suers_open_settima).performClick();
        assertNull(shadowOf(pick).getNextStartedActivity());
        assertEquals("These times overlap another timer.", message());

        MJTimerModeViewActivity.mode = 6;
        // Mode 6 from 22:00 to 23:59 lasts 119 minutes, well over its 60, yet it is refused with
        // another message.
        pick.startTime.onTimeSet(null, 22, 0);
        pick.endTime.onTimeSet(null, 23, 59);
        pick.findViewById(R.id.suers_open_settima).performClick();
        assertEquals("These times cannot be set.", message());
        assertNull(shadowOf(pick).getNextStartedActivity());
    }

    @Test
    public void sortersOrderByWeekdayMondayFirstAndByStartTime() {
        List<MoJiBean> week = new ArrayList<>(Arrays.asList(timer("Sunday", "01:00", "02:00", 0, 0),
                timer("Wednesday", "01:00", "02:00", 0, 0), timer("someday", "01:00", "02:00", 0, 0),
                timer("Tuesday", "01:00", "02:00", 0, 0)));
        // A day name it does not know, "someday", sorts before Monday; known days run from Monday
        // to Sunday.
        Collections.sort(week, new SortByStartWeek());
        String order = "";
        for (MoJiBean t : week) {
            order += t.getStart_week() + ",";
        }
        assertEquals("someday,Tuesday,Wednesday,Sunday,", order);

        List<MoJiBean> day = new ArrayList<>(Arrays.asList(timer("Monday", "13:05", "14:00", 0, 0),
                timer("Monday", "09:30", "10:00", 0, 0), timer("Monday", "00:00", "23:59", 5, 0)));
        // Start times sort as clock times, with the ALL ON start "00:00" first.
        Collections.sort(day, new SortByStartTime());
        assertEquals("00:00", day.get(0).getStart_time());
        assertEquals("09:30", day.get(1).getStart_time());
        assertEquals("13:05", day.get(2).getStart_time());
    }
}
