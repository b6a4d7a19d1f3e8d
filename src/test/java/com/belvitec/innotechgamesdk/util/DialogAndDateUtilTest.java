/*
 * Tests DialogUtils.showDialog overloads and DateUtil helpers under Robolectric. The dialog test
 * reads each shown AlertDialog from DialogUtils.dialog and presses its buttons through press,
 * which runs the main looper so click handling completes. The date tests compare results against
 * the current clock, while the format tests use fixed dates.
 */
package com.belvitec.innotechgamesdk.util;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogAndDateUtilTest {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void showDialogButtonsAndSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> clicks = new ArrayList<>();
        View body = new TextView(activity);
        // No button labels are given: the positive button gets "Confirm", and the negative is
        // hidden because it has neither label nor listener. The two false flags make the dialog
        // neither cancelable nor closable by touching outside.
        DialogUtils.showDialog(activity, "Title", "Message", body, null, null, (d, w) -> clicks.add("yes"), null, false, false);
        AlertDialog dialog = DialogUtils.dialog;
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertSame(body, shadowOf(dialog).getView());
        assertEquals("Confirm", dialog.getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        // The click runs the listener and then closes the dialog.
        press(dialog, BUTTON_POSITIVE);
        assertEquals(List.of("yes"), clicks);
        assertFalse(dialog.isShowing());

        // a negative label alone only closes the dialog
        DialogUtils.showDialog(activity, "Message", (DialogInterface.OnClickListener) null, "Later", true, true);
        dialog = DialogUtils.dialog;
        assertEquals("Later", dialog.getButton(BUTTON_NEGATIVE).getText().toString());
        // The last two arguments here are true, so this dialog can be cancelled.
        assertTrue(shadowOf(dialog).isCancelable());
        press(dialog, BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());

        // a negative listener alone gets "Cancel"
        DialogUtils.showDialog(activity, "Message", "OK", (String) null, (DialogInterface.OnClickListener) null, (d, w) -> clicks.add("no"), true, true);
        dialog = DialogUtils.dialog;
        assertEquals("OK", dialog.getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(BUTTON_NEGATIVE).getText().toString());
        press(dialog, BUTTON_NEGATIVE);
        assertEquals(List.of("yes", "no"), clicks);
    }

    @Test
    public void datesAgainstNow() {
        long now = System.currentTimeMillis();
        // compareTimeByNow gives -1 for a time of day already passed and 1 for one still ahead.
        // "00:00" has passed at any moment after midnight.
        assertEquals(-1, DateUtil.compareTimeByNow("00:00"));
        // Near midnight 23:59 may already be behind the clock, so the check is skipped from 23:58
        // on to keep a minute's margin.
        if (LocalTime.now().isBefore(LocalTime.of(23, 58))) {
            assertEquals(1, DateUtil.compareTimeByNow("23:59"));
        }
        // -2 is the answer for text that is not an HH:mm time.
        assertEquals(-2, DateUtil.compareTimeByNow("noon"));
        assertTrue(DateUtil.isThisWeek(now));
        // Eight days back always falls in an earlier week.
        assertFalse(DateUtil.isThisWeek(now - 8 * DAY));
        assertFalse(DateUtil.isThisWeek(now - 52 * 7 * DAY)); // the same week of the year, a year ago
        // getCurrentDay counts as LocalDate does: Monday 1 to Sunday 7.
        assertEquals(LocalDate.now().getDayOfWeek().getValue(), DateUtil.getCurrentDay());
        assertTrue(DateUtil.isToday(now));
        assertFalse(DateUtil.isToday(now - DAY));
        assertTrue(DateUtil.isThisMonth(now));
        // Thirty-two days back always falls in an earlier month, because no month has more than 31
        // days.
        assertFalse(DateUtil.isThisMonth(now - 32 * DAY));
        // A null pattern and the no-argument form both give the ISO yyyy-MM-dd date.
        assertEquals(LocalDate.now().toString(), DateUtil.getCurrentDateString(null));
        assertEquals(LocalDate.now().toString(), DateUtil.getCurrentDateString());
    }

    @Test
    public void dateFormats() throws Exception {
        // The deprecated Date constructor counts years from 1900 and months from zero, so 124, 2,
        // 5 is 2024-03-05.
        Date date = new Date(124, 2, 5);
        assertEquals("2024-03-05", DateUtil.DateToString(date, null));
        // DATE_YEAR_MONTH formats as MM/dd.
        assertEquals("03/05", DateUtil.DateToString(date, DateUtil.DATE_YEAR_MONTH));
        // Jan 1 to Jan 8 is exactly seven days and is not more than a week; Jan 9 is eight days
        // and is.
        assertFalse(DateUtil.moreThanAWeek("2024/01/01", "2024/01/08"));
        assertTrue(DateUtil.moreThanAWeek("2024/01/01", "2024/01/09"));
        // 2024-01-01 was a Monday and 2024-01-07 a Sunday.
        assertEquals("星期一", DateUtil.dayForWeek("2024-01-01"));
        assertEquals("星期天", DateUtil.dayForWeek("2024-01-07"));
        // 7 maps to the Sunday character, and 8, outside 1 to 7, maps to an empty string.
        assertEquals("日", DateUtil.numberForWeek("7"));
        assertEquals("", DateUtil.numberForWeek("8"));
        // Both change a yyyy-MM-dd date into month and day, the second with unit characters after
        // each number.
        assertEquals("03/05", DateUtil.changeDateFormat1("2024-03-05"));
        assertEquals("03月05日", DateUtil.changeDateFormat2("2024-03-05"));
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // AlertDialog dispatches button clicks and its dismissal through Handler messages, so the
        // main looper must run before the listener and isShowing are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
