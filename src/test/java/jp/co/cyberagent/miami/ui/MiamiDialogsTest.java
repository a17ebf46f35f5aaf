/*
 * Checks the alert, date, time and spinner wrappers the game drives. Each is built on the GL
 * thread with GameThread.call, configured and shown through Game.run, then clicked as a user
 * would. The lines the shadows append to Game.natives are compared with an expected list. Each
 * test gets its own activity from Game.start and destroys it after, so every list holds one test's
 * calls.
 */
package jp.co.cyberagent.miami.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

import jp.co.cyberagent.miami.GameThread;
import jp.co.cyberagent.miami.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MiamiDialogsTest.ShadowAlert.class, MiamiDialogsTest.ShadowDate.class,
        MiamiDialogsTest.ShadowTime.class, MiamiDialogsTest.ShadowSpinner.class})
public class MiamiDialogsTest {

    // Each shadow adds one short line to Game.natives per native callback; the pointer in a line
    // tells which dialog answered.
    @Implements(MiamiAlertDialog.class)
    public static class ShadowAlert {
        @Implementation protected void onPointerDownOk(long p) { Game.natives.add("ok " + p); }
        @Implementation protected void onPointerDownCancel(long p) { Game.natives.add("cancel " + p); }
        @Implementation protected void onPointerDownOther(long p) { Game.natives.add("other " + p); }
    }

    @Implements(MiamiDatePicker.class)
    public static class ShadowDate {
        /**
         * onDone records the date instead of the pointer, and onChanged records nothing, so only
         * the final values reach the list.
         */
        @Implementation protected void onDone(long p, int y, int m, int d) { Game.natives.add("done " + y + "-" + m + "-" + d); }
        @Implementation protected void onChanged(long p, int y, int m, int d) { }
        @Implementation protected void onDismiss(long p) { Game.natives.add("dismiss " + p); }
    }

    @Implements(MiamiTimePicker.class)
    public static class ShadowTime {
        @Implementation protected void onDone(long p, int h, int m) { Game.natives.add("done " + h + ":" + m); }
        @Implementation protected void onDismiss(long p) { Game.natives.add("dismiss " + p); }
    }

    @Implements(MiamiSpinner.class)
    public static class ShadowSpinner {
        @Implementation protected void onDone(long p, int which) { Game.natives.add("done " + which); }
        @Implementation protected void onDismiss(long p) { Game.natives.add("dismiss " + p); }
    }

    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        // A new controller for each test, started from cleared statics.
        controller = Game.start();
    }

    @After
    public void close() {
        // Runs the activity through pause, stop and destroy before the next test starts another.
        controller.pause().stop().destroy();
    }

    @Test
    public void alertShowsItsTextsAndEachButtonReachesItsNative() throws Exception {
        // 7 is the pointer the alert's callbacks report.
        MiamiAlertDialog alert = GameThread.call(() -> new MiamiAlertDialog(7));
        Game.run(() -> {
            alert.setTitle("Title");
            alert.setMessage("Message");
            alert.setOkButtonText("OK");
            alert.setCancelButtonText("Cancel");
            alert.setOtherButtonText("Other");
            alert.show();
        });
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        // One round per button: positive is expected as ok, negative as cancel, neutral as other.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            // A click closes the dialog, so it is shown again first, and the dialog fetched above
            // must come back, since its buttons are the ones clicked.
            Game.run(alert::show);
            dialog.getButton(button).performClick();
            // Lets the click's work reach the GL thread before the next round.
            Game.ui();
        }
        assertEquals(Arrays.asList("ok 7", "cancel 7", "other 7"), Game.natives);
    }

    @Test
    public void datePickerTakesDateAndLimitsAndOkGivesOneBasedMonthThenDismiss() throws Exception {
        MiamiDatePicker picker = GameThread.call(() -> new MiamiDatePicker(8));
        Game.run(() -> {
            // The min and max months read back from Calendar one lower, month 1 as 0 and month 3
            // as 2, because Calendar counts months from 0.
            picker.setMinDate(2024, 1, 10);
            picker.setMaxDate(2024, 3, 31);
            picker.setDate(2024, 1, 15);
            picker.setOkButtonText("OK");
            picker.show();
        });
        assertTrue(picker.isShown());
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker datePicker = dialog.getDatePicker();
        assertEquals(15, datePicker.getDayOfMonth());
        Calendar min = Calendar.getInstance();
        min.setTimeInMillis(datePicker.getMinDate());
        Calendar max = Calendar.getInstance();
        max.setTimeInMillis(datePicker.getMaxDate());
        assertEquals("2024-0-10 2024-2-31", min.get(Calendar.YEAR) + "-" + min.get(Calendar.MONTH) + "-"
                + min.get(Calendar.DAY_OF_MONTH) + " " + max.get(Calendar.YEAR) + "-" + max.get(Calendar.MONTH)
                + "-" + max.get(Calendar.DAY_OF_MONTH));

        // OK reports month 2 and day 15 for the date set with month 1, then a dismiss carrying the
        // pointer, in that order.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.ui();
        assertEquals(Arrays.asList("done 2024-2-15", "dismiss 8"), Game.natives);
        assertFalse(picker.isShown());
    }

    @Test
    public void timePickerOkGivesHourAndMinute() throws Exception {
        MiamiTimePicker picker = GameThread.call(() -> new MiamiTimePicker(9));
        Game.run(() -> {
            // Hour and minute come back unchanged in the done line, followed by the dismiss.
            picker.setTime(9, 30);
            picker.setOkButtonText("OK");
            picker.show();
        });
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.ui();
        assertEquals(Arrays.asList("done 9:30", "dismiss 9"), Game.natives);
    }

    @Test
    public void spinnerShowsRowsAndAPickGivesItsIndexWhileARowOutOfRangeIsIgnored() throws Exception {
        MiamiSpinner spinner = GameThread.call(() -> new MiamiSpinner(10));
        Game.run(() -> {
            spinner.setTitle("Pick one");
            spinner.addValue("red");
            spinner.addValue("green");
            spinner.addValue("blue");
            spinner.setRow(1);
            spinner.setRow(3); // the game's slip: past the last row, so row 1 stays picked
            spinner.show();
        });
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pick one", shadowOf(dialog).getTitle().toString());
        // All three values become rows: the third is blue, and row 1 is the checked one.
        assertEquals(3, dialog.getListView().getCount());
        assertEquals("blue", dialog.getListView().getAdapter().getItem(2));
        assertEquals(1, dialog.getListView().getCheckedItemPosition());

        // Picking the third row reports its zero-based index, 2, then the dismiss, and closes the
        // spinner.
        shadowOf(dialog).clickOnItem(2);
        Game.ui();
        assertEquals(Arrays.asList("done 2", "dismiss 10"), Game.natives);
        assertFalse(spinner.isShown());
    }
}
